/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.cache;

public class CacheSettings {

	private final String description;

	CacheSettings(final String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}
}
