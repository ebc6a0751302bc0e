package net.brilara.snotify.atlassian.common.util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to get information about {@link MimeMessage MIME messages}.
 */
public class MessageUtil {

	private static final Logger log = LoggerFactory.getLogger(MessageUtil.class);

	/**
	 * Captures the address after "for" in a Received header, such as "from a by b for <x@y>; date"
	 * giving "x@y"; DOTALL lets the gap span folded lines, and the possessive quantifiers avoid
	 * backtracking.
	 */
	private static final Pattern RECEIVED_EMAIL_PATTERN = Pattern
			.compile("^from\\s.*\\sfor\\s<?([^@>;\\s]++@[^>;\\s]++)>?\\s*+;", Pattern.DOTALL);

	/**
	 * Gets the 'from' address of a message.
	 * 
	 * @param msg
	 *            The message to be evaluated.
	 * @return The address. It is empty if no address could be found.
	 */
	public static final Optional<Address> getFrom(MimeMessage msg) {
		final String msgId = getMessageId(msg);
		Address[] addresses;
		try {
			addresses = msg.getFrom();
		} catch (MessagingException e) {
			// Errors are logged and turned into an empty result, so callers never see a
			// MessagingException from this method.
			log.error("Could not get 'from' address for message " + msgId + ". Error message: " + e.getMessage(), e);
			return Optional.empty();
		}
		return getAddress(addresses, msgId);
	}

	/**
	 * Get the {@linkplain #getFrom(MimeMessage)} as e-mail.
	 * 
	 * @param msg
	 *            The message to be evaluated.
	 * @return The e-mail. It is empty if no e-mail could be found.
	 */
	public static final Optional<String> getFromEmail(MimeMessage msg) {
		final Optional<Address> address = getFrom(msg);
		// An address whose email resolves to null also yields an empty result.
		return Optional.ofNullable(address.isPresent() ? getEmail(address.get()) : null);
	}

	/**
	 * Gets the 'to' address of a message.
	 * 
	 * @param msg
	 *            The message to be evaluated.
	 * @return The address. It is empty if no address could be found.
	 */
	public static final Optional<Address> getTo(MimeMessage msg) {
		final String msgId = getMessageId(msg);
		Address[] addresses;
		try {
			addresses = msg.getRecipients(Message.RecipientType.TO);
		} catch (MessagingException e) {
			log.error("Could not get 'to' address for message " + msgId + ". Error message: " + e.getMessage(), e);
			return Optional.empty();
		}
		// The message ID is looked up a second time; the value matches msgId unless reading it
		// fails differently.
		return getAddress(addresses, getMessageId(msg));
	}

	/**
	 * Get the {@linkplain #getTo(MimeMessage)} as e-mail.
	 * 
	 * @param msg
	 *            The message to be evaluated.
	 * @return The e-mail. It is empty if no e-mail could be found.
	 */
	public static final Optional<String> getToEmail(MimeMessage msg) {
		final Optional<Address> address = getTo(msg);
		return Optional.ofNullable(address.isPresent() ? getEmail(address.get()) : null);
	}

	/**
	 * Get an e-mail address of an {@link Address} object. Depending on the
	 * implementation this is not done by calling {@link Address#toString()}, but by
	 * casting the object and getting the specific email info. In most cases both
	 * approaches return the same results anyway.
	 * 
	 * @param address
	 *            The address instance to be evaluated. Will result in {@code null}
	 *            for {@code null} values.
	 * @return The e-mail address.
	 */
	public static final String getEmail(Address address) {
		if (address == null) {
			return null;
		}

		// An InternetAddress is asked for its plain address, since its string
		// representation may contain more than the e-mail itself
		final String email = address instanceof InternetAddress ? ((InternetAddress) address).getAddress()
				: address.toString();
		log.trace("Email for address {}: {}", address, email);
		return email;
	}

	private static final Optional<Address> getAddress(Address[] addresses, String msgId) {
		// A null array, an empty array or a null first element all count as no address.
		if (addresses == null || addresses.length == 0 || addresses[0] == null) {
			log.warn("No addresses found in message {}.", msgId);
			return Optional.empty();
		}
		// Only the first address is used; any further ones are merely logged.
		if (addresses.length > 1) {
			log.warn(
					"Multiple email addresses found in message {}, when only one was expected. Using first address. Found addresses: {}",
					msgId, Arrays.toString(addresses));
		}
		return Optional.ofNullable(addresses[0]);
	}

	/**
	 * Get the e-mail contained in the 'Received' headers of a message.
	 * 
	 * @param msg
	 *            The message to be evaluated.
	 * @return The e-mail used by the last matching 'Received' header. It is empty,
	 *         if no matching header has been found (host-internal e-mails might
	 *         not provide this information).
	 */
	public static final Optional<String> getReceivedEmail(MimeMessage msg) {
		final String msgId = getMessageId(msg);
		Enumeration<Header> receivedHeaders;
		try {
			receivedHeaders = msg.getMatchingHeaders(new String[] { "Received" });
		} catch (MessagingException e) {
			log.error("Could not get received headers for message " + msgId + ". Error message: " + e.getMessage(), e);
			return Optional.empty();
		}

		String match = null;
		// Every header is checked and a later match overrides an earlier one, so the last matching
		// Received header wins.
		while (receivedHeaders.hasMoreElements()) {
			final String value = receivedHeaders.nextElement().getValue();
			log.trace("Received header: {}", value);
			final Matcher matcher = RECEIVED_EMAIL_PATTERN.matcher(value);
			if (matcher.find()) {
				match = matcher.group(1);
			}
		}
		return Optional.ofNullable(match);
	}

	/**
	 * Gets the message ID of a message.
	 * 
	 * @param msg
	 *            The message to be evaluated.
	 * @return The message ID.
	 */
	public static final String getMessageId(MimeMessage msg) {
		if (msg == null) {
			// A null message yields a null ID, which shows up as "null" in log text.
			return null;
		}
		try {
			return msg.getMessageID();
		} catch (MessagingException e) {
			log.error("Could not get message ID for message with serial number " + msg.getMessageNumber()
					+ ". Error message: " + e.getMessage(), e);
			// On failure returns the message number in exclamation marks, such as "!3!", so log
			// lines still identify the message.
			return "!" + msg.getMessageNumber() + "!";
		}
	}

	/**
	 * Copies all headers from a message or message part to another one.
	 * 
	 * @param from
	 *            The source message.
	 * @param to
	 *            The target part of a message.
	 * @throws MessagingException
	 *             In case reading or writing any header failed.
	 */
	public static final void copyAllHeaders(Part from, Part to) throws MessagingException {
		net.brilara.cryptography.util.MessageUtil.copyAllHeaders(from, to);
	}

	/**
	 * Copies all headers from a message or message part to another one that have a
	 * name that matches the passed header names.
	 * 
	 * @param from
	 *            The source message.
	 * @param to
	 *            The target part of a message.
	 * @param headers
	 *            The names of the headers to be copied.
	 * @throws MessagingException
	 *             In case reading or writing any header failed.
	 */
	public static final void copyMatchingHeaders(Part from, Part to, String... headers) throws MessagingException {
		net.brilara.cryptography.util.MessageUtil.copyMatchingHeaders(from, to, headers);
	}

	/**
	 * Copies all headers from a message or message part to another one that have a
	 * name that do <u>not</u> match the passed header names.
	 * 
	 * @param from
	 *            The source message.
	 * @param to
	 *            The target part of a message.
	 * @param headers
	 *            The names of the headers not to be copied.
	 * @throws MessagingException
	 *             In case reading or writing any header failed.
	 */
	public static final void copyNonMatchingHeaders(Part from, Part to, String... headers) throws MessagingException {
		net.brilara.cryptography.util.MessageUtil.copyNonMatchingHeaders(from, to, headers);
	}

}
