package net.brilara.cryptography.mail.sign;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.mail.IMailCryptography;

/**
 * R extends ISigningResult so callers can read the exception from a failed signing.
 */
public interface IMailSigner<T extends ISecretCryptographyKey<?>, R extends ISigningResult> extends IMailCryptography {
	/**
	 * Throws on failure instead of returning the result as sign does.
	 */
	@Deprecated
	void signMessage(MimeMessage msg, T key) throws IOException, MessagingException;

	/**
	 * <p>Signs a message and returns the results.</p>
	 * <ul>
	 *     <li>The message is signed with the given key.</li>
	 *     <li>The sign process is defined by the class implementation.</li>
	 *     <li>On success the submitted MimeMessage object is modified.</li>
	 *     <li>On error the returned result holds the exception.</li>
	 * </ul>
	 * @param msg the message to sign
	 * @param key to sign the message
	 * @return a result with the signed message or with errors
	 */
	R sign(MimeMessage msg, T key);
}
