// Stand-in for the resource framework's utilities: read-only mode (system property
// app.readonly.mode, default false) and quiet closing.
package com.zoho.resource.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RESTUtil {

    private static final Logger LOGGER = Logger.getLogger(RESTUtil.class.getName());

    public static boolean isReadOnlyMode() {
        return "true".equalsIgnoreCase(System.getProperty("app.readonly.mode", "false"));
    }

    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Close failed", e);
            }
        }
    }
}
