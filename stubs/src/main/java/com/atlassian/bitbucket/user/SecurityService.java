/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.UncheckedOperation;

/** Impersonation: the impersonated user is the thread's current user while an operation runs. */
public class SecurityService {

	private final ThreadLocal<ApplicationUser> current = new ThreadLocal<>();

	public EscalatedSecurityContext impersonating(final ApplicationUser user, final String reason) {
		if (user == null) {
			throw new IllegalArgumentException("No user to impersonate: " + reason);
		}
		return new EscalatedSecurityContext(this, user);
	}

	/** The impersonated user of the running operation, or null outside of one. */
	public ApplicationUser getImpersonatedUser() {
		return current.get();
	}

	<T> T runAs(final ApplicationUser user, final UncheckedOperation<T> operation) {
		final ApplicationUser previous = current.get();
		current.set(user);
		try {
			return operation.perform();
		} finally {
			current.set(previous);
		}
	}
}
