/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginEnabledEvent extends PluginEvent {

	public PluginEnabledEvent(final Plugin plugin) {
		super(plugin);
	}
}
