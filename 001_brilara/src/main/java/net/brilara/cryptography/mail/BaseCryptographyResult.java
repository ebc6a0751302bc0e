/*
 * Holds the message a cryptography operation worked on and the cryptography type, both fixed at
 * construction, plus an exception that can be set afterwards. toString reports them with the
 * message ID and the success flag.
 */
package net.brilara.cryptography.mail;

import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.util.MessageUtil;

/**
 * The message a cryptography operation worked on and the exception it ended with, if any.
 */
public class BaseCryptographyResult implements ICryptographyResult {

	private final MimeMessage message;
	private final ECryptographyType cryptography;
	/**
	 * Not final, so it stays null until setException is called after the operation ends.
	 */
	private Exception exception;

	public BaseCryptographyResult(final MimeMessage message, final ECryptographyType cryptography) {
		this.message = message;
		this.cryptography = cryptography;
	}

	@Override
	public MimeMessage getMessage() {
		return message;
	}

	@Override
	public Exception getException() {
		return exception;
	}

	public void setException(final Exception exception) {
		this.exception = exception;
	}

	@Override
	public ECryptographyType getCryptography() {
		return cryptography;
	}

	public String getMsgId() {
		// A null message gives a null ID, so MessageUtil is never called with null.
		return message == null ? null : MessageUtil.getMessageId(message);
	}

	@Override
	public String toString() {
		// The string ends with "]"; SmimeEncryptionResult cuts off that last character to append
		// its own fields, so the closing bracket must stay last.
		return getClass().getSimpleName() + " [cryptography=" + cryptography + ", msgId=" + getMsgId() + ", success="
				+ isSuccess() + ", exception=" + exception + "]";
	}
}
