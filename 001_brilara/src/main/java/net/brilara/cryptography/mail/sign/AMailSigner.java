/*
 * Base for signers. sign checks the input, hands the work to the subclass, and records any failure
 * in a result object instead of throwing. signMessage is the throwing variant built on sign.
 * Subclasses supply createResult and the two-argument sign, which works on result.getMessage(),
 * and can call includeSignatureHeader to add an X-Signed header.
 */
package net.brilara.cryptography.mail.sign;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.mail.BaseCryptographyResult;
import net.brilara.cryptography.mail.BaseMailCryptography;
import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.Logger;

public abstract class AMailSigner<T extends ISecretCryptographyKey<?>, R extends BaseCryptographyResult & ISigningResult>
		extends BaseMailCryptography implements IMailSigner<T, R> {
	private static final String MAIL_HEADER_SIGNED_PATTERN = "by {0} using {3} signature";
	private static final String MAIL_HEADER_SIGNED_DEBUG_PATTERN = "by {0} {1} at {2} using {3} signature with {4}";

	protected AMailSigner(Session session, ECryptographyType cryptography) {
		super(session, cryptography);
	}

	@Override
	public void signMessage(MimeMessage msg, T key) throws IOException, MessagingException {
		// Any failure recorded by sign, including the input checks, becomes a MessagingException
		// here, with that failure as its cause.
		R result = sign(msg, key);

		if (result.getException() != null) {
			String errMsg = "Could not sign message with msg ID \"" + MessageUtil.getMessageId(result.getMessage()) + "\". Error message: " + result.getException().getMessage();
			throw new MessagingException(errMsg, result.getException());
		}
	}

	@Override
	public R sign(MimeMessage msg, T key) {
		// The result is made before the checks, so every early return still hands back a result.
		// With a null message, it is built from null.
		R result = createResult(msg);

		if (msg == null) {
			result.setException(new IllegalArgumentException("Cannot sign message because no message was provided."));
			return result;
		} else if (key == null) {
			result.setException(new IllegalArgumentException("Cannot sign message because no key was provided."));
			return result;
		} else if (!key.isValid()) {
			result.setException(new IllegalArgumentException("Cannot sign message because of key having validity: " + key.getKeyValidity()));
			return result;
		}

		Logger log = getLog();
		String msgId = MessageUtil.getMessageId(msg);
		log.info("Signing message with ID \"{}\" with {}.", msgId, getCryptography());
		traceMessage(msg, "Original email:\n{}");

		try {
			// Presence is read before signing, because the subclass's saveChanges calls can
			// replace the Message-ID header.
			final boolean hasMsgId = msg.getHeader("Message-ID") != null;
			sign(key, result);
			// Puts back the pre-signing Message-ID, so signing does not change the message's
			// identity; a message without one keeps the ID that saveChanges gave it.
			if (hasMsgId) {
				msg.setHeader("Message-ID", msgId);
			}
		} catch (Exception e) {
			// Signing errors do not escape; they land in the result, and the final log line and
			// trace still run.
			result.setException(e);
		}

		getLog().info("Signing result for message with ID \"{}\": {}", msgId, result);
		traceMessage(msg, "Final email:\n{}");

		return result;
	}

	protected abstract R createResult(MimeMessage msg);

	protected abstract void sign(T key, R result) throws Exception;

	protected void includeSignatureHeader(MimeMessage msg, String signatureAlgorithm) throws MessagingException {
		// The longer pattern is used only when isVerboseHeader returns true. By default that
		// happens when this signer's logger has debug enabled, and subclasses may override it.
		String headerPattern = isVerboseHeader() ? MAIL_HEADER_SIGNED_DEBUG_PATTERN : MAIL_HEADER_SIGNED_PATTERN;
		includeCryptographyHeader(msg, "X-Signed", headerPattern, getCryptography(), signatureAlgorithm);
	}

	protected boolean isVerboseHeader() {
		return getLog().isDebugEnabled();
	}
}
