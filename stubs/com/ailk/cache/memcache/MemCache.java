package com.ailk.cache.memcache;

import net.spy.memcached.MemcachedClient;

/**
 * Stand-in for the maker's memcache client: only the calls WadeMemCache makes, handed on to
 * spymemcached. A timeout of 0 seconds never expires.
 */
public class MemCache {

    private MemcachedClient client;

    MemCache(MemcachedClient client) {
        this.client = client;
    }

    public boolean set(String key, Object value) throws Exception {
        return set(key, value, 0);
    }

    public boolean set(String key, Object value, int timeoutSeconds) throws Exception {
        return client.set(key, timeoutSeconds, value).get();
    }

    public Object get(String key) {
        return client.get(key);
    }

    public boolean delete(String key) throws Exception {
        return client.delete(key).get();
    }

    public boolean keyExists(String key) {
        return get(key) != null;
    }

    public boolean flushAll() throws Exception {
        return client.flush().get();
    }
}
