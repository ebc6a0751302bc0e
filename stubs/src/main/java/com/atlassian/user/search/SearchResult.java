/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.user.search;

import java.util.List;

import com.atlassian.user.search.page.Pager;

public class SearchResult<T> {

	private final List<T> results;

	public SearchResult(final List<T> results) {
		this.results = List.copyOf(results);
	}

	public Pager<T> pager() {
		return results::iterator;
	}
}
