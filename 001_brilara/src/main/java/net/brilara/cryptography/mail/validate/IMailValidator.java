package net.brilara.cryptography.mail.validate;

import java.io.IOException;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.mail.IMailCryptography;

/**
 * Interface describing the validation functionality of a message.
 * 
 * @param <T>
 *            The type of the {@link IPublicCryptographyKey} used.
 */
public interface IMailValidator<T extends IPublicCryptographyKey<?>> extends IMailCryptography {

	/**
	 * Validates a message.
	 * 
	 * @param msg
	 *            The message to validate.
	 * @return The valid validation result. An empty set if invalid.
	 * @throws IOException
	 *             Thrown in case of any IO problem.
	 * @throws MessagingException
	 *             Thrown in case of any {@link MessagingException}.
	 */
	Set<EValidationType> validate(final MimeMessage msg) throws IOException, MessagingException;

	/**
	 * Checks if a Message is signed.
	 * 
	 * @param msg
	 *            The Message to check.
	 * @return true if the message is sigend. Otherwise false.
	 * @throws IOException
	 *             Thrown in case of any IO problem.
	 * @throws MessagingException
	 *             Thrown in case an MessagingException occurred.
	 */
	boolean isSigned(final MimeMessage msg) throws IOException, MessagingException;

	/**
	 * @return The possible {@link EValidationType}s that this IMailValidator can
	 *         validate against.
	 */
	Set<EValidationType> getValidationCapability();

	/**
	 * Extracts the {@link IPublicCryptographyKey} from a message.
	 * 
	 * @param msg
	 *            The message to extract the {@link IPublicCryptographyKey} from.
	 * @return The {@link IPublicCryptographyKey}, or a key marking its validity if none was found.
	 */
	T extractPublicKey(final MimeMessage msg);

}
