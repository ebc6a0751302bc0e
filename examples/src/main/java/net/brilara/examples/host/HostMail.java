package net.brilara.examples.host;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The host's notification mail: a javax.mail {@link Session} whose smtp transport is the plugin's class, sent to
 * the SMTP server given by the system properties {@code mail.smtp.host} (default localhost) and
 * {@code mail.smtp.port} (default 3025).
 */
public final class HostMail {

	private HostMail() {
	}

	public static Session session(final String smtpTransportClass) {
		final Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "localhost"));
		props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "3025"));
		props.setProperty("mail.smtp.class", smtpTransportClass);
		return Session.getInstance(props);
	}

	/** Sends one plain-text mail through the session's smtp transport. */
	public static void send(final Session session, final String from, final String subject, final String text,
			final String... to) throws MessagingException {
		final MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		for (final String recipient : to) {
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
		}
		message.setSubject(subject);
		message.setText(text, "UTF-8");
		Transport.send(message);
	}
}
