/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.sal.api.usersettings;

import com.atlassian.sal.api.user.UserKey;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** The settings of each user in memory; only the java.util.function update is offered. */
public class UserSettingsService {

	private final Map<UserKey, UserSettings> settings = new ConcurrentHashMap<>();

	public UserSettings getUserSettings(final UserKey userKey) {
		return settings.getOrDefault(userKey, new UserSettings(Collections.emptyMap()));
	}

	public void updateUserSettings(final UserKey userKey, final Function<UserSettingsBuilder, UserSettings> update) {
		settings.compute(userKey, (k, old) -> update.apply(
				new UserSettingsBuilder(old == null ? new UserSettings(Collections.emptyMap()) : old)));
	}
}
