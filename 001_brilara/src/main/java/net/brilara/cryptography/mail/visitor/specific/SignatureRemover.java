/*
 * Strips signatures by replacing the signed part with its signed content and flagging the message
 * as changed. Only multipart/signed and PKCS7 types pass the filter. A multipart/signed part gives
 * up its first body part, while an opaque signature yields the content encapsulated in its signed
 * data.
 */
package net.brilara.cryptography.mail.visitor.specific;

import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimePart;

import net.brilara.cryptography.mail.visitor.ManipulateMessageVisitor;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1InputStream;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1Primitive;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.ContentInfo;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESigned;

public class SignatureRemover extends ManipulateMessageVisitor {
	
	@Override
	protected boolean isRelevant(ContentType contentType) {
		return contentType.match("multipart/signed")
				|| contentType.match("application/pkcs7-mime")
				|| contentType.match("application/x-pkcs7-mime");
	}
	
	@Override
	protected void handlePart(final MimePart part) throws Exception {
		getLog().debug("Found '{}' content.", part.getContentType());
		if (part.isMimeType("multipart/signed")) {
			getLog().info("Removing signature from message {}.", getMsgId());
			final Multipart mp = (Multipart) part.getContent();
			// Only the first body part, which holds the signed content, is carried over into the
			// parent.
			final BodyPart contentPart = mp.getBodyPart(0);
			removeSignature((MimeBodyPart) contentPart, part);
		} else if (isOpaqueSignature(part)) {
			getLog().info("Removing signature from message {}.", getMsgId());
			// SMIMESigned parses the signed data from the part, and getContent returns the
			// encapsulated MIME content.
			final SMIMESigned smimeSigned = new SMIMESigned(part);
			final MimeBodyPart content = smimeSigned.getContent();
			removeSignature(content, part);
		}
	}
	
	private void removeSignature(final MimeBodyPart contentPart, final MimePart parentPart) throws MessagingException,
			IOException {
		// movePart puts the content into the parent part first; the headers of the content are
		// then copied onto the parent.
		MessageUtil.movePart(contentPart, parentPart);
		MessageUtil.copyAllHeaders(contentPart, parentPart);
		setChanged(true);
	}
	
	private boolean isOpaqueSignature(final MimePart part) throws IOException,
			MessagingException {
		final ContentType type = new ContentType(part.getContentType());
		final String smimeType = type.getParameter("smime-type");
		// An explicit smime-type decides on its own, so "enveloped-data" returns false without
		// parsing; the body is parsed as ASN.1 only when the parameter is absent.
		if (smimeType != null) {
			return smimeType.equalsIgnoreCase("signed-data");
		}
		return checkAsn1Type(part);
	}
	
	private boolean checkAsn1Type(final MimePart part) throws IOException,
			MessagingException {
		try (final ASN1InputStream is = new ASN1InputStream(part.getInputStream())) {
			// extract the encapsulated object
			final ASN1Primitive asn1 = is.readObject();
			final ContentInfo info = ContentInfo.getInstance(asn1);
			// True only if the first ASN.1 object is a CMS ContentInfo whose type OID is
			// signedData.
			return info != null
					&& CMSObjectIdentifiers.signedData.getId().equals(info.getContentType().toString());
		}
	}
	
}
