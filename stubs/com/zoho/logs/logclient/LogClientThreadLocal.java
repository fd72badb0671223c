// Stand-in for the log client's per-thread request facts (user, ZUID, internal IP, forwarded user
// agent) that the log client attaches to the log records of this thread.
package com.zoho.logs.logclient;

import java.util.HashMap;
import java.util.Map;

public class LogClientThreadLocal {

    private static final ThreadLocal<Map<String, Object>> FACTS = ThreadLocal.withInitial(HashMap::new);

    public static void setForwardedUserAgent(String userAgent) {
        FACTS.get().put("forwardedUserAgent", userAgent);
    }

    public static void setInternalIP(String ip) {
        FACTS.get().put("internalIP", ip);
    }

    public static void setUserInfo(String name, long zuid, String email, String zoid) {
        Map<String, Object> facts = FACTS.get();
        facts.put("userName", name);
        facts.put("zuid", zuid);
        facts.put("email", email);
        facts.put("zoid", zoid);
    }

    public static void setZUID(long zuid) {
        FACTS.get().put("zuid", zuid);
    }
}
