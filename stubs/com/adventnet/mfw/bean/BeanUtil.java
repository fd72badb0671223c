// Stand-in for the application framework's bean registry: beans by name. "CollaborationBean" (the
// data-space manager) is registered at start; any other bean is made once from the class named by
// the system property bean.<name>, else from the built-in class of that name (auditapi), and kept.
package com.adventnet.mfw.bean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.collaboration.Collaboration;

public class BeanUtil {

    private static final Map<String, String> CLASSES = Map.of("auditapi", "com.zoho.iam2.rest.AuditAPIRestProtoImpl");
    private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

    static {
        BEANS.put("CollaborationBean", new DataSpaces());
    }

    public static synchronized Object lookup(String name) throws Exception {
        Object bean = BEANS.get(name);
        if (bean == null) {
            String className = System.getProperty("bean." + name, CLASSES.get(name));
            if (className == null) {
                throw new IllegalArgumentException("No bean named " + name);
            }
            bean = Class.forName(className).getDeclaredConstructor().newInstance();
            BEANS.put(name, bean);
        }
        return bean;
    }

    /** Data spaces in this process: each reserved space with its database, and names associated with a space. */
    private static final class DataSpaces implements Collaboration {

        private final Map<String, String> spaces = new ConcurrentHashMap<>();
        private final Map<String, String> names = new ConcurrentHashMap<>();

        @Override
        public void associateDataSpaceName(String space, String name) {
            names.put(name, space);
        }

        @Override
        public boolean dataSpaceExists(String space) {
            return spaces.containsKey(space) || names.containsKey(space);
        }

        @Override
        public void reserveDataSpace(String space) {
            spaces.putIfAbsent(space, "default");
        }

        @Override
        public void reserveDataSpace(String space, String dbName) {
            spaces.put(space, dbName == null ? "default" : dbName);
        }
    }
}
