/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.crowd.embedded.api;

import java.util.Map;

/** A user directory: its name and its configuration attributes (for LDAP e.g. "ldap.url"). */
public class Directory {

	private final String name;
	private final Map<String, String> attributes;

	public Directory(final String name, final Map<String, String> attributes) {
		this.name = name;
		this.attributes = Map.copyOf(attributes);
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}
}
