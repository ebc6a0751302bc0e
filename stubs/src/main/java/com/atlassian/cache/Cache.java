/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.cache;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** A map with an optional loader; the statistics count hits and misses. */
public class Cache<K, V> implements ManagedCache {

	private final Map<K, V> entries = new ConcurrentHashMap<>();
	private final CacheLoader<K, V> loader;
	private long hits;
	private long misses;

	Cache(final CacheLoader<K, V> loader) {
		this.loader = loader;
	}

	public synchronized V get(final K key) {
		V value = entries.get(key);
		if (value != null) {
			hits++;
		} else {
			misses++;
			if (loader != null && (value = loader.load(key)) != null) {
				entries.put(key, value);
			}
		}
		return value;
	}

	public void put(final K key, final V value) {
		entries.put(key, value);
	}

	@Override
	public synchronized Map<String, Long> getStatistics() {
		final Map<String, Long> statistics = new TreeMap<>();
		statistics.put("size", (long) entries.size());
		statistics.put("hits", hits);
		statistics.put("misses", misses);
		return statistics;
	}

	@Override
	public void clear() {
		entries.clear();
	}
}
