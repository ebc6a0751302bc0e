/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.jira.bc.user.search;

import java.util.List;
import java.util.stream.Collectors;

import com.atlassian.jira.user.ApplicationUser;

/** Searches the host's user list. */
public class UserSearchService {

	private final List<ApplicationUser> users;

	public UserSearchService(final List<ApplicationUser> users) {
		this.users = users;
	}

	public Iterable<ApplicationUser> findUsersByEmail(final String email) {
		return users.stream().filter(user -> user.getEmailAddress().equalsIgnoreCase(email)).collect(Collectors.toList());
	}
}
