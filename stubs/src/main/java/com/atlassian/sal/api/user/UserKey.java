/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.sal.api.user;

import java.util.Objects;

/** The key of a user, compared by value. */
public final class UserKey {

	private final String id;

	public UserKey(final String id) {
		this.id = Objects.requireNonNull(id);
	}

	public static UserKey fromLong(final long id) {
		return new UserKey(String.valueOf(id));
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof UserKey && id.equals(((UserKey) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
