/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.cache;

public interface CacheLoader<K, V> {

	V load(K key);
}
