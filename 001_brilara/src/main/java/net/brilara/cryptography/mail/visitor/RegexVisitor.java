/*
 * Collects every regex match found in the text parts of a message, and optionally in its decoded
 * headers, into a list result. Visiting a message resets the list, walks the parts through the
 * content-type filter and then scans the headers, so body matches come before header matches in
 * the list.
 */
package net.brilara.cryptography.mail.visitor;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

/**
 * This visitor collects all matches of a regular expression in the text parts of a message and, if enabled, in its
 * headers.
 *
 */
public class RegexVisitor extends ResultMessageVisitor<List<MatchResult>> {
	
	private final Pattern pattern;
	
	private boolean checkHeaders;
	
	public RegexVisitor(final Pattern pattern) {
		super();
		if (pattern == null) {
			throw new IllegalArgumentException("Pattern must not be null.");
		}
		getLog().trace("Pattern used: {}", pattern.pattern());
		this.pattern = pattern;
		setResult(new ArrayList<>());
		this.setContentType("text/*");
	}
	
	@Override
	public void visit(final MimeMessage msg) throws Exception {
		super.visit(msg);
		if (isCheckHeaders()) {
			checkHeaders(msg);
		}
	}
	
	@Override
	protected void handlePart(final MimePart part) throws Exception {
		getLog().trace("Found text content. Content transfer encoding: {}",
				part.getHeader("Content-Transfer-Encoding", null));
		final Object content = part.getContent();
		if (content == null) {
			getLog().warn("Null content in messge with ID: {}", getMsgId());
		} else {
			// Any non-null content object is scanned through its toString form.
			checkForMatch(content.toString());
		}
	}
	
	private void checkHeaders(final MimeMessage msg) throws MessagingException {
		Enumeration<Header> headers = msg.getAllHeaders();
		while (headers.hasMoreElements()) {
			Header header = headers.nextElement();
			try {
				// Encoded words are decoded and folded lines joined before matching. Each header
				// is checked as "Name: value", so a pattern can anchor on the header name. A
				// header that cannot be decoded is logged and skipped, and the remaining headers
				// are still checked.
				final String value = MimeUtility.unfold(MimeUtility.decodeText(header.getValue()));
				checkForMatch(header.getName() + ": " + value);
			} catch (final UnsupportedEncodingException e) {
				getLog().warn("Could not decode header \"" + header.getName() + "\" in message with ID \""
						+ getMsgId() + "\". Error message: " + e.getMessage(), e);
			}
		}
	}
	
	private void checkForMatch(final String str) {
		final Matcher matcher = this.pattern.matcher(str);
		while (matcher.find()) {
			getLog().trace("Found match: {}", matcher.group());
			// toMatchResult takes a snapshot, since the matcher state changes on the next find;
			// its offsets refer to the checked string, not to the whole message.
			getResult().add(matcher.toMatchResult());
		}
	}
	
	@Override
	protected void reset() {
		super.reset();
		setResult(new ArrayList<>());
	}
	
	public boolean isCheckHeaders() {
		return this.checkHeaders;
	}
	
	public void setCheckHeaders(boolean checkHeaders) {
		this.checkHeaders = checkHeaders;
	}
	
	@Override
	public void setContentType(final String contentType) {
		super.setContentType(contentType == null ? "text/*" : contentType);
	}
	
}
