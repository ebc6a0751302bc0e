/* Stand-in for the Atlassian host API: only the members the plugins call; sends with javax.mail. */
package com.atlassian.bitbucket.mail;

import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.SMTPMailServer;

/** Sends each submitted mail at once from the server address, through the configured SMTP host. */
public class MailService {

	private final ApplicationPropertiesService properties;

	public MailService(final ApplicationPropertiesService properties) {
		this.properties = properties;
	}

	public boolean isHostConfigured() {
		return properties.getMailHostConfiguration() != null;
	}

	public void submit(final MailMessage message) {
		final MailHostConfiguration config = properties.getMailHostConfiguration();
		if (config == null) {
			throw new IllegalStateException("No mail host is configured.");
		}
		final Email email = new Email(String.join(",", message.getTo()));
		email.setSubject(message.getSubject());
		email.setBody(message.getText());
		message.getHeaders().forEach(email::addHeader);
		try {
			new SMTPMailServer(config.getHostname(), config.getPort(), properties.getServerEmailAddress()).send(email);
		} catch (final MailException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
