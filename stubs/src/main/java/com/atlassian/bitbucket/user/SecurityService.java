/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.user;

/** Impersonation: an operation runs on behalf of a user. */
public class SecurityService {

	public EscalatedSecurityContext impersonating(final ApplicationUser user, final String reason) {
		if (user == null) {
			throw new IllegalArgumentException("No user to impersonate: " + reason);
		}
		return new EscalatedSecurityContext();
	}
}
