// Stand-in for the security framework's per-web-app filter settings: a properties file per web
// app, <security.properties.dir>/<webapps>.properties (system property; default
// <server.home>/conf/security), loaded on first use and again on reInit.
package com.adventnet.iam.security;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityFilterProperties {

    private static final Map<String, SecurityFilterProperties> INSTANCES = new ConcurrentHashMap<>();

    private final Path file;
    private volatile Properties properties = new Properties();
    private volatile long lastUpdatedTime;

    private SecurityFilterProperties(String webapps) {
        String dir = System.getProperty("security.properties.dir", System.getProperty("server.home", ".") + "/conf/security");
        file = Paths.get(dir, webapps + ".properties");
    }

    public static SecurityFilterProperties getInstance(String webapps) {
        return INSTANCES.computeIfAbsent(webapps, w -> {
            SecurityFilterProperties p = new SecurityFilterProperties(w);
            try {
                p.reInit(System.currentTimeMillis());
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + p.file, e);
            }
            return p;
        });
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void reInit(long time) throws Exception {
        Properties loaded = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                loaded.load(in);
            }
        }
        properties = loaded;
        lastUpdatedTime = time;
    }
}
