/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.confluence.user;

public class ConfluenceUserImpl implements ConfluenceUser {

	private final String name;
	private final String fullName;
	private final String email;

	public ConfluenceUserImpl(final String name, final String fullName, final String email) {
		this.name = name;
		this.fullName = fullName;
		this.email = email;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	@Override
	public String getEmail() {
		return email;
	}
}
