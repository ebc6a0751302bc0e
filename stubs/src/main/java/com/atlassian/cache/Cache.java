/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The entries of a named cache; the statistics give their number. */
public class Cache<K, V> implements ManagedCache {

	private final Map<K, V> entries = new ConcurrentHashMap<>();

	@Override
	public Map<String, Long> getStatistics() {
		return Map.of("size", (long) entries.size());
	}

	@Override
	public void clear() {
		entries.clear();
	}
}
