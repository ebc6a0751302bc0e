/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {

	private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> getCache(final String name, final CacheLoader<K, V> loader, final CacheSettings settings) {
		// The loader and settings are ignored here, unlike Atlassian Cache, which loads missing
		// entries through the loader.
		return (Cache<K, V>) caches.computeIfAbsent(name, n -> new Cache<>());
	}

	public ManagedCache getManagedCache(final String name) {
		return caches.get(name);
	}
}
