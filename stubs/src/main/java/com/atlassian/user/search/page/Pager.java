/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.user.search.page;

public interface Pager<T> extends Iterable<T> {
}
