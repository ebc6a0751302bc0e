/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.confluence.user;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.core.user.preferences.UserPreferences;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;

/** The host's user list, with one preferences map per user. */
public class UserAccessor {

	private final List<ConfluenceUser> users;
	private final Map<String, ConfluenceUserPreferences> preferences = new ConcurrentHashMap<>();

	public UserAccessor(final List<ConfluenceUser> users) {
		this.users = List.copyOf(users);
	}

	/**
	 * Names match exactly here; Confluence matches user names ignoring case.
	 */
	public ConfluenceUser getUserByName(final String name) {
		return users.stream().filter(u -> u.getName().equals(name)).findFirst().orElse(null);
	}

	public SearchResult<User> getUsersByEmail(final String email) {
		return new SearchResult<>(users.stream().filter(u -> u.getEmail().equalsIgnoreCase(email)).map(User.class::cast).toList());
	}

	public ConfluenceUserPreferences getConfluenceUserPreferences(final User user) {
		return preferences.computeIfAbsent(user.getName(), n -> new ConfluenceUserPreferences(new UserPreferences()));
	}
}
