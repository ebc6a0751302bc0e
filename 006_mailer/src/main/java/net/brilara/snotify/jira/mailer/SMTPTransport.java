/*
 * Replaces the JavaMail SMTP transport so that each recipient gets a separate send with the
 * message Mailer prepared for them. sendMessage asks the Mailer for the per-recipient list and
 * sends each pair to a single address. It keeps going after failures and reports the first one
 * once all sends are done. The Mailer, and with it the keystore, is created together with the
 * transport.
 */
package net.brilara.snotify.jira.mailer;

import java.util.Arrays;
import java.util.Enumeration;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;

import org.apache.log4j.Logger;

public class SMTPTransport extends com.sun.mail.smtp.SMTPTransport {
	private static final Logger log = Logger.getLogger(SMTPTransport.class);

	/**
	 * One Mailer per transport instance, so the keystore is read when the transport is
	 * constructed.
	 */
	private final Mailer mailer = new Mailer();

	public SMTPTransport(Session session, URLName urlname) {
		super(session, urlname);
	}

	/**
	 * Recipients that Mailer dropped under BLOCK are not sent to and raise no error.
	 */
	@Override
	@SuppressWarnings("PMD.GuardLogStatement")
	public synchronized void sendMessage(final Message message, final Address[] addresses)
			throws MessagingException {
		MessageAndAddress[] result;
		try {
			// Any failure while preparing messages becomes a MessagingException before anything is
			// sent.
			result = mailer.getMessages(session, message, addresses);
		} catch (Exception e) {
			throw new MessagingException("Error generating emails: " + e.getMessage(), e);
		}

		MessagingException messagingException = null;
		for (final MessageAndAddress messageAndAddress : result) {
			if (messageAndAddress != null) {
				try {
					// Logs the incoming message and its full address list, so with debug logging
					// on this output repeats for each recipient.
					printMessage(message, addresses);
					super.sendMessage(messageAndAddress.message, new Address[] { messageAndAddress.address });
				} catch (final MessagingException ex) {
					// Only the first send failure is kept as the cause of the final exception;
					// later failures are not recorded.
					if (messagingException == null) {
						messagingException = ex;
					}
				}
			}
		}
		if (messagingException != null) {
			throw new MessagingException("Error sending mail: " + messagingException.getMessage(), messagingException);
		}
	}

	/**
	 * Builds one debug entry with sender, content type, disposition, file name, subject and all
	 * headers. It returns at once when debug logging is off, so none of these getters run then.
	 */
	private void printMessage(final Message message, Address[] addresses) throws MessagingException {
		if (!log.isDebugEnabled()) {
			return;
		}

		// print original Message
		final StringBuilder output = new StringBuilder();
		output.append("converted message: " + message + "\n");
		output.append("----++++ Sending message " + message + " to " + addresses.length + " addresses: ");
		output.append(Arrays.toString(addresses) + "\n");
		output.append("--- from: " + message.getFrom()[0] + "\n");
		output.append("--- contentType: " + message.getContentType() + "\n");
		output.append("--- disposition: " + message.getDisposition() + "\n");
		output.append("--- file name: " + message.getFileName() + "\n");
		output.append("--- subject: " + message.getSubject() + "\n");

		final Enumeration<Header> headers = message.getAllHeaders();
		while (headers.hasMoreElements()) {
			final Header header = headers.nextElement();
			final String name = header.getName();
			final String value = header.getValue();
			output.append("--- header " + name + ": " + value + "\n");
		}
		log.debug(output);
	}
}
