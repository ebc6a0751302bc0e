/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Settings kept in a map. */
public class PluginSettings {

	private final Map<String, Object> values = new ConcurrentHashMap<>();

	public Object get(final String key) {
		return values.get(key);
	}

	/**
	 * Stores any value; SAL accepts only strings, lists, maps and properties.
	 */
	public Object put(final String key, final Object value) {
		return values.put(key, value);
	}

	public Object remove(final String key) {
		return values.remove(key);
	}
}
