/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.jira.config.properties;

import java.util.HashMap;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

/** The application's settings, typed as the host stores them: short strings and long texts. */
public class ApplicationProperties {

	private final PropertySet props = new MemoryPropertySet();

	public ApplicationProperties() {
		props.init(new HashMap<>(), new HashMap<>());
	}

	public String getString(final String key) {
		return props.getString(key);
	}

	public void setString(final String key, final String value) {
		props.setString(key, value);
	}

	public String getText(final String key) {
		return props.getText(key);
	}

	public void setText(final String key, final String value) {
		props.setText(key, value);
	}
}
