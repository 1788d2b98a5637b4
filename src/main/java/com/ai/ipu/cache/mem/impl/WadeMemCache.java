/*
 * Adapts a MemCache client to ICache: each call hands straight on to the matching MemCache method
 * after turning the key into its toString(), so two keys with equal strings share one entry. A
 * null key fails with NullPointerException before MemCache is reached, except in keyExists, which
 * passes its String on as is.
 */
package com.ai.ipu.cache.mem.impl;

import com.ai.ipu.cache.ICache;
import com.ailk.cache.memcache.MemCache;

/**
 * wadeMem Cache实现类
 */
public class WadeMemCache implements ICache {

    /**
     * Keys of any type are stored under their toString().
     */
    private MemCache memCache;

    public WadeMemCache(MemCache memCache) {
        this.memCache = memCache;
    }

    @Override
    public boolean put(Object key, Object value) throws Exception {
        return memCache.set(key.toString(), value);
    }

    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
        return memCache.set(key.toString(), value, timeoutSeconds);
    }

    @Override
    public Object get(Object key) throws Exception {
        return memCache.get(key.toString());
    }

    @Override
    public boolean remove(Object key) throws Exception {
        return memCache.delete(key.toString());
    }

    @Override
    public void clear() throws Exception {
        // The boolean from flushAll is dropped, so clear cannot report a failed flush.
        memCache.flushAll();
    }

    @Override
    public boolean keyExists(String cacheKey) {
        return memCache.keyExists(cacheKey);
    }
}
