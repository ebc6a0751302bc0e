/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.UncheckedOperation;

/** Runs operations on behalf of the impersonated user. */
public class EscalatedSecurityContext {

	EscalatedSecurityContext() {
	}

	public <T> T call(final UncheckedOperation<T> operation) {
		// Keeps the current user, unlike Bitbucket, which switches to the impersonated one.
		return operation.perform();
	}
}
