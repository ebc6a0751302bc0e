/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.sal.api.websudo;

public class WebSudoSessionException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebSudoSessionException(final String message) {
		super(message);
	}
}
