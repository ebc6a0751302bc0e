/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public DirectoryNotFoundException(final String directoryName) {
		super("Directory <" + directoryName + "> does not exist");
	}
}
