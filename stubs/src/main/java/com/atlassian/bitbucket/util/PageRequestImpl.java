/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.util;

public class PageRequestImpl implements PageRequest {

	private final int start;
	private final int limit;

	public PageRequestImpl(final int start, final int limit) {
		if (start < 0 || limit < 1) {
			throw new IllegalArgumentException("Invalid page request: start " + start + ", limit " + limit);
		}
		this.start = start;
		this.limit = limit;
	}

	@Override
	public int getStart() {
		return start;
	}

	@Override
	public int getLimit() {
		return limit;
	}
}
