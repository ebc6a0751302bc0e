package net.brilara.cryptography.mail.visitor.specific;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.mail.visitor.ManipulateMessageVisitor;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1InputStream;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1Primitive;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.ContentInfo;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESigned;

/**
 * Converts an opaque S/MIME signature into a <code>multipart/signed</code> clear signature. The signed content and
 * the signature become the two parts of the new multipart body. The <code>micalg</code> parameter of the
 * <code>multipart/signed</code> content type is omitted.
 *
 */
public class OpaqueSignatureConverter extends ManipulateMessageVisitor {
	
	@Override
	protected boolean isRelevant(final ContentType contentType) {
		// Replaces the type filter entirely: only PKCS7 mime parts are handled.
		return contentType.match("application/pkcs7-mime")
				|| contentType.match("application/x-pkcs7-mime");
	}
	
	@Override
	protected void handlePart(final MimePart part) throws Exception {
		// check if conversion was done previously
		if (Boolean.parseBoolean(part.getHeader("X-Opaque-Signature-Converted", null))) {
			getLog().info("Opaque signature already converted in message with ID: {}", getMsgId());
			return;
		}
		
		final ContentType type = new ContentType(part.getContentType());
		getLog().debug("Found '{}' content.", type);
		// filter for "smime-type"-parameter
		final String smimeType = type.getParameter("smime-type");
		// A missing smime-type still goes on to the ASN.1 check; any other declared type is
		// skipped.
		if (smimeType != null && !"signed-data".equalsIgnoreCase(smimeType)) {
			return;
		}
		// check if the content is PKCS7 signed data
		if (!checkAsn1Type(part)) {
			return;
		}
		getLog().info("Converting opaque signature from message {} into clear signature.", getMsgId());
		final MimeBodyPart signaturePart = new MimeBodyPart();
		// The original body moves into the signature part before the part itself is rebuilt as the
		// multipart.
		MessageUtil.movePart(part, signaturePart);
		signaturePart.setHeader("X-Opaque-Signature-Converted", Boolean.TRUE.toString());
		
		// SMIMESigned reads the part as it is now, so this must run before its headers are removed
		// and its content replaced.
		final SMIMESigned smimeSigned = new SMIMESigned(part);
		final MimeBodyPart contentPart = smimeSigned.getContent();
		// put signature in new mime body
		final MimeMultipart mp = new MimeMultipart("signed; protocol=\"application/pkcs7-signature\"");
		// Content part first and signature second, as multipart/signed requires.
		mp.addBodyPart(contentPart);
		mp.addBodyPart(signaturePart);
		// delete old headers from part
		MessageUtil.removeMatchingHeaders(part, Constants.STRUCTURAL_MIME_HEADERS);
		// set content and type
		part.setContent(mp);
		setChanged(true);
	}
	
	private boolean checkAsn1Type(final MimePart part) throws IOException, MessagingException {
		try (final ASN1InputStream is = new ASN1InputStream(part.getInputStream())) {
			// extract the encapsulated object
			final ASN1Primitive asn1 = is.readObject();
			final ContentInfo info = ContentInfo.getInstance(asn1);
			return info != null
					&& CMSObjectIdentifiers.signedData.getId().equals(info.getContentType().toString());
		}
	}
}
