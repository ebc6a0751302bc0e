/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.util;

import java.util.Iterator;
import java.util.List;

/** One page of a list of results. */
public class Page<T> implements Iterable<T> {

	private final List<T> values;
	private final boolean lastPage;
	private final PageRequest nextPageRequest;

	private Page(final List<T> values, final boolean lastPage, final PageRequest nextPageRequest) {
		this.values = values;
		this.lastPage = lastPage;
		this.nextPageRequest = nextPageRequest;
	}

	/** Cuts the page that the request names out of all results. */
	public static <T> Page<T> of(final List<T> all, final PageRequest request) {
		final int start = Math.min(request.getStart(), all.size());
		final int end = (int) Math.min((long) start + request.getLimit(), all.size());
		final boolean last = end >= all.size();
		return new Page<>(List.copyOf(all.subList(start, end)), last,
				last ? null : new PageRequestImpl(end, request.getLimit()));
	}

	public Iterable<T> getValues() {
		return values;
	}

	public boolean getIsLastPage() {
		return lastPage;
	}

	public PageRequest getNextPageRequest() {
		return nextPageRequest;
	}

	@Override
	public Iterator<T> iterator() {
		return values.iterator();
	}
}
