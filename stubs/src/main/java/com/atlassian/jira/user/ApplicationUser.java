/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.jira.user;

public class ApplicationUser {

	private final String key;
	private final String username;
	private final String displayName;
	private final String emailAddress;

	public ApplicationUser(final String username, final String displayName, final String emailAddress) {
		// The key is the lower-cased name here; Jira keys may differ.
		this.key = username.toLowerCase();
		this.username = username;
		this.displayName = displayName;
		this.emailAddress = emailAddress;
	}

	public String getKey() {
		return key;
	}

	public String getUsername() {
		return username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	@Override
	public String toString() {
		return username;
	}
}
