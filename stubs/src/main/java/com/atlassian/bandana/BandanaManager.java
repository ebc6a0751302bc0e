/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bandana;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stored values, a map per context. */
public class BandanaManager {

	private final Map<BandanaContext, Map<String, Object>> values = new ConcurrentHashMap<>();

	public Object getValue(final BandanaContext context, final String key) {
		return values.getOrDefault(context, Map.of()).get(key);
	}

	/** A null value removes the key. */
	public void setValue(final BandanaContext context, final String key, final Object value) {
		if (value == null) {
			removeValue(context, key);
		} else {
			values.computeIfAbsent(context, c -> new ConcurrentHashMap<>()).put(key, value);
		}
	}

	public void removeValue(final BandanaContext context, final String key) {
		values.getOrDefault(context, new ConcurrentHashMap<>()).remove(key);
	}
}
