/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** The host's users and groups, added by the host. */
public class UserService {

	private final List<ApplicationUser> users = new CopyOnWriteArrayList<>();
	private final Set<String> groups = new TreeSet<>();

	/**
	 * Bitbucket's UserService has no such method; in this stub a group exists only as a name given
	 * along with a user, and is never removed.
	 */
	public void addUser(final ApplicationUser user, final String... groupNames) {
		users.add(user);
		synchronized (groups) {
			groups.addAll(List.of(groupNames));
		}
	}

	public Page<ApplicationUser> search(final UserSearchRequest request, final PageRequest pageRequest) {
		final String filter = request.getFilter() == null ? "" : request.getFilter().toLowerCase(Locale.ROOT);
		return Page.of(users.stream().filter(u -> contains(u.getName(), filter)
				|| contains(u.getDisplayName(), filter) || contains(u.getEmailAddress(), filter))
				.collect(Collectors.toList()), pageRequest);
	}

	public Page<String> findGroups(final PageRequest pageRequest) {
		synchronized (groups) {
			return Page.of(List.copyOf(groups), pageRequest);
		}
	}

	private static boolean contains(final String value, final String filter) {
		return value != null && value.toLowerCase(Locale.ROOT).contains(filter);
	}
}
