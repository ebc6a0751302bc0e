/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.cache;

import java.util.Map;

public interface ManagedCache {

	Map<String, Long> getStatistics();

	void clear();
}
