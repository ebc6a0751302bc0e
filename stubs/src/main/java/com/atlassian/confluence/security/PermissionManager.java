/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.confluence.security;

import java.util.Set;

import com.atlassian.user.User;

/** System administrators by user name. */
public class PermissionManager {

	private final Set<String> systemAdministrators;

	public PermissionManager(final Set<String> systemAdministrators) {
		this.systemAdministrators = Set.copyOf(systemAdministrators);
	}

	public boolean isSystemAdministrator(final User user) {
		return user != null && systemAdministrators.contains(user.getName());
	}
}
