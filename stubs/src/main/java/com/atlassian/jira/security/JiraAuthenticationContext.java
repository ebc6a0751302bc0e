/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

/** The user of the request being served; the host sets it per request thread. */
public class JiraAuthenticationContext {

	private final ThreadLocal<ApplicationUser> user = new ThreadLocal<>();

	public ApplicationUser getLoggedInUser() {
		return user.get();
	}

	public void setLoggedInUser(final ApplicationUser loggedInUser) {
		user.set(loggedInUser);
	}
}
