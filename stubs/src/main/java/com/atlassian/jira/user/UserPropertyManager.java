/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.jira.user;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

/** One in-memory property set per user key. */
public class UserPropertyManager {

	private final Map<String, PropertySet> sets = new ConcurrentHashMap<>();

	public PropertySet getPropertySet(final ApplicationUser user) {
		return sets.computeIfAbsent(user.getKey(), key -> {
			final PropertySet set = new MemoryPropertySet();
			set.init(new HashMap<>(), new HashMap<>());
			return set;
		});
	}
}
