package com.ai.ipu.cache.example;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.redis.IRedisCache;

import java.util.HashMap;
import java.util.Map;

/**
 * 示例：按名称取缓存，写入后读回并打印。run with: mvn -q test-compile exec:java
 */
public class CacheExample {

    public static void main(String[] args) throws Exception {
        // "redis" is a single node: every lookup takes a pooled connection that the caller closes
        IRedisCache redis = (IRedisCache) CacheFactory.getCache("redis");
        try {
            redis.put("example:greeting", "hello from redis");
            System.out.println("redis: " + redis.get("example:greeting"));

            Map<String, String> user = new HashMap<String, String>();
            user.put("name", "Li Lei");
            user.put("city", "Nanjing");
            redis.putMap("example:user", user);
            System.out.println("redis hash: " + redis.getMapKeys("example:user") + " -> "
                    + redis.takeMapVals("example:user", "name", "city"));
            redis.remove("example:greeting");
            redis.remove("example:user");
        } finally {
            CacheFactory.close("redis", redis);
        }

        // "cluster" is shared by name; closing it drops it from the factory
        IRedisCache cluster = (IRedisCache) CacheFactory.getCache("cluster");
        try {
            cluster.put("example:greeting", "hello from the cluster");
            System.out.println("cluster: " + cluster.get("example:greeting"));
            cluster.incr("example:counter");
            System.out.println("cluster counter: " + cluster.incrBy("example:counter", 10));
            cluster.remove("example:greeting");
            cluster.remove("example:counter");
        } finally {
            CacheFactory.close("cluster", cluster);
        }

        // a name that ipu-cache.xml lacks is served by wadeMem
        ICache mem = CacheFactory.getCache("example-mem");
        try {
            mem.put("example:greeting", "hello from memcached");
            System.out.println("wadeMem: " + mem.get("example:greeting"));
            mem.remove("example:greeting");
        } finally {
            CacheFactory.close("example-mem", mem);
        }
    }
}
