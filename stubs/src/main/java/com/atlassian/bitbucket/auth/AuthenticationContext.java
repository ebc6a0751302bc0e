/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

/** The user of the running request, set by the host once it has authenticated the request. */
public class AuthenticationContext {

	private final ThreadLocal<ApplicationUser> current = new ThreadLocal<>();

	/** Host only: the authenticated user of this thread's request, or null to clear it. */
	public void setCurrentUser(final ApplicationUser user) {
		if (user == null) {
			current.remove();
		} else {
			current.set(user);
		}
	}

	public ApplicationUser getCurrentUser() {
		return current.get();
	}

	public boolean isAuthenticated() {
		return current.get() != null;
	}
}
