/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.user;

/** A user together with the name of the user directory that holds it. */
public class DetailedUser extends ApplicationUser {

	private final String directoryName;

	public DetailedUser(final ApplicationUser user, final String directoryName) {
		super(user.getId(), user.getName(), user.getDisplayName(), user.getEmailAddress(), user.isActive());
		this.directoryName = directoryName;
	}

	public String getDirectoryName() {
		return directoryName;
	}
}
