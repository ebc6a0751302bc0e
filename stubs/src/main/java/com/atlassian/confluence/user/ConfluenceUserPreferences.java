/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.confluence.user;

import com.atlassian.core.user.preferences.UserPreferences;

public class ConfluenceUserPreferences {

	private final UserPreferences preferences;

	public ConfluenceUserPreferences(final UserPreferences preferences) {
		this.preferences = preferences;
	}

	public UserPreferences getWrappedPreferences() {
		return preferences;
	}
}
