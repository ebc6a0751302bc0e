/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.jira.security;

import java.util.Set;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

/** Grants ADMINISTER to the user keys the host names as administrators. */
public class GlobalPermissionManager {

	private final Set<String> administrators;

	public GlobalPermissionManager(final Set<String> administrators) {
		this.administrators = administrators;
	}

	public boolean hasPermission(final GlobalPermissionKey permission, final ApplicationUser user) {
		return user != null && permission == GlobalPermissionKey.ADMINISTER && administrators.contains(user.getKey());
	}
}
