package net.brilara.cryptography;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants shared by the cryptography library and the plugins.
 */
public final class Constants {

	/**
	 * Standard charset constants, so callers never look a charset up by name or handle an
	 * unsupported-charset exception.
	 */
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
	public static final Charset ASCII_CHARSET = StandardCharsets.US_ASCII;

	/**
	 * Headers that describe the MIME structure of a part.
	 */
	public static final String[] STRUCTURAL_MIME_HEADERS = { "MIME-Version", "Content-Type",
			"Content-Transfer-Encoding", "Content-Disposition", "Content-Description", "Content-ID" };

	/**
	 * Headers that a mail reader shows to its user.
	 */
	public static final String[] USER_FACING_MIME_HEADERS = { "Subject", "From", "To", "Cc", "Reply-To", "Date" };

	/**
	 * Private constructor: the class only holds static constants and is never instantiated.
	 */
	private Constants() {
	}
}
