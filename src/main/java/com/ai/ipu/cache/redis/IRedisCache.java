package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * redis 缓存接口定义
 */
public interface IRedisCache extends ICache {

    /**
     * 自增
     *
     * @param key
     * @return
     */
    Long incr(final String key);

    /**
     * 自增步长
     *
     * @param key
     * @param step
     * @return
     */
    Long incrBy(final String key, final long step);

    /**
     * 给缓存设置有效时间
     *
     * @param key
     * @param timeoutSeconds
     */
    Long expire(final String key, int timeoutSeconds);

    /**
     * 在某个确定的时间到期, 时间戳精确到秒
     *
     * @param key
     * @param millisSeconds
     */
    Long expireAt(final String key, final long millisSeconds);

    /**
     * The timeout is in seconds. Implementations return true only when Redis replies OK.
     */
    @Override
    boolean put(Object key, Object value, int timeoutSeconds) throws Exception;

    boolean putMap(String key, Map<String, String> map);

    boolean putMapElement(String key, String element, String value);

    long getMapLens(String key);

    Set<String> getMapKeys(String key);

    List<String> getMapVals(String key);

    /**
     * Implementations return an empty list when the hash key does not exist.
     */
    List<String> takeMapVals(String key, String... fields);

    boolean delMapElement(String key, String... elements);

    boolean mapElementExist(String key, String element);

    void close() throws Exception;

    /**
     * 发布消息
     *
     * @param channel
     * @param message
     * @return
     * @throws Exception
     */
    Long publish(Object channel, Object message) throws Exception;

    /**
     * With Jedis, subscribe blocks the calling thread until the listener unsubscribes.
     */
    void subscribe(AbstractPubSubListener listener, String... channels) throws Exception;

}
