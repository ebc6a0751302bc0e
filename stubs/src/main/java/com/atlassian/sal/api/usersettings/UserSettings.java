/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.sal.api.usersettings;

import io.atlassian.fugue.Option;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** An unmodifiable snapshot of one user's settings. */
public class UserSettings {

	private final Map<String, String> values;

	UserSettings(final Map<String, String> values) {
		this.values = Collections.unmodifiableMap(new HashMap<>(values));
	}

	public Option<String> getString(final String key) {
		return Option.option(values.get(key));
	}

	Map<String, String> asMap() {
		return values;
	}
}
