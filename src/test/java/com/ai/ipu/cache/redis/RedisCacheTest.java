/*
 * Exercises IRedisCache end to end. On the single-node cache it covers plain values under string
 * and byte keys, timeouts, counters, hashes and publish/subscribe; on the cluster cache it covers
 * a subset of these. Each test runs between setUp, which takes a "redis" cache from CacheFactory,
 * and tearDown, which deletes every key the tests write and closes that cache. This pairs each
 * getCache with a close and leaves no keys behind for the next test.
 */
package com.ai.ipu.cache.redis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The single-node cache "redis" and the cluster cache "cluster", taken through CacheFactory; run
 * against the servers that servers.sh starts.
 */
public class RedisCacheTest {

    /**
     * The byte key spells the same text as "test:bytes", so the byte[] overloads write the very
     * key that keyExists("test:bytes") checks after clear.
     */
    private static final byte[] BYTES_KEY = "test:bytes".getBytes();

    private IRedisCache cache;

    @Before
    public void setUp() throws Exception {
        cache = (IRedisCache) CacheFactory.getCache("redis");
    }

    @After
    public void tearDown() throws Exception {
        for (String key : new String[]{"test:key", "test:counter", "test:hash"}) {
            cache.remove(key);
        }
        cache.remove(BYTES_KEY);
        CacheFactory.close("redis", cache);
    }

    @Test
    public void putGetRemoveAndClear() throws Exception {
        // The test expects an equal ArrayList back, not its string form.
        assertTrue(cache.put("test:key", new ArrayList<String>(Arrays.asList("a", "b"))));
        assertEquals(Arrays.asList("a", "b"), cache.get("test:key"));
        assertTrue(cache.put(BYTES_KEY, "raw".getBytes()));
        assertArrayEquals("raw".getBytes(), (byte[]) cache.get(BYTES_KEY));

        assertTrue(cache.remove("test:key"));
        // remove reports whether a key was deleted: true the first time, false once it is gone.
        assertFalse(cache.remove("test:key"));
        assertFalse(cache.keyExists("test:key"));

        assertTrue(cache.put("test:key", "value", 1));
        assertTrue(cache.keyExists("test:key"));
        Thread.sleep(1500);
        assertFalse(cache.keyExists("test:key"));

        // test:bytes was not removed before this point, so its absence afterwards shows clear
        // dropping keys it was never named.
        cache.clear();
        assertFalse(cache.keyExists("test:bytes"));
    }

    @Test
    public void countersAndExpiry() throws Exception {
        // The counter starts from a missing key: incr gives 0+1=1, incrBy 5 gives 6, and expire
        // returns 1 because a timeout was set.
        assertEquals(Long.valueOf(1), cache.incr("test:counter"));
        assertEquals(Long.valueOf(6), cache.incrBy("test:counter", 5));
        assertEquals(Long.valueOf(1), cache.expire("test:counter", 1));
        Thread.sleep(1500);
        assertFalse(cache.keyExists("test:counter"));

        cache.incr("test:counter");
        // A time in milliseconds already past removes the key at once.
        assertEquals(Long.valueOf(1), cache.expireAt("test:counter", System.currentTimeMillis() - 1000));
        assertFalse(cache.keyExists("test:counter"));
    }

    @Test
    public void hashes() throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        map.put("a", "1");
        map.put("c", "3");
        map.put("b", "2");
        assertTrue(cache.putMap("test:hash", map));
        assertTrue(cache.putMapElement("test:hash", "d", "4"));
        // Setting an existing field returns false yet still overwrites it, as the "5" read back
        // for d shows.
        assertFalse(cache.putMapElement("test:hash", "d", "5"));
        assertEquals(Arrays.asList("5", "1"), cache.takeMapVals("test:hash", "d", "a"));
        // A hash that does not exist gives an empty list, not null.
        assertTrue(cache.takeMapVals("test:missing", "a").isEmpty());

        assertEquals(4, cache.getMapLens("test:hash"));
        // Keys are checked in the fixed order d, c, b, a, while values are compared as a set, so
        // only the key order is pinned.
        assertEquals(Arrays.asList("d", "c", "b", "a"), new ArrayList<String>(cache.getMapKeys("test:hash")));
        assertEquals(new HashSet<String>(Arrays.asList("1", "2", "3", "5")),
                new HashSet<String>(cache.getMapVals("test:hash")));

        assertTrue(cache.delMapElement("test:hash", "d"));
        assertFalse(cache.mapElementExist("test:hash", "d"));
        assertTrue(cache.mapElementExist("test:hash", "a"));
        // Two fields removed at once give true.
        assertTrue(cache.delMapElement("test:hash", "a", "b"));
        assertEquals(1, cache.getMapLens("test:hash"));
    }

    @Test
    public void publishAndSubscribe() throws Exception {
        // Publishing only after onSubscribe has fired makes sure someone is listening; a message
        // sent earlier would reach no subscriber and publish would not return 1.
        final CountDownLatch subscribed = new CountDownLatch(1);
        final String[] received = new String[1];
        final AbstractPubSubListener listener = new AbstractPubSubListener() {
            @Override
            public void onSubscribe(String channel, int subscribedChannels) {
                subscribed.countDown();
            }

            @Override
            public void onMessage(String channel, String message) {
                received[0] = message;
                // unsubscribe ends the blocking subscribe call, so the thread finishes and join
                // returns without waiting out its timeout.
                unsubscribe();
            }
        };
        // The subscriber takes its own cache from the factory because Jedis subscribe blocks its
        // caller until it unsubscribes.
        final IRedisCache subscriber = (IRedisCache) CacheFactory.getCache("redis");
        Thread thread = new Thread(() -> {
            try {
                subscriber.subscribe(listener, "test:channel");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
        try {
            assertTrue(subscribed.await(5, TimeUnit.SECONDS));
            assertEquals(Long.valueOf(1), cache.publish("test:channel", "hello"));
            thread.join(5000);
            assertEquals("hello", received[0]);
        } finally {
            CacheFactory.close("redis", subscriber);
        }
        // Bad arguments give negative codes instead of a receiver count: the test expects -2 for
        // an empty channel, -3 for an empty message and -1 for a channel that is not a String.
        assertEquals(Long.valueOf(-2), cache.publish("", "hello"));
        assertEquals(Long.valueOf(-3), cache.publish("test:channel", ""));
        assertEquals(Long.valueOf(-1), cache.publish(1, "hello"));
    }

    @Test
    public void clusterCache() throws Exception {
        IRedisCache cluster = (IRedisCache) CacheFactory.getCache("cluster");
        try {
            assertTrue(cluster.put("test:key", "value"));
            assertEquals("value", cluster.get("test:key"));
            assertTrue(cluster.remove("test:key"));
            assertFalse(cluster.keyExists("test:key"));

            // On a missing key incrBy counts from 0, giving 3, and incr then gives 4.
            assertEquals(Long.valueOf(3), cluster.incrBy("test:counter", 3));
            assertEquals(Long.valueOf(4), cluster.incr("test:counter"));

            assertTrue(cluster.putMapElement("test:hash", "a", "1"));
            assertEquals(Arrays.asList("1"), cluster.takeMapVals("test:hash", "a"));
            try {
                cluster.clear();
                fail("clear on a cluster");
            } catch (Exception expected) {
            }
        } finally {
            cluster.remove("test:counter");
            cluster.remove("test:hash");
            CacheFactory.close("cluster", cluster);
        }
    }
}
