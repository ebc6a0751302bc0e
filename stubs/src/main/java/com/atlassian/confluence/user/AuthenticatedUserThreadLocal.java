/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.confluence.user;

/** The user of the current request, set by the host. */
public final class AuthenticatedUserThreadLocal {

	private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

	private AuthenticatedUserThreadLocal() {
	}

	public static ConfluenceUser get() {
		return USER.get();
	}

	public static void set(final ConfluenceUser user) {
		USER.set(user);
	}
}
