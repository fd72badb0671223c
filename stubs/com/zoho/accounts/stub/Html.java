// Part of the sign-in provider stand-ins (OAuth2ProviderStub, OAuth1ProviderStub): the providers'
// login page (a form asking for the email and name to sign in as, or to deny access), their
// pictures, and text helpers.
package com.zoho.accounts.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

final class Html {

    private Html() {
    }

    /** The login form: posts the carried parameters back to the same URL with email and name (or deny). */
    static void form(HttpServletResponse resp, String title, HttpServletRequest req, String[] carried) throws IOException {
        resp.setContentType("text/html; charset=UTF-8");
        PrintWriter out = resp.getWriter();
        out.print("<!DOCTYPE html><html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1><form method=\"post\" action=\""
                + esc(req.getRequestURI()) + "\">");
        for (String name : carried) {
            if (req.getParameter(name) != null) {
                out.print("<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(req.getParameter(name)) + "\">");
            }
        }
        out.print("<label>Email <input name=\"email\" type=\"email\"></label> <label>Name <input name=\"name\"></label>"
                + " <button type=\"submit\">Sign in</button> <button type=\"submit\" name=\"deny\" value=\"true\">Deny</button></form></body></html>");
    }

    /** A small picture in the provider's colour. */
    static void photo(HttpServletResponse resp, String provider) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(provider.hashCode() & 0xffffff));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        resp.setContentType("image/png");
        ImageIO.write(image, "png", resp.getOutputStream());
    }

    /** The name given, else the email's local part. */
    static String nameOf(String name, String email) {
        return name != null && !name.trim().isEmpty() ? name.trim() : email.substring(0, email.indexOf('@'));
    }

    static String enc(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static String esc(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
