/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** No licence is installed: only a test's own call to {@link #setLicense} sets one. */
public class PluginLicenseManager {

	private final String pluginKey;
	private volatile PluginLicense license;

	public PluginLicenseManager(final String pluginKey) {
		this.pluginKey = pluginKey;
	}

	public String getPluginKey() {
		return pluginKey;
	}

	public Option<PluginLicense> getLicense() {
		return Option.option(license);
	}

	/** For tests only. */
	public void setLicense(final PluginLicense license) {
		this.license = license;
	}
}
