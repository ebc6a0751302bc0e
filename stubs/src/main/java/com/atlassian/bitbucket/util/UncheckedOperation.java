/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.util;

/** An operation that throws no checked exception. */
@FunctionalInterface
public interface UncheckedOperation<T> {

	T perform();
}
