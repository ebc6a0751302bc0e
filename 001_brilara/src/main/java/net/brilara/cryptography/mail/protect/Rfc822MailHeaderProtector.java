/*
 * Protects headers by wrapping the whole message inside itself. The fully serialized message
 * becomes message/rfc822 content, and the outer message loses its structural MIME headers.
 * AMailHeaderExposer reverses this by taking the content and headers back from the embedded
 * message.
 */
package net.brilara.cryptography.mail.protect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Rfc822MailHeaderProtector implements IMailHeaderProtector {
	private static final Logger log = LoggerFactory.getLogger(Rfc822MailHeaderProtector.class);

	@Override
	public void protectHeaders(MimeMessage msg) throws IOException, MessagingException {
		log.info("Protecting headers of message with ID {} with RFC822 method.", MessageUtil.getMessageId(msg));
		protect(msg);
		msg.saveChanges();
	}

	private void protect(MimeMessage msg) throws IOException, MessagingException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Serializing must come before the header removal. Otherwise the embedded copy would lack
		// its own Content-Type and related headers.
		msg.writeTo(baos);

		MessageUtil.removeMatchingHeaders(msg, Constants.STRUCTURAL_MIME_HEADERS);

		DataSource dsMessage = new ByteArrayDataSource(baos.toByteArray(), "message/rfc822");
		msg.setDataHandler(new DataHandler(dsMessage));

		msg.saveChanges();
	}
}
