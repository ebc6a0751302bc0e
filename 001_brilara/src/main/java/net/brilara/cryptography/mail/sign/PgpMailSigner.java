/*
 * Builds a PGP/MIME signed message. The message content is moved into a body part, optionally
 * wrapped in a multipart/mixed together with the signer's public keys, then serialized and signed.
 * The signed part and a detached signature part become the two parts of a multipart/signed that
 * replaces the message content. Headers of the signed part are fixed before its bytes are taken,
 * so the signed bytes stay as they are through the final saveChanges.
 */
package net.brilara.cryptography.mail.sign;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.mail.protect.ProtectedHeadersMailHeaderProtector;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.bcpg.HashAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;

import org.apache.commons.io.IOUtils;

public class PgpMailSigner extends AMailSigner<PgpSignKey, PgpSigningResult> {

	/**
	 * Off by default. When set, the armored public keys travel inside the signed part, so the
	 * signature covers them too.
	 */
	private boolean includePublicKey;

	public PgpMailSigner(Session session) {
		super(session, ECryptographyType.PGP);
	}

	@Override
	protected PgpSigningResult createResult(MimeMessage msg) {
		return new PgpSigningResult(msg);
	}

	@Override
	protected void sign(PgpSignKey key, PgpSigningResult result) throws Exception {
		MimeMessage msg = result.getMessage();
		// The key part is joined to the content before signing, so one signature covers content
		// and keys together.
		BodyPart toSign = createContentPart(msg);
		if (isIncludePublicKey()) {
			BodyPart keyPart = createKeyPart(key);
			toSign = wrapContentAndKeys(toSign, keyPart);
		}

		int algorithm = HashAlgorithmTags.SHA256;
		// This algorithm must agree with the micalg value declared below, pgp-sha256.
		BodyPart signaturePart = createSignaturePart(toSign, key, algorithm);

		// The fold offset counts the header name and the "multipart/" prefix, 12 + 10 = 22
		// characters. MimeUtility wraps the parameter list as if it followed those characters.
		String multiSubType = MimeUtility.fold("Content-Type".length() + "multipart/".length(),
				"signed; protocol=\"application/pgp-signature\"; micalg=\"pgp-sha256\"");
		MimeMultipart signedMulti = new MimeMultipart(multiSubType);
		signedMulti.addBodyPart(toSign);
		signedMulti.addBodyPart(signaturePart);

		String hashName = PgpUtil.getHashName(algorithm);
		// The X-Signed header goes on the outer message, which the signature does not cover.
		includeSignatureHeader(msg, hashName);

		// The old Content-Type and related headers describe the moved content. They are cleared
		// before setContent writes the multipart/signed ones.
		MessageUtil.removeMatchingHeaders(msg, Constants.STRUCTURAL_MIME_HEADERS);
		msg.setContent(signedMulti);
		msg.saveChanges();
	}

	private BodyPart createContentPart(MimeMessage msg) throws IOException, MessagingException {
		String contentType = msg.getContentType();
		getLog().debug("Signing content of type: {}", contentType);
		BodyPart toSign = new MimeBodyPart();
		MessageUtil.movePart(msg, toSign);

		// contentType was read before movePart. When it carries protected-headers=v1, the
		// user-facing headers are copied into the signed part so that the signature covers them.
		if (ProtectedHeadersMailHeaderProtector.isProtectedHeaders(contentType)) {
			MessageUtil.copyMatchingHeaders(msg, toSign, Constants.USER_FACING_MIME_HEADERS);
		}

		// The part's headers (such as its transfer encoding) are set now, before it is signed, so
		// that the later saveChanges of the message does not change the signed bytes.
		updateHeaders(new MimeMultipart(toSign));
		return toSign;
	}

	private BodyPart wrapContentAndKeys(BodyPart contentPart, BodyPart keyPart) throws MessagingException {
		MimeMultipart mp = new MimeMultipart();
		mp.addBodyPart(contentPart);
		mp.addBodyPart(keyPart);

		MimeBodyPart wrappedPart = new MimeBodyPart();
		wrappedPart.setContent(mp);
		// The wrapper's Content-Type is set explicitly from the multipart, including its boundary.
		wrappedPart.setHeader("Content-Type", mp.getContentType());

		updateHeaders(mp);

		return wrappedPart;
	}

	private void updateHeaders(MimeMultipart mp) throws MessagingException {
		// saveChanges on a throwaway message makes JavaMail update the headers of the multipart's
		// body parts without touching the real message.
		MimeMessage dummy = new MimeMessage(getSession());
		dummy.setContent(mp);
		dummy.saveChanges();
	}

	private BodyPart createKeyPart(PgpSignKey signKey) throws MessagingException, IOException {
		List<PGPPublicKey> publicKeys = new ArrayList<>();
		PGPSecretKeyRing secretRing = signKey.getKeyRing();
		// Only the public keys of the secret ring are collected into the exported ring.
		secretRing.getPublicKeys().forEachRemaining(k -> publicKeys.add(k));
		PGPPublicKeyRing ring = new PGPPublicKeyRing(publicKeys);

		byte[] key = ring.getEncoded(true);

		byte[] keyBytes;
		try (InputStream is = new ByteArrayInputStream(ring.getEncoded(true))) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(3 * key.length);
			// Closing the armored stream inside the inner block writes the armor trailer before
			// baos is read.
			try (OutputStream os = new ArmoredOutputStream(baos);) {
				IOUtils.copy(is, os);
			}
			keyBytes = baos.toByteArray();
		}

		MimeBodyPart keyPart = new MimeBodyPart();
		DataSource dsKey = new ByteArrayDataSource(keyBytes, "application/pgp-keys");
		keyPart.setDataHandler(new DataHandler(dsKey));
		keyPart.setDescription(enhanceWithProduct("PGP keys"));
		keyPart.setDisposition("attachment; filename=\"key.asc\"");

		return keyPart;
	}

	private BodyPart createSignaturePart(BodyPart toSign, PgpSignKey signKey, int algorithm)
			throws IOException, MessagingException, PGPException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The signed bytes are exactly the serialized part, with the headers fixed earlier, as it
		// will appear inside the multipart/signed.
		toSign.writeTo(baos);

		getLog().debug("Signing message with key: {}", signKey);
		byte[] signedBytes;
		try {
			byte[] bytes = baos.toByteArray();
			PGPSecretKey key = signKey.getKey();
			char[] password = signKey.getPassword();
			signedBytes = PgpUtil.sign(bytes, key, signKey.getMasterKey(), password, algorithm, true);
		} catch (PGPException e) {
			// A wrong password is reported with a clearer message, keeping the original exception
			// as its cause. Other PGP errors pass through unchanged.
			if (PgpUtil.ERROR_MESSAGE_FOR_WRONG_PASSWORD.equals(e.getMessage())) {
				throw new PGPException("Supplied password was wrong to extract private key.", e);
			}
			throw e;
		}

		MimeBodyPart signedPart = new MimeBodyPart();
		DataSource dsSigned = new ByteArrayDataSource(signedBytes, "application/pgp-signature");
		signedPart.setDataHandler(new DataHandler(dsSigned));
		signedPart.setDescription(enhanceWithProduct("PGP digital signature"));
		signedPart.setDisposition("attachment; filename=\"signature.asc\"");
		return signedPart;
	}

	private String enhanceWithProduct(String text) {
		// Example: a product named P gives "P - PGP keys". With no product info, or no product
		// name, the text comes back as is.
		if (getProductInfo() == null) {
			return text;
		}

		String product = getProductInfo().getProduct();
		if (product == null) {
			return text;
		}

		return product + " - " + text;
	}

	public boolean isIncludePublicKey() {
		return includePublicKey;
	}

	public void setIncludePublicKey(boolean includePublicKey) {
		this.includePublicKey = includePublicKey;
	}
}
