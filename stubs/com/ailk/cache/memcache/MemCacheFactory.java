package com.ailk.cache.memcache;

import java.io.IOException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.MemcachedClient;

/**
 * Stand-in for the maker's memcache client factory: every cache name is served by one spymemcached
 * client talking to the memcached on 127.0.0.1:11211. Its I/O thread is a daemon, so it keeps no
 * JVM from ending.
 */
public class MemCacheFactory {

    private static final String SERVERS = "127.0.0.1:11211";

    private static MemcachedClient client;

    private MemCacheFactory() {

    }

    public static synchronized MemCache getCache(String cacheName) throws IOException {
        if (client == null)
            client = new MemcachedClient(new ConnectionFactoryBuilder().setDaemon(true).build(),
                    AddrUtil.getAddresses(SERVERS));
        return new MemCache(client);
    }
}
