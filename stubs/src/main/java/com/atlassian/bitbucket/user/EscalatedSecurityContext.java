/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.UncheckedOperation;

/** Runs operations as the impersonated user, who is the current user of {@link SecurityService} meanwhile. */
public class EscalatedSecurityContext {

	private final SecurityService service;
	private final ApplicationUser user;

	EscalatedSecurityContext(final SecurityService service, final ApplicationUser user) {
		this.service = service;
		this.user = user;
	}

	public <T> T call(final UncheckedOperation<T> operation) {
		return service.runAs(user, operation);
	}
}
