// Stand-in for the security framework's IP helpers: IPv4 addresses as numbers and back, so that
// address ranges compare as numbers.
package com.adventnet.iam.security;

import com.adventnet.iam.IAMException;

public class IPUtil {

    public static long IP_LONG(String ip) throws IAMException {
        String[] parts = ip == null ? new String[0] : ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new IAMException(IAMException.IAMErrorCode.IP101, "Invalid IP " + ip);
        }
        long value = 0;
        for (String part : parts) {
            int octet;
            try {
                octet = part.length() > 0 && part.length() <= 3 ? Integer.parseInt(part) : -1;
            } catch (NumberFormatException e) {
                octet = -1;
            }
            if (octet < 0 || octet > 255) {
                throw new IAMException(IAMException.IAMErrorCode.IP101, "Invalid IP " + ip);
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    public static String IP_STRING(long ip) {
        return ((ip >> 24) & 255) + "." + ((ip >> 16) & 255) + "." + ((ip >> 8) & 255) + "." + (ip & 255);
    }
}
