/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.upm.api.license.event;

public class PluginLicenseEvent {

	private final String pluginKey;

	public PluginLicenseEvent(final String pluginKey) {
		this.pluginKey = pluginKey;
	}

	public String getPluginKey() {
		return pluginKey;
	}
}
