// Stand-in for the resource framework's constants: request headers understood by the resource store.
package com.zoho.resource.util;

public class RESTConstants {

    public static class HTTPHeader {
        /** "true" reads past the memcache layer. */
        public static final String IGNORE_MEMCACHE = "X-Ignore-Memcache";
        /** "true" reads past the Redis cache layer. */
        public static final String IGNORE_REDISCACHE = "X-Ignore-Rediscache";
    }
}
