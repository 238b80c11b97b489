package com.alibaba.ariver.kernel.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the container SDK's proxy registry: the host registers its implementations with
 * set, and get returns them, or null for a type nothing was registered for.
 */
public class RVProxy {
    private static final Map<Class<?>, Object> PROXIES = new ConcurrentHashMap<>();

    public static <T> T get(Class<T> clazz) {
        return clazz.cast(PROXIES.get(clazz));
    }

    public static <T> void set(Class<T> clazz, T impl) {
        PROXIES.put(clazz, impl);
    }
}
