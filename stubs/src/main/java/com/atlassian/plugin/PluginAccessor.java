/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The installed plugins by key; the host adds them. */
public class PluginAccessor {

	private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

	public void addPlugin(final Plugin plugin) {
		plugins.put(plugin.getKey(), plugin);
	}

	public Plugin getPlugin(final String key) {
		return plugins.get(key);
	}
}
