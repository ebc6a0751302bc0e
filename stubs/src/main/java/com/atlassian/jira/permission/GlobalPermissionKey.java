/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.jira.permission;

public final class GlobalPermissionKey {

	public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("ADMINISTER");

	private final String key;

	private GlobalPermissionKey(final String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return key;
	}
}
