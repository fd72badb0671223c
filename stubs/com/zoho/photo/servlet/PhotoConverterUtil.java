// Stand-in for the photo service's converter: scales an image to the box of a photo size with
// javax.imageio and gives it back as PNG. Boxes: FAVICON 32, NORMAL and TEMPNORMAL 100 pixels;
// other sizes keep the image as it is. The flag keeps the aspect ratio (false = exact square).
package com.zoho.photo.servlet;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import com.zoho.accounts.PhotoUtil;

public class PhotoConverterUtil {

    static int box(PhotoUtil.Size size) {
        if (size == null) {
            return 0;
        }
        switch (size) {
            case FAVICON: return 32;
            case NORMAL:
            case TEMPNORMAL: return 100;
            default: return 0;
        }
    }

    public static InputStream resize(byte[] data, PhotoUtil.Size size, boolean flag) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) {
            throw new IOException("Not an image");
        }
        int box = box(size);
        if (box > 0) {
            int w = box, h = box;
            if (flag) {
                double scale = Math.min((double) box / image.getWidth(), (double) box / image.getHeight());
                w = Math.max(1, (int) Math.round(image.getWidth() * scale));
                h = Math.max(1, (int) Math.round(image.getHeight() * scale));
            }
            BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            image = scaled;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
