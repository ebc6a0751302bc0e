/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.user;

/** A user of the host. */
public class ApplicationUser {

	private final int id;
	private final String name;
	private final String displayName;
	private final String emailAddress;
	private final boolean active;

	public ApplicationUser(final int id, final String name, final String displayName, final String emailAddress,
			final boolean active) {
		this.id = id;
		this.name = name;
		this.displayName = displayName;
		this.emailAddress = emailAddress;
		this.active = active;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public String toString() {
		return name + " <" + emailAddress + ">";
	}
}
