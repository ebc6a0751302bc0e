/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.sal.api.usersettings;

import java.util.HashMap;
import java.util.Map;

/** Changes a copy of a user's settings; {@link #build()} gives the new snapshot. */
public class UserSettingsBuilder {

	private final Map<String, String> values;

	UserSettingsBuilder(final UserSettings settings) {
		this.values = new HashMap<>(settings.asMap());
	}

	public UserSettingsBuilder put(final String key, final String value) {
		values.put(key, value);
		return this;
	}

	public UserSettingsBuilder remove(final String key) {
		values.remove(key);
		return this;
	}

	public UserSettings build() {
		return new UserSettings(values);
	}
}
