/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginEvent {

	private final Plugin plugin;

	public PluginEvent(final Plugin plugin) {
		this.plugin = plugin;
	}

	public Plugin getPlugin() {
		return plugin;
	}
}
