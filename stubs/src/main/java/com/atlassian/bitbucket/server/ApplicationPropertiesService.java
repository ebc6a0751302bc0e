/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.server;

import com.atlassian.bitbucket.mail.MailHostConfiguration;

import java.net.URI;
import java.util.Locale;

/** The host's settings; the build is a current Bitbucket release. */
public class ApplicationPropertiesService {

	private static final String BUILD_VERSION = "8.19.1";

	private final URI baseUrl;
	private final String serverEmailAddress;
	private volatile MailHostConfiguration mailHostConfiguration;

	public ApplicationPropertiesService(final URI baseUrl, final String serverEmailAddress) {
		this.baseUrl = baseUrl;
		this.serverEmailAddress = serverEmailAddress;
	}

	public URI getBaseUrl() {
		return baseUrl;
	}

	public String getServerEmailAddress() {
		return serverEmailAddress;
	}

	public String getBuildVersion() {
		return BUILD_VERSION;
	}

	public Locale getLocale() {
		// Always English in this stub; Bitbucket returns the configured locale.
		return Locale.ENGLISH;
	}

	/** Null while no SMTP server is configured. */
	public MailHostConfiguration getMailHostConfiguration() {
		return mailHostConfiguration;
	}

	public void setMailHostConfiguration(final MailHostConfiguration configuration) {
		this.mailHostConfiguration = configuration;
	}
}
