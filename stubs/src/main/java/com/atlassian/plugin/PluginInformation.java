/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.plugin;

public class PluginInformation {

	private final String version;

	public PluginInformation(final String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}
}
