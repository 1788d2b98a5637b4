/*
 * Builds Jedis clients from the per-name settings that IpuCacheConfig supplies. getJedis keeps one
 * single-node pool per cache name in a static map, guarded by the class lock, and lends one
 * connection from it on each call. getJedisCluster keeps no reference, so each call opens a new
 * cluster client. Both paths get their pool sizing from createPoolConfig and read optional numeric
 * attributes, keeping the class defaults when an attribute is blank. A non-numeric attribute or
 * port makes Integer.parseInt throw NumberFormatException out of the factory method.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.config.IpuCacheConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.helper.StringUtil;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * 创建Jedis对象工厂
 */
public class RedisCacheFactory {

    private RedisCacheFactory() {

    }

    // Jedis池, one per cache name
    private static Map<String, JedisPool> pools = new HashMap<String, JedisPool>();
    // 连接池大小
    private static final int DEFAULT_POOL_SIZE = 8;

    // 连接池中最大空闲连接
    private static final int DEFAULT_MAX_IDLE = 8;

    // 连接池中最小空闲连接
    private static final int DEFAULT_MIN_IDLE = 1;

    // socket读取数据超时
    private static final int DEFAULT_SO_TIMEOUT = 5000;

    // 连接超时
    private static final int DEFAULT_CONN_TIMEOUT = 5000;

    // 默认尝试次数
    private static final int DEFAULT_MAX_ATTEMPTS = 3;

    /**
     * 创建集群
     *
     * @param cacheName
     * @return
     * @throws Exception
     */
    public static JedisCluster getJedisCluster(String cacheName) throws Exception {
        // Returns null unless clientType is "JedisCluster", in any letter case. Here an absent
        // clientType counts as cluster.
        String clientType = IpuCacheConfig.getCacheDefaultAttr(cacheName, "clientType", "JedisCluster");
        if (!"JedisCluster".equalsIgnoreCase(clientType))
            return null;
        return createJedisCluster(cacheName);
    }

    /**
     * Each configured server becomes a seed node. Nothing here keeps the result, so repeated calls
     * open separate clients, each with its own connection pools.
     */
    private static JedisCluster createJedisCluster(String cacheName) throws Exception {
        List<Map<String, String>> clusterList = IpuCacheConfig.getCacheServers(cacheName);

        // A missing or empty server list fails here, before any connection is tried.
        if (null == clusterList || clusterList.isEmpty()){
            throw new IllegalArgumentException("请确认server是否配置正确");
        }
        Set<HostAndPort> nodes = new HashSet<HostAndPort>();
        for (int i = 0; i < clusterList.size(); i++) {
            Map<String, String> server = clusterList.get(i);
            // Each server entry needs an "ip" and a "port" that parses as a decimal int.
            nodes.add(new HostAndPort(server.get("ip"), Integer.parseInt(server.get("port"))));
        }

        JedisPoolConfig config = createPoolConfig(cacheName);

        // Blank attributes keep these defaults, e.g. soTimeout "" stays 5000 ms while soTimeout
        // "2000" gives 2000 ms; maxAttempts defaults to 3.
        int soTimeout = DEFAULT_SO_TIMEOUT;
        int connTimeout = DEFAULT_CONN_TIMEOUT;
        int maxAttempts = DEFAULT_MAX_ATTEMPTS;

        String strSoTimeout = IpuCacheConfig.getCacheAttr(cacheName, "soTimeout");
        String strConnTimeout = IpuCacheConfig.getCacheAttr(cacheName, "connTimeout");
        String strMaxAttempts = IpuCacheConfig.getCacheAttr(cacheName, "maxAttempts");

        if (!StringUtil.isBlank(strSoTimeout))
            soTimeout = Integer.parseInt(strSoTimeout);

        if (!StringUtil.isBlank(strConnTimeout))
            connTimeout = Integer.parseInt(strConnTimeout);

        if (!StringUtil.isBlank(strMaxAttempts))
            maxAttempts = Integer.parseInt(strMaxAttempts);

        JedisCluster jedisCluster;
        // With a blank auth no password is sent; otherwise the same password is used for every
        // node.
        String auth = IpuCacheConfig.getCacheAttr(cacheName, "auth");
        if (StringUtil.isBlank(auth)) {
            jedisCluster = new JedisCluster(nodes, connTimeout, soTimeout, maxAttempts, config);
        } else {
            jedisCluster = new JedisCluster(nodes, connTimeout, soTimeout, maxAttempts, auth, config);
        }

        return jedisCluster;
    }

    /**
     * 获取Jedis实例
     */
    public static synchronized Jedis getJedis(String cacheName) throws Exception {
        // Unlike getJedisCluster, the default here is Jedis, so an unset clientType yields a
        // pooled connection.
        String clientType = IpuCacheConfig.getCacheDefaultAttr(cacheName, "clientType", "Jedis");
        if (!"Jedis".equalsIgnoreCase(clientType))
            return null;
        // Each name's pool is built once, from that name's server and settings.
        JedisPool pool = pools.get(cacheName);
        if (pool == null) {
            // getJedis holds the class lock while it creates and stores the pool, so two threads
            // asking for a new name share one pool.
            pool = createJedisPool(cacheName);
            pools.put(cacheName, pool);
        }
        // Each call borrows one more connection, which stays out of the pool until the caller
        // closes it. With the default size of 8 and blocking off, a ninth concurrent borrow fails
        // at once.
        return pool.getResource();
    }

    /**
     * 创建Jedis池
     */
    private static JedisPool createJedisPool(String cacheName) throws Exception {

        List<Map<String, String>> clusterList = IpuCacheConfig.getCacheServers(cacheName);

        if (null == clusterList || clusterList.isEmpty()){
            throw new IllegalArgumentException("请确认server是否配置正确");
        }

        // Only the first server is used; any further entries are ignored for a single-node pool.
        Map<String, String> server = clusterList.get(0);
        JedisPoolConfig config = createPoolConfig(cacheName);

        // Only connTimeout is read here; soTimeout and maxAttempts do not reach the single-node
        // pool.
        int connTimeout = DEFAULT_CONN_TIMEOUT;

        String strConnTimeout = IpuCacheConfig.getCacheAttr(cacheName, "connTimeout");

        if (!StringUtil.isBlank(strConnTimeout))
            connTimeout = Integer.parseInt(strConnTimeout);

        String host = server.get("ip");
        int port = Integer.parseInt(server.get("port"));

        String auth = IpuCacheConfig.getCacheAttr(cacheName, "auth");
        JedisPool pool;
        if (StringUtil.isBlank(auth)) {
            pool = new JedisPool(config, host, port, connTimeout);
        } else {
            pool = new JedisPool(config, host, port, connTimeout, auth);
        }

        return pool;
    }

    private static JedisPoolConfig createPoolConfig(String cacheName) throws Exception {

        JedisPoolConfig config = new JedisPoolConfig();
        // With blocking off, a borrow from an exhausted pool throws instead of waiting for a
        // connection to come back.
        config.setBlockWhenExhausted(false);

        int poolSize = DEFAULT_POOL_SIZE;
        int maxIdle = DEFAULT_MAX_IDLE;
        int minIdle = DEFAULT_MIN_IDLE;

        String strPoolSize = IpuCacheConfig.getCacheAttr(cacheName, "poolSize");
        String strMaxIdle = IpuCacheConfig.getCacheAttr(cacheName, "maxIdle");
        String strMinIdle = IpuCacheConfig.getCacheAttr(cacheName, "minIdle");

        if (!StringUtil.isBlank(strPoolSize))
            poolSize = Integer.parseInt(strPoolSize);

        if (!StringUtil.isBlank(strMaxIdle))
            maxIdle = Integer.parseInt(strMaxIdle);

        if (!StringUtil.isBlank(strMinIdle))
            minIdle = Integer.parseInt(strMinIdle);

        // The defaults give at most 8 connections, up to 8 idle and at least 1 kept idle.
        config.setMaxTotal(poolSize);
        config.setMaxIdle(maxIdle);
        config.setMinIdle(minIdle);

        // Connections are not tested on borrow or return; only idle ones are tested.
        config.setTestOnBorrow(false);
        config.setTestOnReturn(false);
        config.setTestWhileIdle(true);

        return config;
    }

}
