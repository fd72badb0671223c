// Stand-in for the resource framework's map whose String keys match regardless of case.
package com.zoho.resource;

import java.util.HashMap;
import java.util.Locale;

public class CaseInsensitiveKeyMap<K, V> extends HashMap<K, V> {

    public CaseInsensitiveKeyMap(int size) {
        super(Math.max(size, 1));
    }

    private static Object norm(Object key) {
        return key instanceof String s ? s.toLowerCase(Locale.ROOT) : key;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V put(K key, V value) {
        return super.put((K) norm(key), value);
    }

    @Override
    public V get(Object key) {
        return super.get(norm(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(norm(key));
    }

    @Override
    public V remove(Object key) {
        return super.remove(norm(key));
    }
}
