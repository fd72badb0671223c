/*
 * Wraps key text so that equality and hashing follow the text: two keys built separately from the
 * same string match in maps and sets.
 */
package com.zoho.accounts.cache;

import java.util.Objects;

/** A key of the cache; toString() gives the key text used in the cache store. */
public class MemCacheKey {

	private final String key;

	public MemCacheKey(String key) {
		this.key = Objects.requireNonNull(key);
	}

	@Override
	public String toString() {
		return key;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MemCacheKey && key.equals(((MemCacheKey) other).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}
}
