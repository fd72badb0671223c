// Stand-in for the server framework's bean proxy: whether caching is on (system property
// cache.enabled, default false).
package com.adventnet.zoho;

public class BeanProxy {

    public static boolean isCacheEnabled() {
        return Boolean.getBoolean("cache.enabled");
    }
}
