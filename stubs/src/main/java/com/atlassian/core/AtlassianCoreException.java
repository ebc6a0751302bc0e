/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.core;

public class AtlassianCoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public AtlassianCoreException(final String message) {
		super(message);
	}
}
