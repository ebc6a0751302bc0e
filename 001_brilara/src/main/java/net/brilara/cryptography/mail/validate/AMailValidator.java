/*
 * Provides the shared flow for checking a message's signature and extracting the sender's public
 * key, leaving format-specific work to subclasses. validate returns an empty result for null or
 * unsigned messages. Otherwise it logs the message and calls doValidate, turning any failure into
 * a MessagingException that carries the message ID. extractPublicKey lets no failure escape: it
 * reads the From address and calls doExtract. When there is no message, no sender, an error or no
 * key, it falls back to marker keys from getValidityKey.
 */
package net.brilara.cryptography.mail.validate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.mail.BaseMailCryptography;
import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.Logger;

/**
 * Abstract validator for a message.
 *
 * @param <T>
 *            The type of the key used to validate with.
 */
public abstract class AMailValidator<T extends IPublicCryptographyKey<?>> extends BaseMailCryptography implements IMailValidator<T> {

	/**
	 * Constructor
	 *
	 * @param session
	 *            The {@link Session} to use.
	 * @param cryptography
	 *            The {@link ECryptographyType} to use.
	 */
	protected AMailValidator(final Session session, final ECryptographyType cryptography) {
		super(session, cryptography);
	}

	/**
	 * Supplies the placeholder key returned when no real key can be extracted, tagged with the
	 * reason, NOT_FOUND or ERROR.
	 */
	protected abstract T getValidityKey(final EKeyValidity validity);

	@Override
	public Set<EValidationType> validate(final MimeMessage msg) throws IOException, MessagingException {
		// A fresh empty EnumSet is the result for null and unsigned messages, so callers see no
		// validation rather than an exception.
		final Set<EValidationType> validated = EnumSet.noneOf(EValidationType.class);
		if (msg == null) {
			return validated;
		}

		final Logger log = getLog();

		final String msgId = MessageUtil.getMessageId(msg);
		try {
			if (!isSigned(msg)) {
				log.info("Message with msg ID \"{}\" is not signed.", msgId);
				return validated;
			}
		} catch (final Exception e) {
			final String errMsg = "Could not check if message with msg ID " + msgId + " is signed. Error message: " + e.getMessage();
			throw new MessagingException(errMsg, e);
		}

		log.info("Validating {} message with msg ID: {}", getCryptography(), msgId);
		traceMessage(msg, "Email:\n{}");

		try {
			// If doValidate throws, no partial set is returned, because the method leaves through
			// the wrapped exception.
			validated.addAll(doValidate(msg));
		} catch (final Exception e) {
			final String errMsg = "Could not validate message with msg ID " + msgId + ". Error message: " + e.getMessage();
			throw new MessagingException(errMsg, e);
		}

		log.info("Finished validating {} message with msg ID {}. Result: {}", getCryptography(), msgId, validated);

		return validated;
	}

	protected abstract Set<EValidationType> doValidate(final MimeMessage msg) throws Exception;

	@Override
	public T extractPublicKey(final MimeMessage msg) {
		if (msg == null) {
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}
		final Optional<String> email = MessageUtil.getFromEmail(msg);
		// Without a From address there is nothing to match a key against, so doExtract is not
		// called.
		if (!email.isPresent()) {
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}

		final Logger log = getLog();

		final String msgId = MessageUtil.getMessageId(msg);
		log.info("Extracing public key from message for {} with msg ID: {}", getCryptography(), msgId);
		// Writing out the whole message is costly, so it happens only when trace logging is on. A
		// failure while writing is logged and extraction still goes ahead.
		if (log.isTraceEnabled()) {
			final ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
			try {
				msg.writeTo(debugBaos);
				log.trace("Email:\n{}\n", debugBaos.toString());
			} catch (final Exception e) {
				log.error("Could not log message. Error message: " + e.getMessage(), e);
			}
		}
		T key = null;
		try {
			key = doExtract(msg, email.get());
		} catch (final Exception e) {
			log.error("Could not extract public key from message with msg ID " + msgId + ". Error message: " + e.getMessage(), e);
			key = getValidityKey(EKeyValidity.ERROR);
		}
		// A null from doExtract means no key was found, so callers get a NOT_FOUND marker instead
		// of null.
		if (key == null) {
			key = getValidityKey(EKeyValidity.NOT_FOUND);
		}

		log.info("Finished extracing public key from message for {} with msg ID {}. Extracted key: {}", getCryptography(), msgId, key);
		return key;
	}

	protected abstract T doExtract(final MimeMessage msg, final String address) throws Exception;

}
