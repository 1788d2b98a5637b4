package com.ai.ipu.cache.redis.listener;

import redis.clients.jedis.JedisPubSub;

/**
 * 订阅监听，调用方继承并覆盖onMessage等回调
 */
public abstract class AbstractPubSubListener extends JedisPubSub {

}
