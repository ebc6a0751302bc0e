package net.brilara.snotify.confluence.mailer;

import java.util.Arrays;
import java.util.Enumeration;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces the standard SMTP transport so that each recipient gets its own, possibly encrypted,
 * message in a separate SMTP transaction.
 */
public class SMTPTransport extends com.sun.mail.smtp.SMTPTransport {
	
	private static final Logger log = LoggerFactory.getLogger(SMTPTransport.class);

	private final Mailer encryptor;
	
	public SMTPTransport(final Session session, final URLName urlname) {
		super(session, urlname);
		// A new Mailer per transport means the keystore and settings it caches are read again for
		// each transport instance.
		this.encryptor = new Mailer();
	}
	
    /**
     * Lets the mailer create one message per recipient (encrypted, info message or original)
     * and sends each of them separately to its recipient.
     *
     * @param 	message	The message to send
     * @param 	addresses	The addresses to send the message to
     * @throws MessagingException if the messages could not be created or sending one of them failed
     */
    @Override
    public synchronized void sendMessage(final Message message, final Address[] addresses) throws MessagingException {
    	MessageAndAddress[] result;
		try {
			// Exceptions from building the messages are wrapped so callers only ever see a
			// MessagingException. In that case nothing has been sent yet.
			result = encryptor.getMessages(session, message, addresses);
		} catch (Exception e) {
			throw new MessagingException("Error generating emails: " + e.getMessage(), e);
		}
    	MessagingException messagingException = null;
    	// Messages are sent one by one with a single recipient each. A failure for one recipient
    	// does not stop delivery to the others.
    	for (final MessageAndAddress messageAndAddress : result) {
			if (messageAndAddress == null) {
				continue;
			}
			try {
				// This logs the original message and the full address list, not the per-recipient
				// message actually sent.
				printMessage(message, addresses);
				super.sendMessage(messageAndAddress.message, new Address[] {messageAndAddress.address});
			} catch (MessagingException ex) {
				if (messagingException == null) {
					// Only save the first exception -> the other ones will most likely not give additional information about the problem.
					messagingException = ex;
				}
			}
		}
    	if (messagingException != null) {
    		// Thrown only after every send has been attempted, and it carries just the first
    		// failure. Some recipients may already have received their mail.
    		throw new MessagingException("Error sending mail: " + messagingException.getMessage(), messagingException);
    	}
    }
	
	@SuppressWarnings("unchecked")
	private void printMessage(final Message message, final Address[] addresses) throws MessagingException {
		if (!log.isDebugEnabled()) {
			return;
		}
		final StringBuilder output = new StringBuilder();
		output.append("converted message: " + message + "\n");
		output.append("----++++ Sending message " + message + " to " + addresses.length + " addresses: ");
		output.append(Arrays.toString(addresses));
		output.append("\n");
		// With no From header, getFrom returns null or an empty array, so this line would throw
		// when debug logging is enabled.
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
		log.debug(output.toString());
	}
}
