/*
 * Signs a MimeMessage in place with an S/MIME key, producing either a detached multipart/signed
 * body or an opaque encapsulated body depending on the opaque flag. sign builds an
 * SMIMESignedGenerator with one SHA256withRSA signer, the key's certificate, a signed S/MIME
 * capabilities attribute and the key's attached certificates. The message body is taken into a
 * fresh body part and signed. The result is written back with its matching headers, then
 * includeSignatureHeader is called and the message saved. setOpaque must be called before sign for
 * the choice to apply.
 */
package net.brilara.cryptography.mail.sign;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1Encodable;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1EncodableVector;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1Sequence;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1Set;
import net.brilara.thirdparty.org.bouncycastle.asn1.DLSequence;
import net.brilara.thirdparty.org.bouncycastle.asn1.DLSet;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.Attribute;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.AttributeTable;
import net.brilara.thirdparty.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import net.brilara.thirdparty.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaCertStore;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSAttributeTableGenerator;
import net.brilara.thirdparty.org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import net.brilara.thirdparty.org.bouncycastle.cms.SignerInfoGenerator;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEException;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESignedGenerator;
import net.brilara.thirdparty.org.bouncycastle.operator.OperatorCreationException;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

/**
 * Class for signing E-Mails with an S/MIME key.
 *
 */
public class SmimeMailSigner extends AMailSigner<SmimeSignKey, SmimeSigningResult> {

	/**
	 * Defaults to false, so messages are signed transparently unless setOpaque(true) is called
	 * before signing.
	 */
	private boolean opaque;

	/**
	 * Constructor
	 *
	 * @param session
	 *            The {@link Session} to use.
	 */
	public SmimeMailSigner(final Session session) {
		super(session, ECryptographyType.SMIME);
	}

	@Override
	protected SmimeSigningResult createResult(final MimeMessage msg) {
		return new SmimeSigningResult(msg);
	}

	@Override
	protected void sign(final SmimeSignKey key, final SmimeSigningResult result) throws Exception {
		// The same string drives both the signer builder and the signature header, so the two
		// always name the same algorithm. SHA256withRSA needs an RSA private key, and building the
		// signer fails otherwise.
		final String algorithm = "SHA256withRSA";
		final SMIMESignedGenerator gen = prepareGenerator(key, algorithm);

		final MimeMessage msg = result.getMessage();
		if (isOpaque()) {
			signOpaque(msg, gen);
		} else {
			signTransparent(msg, gen);
		}

		includeSignatureHeader(msg, algorithm);

		// saveChanges makes JavaMail recompute headers such as Content-Type from the new content
		// before the message is written or sent.
		msg.saveChanges();
	}

	private SMIMESignedGenerator prepareGenerator(final SmimeSignKey key, final String algorithm) throws CertificateEncodingException, OperatorCreationException {
		getLog().debug("Preparing S/MIME Signed generator.");
		final SMIMESignedGenerator gen = new SMIMESignedGenerator();
		// The signer is built from the private key and public certificate. The custom attribute
		// generator puts the capabilities entry among the signed attributes, so the signature
		// covers it.
		final SignerInfoGenerator signerInfoGenerator = new JcaSimpleSignerInfoGeneratorBuilder().setProvider(SecurityUtil.getProvider()).setSignedAttributeGenerator(createSignedAttrGenerator())
				.build(algorithm, key.getKey(), key.getPublicCert());
		gen.addSignerInfoGenerator(signerInfoGenerator);

		// The attached certificates travel inside the signature, so a receiver can build the
		// certificate chain from the message itself.
		final Store<?> certStore = new JcaCertStore(key.getAttachedCerts());
		gen.addCertificates(certStore);

		return gen;
	}

	private CMSAttributeTableGenerator createSignedAttrGenerator() {
		final ASN1EncodableVector vector = new ASN1EncodableVector();
		// DefaultSignedAttributeTableGenerator still adds its standard signed attributes such as
		// content type, signing time and message digest; this table only contributes the
		// capabilities attribute.
		vector.add(createSmimeCapabilities());
		final AttributeTable table = new AttributeTable(vector);
		return new DefaultSignedAttributeTableGenerator(table);
	}

	private Attribute createSmimeCapabilities() {
		// Receivers read the capabilities list as most preferred first, so AES-256-GCM is
		// advertised ahead of the CBC and 128-bit options.
		final List<ASN1Sequence> smimeCapas = new ArrayList<>();
		// Add good symmetric encryption algorithms as a start.
		smimeCapas.add(new DLSequence(NISTObjectIdentifiers.id_aes256_GCM));
		smimeCapas.add(new DLSequence(NISTObjectIdentifiers.id_aes256_CBC));
		smimeCapas.add(new DLSequence(PKCSObjectIdentifiers.id_alg_AEADChaCha20Poly1305));
		smimeCapas.add(new DLSequence(NISTObjectIdentifiers.id_aes128_GCM));
		smimeCapas.add(new DLSequence(NISTObjectIdentifiers.id_aes128_CBC));

		// Each capability is a sequence holding only an OID with no parameters. They are wrapped
		// in one outer sequence, which goes into a single-element set because an attribute's
		// values are always a set.
		final ASN1Set set = new DLSet(new DLSequence(smimeCapas.toArray(new ASN1Encodable[smimeCapas.size()])));
		return new Attribute(PKCSObjectIdentifiers.pkcs_9_at_smimeCapabilities, set);
	}

	private void signTransparent(final MimeMessage msg, final SMIMESignedGenerator gen) throws IOException, MessagingException, SMIMEException {
		getLog().debug("Signing message in a transparent way.");
		final MimeBodyPart toSign = new MimeBodyPart();
		// The generator needs the content as a standalone body part, so the message body is moved
		// into toSign instead of signing the message object itself.
		MessageUtil.movePart(msg, toSign);
		// generate yields a multipart/signed whose first part is the original content and whose
		// second is the detached signature, so clients without S/MIME can still read the content.
		final MimeMultipart mm = gen.generate(toSign);

		// The headers named in STRUCTURAL_MIME_HEADERS still describe the old body. They are
		// cleared so they do not sit beside the headers setContent derives from the new multipart.
		MessageUtil.removeMatchingHeaders(msg, Constants.STRUCTURAL_MIME_HEADERS);
		msg.setContent(mm);
	}

	private void signOpaque(final MimeMessage msg, final SMIMESignedGenerator gen) throws IOException, MessagingException, SMIMEException {
		getLog().debug("Signing message in an opaque way.");
		final MimeBodyPart toSign = new MimeBodyPart();
		MessageUtil.movePart(msg, toSign);
		// generateEncapsulated embeds the content inside the signature as a single
		// application/pkcs7-mime part, so the content is only readable after the signature is
		// parsed.
		final MimeBodyPart signedPart = gen.generateEncapsulated(toSign);
		MessageUtil.movePart(signedPart, msg);
		// The signed part's own headers, such as its Content-Type, are copied onto the message;
		// otherwise the message would still declare the old body's type.
		MessageUtil.copyAllHeaders(signedPart, msg);
		msg.saveChanges();
	}

	/**
	 * @return true if an opaque signature is used. Otherwise false.
	 */
	public boolean isOpaque() {
		return opaque;
	}

	/**
	 * @param opaque
	 *            The value to set.
	 */
	public void setOpaque(final boolean opaque) {
		this.opaque = opaque;
	}

}
