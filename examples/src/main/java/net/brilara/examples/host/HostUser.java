package net.brilara.examples.host;

import java.util.List;

/** The host examples' fixed users; the one of the current request is held per thread by {@link BasicAuthFilter}. */
public record HostUser(String name, String displayName, String email, String password, boolean admin) {

	public static final List<HostUser> USERS = List.of(
			new HostUser("admin", "Administrator", "admin@example.com", "admin", true),
			new HostUser("alice", "Alice Example", "alice@example.com", "alice", false),
			new HostUser("bob", "Bob Example", "bob@example.com", "bob", false));

	/**
	 * Set and cleared by BasicAuthFilter for each request.
	 */
	private static final ThreadLocal<HostUser> CURRENT = new ThreadLocal<>();

	/**
	 * Exact, case-sensitive name match; null for an unknown name.
	 */
	public static HostUser byName(final String name) {
		return USERS.stream().filter(u -> u.name.equals(name)).findFirst().orElse(null);
	}

	/** The user of the current request, or null outside a request. */
	public static HostUser current() {
		return CURRENT.get();
	}

	public static void setCurrent(final HostUser user) {
		// remove() instead of set(null), so no entry stays in the thread's map.
		if (user == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(user);
		}
	}
}
