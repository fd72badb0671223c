// Stand-in for the security framework's output encoder: text made safe for HTML content and for
// HTML attribute values.
package com.adventnet.iam.xss;

public class IAMEncoder {

    public static String encodeHTML(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#x27;"); break;
                case '/': sb.append("&#x2F;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Every character but letters, digits and ",.-_" below 256 becomes a numeric reference. */
    public static String encodeHTMLAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (char c : value.toCharArray()) {
            if (c >= 256 || Character.isLetterOrDigit(c) || ",.-_".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append("&#x").append(Integer.toHexString(c).toUpperCase()).append(';');
            }
        }
        return sb.toString();
    }
}
