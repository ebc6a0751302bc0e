/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.user.ApplicationUser;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Global permissions of the request's user: the host names the system administrators. */
public class PermissionService {

	private final AuthenticationContext authContext;
	private final Set<String> sysAdmins = ConcurrentHashMap.newKeySet();

	public PermissionService(final AuthenticationContext authContext) {
		this.authContext = authContext;
	}

	/** Host only: grants SYS_ADMIN to the user with this name. */
	public void addSysAdmin(final String userName) {
		sysAdmins.add(userName);
	}

	public boolean hasGlobalPermission(final Permission permission) {
		final ApplicationUser user = authContext.getCurrentUser();
		return user != null && permission == Permission.SYS_ADMIN && sysAdmins.contains(user.getName());
	}
}
