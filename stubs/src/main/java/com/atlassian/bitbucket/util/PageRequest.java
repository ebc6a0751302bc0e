/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.util;

/** The first index and the most entries of a page. */
public interface PageRequest {

	int getStart();

	int getLimit();
}
