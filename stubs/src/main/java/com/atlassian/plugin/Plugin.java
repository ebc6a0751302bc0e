/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.plugin;

public class Plugin {

	private final String key;
	private final PluginInformation information;

	public Plugin(final String key, final String version) {
		this.key = key;
		this.information = new PluginInformation(version);
	}

	public String getKey() {
		return key;
	}

	public PluginInformation getPluginInformation() {
		return information;
	}
}
