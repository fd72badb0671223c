// Stand-in for the photo service's store: photos as files under the folder of the system property
// photo.dir (default <java.io.tmpdir>/photos), one folder per photo owner: <type>/<zid>/ holding
// photo.png (the current photo), favicon.png (an upload of size FAVICON), photo-<time>.png (an
// upload that is not made current) and permission (the view permission's name).
package com.zoho.photo.servlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

import com.zoho.accounts.PhotoUtil;
import com.zoho.resource.ResourceException;

public class SavePhoto {

    /** The folder of the photos of info's owner. */
    static Path folder(PhotoUtil.PhotoRequestInfo info) {
        String root = System.getProperty("photo.dir", System.getProperty("java.io.tmpdir") + "/photos");
        return Paths.get(root, info.getType().name().toLowerCase(Locale.ROOT), info.getZid());
    }

    /** The file of the current photo of that size. */
    static Path file(PhotoUtil.PhotoRequestInfo info) {
        return folder(info).resolve(info.getSize() == PhotoUtil.Size.FAVICON ? "favicon.png" : "photo.png");
    }

    public static boolean deleteFile(PhotoUtil.PhotoRequestInfo info) throws ResourceException {
        Path folder = folder(info);
        if (!Files.isDirectory(folder)) {
            return false;
        }
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
            return true;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot delete " + folder, e);
        }
    }

    public static boolean upload(PhotoUtil.PhotoRequestInfo info, PhotoUtil.Permission permission, byte[] data, boolean isCurrent) throws Exception {
        Path folder = Files.createDirectories(folder(info));
        Path target = isCurrent ? file(info) : folder.resolve("photo-" + System.currentTimeMillis() + ".png");
        Files.write(target, data);
        if (permission != null) {
            Files.write(folder.resolve("permission"), permission.name().getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }
}
