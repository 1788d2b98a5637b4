/*
 * Checks CacheFactory against the configured test names: which ICache implementation each name
 * yields and that a cluster cache is shared by concurrent first lookups and replaced after close.
 * It also checks that single-node caches can be taken and closed more times than the pool size,
 * and how a missing type, an unknown type and missing servers are handled. Last come put, get,
 * remove and the timeout of the wadeMem cache.
 */
package com.ai.ipu.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.cache.mem.impl.WadeMemCache;
import com.ai.ipu.cache.redis.impl.JedisCache;
import com.ai.ipu.cache.redis.impl.JedisClusterCache;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * Lookup by name, close, the config rules, and the wadeMem cache; run against the servers that
 * servers.sh starts.
 */
public class CacheFactoryTest {

    @Test
    public void lookupByName() throws Exception {
        ICache redis = CacheFactory.getCache("redis");
        assertTrue(redis instanceof JedisCache);
        // A second Jedis cache uses its own server.
        ICache other = CacheFactory.getCache("redisOther");
        assertTrue(other.put("test:server", "other"));
        assertTrue(redis.put("test:server", "redis"));
        assertEquals("other", other.get("test:server"));
        other.remove("test:server");
        redis.remove("test:server");
        CacheFactory.close("redisOther", other);
        CacheFactory.close("redis", redis);

        // Concurrent first lookups of one name share one cache.
        final ICache[] found = new ICache[4];
        // The latch holds every thread until countDown, so their first getCache calls overlap as
        // closely as possible.
        final CountDownLatch start = new CountDownLatch(1);
        Thread[] threads = new Thread[found.length];
        for (int i = 0; i < threads.length; i++) {
            final int n = i;
            threads[i] = new Thread(() -> {
                try {
                    start.await();
                    found[n] = CacheFactory.getCache("cluster");
                } catch (Exception e) {
                    // A failed lookup only leaves its slot null, which then fails the instanceof
                    // or assertSame check on the main thread.
                    e.printStackTrace();
                }
            });
            threads[i].start();
        }
        start.countDown();
        for (Thread thread : threads) {
            // join also makes each thread's write to found visible to the asserts that follow.
            thread.join();
        }
        assertTrue(found[0] instanceof JedisClusterCache);
        for (ICache cluster : found) {
            assertSame(found[0], cluster);
        }
        CacheFactory.close("cluster", found[0]);

        ICache mem = CacheFactory.getCache("test-mem");
        assertTrue(mem instanceof WadeMemCache);
        CacheFactory.close("test-mem", mem);
        assertTrue(CacheFactory.isIpuCache("redis"));
        assertFalse(CacheFactory.isIpuCache("test-mem"));
    }

    @Test
    public void closeGivesBackOrDrops() throws Exception {
        // The pool holds 8 connections and fails at once when they are all taken.
        for (int i = 0; i < 12; i++) {
            ICache redis = CacheFactory.getCache("redis");
            assertFalse(redis.keyExists("test:none"));
            CacheFactory.close("redis", redis);
        }
        ICache cluster = CacheFactory.getCache("cluster");
        CacheFactory.close("cluster", cluster);
        ICache next = CacheFactory.getCache("cluster");
        // A new instance after close shows that close dropped the shared cluster cache from the
        // factory.
        assertNotSame(cluster, next);
        CacheFactory.close("cluster", next);
    }

    @Test
    public void configRules() throws Exception {
        ICache untyped = CacheFactory.getCache("untyped");
        assertTrue(untyped instanceof JedisCache);
        CacheFactory.close("untyped", untyped);
        try {
            CacheFactory.getCache("badType");
            fail("an unknown type");
        } catch (IllegalArgumentException expected) {
        }
        try {
            CacheFactory.getCache("noServers");
            fail("no servers");
        } catch (IllegalArgumentException expected) {
            assertEquals("请确认server是否配置正确", expected.getMessage());
        }
    }

    @Test
    public void wadeMem() throws Exception {
        ICache mem = CacheFactory.getCache("test-mem");
        try {
            assertTrue(mem.put("test:key", "value"));
            assertEquals("value", mem.get("test:key"));
            assertTrue(mem.keyExists("test:key"));
            assertTrue(mem.remove("test:key"));
            assertFalse(mem.keyExists("test:key"));

            assertTrue(mem.put("test:ttl", "value", 1));
            assertEquals("value", mem.get("test:ttl"));
            // 2100 ms leaves more than a second of slack past the 1-second timeout before the
            // entry must be gone.
            Thread.sleep(2100);
            assertNull(mem.get("test:ttl"));
        } finally {
            // Removing in finally covers an assertion failing before the key was removed; test:ttl
            // is left to expire on its own.
            mem.remove("test:key");
            CacheFactory.close("test-mem", mem);
        }
    }
}
