/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One {@link PluginSettings} for the global scope and one per key, kept for the life of the factory. */
public class PluginSettingsFactory {

	private final PluginSettings global = new PluginSettings();
	private final Map<String, PluginSettings> byKey = new ConcurrentHashMap<>();

	public PluginSettings createGlobalSettings() {
		return global;
	}

	public PluginSettings createSettingsForKey(final String key) {
		return key == null ? global : byKey.computeIfAbsent(key, k -> new PluginSettings());
	}
}
