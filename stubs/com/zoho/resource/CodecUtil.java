// Stand-in for the resource framework's hashing helpers. No bcrypt library is on the classpath,
// so bCrypt() checks password hashes in the salted SHA-512 crypt format of commons-codec
// ("$6$[rounds=N$]salt$hash", made with org.apache.commons.codec.digest.Crypt / Sha2Crypt).
package com.zoho.resource;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.codec.digest.DigestUtils;

public class CodecUtil {

    private static final Logger LOGGER = Logger.getLogger(CodecUtil.class.getName());

    /** Cost (log2 of the rounds) configured for password hashes. */
    private static volatile int logRounds = 10;

    public static boolean bCrypt(String plain, String hash) {
        if (plain == null || hash == null || !hash.startsWith("$6$")) {
            return false;
        }
        try {
            return Crypt.crypt(plain.getBytes(StandardCharsets.UTF_8), hash).equals(hash);
        } catch (IllegalArgumentException e) {
            LOGGER.log(Level.FINE, "Malformed password hash", e);
            return false;
        }
    }

    public static String md5(String... parts) throws Exception {
        return DigestUtils.md5Hex(String.join("", parts).getBytes(StandardCharsets.UTF_8));
    }

    public static void setBCryptLogRounds(int rounds) {
        logRounds = rounds;
    }

    public static String sha512Hex(String... parts) throws Exception {
        return DigestUtils.sha512Hex(String.join("", parts).getBytes(StandardCharsets.UTF_8));
    }
}
