/*
 * Adapts one Jedis connection to the IRedisCache operations, sending each call as a single Redis
 * command and turning the reply into a boolean, count or value. For String keys, values go through
 * the shared DefaultSerializable and are stored under the key's UTF-8 bytes; byte[] keys take
 * byte[] values stored as they are. get undoes whichever path the key type chose. Keys of other
 * types never reach Redis: writes return false and get returns null. A Jedis connection is not
 * thread-safe and nothing here locks, so an instance shared across threads needs outside locking.
 */
package com.ai.ipu.cache.redis.impl;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.serial.DefaultSerializable;
import com.ai.ipu.basic.util.serial.ISerializable;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;
import com.ailk.org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import redis.clients.jedis.Jedis;

/**
 * jedis Cache实现类
 */
public class JedisCache implements IRedisCache {

    /**
     * The only connection this instance uses; every method runs its command on it.
     */
    private Jedis redisCache;
    /**
     * Static and shared by all instances, so String-keyed values are encoded the same way in every
     * cache.
     */
    private static final ISerializable SERIALIZER = new DefaultSerializable();

    public JedisCache(Jedis jedis) {
        redisCache = jedis;
    }

    @Override
    public boolean put(Object key, Object value) throws Exception {
        String result = "";
        if (key instanceof String) {
            // A String key such as "user:1" is stored under its UTF-8 bytes. The byte[] path casts
            // the value, so any value other than byte[] throws ClassCastException.
            result = redisCache.set(key.toString().getBytes("UTF-8"), SERIALIZER.encode(value));
        } else if (key instanceof byte[]) {
            result = redisCache.set((byte[]) key, (byte[]) value);
        }
        // result stays "" for unsupported key types, and a null reply also fails equalsIgnoreCase,
        // so both give false.
        if ("OK".equalsIgnoreCase(result)) {
            return true;
        }
        return false;
    }

    @Override
    public Object get(Object key) throws Exception {
        if (key instanceof String) {

            // An empty key returns null without a round trip.
            if (StringUtil.isEmpty((String) key))
                return null;

            // A missing key gives a null reply, which is passed to decode unchanged.
            return SERIALIZER.decode(redisCache.get(key.toString().getBytes("UTF-8")));
        } else if (key instanceof byte[]) {
            // byte[] keys skip decoding, so the caller gets the stored bytes.
            return redisCache.get((byte[]) key);
        }
        return null;
    }

    @Override
    public boolean remove(Object key) throws Exception {
        // -1 marks an unsupported key type. del replies with the number of keys removed, so true
        // means the key existed (1), and false covers 0 and -1.
        long result = -1;
        if (key instanceof String) {
            result = redisCache.del((String) key);
        } else if (key instanceof byte[]) {
            result = redisCache.del((byte[]) key);
        }
        return result == 1;
    }

    @Override
    public void clear() throws Exception {
        // Empties the whole selected database, including keys written through other caches on it.
        redisCache.flushDB();
    }

    @Override
    public boolean keyExists(String cacheKey) {
        return redisCache.exists(cacheKey);
    }

    @Override
    public Long incr(String key) {
        return redisCache.incr(key);
    }

    @Override
    public Long incrBy(String key, long step) {
        return redisCache.incrBy(key, step);
    }

    @Override
    public Long expire(String key, int timeoutSeconds) {
        // Redis replies 1 when the timeout was set and 0 when the key does not exist.
        return redisCache.expire(key, timeoutSeconds);
    }

    @Override
    public Long expireAt(String key, long millisSeconds) {
        // The Unix time in milliseconds goes to Redis in seconds.
        return redisCache.expireAt(key, millisSeconds / 1000);
    }

    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
        String result = "";
        if (key instanceof String) {
            // SETEX rejects a zero or negative timeout with an error, which Jedis throws.
            result = redisCache.setex(key.toString().getBytes("UTF-8"), timeoutSeconds, SERIALIZER.encode(value));
        } else if (key instanceof byte[]) {
            result = redisCache.setex((byte[]) key, timeoutSeconds, (byte[]) value);
        }
        if ("OK".equalsIgnoreCase(result)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean putMap(String key, Map<String, String> map) {
        // Only the given fields are added or overwritten; the hash's other fields stay.
        String result = redisCache.hmset(key, map);
        if ("OK".equalsIgnoreCase(result)) {
            return true;
        }
        return false;
    }

    @Override
    public long getMapLens(String key) {
        return redisCache.hlen(key);
    }

    @Override
    public Set<String> getMapKeys(String key) {
        // The descending comparator reverses the order: fields a, c, b come back as c, b, a.
        Set<String> result = new TreeSet<String>(new DescendingComparator());
        result.addAll(redisCache.hkeys(key));
        return result;
    }

    @Override
    public List<String> getMapVals(String key) {
        return redisCache.hvals(key);
    }

    @Override
    public List<String> takeMapVals(String key, String... fields) {
        // A missing hash gives an empty list rather than one null per field. The check and the
        // read are two separate commands, so the hash can change between them.
        if (keyExists(key)) {
            return redisCache.hmget(key, fields);
        }
        return new ArrayList<String>();
    }

    @Override
    public boolean delMapElement(String key, String... elements) {
        // True when at least one field was removed.
        long result = redisCache.hdel(key, elements);
        return result > 0;
    }

    @Override
    public boolean putMapElement(String key, String element, String value) {
        long result = redisCache.hset(key, element, value);
        // HSET replies 1 only for a new field. Overwriting an existing field replies 0, so an
        // update returns false even though the value is written.
        return result == 1;
    }

    @Override
    public boolean mapElementExist(String key, String element) {
        return redisCache.hexists(key, element);
    }

    class DescendingComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            // Swapping the operands gives descending natural String order.
            return o2.compareTo(o1);
        }

    }

    @Override
    public void close() throws Exception {
        // The connection goes back to its pool, so this instance must not be used afterwards.
        redisCache.close();
    }

    // -------发布订阅
    @Override
    public Long publish(Object channel, Object message) throws Exception {
        // Return codes: -1 for an unsupported channel type, -2 for an empty channel, -3 for an
        // empty message, otherwise the number of clients that got the message. The channel is
        // checked first, so an empty channel with an empty message gives -2.
        if (channel instanceof String) {
            if (StringUtil.isEmpty((String) channel))
                return -2L;

            if (StringUtil.isEmpty((String) message))
                return -3L;

            // The message is cast to the channel's type, so a String channel with a byte[] message
            // throws ClassCastException.
            return redisCache.publish((String) channel, (String) message);
        } else if (channel instanceof byte[]) {
            if (ArrayUtils.isEmpty((byte[]) channel))
                return -2L;

            if (ArrayUtils.isEmpty((byte[]) message))
                return -3L;

            return redisCache.publish((byte[]) channel, (byte[]) message);
        }
        return -1L;
    }

    @Override
    public void subscribe(AbstractPubSubListener listener, String... channels) throws Exception {
        // Blocks the calling thread until the listener unsubscribes from every channel; meanwhile
        // the connection cannot carry other commands.
        redisCache.subscribe(listener, channels);
    }

}
