/*
 * Contract for mail decryptors. A message can be decrypted with a single key or with a provider of
 * keys, and can be checked for encryption first.
 */
package net.brilara.cryptography.mail.decrypt;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.mail.IKeyProvider;
import net.brilara.cryptography.mail.IMailCryptography;

/**
 * Common interface for mail decrypt classes
 * 
 */
public interface IMailDecryptor<T extends ISecretCryptographyKey<?>, U> extends IMailCryptography {

	/**
	 * Decrypts the message in place using this one key.
	 */
	void decryptMessage(MimeMessage msg, T key) throws IOException, MessagingException;

	/**
	 * Decrypts the message in place, taking its keys from the given provider.
	 */
	void decryptMessage(MimeMessage msg, IKeyProvider<U, T> provider) throws IOException, MessagingException;

	boolean isEncrypted(MimeMessage msg) throws IOException, MessagingException;

}
