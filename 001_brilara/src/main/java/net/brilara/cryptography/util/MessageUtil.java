/*
 * Copies, serializes and rewrites JavaMail messages, reads sender, recipient, Received and
 * Message-ID values with logging instead of exceptions, and moves content and headers between
 * parts. overwriteMsg ties the pieces together: it copies the source, clears the destination's
 * headers, then uses movePart to transfer the body and its structural headers. The private
 * copyHeaders and removeHeaders do the header work for every public copy and remove method. The
 * only shared state is the logger and the compiled Received pattern.
 */
package net.brilara.cryptography.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import net.brilara.cryptography.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageUtil {

	private static final Logger log = LoggerFactory.getLogger(MessageUtil.class);
	private static final Pattern RECEIVED_EMAIL_PATTERN = Pattern.compile("^from\\s.*\\sfor\\s<?([^@>;\\s]++@[^>;\\s]++)>?\\s*+;", Pattern.DOTALL);

	public final static MimeMessage copyMsg(MimeMessage source) throws IOException, MessagingException {
		if (source == null) {
			// A null source gives null rather than an exception.
			return null;
		}
		return new MimeMessage(source);
	}

	public final static MimeMessage copyMsg(MimeMessage source, Session session) throws IOException, MessagingException {
		// Writing the message out and parsing it back binds the copy to the given session; if
		// either argument is null the result is null.
		if (source != null && session != null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			source.writeTo(os);
			return new MimeMessage(session, new ByteArrayInputStream(os.toByteArray()));
		}
		return null;
	}

	public final static void overwriteMsg(MimeMessage source, MimeMessage destination) throws IOException, MessagingException {
		if (source == null || destination == null) {
			return;
		}

		// Content is moved from a copy rather than from the source itself, so the destination gets
		// its own parsed body.
		MimeMessage copy = copyMsg(source);

		removeHeaders(destination, destination.getAllHeaders());
		movePart(copy, destination);
		copyHeaders(destination, copy.getNonMatchingHeaders(Constants.STRUCTURAL_MIME_HEADERS));

		// saveChanges recomputes the structural headers and gives the message a new Message-ID, so
		// the copy's original Message-ID is written back afterwards.
		destination.saveChanges();

		copyHeaders(destination, copy.getMatchingHeaders(new String[] { "Message-ID" }));
	}

	public static final void trace(Message msg, String prefix, Logger log) {
		// A null logger falls back to this class's logger; serializing the message is skipped
		// unless trace is enabled.
		Logger usedLog = (log != null) ? log : MessageUtil.log;
		if (usedLog.isTraceEnabled()) {
			if (msg == null) {
				usedLog.trace("Null message cannot be traced.");
				return;
			}
			try {
				ByteArrayOutputStream debugBaos = new ByteArrayOutputStream();
				msg.writeTo(debugBaos);
				usedLog.trace("{}\n{}\n", (prefix != null) ? prefix : "", debugBaos.toString());
			} catch (Exception e) {
				usedLog.warn("Failed to output email with ID \"" + getMessageId(msg) + "\". Error message: " + e.getMessage(), e);
			}
		}
	}

	public final static Optional<Address> getFrom(MimeMessage msg) {
		String msgId = getMessageId(msg);
		Address[] addresses;
		try {
			addresses = msg.getFrom();
		} catch (MessagingException e) {
			log.error("Could not get 'from' address for message " + msgId + ". Error message: " + e.getMessage(), e);
			return Optional.empty();
		}

		// Only the first From address is returned; any further ones are logged as a warning.
		return getAddress(addresses, msgId);
	}

	public final static Optional<String> getFromEmail(MimeMessage msg) {
		Optional<Address> address = getFrom(msg);
		return Optional.ofNullable((address.isPresent()) ? getEmail(address.get()) : null);
	}

	public final static Optional<Address> getTo(MimeMessage msg) {
		String msgId = getMessageId(msg);
		Address[] addresses;
		try {
			// Only TO recipients are considered; CC and BCC are not read.
			addresses = msg.getRecipients(Message.RecipientType.TO);
		} catch (MessagingException e) {
			log.error("Could not get 'to' address for message " + msgId + ". Error message: " + e.getMessage(), e);
			return Optional.empty();
		}

		return getAddress(addresses, getMessageId(msg));
	}

	public final static Optional<String> getToEmail(MimeMessage msg) {
		Optional<Address> address = getTo(msg);
		return Optional.ofNullable((address.isPresent()) ? getEmail(address.get()) : null);
	}

	public final static String getEmail(Address address) {
		if (address == null) {
			return null;
		}

		// An InternetAddress gives the bare mailbox without its personal name; any other Address
		// type gives its toString form.
		String email = (address instanceof InternetAddress) ? ((InternetAddress) address).getAddress() : address.toString();
		log.trace("Email for address {}: {}", address, email);
		return email;
	}

	private final static Optional<Address> getAddress(Address[] addresses, String msgId) {
		// A null or empty array, or a null first entry, gives an empty Optional.
		if (addresses == null || addresses.length == 0 || addresses[0] == null) {
			log.warn("No addresses found in message {}.", msgId);
			return Optional.empty();
		}
		if (addresses.length > 1) {
			log.warn("Multiple email addresses found in message {}, when only one was expected. Using first address. Found addresses: {}", msgId,
					Arrays.toString(addresses));
		}
		return Optional.ofNullable(addresses[0]);
	}

	public final static Optional<String> getReceivedEmail(Message msg) {
		String msgId = getMessageId(msg);

		Enumeration<Header> receivedHeaders;
		try {
			receivedHeaders = msg.getMatchingHeaders(new String[] { "Received" });
		} catch (MessagingException e) {
			log.error("Could not get received headers for message " + msgId + ". Error message: " + e.getMessage(), e);
			return Optional.empty();
		}

		String match = null;
		// Every Received header is scanned, and a later match replaces an earlier one, so the
		// result comes from the last matching header in header order.
		while (receivedHeaders.hasMoreElements()) {
			String value = receivedHeaders.nextElement().getValue();
			log.trace("Received header: {}", value);
			Matcher matcher = RECEIVED_EMAIL_PATTERN.matcher(value);
			if (matcher.find()) {
				match = matcher.group(1);
			}
		}

		return Optional.ofNullable(match);
	}

	public static final String getMessageId(Message msg) {
		String result = null;
		if (msg != null) {
			try {
				String[] idHeaders = msg.getHeader("Message-ID");
				if (idHeaders != null) {
					// A single value is returned as is; several values become one bracketed list
					// such as "[<a>, <b>]".
					result = (idHeaders.length == 1) ? idHeaders[0] : Arrays.toString(idHeaders);
				}
			} catch (MessagingException e) {
				log.error("Could not get message ID for message with serial number " + msg.getMessageNumber() + ". Error message: " + e.getMessage(),
						e);
			}
			if (result == null) {
				// A missing or unreadable ID falls back to the message number between exclamation
				// marks, e.g. number 3 gives "!3!"; a null message gives null.
				result = "!" + msg.getMessageNumber() + "!";
			}
		}
		return result;
	}

	public final static void movePart(final Part from, Part to) throws IOException, MessagingException {
		// Clears the target's structural headers, named in Constants, so none of them survive from
		// its old content.
		removeMatchingHeaders(to, Constants.STRUCTURAL_MIME_HEADERS);

		final ContentType contentType = new ContentType(from.getContentType());
		// A multipart body hands over its Multipart object, text is set from its decoded content
		// with the source type, and anything else is read into memory as a byte data source.
		if (contentType.match("multipart/*")) {
			Multipart multipart = (Multipart) from.getContent();
			to.setContent(multipart);
		} else if (contentType.match("text/*")) {
			to.setContent(from.getContent(), from.getContentType());
		} else {
			try (InputStream is = from.getInputStream()) {
				DataHandler dataHandler = new DataHandler(new ByteArrayDataSource(is, from.getContentType()));
				to.setDataHandler(dataHandler);
			}
		}

		// Copying the source's structural headers last overrides the ones that setContent or
		// setDataHandler generated.
		copyMatchingHeaders(from, to, Constants.STRUCTURAL_MIME_HEADERS);
	}

	/** Get a decoded and unfolded header */
	public final static String getHeader(Message msg, String headerName) throws MessagingException {
		final String[] headers = msg.getHeader(headerName);
		// Only the first value of a repeated header is used; an absent header gives null.
		String value = (headers != null) ? headers[0] : null;
		if (value != null) {
			value = MimeUtility.unfold(value);
			try {
				value = MimeUtility.decodeText(value);
			} catch (UnsupportedEncodingException e) {
				final String errMsg = "Could not decode \"" + value + "\". Error message: " + e.getMessage();
				throw new MessagingException(errMsg, e);
			}
		}
		return value;
	}

	/** Set an encoded and folded header */
	public final static void setHeader(Message msg, String headerName, String headerValue) throws MessagingException {
		try {
			// encodeText encodes only when the value needs it, using UTF-8 and an automatically
			// chosen encoding; folding counts the header name's length as already used on the
			// first line.
			final String encodedHeaderValue = MimeUtility.fold(headerName.length(), MimeUtility.encodeText(headerValue, "UTF-8", null));
			msg.setHeader(headerName, encodedHeaderValue);
		} catch (UnsupportedEncodingException e) {
			final String errMsg = "Could not encode \"" + headerValue + "\". Error message: " + e.getMessage();
			throw new MessagingException(errMsg, e);
		}
	}

	/** Set an encoded and folded header */
	public final static void setHeader(Message msg, String headerName, String valuePattern, Object... values) throws MessagingException {
		// MessageFormat fills the placeholders, so "Signed by {0}" with "x" becomes "Signed by x";
		// single quotes in the pattern act as quote characters.
		final String headerValue = MessageFormat.format(valuePattern, values);
		setHeader(msg, headerName, headerValue);
	}

	/** Copy all headers from a Part to another. */
	public final static void copyAllHeaders(Part from, Part to) throws MessagingException {
		Enumeration<Header> headers = from.getAllHeaders();
		copyHeaders(to, headers);
	}

	/** Copy matching headers from a Part to another. */
	public final static void copyMatchingHeaders(Part from, Part to, String... headers) throws MessagingException {
		Enumeration<Header> headersEnum = from.getMatchingHeaders(headers);
		copyHeaders(to, headersEnum);
	}

	/** Copy non-matching headers from a Part to another. */
	public final static void copyNonMatchingHeaders(Part from, Part to, String... headers) throws MessagingException {
		Enumeration<Header> headersEnum = from.getNonMatchingHeaders(headers);
		copyHeaders(to, headersEnum);
	}

	private final static void copyHeaders(Part to, Enumeration<Header> headers) throws MessagingException {
		// Names are compared case-insensitively, so "Received" and "received" count as one name.
		Set<String> copied = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		while (headers.hasMoreElements()) {
			Header header = headers.nextElement();
			log.trace("Copied header: {}: {}", header.getName(), header.getValue());
			// The first value of a name replaces the target's; further values of that name, such
			// as several Received lines, are added after it.
			if (copied.add(header.getName())) {
				to.setHeader(header.getName(), header.getValue());
			} else {
				to.addHeader(header.getName(), header.getValue());
			}
		}
	}

	public final static void removeMatchingHeaders(Part part, String... headers) throws MessagingException {
		Enumeration<Header> headersEnum = part.getMatchingHeaders(headers);
		removeHeaders(part, headersEnum);
	}

	public final static void removeNonMatchingHeaders(Part part, String... headers) throws MessagingException {
		Enumeration<Header> headersEnum = part.getNonMatchingHeaders(headers);
		removeHeaders(part, headersEnum);
	}

	private final static void removeHeaders(Part part, Enumeration<Header> headers) throws MessagingException {
		while (headers.hasMoreElements()) {
			Header header = headers.nextElement();
			log.trace("Removed header: {}", header.getName());
			// removeHeader drops every value of that name, so a name seen again in the enumeration
			// has nothing left to remove.
			part.removeHeader(header.getName());
		}
	}

}
