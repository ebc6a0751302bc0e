/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.core.user.preferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.core.AtlassianCoreException;

/** A typed map: a value of another type gives ClassCastException; a missing one null, 0 or false. */
public class UserPreferences {

	private final Map<String, Object> values = new ConcurrentHashMap<>();

	public String getString(final String key) {
		return (String) values.get(key);
	}

	public long getLong(final String key) {
		final Long value = (Long) values.get(key);
		return value == null ? 0 : value;
	}

	public boolean getBoolean(final String key) {
		final Boolean value = (Boolean) values.get(key);
		return value != null && value;
	}

	public void setString(final String key, final String value) throws AtlassianCoreException {
		set(key, value);
	}

	public void setLong(final String key, final long value) throws AtlassianCoreException {
		set(key, value);
	}

	public void setBoolean(final String key, final boolean value) throws AtlassianCoreException {
		set(key, value);
	}

	public void remove(final String key) throws AtlassianCoreException {
		values.remove(key);
	}

	private void set(final String key, final Object value) throws AtlassianCoreException {
		if (key == null || value == null) {
			throw new AtlassianCoreException("Cannot store a null key or value: " + key);
		}
		values.put(key, value);
	}
}
