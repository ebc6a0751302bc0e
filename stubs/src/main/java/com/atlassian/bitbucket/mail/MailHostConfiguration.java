/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.mail;

/** The SMTP server that the host sends mail through. */
public class MailHostConfiguration {

	private final String hostname;
	private final int port;

	public MailHostConfiguration(final String hostname, final int port) {
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}
}
