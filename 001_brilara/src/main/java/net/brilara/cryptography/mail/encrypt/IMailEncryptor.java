package net.brilara.cryptography.mail.encrypt;

import java.io.IOException;
import java.util.Collection;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.mail.IMailCryptography;

/**
 * Encryptor for MIME messages with public keys of type T, returning a result of type R.
 */
public interface IMailEncryptor<T extends IPublicCryptographyKey<?>, R extends IEncryptionResult>
		extends IMailCryptography {

	/**
	 * Encrypts a {@link MimeMessage} with the provided key. If any exception
	 * occurs, it will be wrapped and passed through.
	 *
	 * @param msg Message to encrypt.
	 * @param key Key to use for encryption.
	 * @throws IOException In case of an I/O with the underlying streams.
	 * @throws MessagingException In case of any issue with parsing the message.
	 */
	@Deprecated
	void encryptMessage(MimeMessage msg, T key) throws IOException, MessagingException;

	/**
	 * Encrypts a {@link MimeMessage} with the provided keys.
	 *
	 * @param msg Message to encrypt.
	 * @param keys The keys to encrypt the message with.
	 * @return Result of encryption.
	 */
	R encryptMessage(MimeMessage msg, Collection<T> keys);

}
