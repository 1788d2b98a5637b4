package com.ai.ipu.cache;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.mem.impl.WadeMemCache;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.impl.JedisCache;
import com.ai.ipu.cache.redis.impl.JedisClusterCache;
import com.ailk.cache.memcache.MemCacheFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one shared cache per name. Redis caches using the Jedis client are never stored, so every
 * lookup of such a name builds a new one, and the caller must close it.
 */
public class CacheFactory {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(CacheFactory.class);
    private static Map<String, ICache> caches = new HashMap<String, ICache>();

    private CacheFactory() {

    }

    public enum CacheType {
        mem, redis, jvm, wadeMem
    }

    public static final String DEFAULT_CACHE_NAME = "redis";

    /**
     * 获取处理后的缓存
     *
     * @param type
     * @param cacheName
     * @return
     * @throws Exception
     */
    public static synchronized ICache getCache(CacheType type, String cacheName) throws Exception {
        // The lookup is by name only. Once an entry exists, the requested type is not checked. The
        // lookup and the creation hold one lock, so concurrent first requests build one cache.
        ICache cache = caches.get(cacheName);
        if (null == cache) {
            cache = getCache(cache, type, cacheName);
        }
        return cache;
    }

    public static ICache getCache(String cacheName) throws Exception {
        String cacheType;
        boolean isIpuCache;
        try {
            isIpuCache = isIpuCache(cacheName);
        } catch (Exception e) {
            isIpuCache = false;
        }
        // Names with no entry in the IPU cache config, or whose config lookup fails, use wadeMem.
        if (!isIpuCache) {//配置文件中没有为默认走Wmem
            cacheType =CacheType.wadeMem.name();
        } else {
            //配置文件中有的，以配置文件为准
            cacheType = IpuCacheConfig.getCacheType(cacheName);
        }
        // A configured name without a type uses redis. An unknown type string makes valueOf throw
        // IllegalArgumentException.
        cacheType = cacheType == null ? DEFAULT_CACHE_NAME : cacheType;
        return getCache(CacheType.valueOf(cacheType), cacheName);
    }

    /**
     * 按类型创建缓存实例，未实现的类型返回null
     *
     * @param type
     * @param cacheName
     * @return
     * @throws Exception
     */
    private static ICache createCache(CacheType type, String cacheName) throws Exception {
        switch (type) {
            case redis:
                String clientType = IpuCacheConfig.getCacheDefaultAttr(cacheName, "clientType", "Jedis");
                if ("Jedis".equalsIgnoreCase(clientType)) {
                    return new JedisCache(RedisCacheFactory.getJedis(cacheName));
                } else {
                    return new JedisClusterCache(RedisCacheFactory.getJedisCluster(cacheName));
                }
            case wadeMem:
                return new WadeMemCache(MemCacheFactory.getCache(cacheName));
        }
        return null;
    }

    /**
     * 是否是IPU配置文件中的缓存
     *
     * @param cacheName
     * @return
     */
    public static boolean isIpuCache(String cacheName) {
        Map<String, Object> cacheEntity = null;
        try {
            cacheEntity = IpuCacheConfig.getCacheEntity(cacheName);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        // A null or empty entry counts as not configured, including one lost to a logged config
        // error.
        return !(cacheEntity == null || cacheEntity.isEmpty());
    }

    /**
     * 关闭缓存实例
     *
     * @param cacheName
     * @param cache
     * @throws Exception
     */
    public static synchronized void close(String cacheName, ICache cache) throws Exception {
        // A JedisCache gives its connection back. Other caches are dropped from the map, and a
        // JedisClusterCache also closes its cluster connections.
        if (cache == null) return;
        if (cache instanceof JedisCache) {
            ((JedisCache) cache).close();
        } else if (caches != null && !caches.isEmpty()) {
            caches.remove(cacheName);
            if (cache instanceof JedisClusterCache) ((JedisClusterCache) cache).close();
        }
    }

    /**
     * 获取缓存实例
     *
     * @param cache
     * @param type
     * @param cacheName
     * @return
     * @throws Exception
     */
    private static ICache getCache(ICache cache, CacheType type, String cacheName) throws Exception {
        synchronized (CacheFactory.class) {
            if (cache != null) return cache;
            cache = createCache(type, cacheName);
            // Each Jedis-backed cache holds one pooled connection of its own, so it is returned
            // without being stored.
            if (!type.equals(CacheType.redis) ||
                    !"Jedis".equalsIgnoreCase(IpuCacheConfig.getCacheDefaultAttr(cacheName, "clientType", "Jedis"))) {
                caches.put(cacheName, cache);
                LOGGER.info("初始化缓存" + cacheName + "成功");
            }
            return cache;
        }
    }
}
