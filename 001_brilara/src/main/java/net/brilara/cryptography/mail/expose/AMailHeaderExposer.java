/*
 * Undoes header protection on a MimeMessage by walking it with the message visitor and rewriting
 * it in place. exposeHeaders keeps the message in a field so that handlePart can copy headers onto
 * it from nested parts. It then logs when any step set the changed flag. Three layouts are
 * handled: an outer message/rfc822 wrapper, a part whose content type carries
 * protected-headers=v1, and a two-part multipart/mixed whose first part is such a header part.
 */
package net.brilara.cryptography.mail.expose;

import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.mail.protect.ProtectedHeadersMailHeaderProtector;
import net.brilara.cryptography.mail.visitor.ManipulateMessageVisitor;
import net.brilara.cryptography.util.MessageUtil;

public abstract class AMailHeaderExposer extends ManipulateMessageVisitor implements IMailHeaderExposer {
	private MimeMessage msg;

	@Override
	public void exposeHeaders(MimeMessage msg) throws MessagingException {
		this.msg = msg;
		try {
			visit(msg);

			if (isChanged()) {
				getLog().info("Exposed protected headers for message with ID: {}", MessageUtil.getMessageId(msg));
			}
		} catch (MessagingException e) {
			// MessagingException passes through unchanged; any other exception is wrapped, so
			// callers only deal with the interface's checked type.
			throw e;
		} catch (Exception e) {
			throw new MessagingException(e.getMessage(), e);
		}
	}

	@Override
	public void visit(MimeMessage msg) throws Exception {
		if (msg.isMimeType("message/rfc822")) {
			reset();

			// The embedded message takes over: its content and all its headers replace the
			// wrapper's. No parts below the wrapper are visited afterwards, because super.visit is
			// not called on this branch.
			unwrapHeaders(msg);
			setChanged(true);
		} else {
			super.visit(msg);
		}
	}

	private void unwrapHeaders(MimeMessage msg) throws IOException, MessagingException {
		getLog().debug("Found RFC822 protected headers.");
		MimePart part = (MimePart) msg.getContent();
		msg.setDataHandler(part.getDataHandler());
		MessageUtil.copyAllHeaders(part, msg);
		msg.saveChanges();
	}

	@Override
	protected void handlePart(MimePart part) throws Exception {
		// The message itself is skipped. For nested header parts, structural MIME headers are left
		// out, so the copy does not replace the message's own content layout.
		if (part != getMessage() && ProtectedHeadersMailHeaderProtector.isProtectedHeaders(part)) {
			getLog().debug("Found protected headers.");
			MessageUtil.copyNonMatchingHeaders(part, getMessage(), Constants.STRUCTURAL_MIME_HEADERS);
			setChanged(true);
		}

		if (part.isMimeType("multipart/mixed") && isLegacy((MimeMultipart) part.getContent())) {
			getLog().debug("Found legacy part.");
			// Index 1 holds the real content. isLegacy has already proved there are exactly two
			// parts, so this part takes the place of the whole multipart.
			BodyPart contentPart = ((MimeMultipart) part.getContent()).getBodyPart(1);
			MessageUtil.movePart(contentPart, part);
			setChanged(true);
		}
	}

	/**
	 * Example: a multipart/mixed holding a text/plain; protected-headers="v1" part followed by any
	 * content part gives true. Three parts, or a first part without the parameter, give false.
	 */
	private boolean isLegacy(MimeMultipart multi) throws MessagingException {
		if (multi.getCount() == 2) {
			BodyPart firstPart = multi.getBodyPart(0);
			ContentType type = new ContentType(firstPart.getContentType());

			if (type.match("text/plain") || type.match("text/rfc822-headers")) {
				return ProtectedHeadersMailHeaderProtector.isProtectedHeaders(type);
			}
		}

		return false;
	}

	protected MimeMessage getMessage() {
		return msg;
	}
}
