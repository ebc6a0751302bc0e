/*
 * Signs a message inline as PGP cleartext. Each text/plain part the visitor reaches is rewritten
 * into a signed block: the armor header, a Hash line, the dash-escaped text and the signature
 * produced by PgpUtil. The message structure stays as it is; only those text parts change. The
 * X-Signed header is added only when at least one part was signed. Otherwise a warning is logged
 * and no header is added.
 */
package net.brilara.cryptography.mail.sign;

import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.mail.visitor.ManipulateMessageVisitor;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.HashAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;

public class InlinePgpMailSigner extends AMailSigner<PgpSignKey, PgpSigningResult> {

	public InlinePgpMailSigner(Session session) {
		super(session, ECryptographyType.PGP);
	}

	@Override
	protected PgpSigningResult createResult(MimeMessage msg) {
		return new PgpSigningResult(msg);
	}

	@Override
	protected void sign(PgpSignKey key, PgpSigningResult result) throws Exception {
		PGPSecretKey secKey = key.getKey();
		char[] password = key.getPassword();
		// SHA-256 is fixed here. The same value names the Hash line of every signed part and the
		// X-Signed header.
		int hashAlgorithm = HashAlgorithmTags.SHA256;

		ManipulateMessageVisitor visitor = new ManipulateMessageVisitor() {
			{
				setContentType("text/plain");
			}

			@Override
			protected void handlePart(MimePart part) throws Exception {
				getLog().debug("Found text/plain part to sign.");

				ContentType contentType = new ContentType(part.getContentType());
				String text = (String) part.getContent();
				String charset = contentType.getParameter("charset");
				// A part without a charset parameter is treated as UTF-8, both for the signed
				// bytes and for the rewritten part.
				charset = charset == null ? "UTF-8" : charset;

				// The capacity is only a size hint for the text plus its armor and signature.
				StringBuilder builder = new StringBuilder(3 * text.length());
				builder.append("-----BEGIN PGP SIGNED MESSAGE-----").append("\r\n");
				builder.append("Hash: ").append(PgpUtil.getHashName(hashAlgorithm));
				builder.append("\r\n\r\n");
				// Lines that start with a dash are dash-escaped, so that none reads as an armor line.
				builder.append(text.replaceAll("(?m)^-", "- -")).append("\r\n");

				getLog().debug("Signing text part with key: {}", secKey);
				// The bytes that are signed are the original text in the part's charset, without
				// the armor header lines and, as cleartext signatures require, without trailing
				// whitespace on its lines.
				byte[] signedBytes = PgpUtil.sign(text.replaceAll("(?m)[ \t]+$", "").getBytes(charset), secKey, key.getMasterKey(), password, hashAlgorithm, true);
				// The signature bytes are turned back into text with the same charset and appended
				// after the text.
				builder.append(new String(signedBytes, charset));

				// Example: "Hi" becomes the BEGIN line, "Hash: " with the hash name, an empty
				// line, "Hi" and then the signature block, with CRLF breaks between the lines the
				// builder adds.
				part.setText(builder.toString(), charset);
				setChanged(true);
			}
		};

		MimeMessage msg = result.getMessage();
		visitor.visit(msg);

		if (visitor.isChanged()) {
			String hashName = PgpUtil.getHashName(hashAlgorithm);
			includeSignatureHeader(msg, hashName);
			msg.saveChanges();
		} else {
			getLog().warn("Found no text/plain content part in message with ID {}. Nothing was signed.", msg.getMessageID());
		}
	}

}
