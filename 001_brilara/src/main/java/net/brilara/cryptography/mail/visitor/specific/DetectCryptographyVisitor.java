/*
 * Classifies a message as PGP, S/MIME or neither from the types of its parts, and optionally from
 * inline armor, attachment content or attachment file names. No content-type filter is set, so
 * every part reaches handlePart. The first part that sets a result wins, and later parts are
 * skipped. Because parts are handled after their children, an inner part can decide the result
 * before the part that encloses it.
 */
package net.brilara.cryptography.mail.visitor.specific;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.mail.visitor.ResultMessageVisitor;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.PgpUtil;

/**
 * This visitor detects if a mail (or parts of a mail) is cryptographically secured and which method of cryptography was
 * used.
 *
 */
public class DetectCryptographyVisitor extends ResultMessageVisitor<ECryptographyType> {
	
	private boolean checkInline;
	
	private Pattern binaryPattern;
	
	public DetectCryptographyVisitor() {
		super(ECryptographyType.NONE);
	}
	
	@Override
	public void visit(final MimeMessage msg) throws Exception {
		super.visit(msg);
		getLog().debug("Cryptography type detected for message with ID {}: {}", MessageUtil.getMessageId(msg),
				getResult());
	}
	
	@Override
	protected void handlePart(final MimePart part) throws Exception {
		if (getResult() != ECryptographyType.NONE) {
			return;
		}
		
		final ContentType contentType = new ContentType(part.getContentType());
		getLog().trace("MIME type: {}", contentType);
		
		// The standard MIME security types are checked first and need no inline flag; the inline
		// checks below run only for parts that matched none of them.
		if (contentType.match("multipart/signed")) {
			handleSignedPart(contentType);
		} else if (contentType.match("application/pkcs7-mime")
				|| contentType.match("application/x-pkcs7-mime")) {
			getLog().debug("PKCS7 content found: {}", contentType);
			setResult(ECryptographyType.SMIME);
		} else if (contentType.match("application/pgp-encrypted")) {
			getLog().debug("Encrypted content found: {}", contentType);
			setResult(ECryptographyType.PGP);
		} else if (isCheckInline()) {
			if (isInlineEncryptedSigned(part)) {
				getLog().debug("Secured inline text found.");
				setResult(ECryptographyType.PGP);
			} else if (isInlineAttachment(part)) {
				getLog().debug("Encrypted inline attachment found.");
				setResult(ECryptographyType.PGP);
			} else if (this.binaryPattern != null && isMatchingAttachment(part, this.binaryPattern)) {
				getLog().debug("Matching binary attachment found.");
				setResult(ECryptographyType.PGP);
			}
		}
	}
	
	private void handleSignedPart(final ContentType contentType) {
		getLog().debug("Signed content found: {}", contentType);
		// The protocol parameter is compared without regard to case; a missing or unknown value
		// leaves the result at NONE.
		final String protocol = contentType.getParameter("protocol");
		if (protocol != null) {
			if (protocol.equalsIgnoreCase("application/pgp-signature")) {
				setResult(ECryptographyType.PGP);
			} else if (protocol.equalsIgnoreCase("application/pkcs7-signature")
					|| protocol.equalsIgnoreCase("application/x-pkcs7-signature")) {
				setResult(ECryptographyType.SMIME);
			}
		}
		// handlePart only calls here while the result is NONE, so NONE at this point means the
		// protocol was not recognized.
		if (getResult() == ECryptographyType.NONE) {
			getLog().warn("Signed content found, but cannot determine what cryptographic method was used. "
					+ "Content type: {}", contentType);
		}
	}
	
	private boolean isInlineEncryptedSigned(final MimePart part) throws MessagingException, IOException {
		// Only the very start of the text is tested, so armor preceded by whitespace or by quoted
		// text is not detected.
		if (part.isMimeType("text/plain")) {
			final String content = (String) part.getContent();
			if (content.startsWith("-----BEGIN PGP MESSAGE-----")) {
				return true;
			} else if (content.startsWith("-----BEGIN PGP SIGNED MESSAGE-----")) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isInlineAttachment(final MimePart part) throws MessagingException, IOException {
		if ("attachment".equalsIgnoreCase(part.getDisposition())) {
			// getInputStream yields the attachment after transfer decoding, and the stream is
			// closed when the armor check returns.
			try (final InputStream is = part.getInputStream()) {
				return PgpUtil.isPgpArmored(is, "-----BEGIN PGP MESSAGE-----");
			}
		}
		return false;
	}
	
	private boolean isMatchingAttachment(final MimePart part, final Pattern binaryPattern) throws MessagingException {
		if ("attachment".equalsIgnoreCase(part.getDisposition())) {
			final String fileName = part.getFileName();
			// matches requires the whole file name to fit the pattern, which is compiled
			// case-insensitively, so ".*\.gpg" accepts "Data.GPG" but not "data.gpg.txt".
			return fileName != null && binaryPattern.matcher(fileName).matches();
		}
		return false;
	}
	
	public boolean isCheckInline() {
		return this.checkInline;
	}
	
	public void setCheckInline(boolean checkInline) {
		this.checkInline = checkInline;
	}
	
	public String getBinaryRegex() {
		return this.binaryPattern != null ? this.binaryPattern.pattern() : null;
	}
	
	public void setBinaryRegex(String binaryRegex) {
		// A null regex disables the file-name check in handlePart.
		this.binaryPattern = binaryRegex != null ? Pattern.compile(binaryRegex, Pattern.CASE_INSENSITIVE) : null;
	}
	
}
