package net.brilara.examples.host;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The host's notification mail: a javax.mail {@link Session} whose smtp transport is the plugin's class, sent to
 * the SMTP server given by the system properties {@code mail.smtp.host} (default localhost) and
 * {@code mail.smtp.port} (default 3025), and the host's {@code /host/notify?to=alice,bob} servlet that sends it.
 */
public final class HostMail {

	private HostMail() {
	}

	/**
	 * A new, non-default session per call, so each caller gets its own properties. mail.smtp.class
	 * makes javax.mail use the given class for the smtp protocol.
	 */
	public static Session session(final String smtpTransportClass) {
		final Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "localhost"));
		// System properties are read at each call, so they can change between sends.
		props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "3025"));
		props.setProperty("mail.smtp.class", smtpTransportClass);
		return Session.getInstance(props);
	}

	/** Sends one plain-text mail through the session's smtp transport. */
	public static void send(final Session session, final String from, final String subject, final String text,
			final String... to) throws MessagingException {
		final MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		// With no recipients the message has no addresses, and Transport.send rejects it with a
		// MessagingException.
		for (final String recipient : to) {
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
		}
		message.setSubject(subject);
		message.setText(text, "UTF-8");
		Transport.send(message);
	}

	/** The given users, each written as "Display Name <address>". */
	public static String[] addresses(final String... userNames) {
		return Arrays.stream(userNames).map(HostUser::byName)
				.map(u -> "\"" + u.displayName() + "\" <" + u.email() + ">").toArray(String[]::new);
	}

	/**
	 * The servlet for {@code /host/notify?to=alice,bob}: sends {@code subject} and {@code text} followed by the current
	 * user's display name and "." to these users through the plugin's transport; 502 if sending fails.
	 */
	public static HttpServlet notifyServlet(final String smtpTransportClass, final String from, final String subject, final String text) {
		return new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
				try {
					// The "to" parameter is required; "alice,bob" gives two addresses.
					final String[] to = addresses(req.getParameter("to").split(","));
					// Needs the user set by BasicAuthFilter. The body ends like "...updated by
					// Alice Example.".
					send(session(smtpTransportClass), from, subject, text + HostUser.current().displayName() + ".", to);
					resp.getWriter().println("sent to " + Arrays.toString(to));
				} catch (final MessagingException e) {
					// Only MessagingException becomes 502; other exceptions propagate.
					resp.sendError(HttpServletResponse.SC_BAD_GATEWAY, e.getMessage());
				}
			}
		};
	}
}
