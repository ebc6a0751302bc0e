/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

/** The host's static access to its mail server manager. */
public final class MailFactory {

	private static final MailServerManager SERVER_MANAGER = new MailServerManager();

	private MailFactory() {
	}

	public static MailServerManager getServerManager() {
		return SERVER_MANAGER;
	}
}
