/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/** Collects the settings as text; the in-memory caches keep every entry until cleared. */
public class CacheSettingsBuilder {

	private final StringBuilder description = new StringBuilder();

	private CacheSettingsBuilder add(final String setting) {
		description.append(description.length() == 0 ? "" : ", ").append(setting);
		return this;
	}

	public CacheSettingsBuilder expireAfterAccess(final long duration, final TimeUnit unit) {
		return add("expireAfterAccess=" + duration + " " + unit);
	}

	public CacheSettingsBuilder remote() {
		return add("remote");
	}

	public CacheSettingsBuilder replicateAsynchronously() {
		return add("replicateAsynchronously");
	}

	public CacheSettingsBuilder replicateViaCopy() {
		return add("replicateViaCopy");
	}

	public CacheSettingsBuilder statisticsEnabled() {
		return add("statisticsEnabled");
	}

	public CacheSettingsBuilder unflushable() {
		return add("unflushable");
	}

	public CacheSettings build() {
		return new CacheSettings("[" + description + "]");
	}
}
