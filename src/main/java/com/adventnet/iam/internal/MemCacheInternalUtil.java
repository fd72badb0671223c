/*
 * Writes and removes shared-cache entries on the Redis node that JedisPoolUtil picks for each
 * combined key. Every public call goes through set and delete. Both return silently when caching
 * is off and log runtime failures at FINE, so callers never see a cache error. Values are written
 * without an expiry of their own; a time to live is enforced in this process by a daemon timer
 * that deletes the key later.
 */
package com.adventnet.iam.internal;

import com.adventnet.zoho.BeanProxy;
import com.zoho.accounts.PhotoUtil;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.redis.JedisPoolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes and removals of the shared cache (the Redis ephemeral pool), which MemCacheUtil reads:
 * an entry of pool P and key K is stored under "P:K". A value put with a time to live is removed
 * by a background timer when it runs out. Nothing is written while the cache is off
 * (BeanProxy.isCacheEnabled()); a cache that cannot be reached is logged and skipped.
 */
public class MemCacheInternalUtil {

	private static final Logger LOGGER = Logger.getLogger(MemCacheInternalUtil.class.getName());

	/**
	 * One daemon thread runs every pending removal, so removals happen one at a time and the timer
	 * never keeps the JVM alive.
	 */
	private static final ScheduledExecutorService EXPIRY = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "memcache-expiry");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Pool "users" with key 42 gives "users:42". For a MemCacheKey, its toString supplies the part
	 * after the colon.
	 */
	private static String cacheKey(String pool, Object key) {
		return pool + ":" + key;
	}

	private static RedisNode node(String cacheKey) {
		return (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, cacheKey);
	}

	/**
	 * A ttlMillis of zero or less means no removal is scheduled. The removal is scheduled only
	 * after the write has succeeded.
	 */
	private static void set(String pool, Object key, String value, long ttlMillis) {
		if (!BeanProxy.isCacheEnabled()) {
			return;
		}
		String k = cacheKey(pool, key);
		try {
			node(k).set(k, value);
			// Each put with a ttl schedules its own removal; timers from earlier puts of the same
			// key are not cancelled.
			if (ttlMillis > 0) {
				EXPIRY.schedule(() -> delete(k), ttlMillis, TimeUnit.MILLISECONDS);
			}
		} catch (RuntimeException e) {
			LOGGER.log(Level.FINE, "Cache entry " + k + " not written", e);
		}
	}

	private static void delete(String cacheKey) {
		if (!BeanProxy.isCacheEnabled()) {
			return;
		}
		try {
			node(cacheKey).del(cacheKey);
		} catch (RuntimeException e) {
			LOGGER.log(Level.FINE, "Cache entry " + cacheKey + " not removed", e);
		}
	}

	public static void putString(String pool, MemCacheKey key, String value) {
		set(pool, key, value, -1);
	}

	public static void putString(String pool, String key, String value) {
		set(pool, key, value, -1);
	}

	/** ttl in milliseconds. */
	public static void putString(String pool, MemCacheKey key, String value, long ttl) {
		set(pool, key, value, ttl);
	}

	/** A serializable value is stored as Base64 of its Java serialization, any other as its text. */
	public static void put(String pool, String key, Object value) {
		// A null value removes the entry instead of storing anything.
		if (value == null) {
			delete(cacheKey(pool, key));
			return;
		}
		String text = value.toString();
		// Strings are Serializable too, so they are also stored as Base64 of their serialized form
		// rather than as plain text. If serialization throws, the toString text is stored instead.
		if (value instanceof Serializable) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(value);
				text = Base64.getEncoder().encodeToString(bytes.toByteArray());
			} catch (IOException e) {
				LOGGER.log(Level.FINE, "Cached as text: " + key, e);
			}
		}
		set(pool, key, text, -1);
	}

	public static void clear(String pool, MemCacheKey key) {
		delete(cacheKey(pool, key));
	}

	/**
	 * Each key is removed in its own call. A null list throws NullPointerException from the loop.
	 */
	public static void clear(String pool, List<MemCacheKey> keys) {
		for (MemCacheKey key : keys) {
			clear(pool, key);
		}
	}

	/** Removes every cached size of the photo of a user (or other id) and its modified time. */
	public static void deletePhoto(String zid) {
		// Clears one entry per defined photo size plus the last-modified-time entry, all in the
		// PHOTO pool.
		for (PhotoUtil.Size size : PhotoUtil.Size.values()) {
			clear(MemCacheConstants.PHOTO, MemCacheConstants.getPhotoKey(zid, size.fileSizeType));
		}
		clear(MemCacheConstants.PHOTO, MemCacheConstants.getPhotoKeyForLastModifiedTime(zid));
	}
}
