/*
 * Reads cache entries from Redis and recognizes the marker stored for records known to be missing.
 * Every failure falls back to null, so callers see a failed read the same way as a miss.
 */
package com.zoho.accounts.cache;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.zoho.BeanProxy;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.redis.JedisPoolUtil;

/**
 * Reads of the cache. The cache is kept in Redis (the EPHEMERAL_POOL nodes) when
 * BeanProxy.isCacheEnabled(): an entry of a pool is the Redis key {@code <pool>:<key>}. A value
 * "null" marks a looked-up record that does not exist.
 */
public class MemCacheUtil {

	private static final Logger LOGGER = Logger.getLogger(MemCacheUtil.class.getName());
	private static final String NULL_VALUE = "null";

	/** The cached value, or null when the cache is off, has no such entry or cannot be reached. */
	public static String get(String pool, MemCacheKey key) {
		if (!BeanProxy.isCacheEnabled() || key == null) {
			return null;
		}
		// Example: pool photo and key 1001_photo_normal give the Redis key
		// photo:1001_photo_normal, which also decides the node.
		String redisKey = pool + ":" + key;
		try {
			return ((RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, redisKey)).get(redisKey);
		} catch (RuntimeException e) {
			LOGGER.log(Level.WARNING, "Cache read of " + redisKey + " failed", e);
			return null;
		}
	}

	public static boolean isNullValue(String value) {
		// Both a missing entry (null) and the stored marker, in any case or with surrounding
		// spaces, count as null.
		return value == null || NULL_VALUE.equalsIgnoreCase(value.trim());
	}
}
