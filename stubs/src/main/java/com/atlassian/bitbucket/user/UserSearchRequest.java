/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.user;

/** A search for users whose name, display name or e-mail address contains the filter, ignoring case. */
public class UserSearchRequest {

	private final String filter;

	private UserSearchRequest(final String filter) {
		this.filter = filter;
	}

	public String getFilter() {
		return filter;
	}

	public static class Builder {

		private String filter;

		public Builder filter(final String value) {
			this.filter = value;
			return this;
		}

		public UserSearchRequest build() {
			return new UserSearchRequest(filter);
		}
	}
}
