/*
 * Replaces PGP clear-signed plain text with the bare signed text and marks the message changed so
 * that the base class saves it. The text between the armor lines is cut out, loses one line break
 * at each end and is dash-unescaped. It is then parsed as a small MIME part, so armor headers such
 * as Hash are consumed as MIME headers.
 */
package net.brilara.cryptography.mail.visitor.specific;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimePart;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.mail.visitor.ManipulateMessageVisitor;

public class InlineSignatureConverter extends ManipulateMessageVisitor {
	
	public InlineSignatureConverter() {
		setContentType("text/plain");
	}
	
	@Override
	protected void handlePart(final MimePart part) throws Exception {
		final String content = (String) part.getContent();
		// Requiring both markers also guarantees that indexOf in getText finds the signature line.
		if (!content.startsWith("-----BEGIN PGP SIGNED MESSAGE-----") || !content.contains("-----BEGIN PGP SIGNATURE-----")) {
			return;
		}
		
		getLog().info("Removing inline signature from message with ID: {}.", getMsgId());
		
		final String text = getTextRemoveHeaders(content);
		final ContentType contentType = new ContentType(part.getContentType());
		String charset = contentType.getParameter("charset");
		// Without a charset parameter, the new text is stored as UTF-8.
		charset = charset == null ? "UTF-8" : charset;
		part.setText(text, charset);
		setChanged(true);
	}
	
	private String getText(final String fullContent) {
		int startIndex = "-----BEGIN PGP SIGNED MESSAGE-----".length();
		int endIndex = fullContent.indexOf("-----BEGIN PGP SIGNATURE-----");
		final String cropped = fullContent.substring(startIndex, endIndex);
		// Lines of the signed text that start with a dash are dash-escaped ("- ") in the message.
		return removeLinebreaks(cropped).replaceAll("(?m)^- ", "");
	}
	
	private String getTextRemoveHeaders(final String fullContent) throws MessagingException, IOException {
		final StringBuilder builder = new StringBuilder(fullContent.length());
		final ContentType contentType = new ContentType("text/plain");
		contentType.setParameter("charset", "UTF-8");
		builder.append("Content-Type");
		builder.append(": ");
		builder.append(contentType.toString());
		builder.append("\r\n");
		builder.append(getText(fullContent));
		// For example, "Hash: SHA256\r\n\r\nHello" follows the Content-Type line, so Hash is read
		// as a header and the blank line starts the body "Hello". With no armor headers, the
		// leading blank line ends the headers at once.
		final MimeBodyPart part = new MimeBodyPart(new ByteArrayInputStream(builder.toString().getBytes(Constants.UTF8_CHARSET)));
		return (String) part.getContent();
	}
	
	private String removeLinebreaks(final String str) {
		// Removes at most one line break from each end; for "\r\nHi\r\n", start is 2 and end is 4,
		// giving "Hi".
		if (str == null || str.length() == 0) {
			return str;
		}
		final int start;
		if (str.startsWith("\r\n")) {
			start = 2;
		} else if (str.charAt(0) == '\r' || str.charAt(0) == '\n') {
			start = 1;
		} else {
			start = 0;
		}
		
		final int end;
		if (str.endsWith("\r\n")) {
			end = str.length() - 2;
		} else if (str.charAt(str.length() - 1) == '\r' || str.charAt(str.length() - 1) == '\n') {
			end = str.length() - 1;
		} else {
			end = str.length();
		}
		
		return str.substring(start, end);
	}
	
}
