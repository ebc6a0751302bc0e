/*
 * Adds a legacy header part. The message content becomes the second part of a new multipart, after
 * an inline text part that repeats the subject. The parent class then marks the outer content type
 * with protected-headers=v1. AMailHeaderExposer recognizes this two-part shape and puts the
 * content part back in the multipart's place.
 */
package net.brilara.cryptography.mail.protect;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Prepends a text part carrying the subject and the protected-headers parameter to the message content.</p>
 */
public class LegacyMailHeaderProtector extends ProtectedHeadersMailHeaderProtector {
	private static final Logger log = LoggerFactory.getLogger(LegacyMailHeaderProtector.class);

	@Override
	public void protectHeaders(MimeMessage msg) throws IOException, MessagingException {
		log.info("Adding legacy part to message with ID {}.", MessageUtil.getMessageId(msg));
		MimeBodyPart legacyPart = new MimeBodyPart();
		legacyPart.setDisposition("inline");
		// The subtype argument puts protected-headers="v1" on this part's text/plain type, which
		// is what the exposer's isLegacy checks on the first part.
		legacyPart.setText("Subject: " + msg.getSubject() + "\n\n", "UTF-8", "plain; protected-headers=\"v1\"");
		legacyPart.setHeader("Content-Transfer-Encoding", "quoted-printable");

		MimeBodyPart contentPart = new MimeBodyPart();
		MessageUtil.movePart(msg, contentPart);

		MimeMultipart mp = new MimeMultipart();
		mp.addBodyPart(legacyPart);
		mp.addBodyPart(contentPart);
		// A MimeMultipart built without a subtype is multipart/mixed, the outer type that isLegacy
		// expects.
		msg.setContent(mp);
		msg.saveChanges();

		super.protectHeaders(msg);
	}
}
