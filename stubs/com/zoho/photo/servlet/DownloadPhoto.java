// Stand-in for the photo service's download: the stored photo of the owner (see SavePhoto), scaled
// to the size asked for (PhotoConverterUtil); null when there is none.
package com.zoho.photo.servlet;

import java.nio.file.Files;
import java.nio.file.Path;

import com.zoho.accounts.PhotoUtil;

public class DownloadPhoto {

    public static byte[] download(PhotoUtil.PhotoRequestInfo info) throws Exception {
        Path file = SavePhoto.file(info);
        if (!Files.exists(file)) {
            return null;
        }
        byte[] data = Files.readAllBytes(file);
        return PhotoConverterUtil.box(info.getSize()) > 0 ? PhotoConverterUtil.resize(data, info.getSize(), true).readAllBytes() : data;
    }
}
