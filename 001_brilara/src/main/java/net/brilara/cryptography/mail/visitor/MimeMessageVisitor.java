package net.brilara.cryptography.mail.visitor;

import javax.mail.BodyPart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This visitor can visit all {@link MimeMessage}s in their complete version represented by {@link MimeBodyPart}s or
 * {@link MimeMultipart}s. No methods can break the visiting chain, instead all {@link MimeBodyPart}s or
 * {@link MimeMultipart}s are visited regardless of their content type.
 *
 */
public class MimeMessageVisitor implements IMessageVisitor {
	
	private final Logger log;
	
	private String msgId;
	
	public MimeMessageVisitor() {
		this.log = LoggerFactory.getLogger(getClass());
	}
	
	/**
	 * Entry point for a whole message; reset runs first so state from a previous message does not
	 * leak into this one.
	 */
	public void visit(final MimeMessage msg) throws Exception {
		reset();
		this.msgId = MessageUtil.getMessageId(msg);
		getLog().trace("Starting visiting message: {}", this.msgId);
		// A message is itself a MimePart, so the walk starts at its root part.
		visit((MimePart) msg);
		getLog().trace("Finished visiting message: {}", this.msgId);
	}
	
	@Override
	public void visit(final MimeMultipart multipart) throws Exception {
		for (int i = 0, count = multipart.getCount(); i < count; i++) {
			final BodyPart part = multipart.getBodyPart(i);
			// Body parts that are not MimeBodyPart are skipped and never visited.
			if (part instanceof MimeBodyPart) {
				visit((MimeBodyPart) part);
			}
		}
	}
	
	@Override
	public void visit(final MimePart mimePart) throws Exception {
		// getContent may parse the body; only multipart content is descended into, every other
		// content type ends the walk here.
		final Object content = mimePart.getContent();
		if (content instanceof MimeMultipart) {
			visit((MimeMultipart) content);
		}
	}
	
	/**
	 * Subclasses that keep per-message state override this and call super.
	 */
	protected void reset() {
		this.msgId = null;
	}
	
	protected String getMsgId() {
		return this.msgId;
	}
	
	protected Logger getLog() {
		return this.log;
	}
	
}
