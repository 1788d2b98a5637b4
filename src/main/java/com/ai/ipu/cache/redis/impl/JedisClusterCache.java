/*
 * Adapts a JedisCluster client to IRedisCache; the cluster client sends each command to the node
 * that owns the key's slot, and the reply comes back as a boolean, count or value. For String
 * keys, values go through the shared DefaultSerializable and are stored under the key's UTF-8
 * bytes; byte[] keys take byte[] values stored as they are. get undoes whichever path the key type
 * chose. Keys of other types never reach Redis: writes return false and get returns null. Unlike
 * JedisCache, clear is refused here.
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

import redis.clients.jedis.JedisCluster;

/**
 * JedisCluster Cache实现类
 */
public class JedisClusterCache implements IRedisCache {

    /**
     * JedisCluster holds a connection pool per node, so this one object can be used from several
     * threads.
     */
    private JedisCluster redisCache;
    /**
     * Encodes values the same way JedisCache does, and is shared by all instances.
     */
    private static final ISerializable SERIALIZER = new DefaultSerializable();

    public JedisClusterCache(JedisCluster jedisCluster) {
        redisCache = jedisCluster;
    }

    @Override
    public boolean put(Object key, Object value) throws Exception {
        String result = "";
        if (key instanceof String) {
            // A String key is stored under its UTF-8 bytes. The byte[] path casts the value, so
            // any value other than byte[] throws ClassCastException.
            result = redisCache.set(key.toString().getBytes("UTF-8"), SERIALIZER.encode(value));
        } else if (key instanceof byte[]) {
            result = redisCache.set((byte[]) key, (byte[]) value);
        }
        // A null reply, or the "" kept for unsupported key types, gives false.
        return "OK".equalsIgnoreCase(result);
    }

    @Override
    public Object get(Object key) throws Exception {
        if (key instanceof String) {

            // An empty key returns null without contacting any node.
            if (StringUtil.isEmpty((String) key))
                return null;

            return SERIALIZER.decode(redisCache.get(key.toString().getBytes("UTF-8")));
        } else if (key instanceof byte[]) {
            // byte[] keys skip decoding, so the caller gets the stored bytes.
            return redisCache.get((byte[]) key);
        }
        return null;
    }

    @Override
    public boolean remove(Object key) throws Exception {
        // -1 marks an unsupported key type. del replies with the number of keys removed, so only 1
        // gives true.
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
        // Always throws, so no node is ever flushed; keys can still be deleted one at a time with
        // remove.
        throw new Exception("集群不支持clear");
    }

    @Override
    public boolean keyExists(String cacheKey) {
        // Checks the String form of the key on the node that owns its slot.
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
        return "OK".equalsIgnoreCase(result);
    }

    @Override
    public boolean putMap(String key, Map<String, String> map) {
        // Only the given fields are added or overwritten; the hash's other fields stay.
        String result = redisCache.hmset(key, map);
        return "OK".equalsIgnoreCase(result);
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
        // A missing hash gives an empty list. For an existing hash the list has one entry per
        // field, in the order given, with null where a field is absent. The check and the read are
        // separate commands.
        if (keyExists(key)) {
            return redisCache.hmget(key, fields);
        }
        return new ArrayList<String>();
    }

    @Override
    public boolean delMapElement(String key, String... elements) {
        long result = redisCache.hdel(key, elements);
        // True when at least one field was removed.
        return result > 0;
    }

    @Override
    public boolean putMapElement(String key, String element, String value) {
        long result = redisCache.hset(key, element, value);
        // HSET replies 1 only for a new field, so overwriting an existing field returns false even
        // though the value is written.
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

    /**
     * Closes the cluster connections. CacheFactory.close calls it when it drops this shared
     * instance.
     */
    @Override
    public void close() throws Exception {
        redisCache.close();
    }

    // -------发布订阅
    @Override
    public Long publish(Object channel, Object message) throws Exception {
        // Return codes: -1 for an unsupported channel type, -2 for an empty channel, -3 for an
        // empty message, otherwise the number of clients that got the message. The channel is
        // checked first.
        if (channel instanceof String) {
            if (StringUtil.isEmpty((String) channel))
                return -2L;

            if (StringUtil.isEmpty((String) message))
                return -3L;

            // The message is cast to the channel's type, so mixing a String channel with a byte[]
            // message throws ClassCastException.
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
        // Blocks the calling thread until the listener unsubscribes from every channel.
        redisCache.subscribe(listener, channels);
    }

}
