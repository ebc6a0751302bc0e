/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.mail.server;

/** The host's mail servers; no SMTP server is configured on this stand-in. */
public class MailServerManager {

	public SMTPMailServer getDefaultSMTPMailServer() {
		return null;
	}
}
