/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The directory of each user, as the host assigns it. */
public class UserAdminService {

	private final Map<String, String> directories = new ConcurrentHashMap<>();

	/** Host only: the user with this name lives in the named directory. */
	public void setDirectory(final String userName, final String directoryName) {
		directories.put(userName, directoryName);
	}

	/** Null when the host assigned the user no directory. */
	public DetailedUser getUserDetails(final ApplicationUser user) {
		final String directoryName = user == null ? null : directories.get(user.getName());
		return directoryName == null ? null : new DetailedUser(user, directoryName);
	}
}
