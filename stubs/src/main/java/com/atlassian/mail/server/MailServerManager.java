/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.mail.server;

/** Holds the default SMTP server that the host configured, if any. */
public class MailServerManager {

	private volatile SMTPMailServer defaultSmtpServer;

	public SMTPMailServer getDefaultSMTPMailServer() {
		return defaultSmtpServer;
	}

	public void setDefaultSMTPMailServer(final SMTPMailServer server) {
		this.defaultSmtpServer = server;
	}
}
