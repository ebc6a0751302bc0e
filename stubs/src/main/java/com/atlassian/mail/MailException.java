/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.mail;

public class MailException extends Exception {

	private static final long serialVersionUID = 1L;

	public MailException(final String message) {
		super(message);
	}

	public MailException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
