/* Stand-in for the Atlassian host API: only the members the plugins call; sends with javax.mail. */
package com.atlassian.mail.server;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** An SMTP server without authentication, reached at a host and port. */
public class SMTPMailServer {

	private final String host;
	private final int port;
	private final String defaultFrom;

	public SMTPMailServer(final String host, final int port, final String defaultFrom) {
		this.host = host;
		this.port = port;
		this.defaultFrom = defaultFrom;
	}

	public String getDefaultFrom() {
		return defaultFrom;
	}

	public void send(final Email email) throws MailException {
		final Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", String.valueOf(port));
		try {
			final MimeMessage msg = new MimeMessage(Session.getInstance(props));
			msg.setFrom(new InternetAddress(email.getFrom() != null ? email.getFrom() : defaultFrom));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.getTo()));
			msg.setSubject(email.getSubject(), StandardCharsets.UTF_8.name());
			// The body's type is taken only from a Content-Type header, defaulting to UTF-8 plain
			// text, whereas Atlassian Mail's Email carries its own MIME type setting for this.
			final String type = email.getHeaders().getOrDefault("Content-Type", "text/plain; charset=UTF-8");
			msg.setContent(email.getBody() == null ? "" : email.getBody(), type);
			for (final Map.Entry<String, String> header : email.getHeaders().entrySet()) {
				if (!"Content-Type".equalsIgnoreCase(header.getKey())) {
					msg.setHeader(header.getKey(), header.getValue());
				}
			}
			Transport.send(msg);
		} catch (final MessagingException e) {
			throw new MailException("Could not send " + email + " to " + host + ":" + port + ": " + e.getMessage(), e);
		}
	}
}
