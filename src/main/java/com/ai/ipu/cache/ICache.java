/*
 * Common contract for the cache back ends: store with or without a timeout, read, remove, clear
 * all entries, and test whether a key exists.
 */
package com.ai.ipu.cache;

/**
 * 缓存接口定义
 */
public interface ICache {

    boolean put(Object key, Object value) throws Exception;

    /**
     * The timeout is in seconds.
     */
    boolean put(Object key, Object value, int timeoutSeconds) throws Exception;

    Object get(Object key) throws Exception;

    boolean remove(Object key) throws Exception;

    void clear() throws Exception;

    boolean keyExists(String cacheKey);
}
