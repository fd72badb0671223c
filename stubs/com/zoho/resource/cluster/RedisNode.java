// Stand-in for the resource framework's Redis node: one redis-server, reached through a pooled
// Jedis client.
package com.zoho.resource.cluster;

import java.util.Map;

import redis.clients.jedis.RedisClient;

public class RedisNode {

    private final String address;
    private final RedisClient client;

    public RedisNode(String host, int port) {
        this.address = host + ":" + port;
        this.client = RedisClient.create(host, port);
    }

    public Long del(String key) {
        return client.del(key);
    }

    public String get(String key) {
        return client.get(key);
    }

    public String hget(String key, String field) {
        return client.hget(key, field);
    }

    public Map<String, String> hgetall(String key) {
        return client.hgetAll(key);
    }

    public String hmset(String key, Map<String, String> map) {
        return client.hmset(key, map);
    }

    public String set(String key, String value) {
        return client.set(key, value);
    }

    @Override
    public String toString() {
        return address;
    }
}
