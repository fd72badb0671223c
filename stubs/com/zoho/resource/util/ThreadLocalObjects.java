// Stand-in for the resource framework's per-request objects: inside a request (Struts action
// context) they live and die with the request; elsewhere they are kept per thread.
package com.zoho.resource.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.struts2.ActionContext;

public class ThreadLocalObjects {

    private static final String CONTEXT_KEY = ThreadLocalObjects.class.getName();
    private static final ThreadLocal<Map<String, Object>> LOCAL = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    private static Map<String, Object> objects() {
        ActionContext context = ActionContext.getContext();
        if (context == null) {
            return LOCAL.get();
        }
        Map<String, Object> map = (Map<String, Object>) context.get(CONTEXT_KEY);
        if (map == null) {
            map = new HashMap<>();
            context.put(CONTEXT_KEY, map);
        }
        return map;
    }

    public static void addToThreadLocal(String key, Object value) {
        objects().put(key, value);
    }

    public static Object getThreadLocal(String key) {
        return objects().get(key);
    }
}
