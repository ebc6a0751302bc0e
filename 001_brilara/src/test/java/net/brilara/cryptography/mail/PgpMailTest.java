/*
 * Covers PGP on whole messages: PGP/MIME and inline signing checked by PgpMailValidator, and key
 * extraction from attached keys. It also covers PGP/MIME and inline encryption checked by
 * decrypting with PgpUtil, and the choice of symmetric cipher. Alice's and Bob's rings are built
 * once with different flags, and the subkey test signs with Bob's. sign signs a fresh message to
 * carol and reparses it. validate gives the validator a retriever that returns the named signer's
 * public key, so each test picks the key used for checking.
 */
package net.brilara.cryptography.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.mail.encrypt.InlinePgpMailEncryptor;
import net.brilara.cryptography.mail.encrypt.PgpEncryptionResult;
import net.brilara.cryptography.mail.encrypt.PgpMailEncryptor;
import net.brilara.cryptography.mail.sign.AMailSigner;
import net.brilara.cryptography.mail.sign.InlinePgpMailSigner;
import net.brilara.cryptography.mail.sign.PgpMailSigner;
import net.brilara.cryptography.mail.sign.PgpSigningResult;
import net.brilara.cryptography.mail.validate.PgpMailValidator;
import net.brilara.cryptography.mail.visitor.specific.DetectCryptographyVisitor;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PGP jobs on messages: PGP/MIME and inline signing and validation, encryption and decryption.
 */
class PgpMailTest {

	static final String ALICE = "alice@example.com";
	static final String BOB = "bob@example.com";
	static PGPSecretKeyRing alice;
	static PGPSecretKeyRing bob;

	@BeforeAll
	static void keys() throws Exception {
		alice = TestKeys.pgp("Alice <" + ALICE + ">", false);
		bob = TestKeys.pgp("Bob <" + BOB + ">", true);
	}

	static MimeMessage sign(final AMailSigner<PgpSignKey, PgpSigningResult> signer, final PGPSecretKeyRing ring,
			final String from, final boolean saved) throws Exception {
		// The saved flag is passed on to TestKeys.message, so callers choose whether the message
		// is saved before it is signed.
		final MimeMessage msg = TestKeys.message(from, "carol@example.com", "Hello Carol", saved);
		final PgpSigningResult result = signer.sign(msg, new PgpSignKey(ring, TestKeys.PASSWORD, from));
		// The signer reports failure through the result, so a null exception is checked before the
		// message is used.
		assertNull(result.getException());
		return TestKeys.reparse(msg);
	}

	static Set<EValidationType> validate(final MimeMessage msg, final PGPSecretKeyRing signer, final boolean inline)
			throws Exception {
		final PgpMailValidator validator = new PgpMailValidator(TestKeys.session());
		validator.setCheckInline(inline);
		final PgpEncryptionKey key = new PgpEncryptionKey(TestKeys.publicRing(signer));
		// The retriever ignores the requested key ID and always returns the given signer's key.
		// Passing the wrong signer therefore checks a signature against a foreign key.
		validator.setValidationKeyRetriever(id -> key);
		return validator.validate(msg);
	}

	/**
	 * The full result of a good signature from the expected sender.
	 */
	static final Set<EValidationType> ALL = EnumSet.of(EValidationType.CAN_VALIDATE, EValidationType.SIGNATURE,
			EValidationType.EMAIL_ADDRESS);

	@Test
	void pgpMimeSignatureOfAnUnsavedMessageValidatesWithTheSignersKey() throws Exception {
		final MimeMessage signed = sign(new PgpMailSigner(TestKeys.session()), alice, ALICE, false);
		assertTrue(PgpMailValidator.isMessageSigned(signed));
		assertEquals(ALL, validate(signed, alice, false));
		// With default settings the detector recognises PGP/MIME signing from the message
		// structure.
		assertEquals(ECryptographyType.PGP, detect(signed));
	}

	@Test
	void pgpMimeSignatureWithIncludedKeyValidatesWithoutRetriever() throws Exception {
		final PgpMailSigner signer = new PgpMailSigner(TestKeys.session());
		// With the public key included in the message, no retriever is set: validate and
		// extractPublicKey both take the key from the message itself.
		signer.setIncludePublicKey(true);
		final MimeMessage signed = sign(signer, alice, ALICE, true);
		final PgpMailValidator validator = new PgpMailValidator(TestKeys.session());
		assertEquals(ALL, validator.validate(signed));
		final PgpEncryptionKey extracted = validator.extractPublicKey(signed);
		assertEquals(EKeyValidity.VALID, extracted.getKeyValidity());
		assertEquals(alice.getPublicKey().getKeyID(), extracted.getMasterKey().getKeyID());
	}

	@Test
	void signingSubkeySignsAndValidates() throws Exception {
		final MimeMessage signed = sign(new PgpMailSigner(TestKeys.session()), bob, BOB, true);
		assertEquals(ALL, validate(signed, bob, false));
	}

	@Test
	void tamperedOrForeignSignatureDoesNotValidate() throws Exception {
		final MimeMessage signed = sign(new PgpMailSigner(TestKeys.session()), alice, ALICE, true);
		// Bob's key must not validate Alice's signature.
		assertFalse(validate(signed, bob, false).contains(EValidationType.SIGNATURE));
		// The serialized text is edited and parsed again, so the body no longer matches the
		// signature over it.
		final String text = TestKeys.text(signed).replace("Hello Carol", "Hello Eve");
		final MimeMessage tampered = new MimeMessage(TestKeys.session(), new ByteArrayInputStream(text.getBytes("UTF-8")));
		assertFalse(validate(tampered, alice, false).contains(EValidationType.SIGNATURE));
	}

	@Test
	void foreignOuterSignatureFailsAValidlySignedMessage() throws Exception {
		final MimeMessage signed = sign(new PgpMailSigner(TestKeys.session()), alice, ALICE, true);
		// Bob signs the already signed message again. Checked with Alice's key, the result then
		// lacks SIGNATURE.
		assertNull(new PgpMailSigner(TestKeys.session()).sign(signed, new PgpSignKey(bob, TestKeys.PASSWORD, BOB))
				.getException());
		assertFalse(validate(TestKeys.reparse(signed), alice, false).contains(EValidationType.SIGNATURE));
	}

	@Test
	void senderKeyIsFoundInTheLaterOfTwoAttachedKeys() throws Exception {
		// The first key is for another address that ends with Bob's.
		final MimeMultipart keys = new MimeMultipart();
		for (final PGPSecretKeyRing ring : new PGPSecretKeyRing[] { TestKeys.pgp("Jimbob <jim" + BOB + ">", false), bob }) {
			final MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(TestKeys.publicRing(ring).getEncoded(),
					"application/pgp-keys")));
			keys.addBodyPart(part);
		}
		// The empty text body is replaced right below by the multipart of the two keys.
		final MimeMessage msg = TestKeys.message(BOB, ALICE, "", false);
		msg.setContent(keys);
		msg.saveChanges();
		final PgpEncryptionKey key = new PgpMailValidator(TestKeys.session()).extractPublicKey(TestKeys.reparse(msg));
		assertEquals(bob.getPublicKey().getKeyID(), key.getMasterKey().getKeyID());
	}

	@Test
	void inlineSignatureValidates() throws Exception {
		// Signed in the part's charset, whatever the platform's default charset is; the dash line is dash-escaped.
		final MimeMessage msg = TestKeys.message(ALICE, BOB, "", false);
		// ü and ß are outside ASCII, so the check below only works on the ISO-8859-1 bytes of the
		// text.
		msg.setText("Gr\u00fc\u00dfe an Bob\r\n-- \r\nAlice", "ISO-8859-1");
		msg.saveChanges();
		assertNull(new InlinePgpMailSigner(TestKeys.session()).sign(msg, new PgpSignKey(alice, TestKeys.PASSWORD, ALICE))
				.getException());
		final MimeMessage signed = TestKeys.reparse(msg);
		final String content = (String) signed.getContent();
		// The separator line appears in its escaped form, with its trailing space and CRLF kept.
		assertTrue(content.contains("\r\n- -- \r\nAlice"));
		// As in every cleartext signature, the trailing whitespace of a line is not signed.
		assertTrue(PgpUtil.verify("Gr\u00fc\u00dfe an Bob\r\n--\r\nAlice".getBytes("ISO-8859-1"),
				content.substring(content.indexOf("-----BEGIN PGP SIGNATURE-----")).getBytes("US-ASCII"),
				TestKeys.publicRing(alice).getPublicKey()));
		assertTrue(PgpMailValidator.isMessageSignedInline(signed));
		assertEquals(ALL, validate(signed, alice, true));
		// With inline checking off, an inline signature yields an empty set, not even
		// CAN_VALIDATE.
		assertEquals(EnumSet.noneOf(EValidationType.class), validate(signed, alice, false));
	}

	@Test
	void pgpMimeMessageDecryptsForItsRecipientOnly() throws Exception {
		final MimeMessage msg = TestKeys.message(ALICE, BOB, "Secret for Bob", false);
		// The message is encrypted for Bob's public ring only.
		final PgpEncryptionResult result = new PgpMailEncryptor(TestKeys.session()).encryptMessage(msg,
				Collections.singleton(new PgpEncryptionKey(TestKeys.publicRing(bob), BOB)));
		assertNull(result.getException());
		final MimeMessage encrypted = TestKeys.reparse(msg);
		assertEquals(ECryptographyType.PGP, detect(encrypted));
		// Part 1 of the encrypted multipart holds the PGP data, and bytes() writes it out.
		final byte[] body = bytes((MimeMultipart) encrypted.getContent());
		final byte[] plain = PgpUtil.decrypt(new ByteArrayInputStream(body),
				new PGPSecretKeyRingCollection(Collections.singleton(bob)), TestKeys.PASSWORD, false);
		assertTrue(new String(plain, "UTF-8").contains("Secret for Bob"));
		// Alice's ring holds no key the data was encrypted to, so decrypt must throw.
		assertThrows(Exception.class, () -> PgpUtil.decrypt(new ByteArrayInputStream(body),
				new PGPSecretKeyRingCollection(Collections.singleton(alice)), TestKeys.PASSWORD, false));
	}

	@Test
	void tripleDesEncryptsAndDecryptsButSingleDesDoesNot() throws Exception {
		final PGPPublicKey key = new PgpEncryptionKey(TestKeys.publicRing(bob), BOB).getKey();
		// Triple DES is still accepted and the data round-trips with Bob's secret ring, while
		// single DES is refused with a PGPException.
		final byte[] encrypted = PgpUtil.encrypt("Secret".getBytes("UTF-8"), key, SymmetricKeyAlgorithmTags.TRIPLE_DES,
				true, false);
		assertEquals("Secret", new String(PgpUtil.decrypt(new ByteArrayInputStream(encrypted),
				new PGPSecretKeyRingCollection(Collections.singleton(bob)), TestKeys.PASSWORD, false), "UTF-8"));
		assertThrows(PGPException.class, () -> PgpUtil.encrypt(new byte[1], key, SymmetricKeyAlgorithmTags.DES, true, false));
	}

	@Test
	void inlineEncryptedTextDecrypts() throws Exception {
		final MimeMessage msg = TestKeys.message(ALICE, BOB, "Inline secret", true);
		final PGPPublicKeyRing ring = TestKeys.publicRing(bob);
		new InlinePgpMailEncryptor(TestKeys.session()).encryptMessage(msg,
				Collections.singleton(new PgpEncryptionKey(ring, BOB)));
		final MimeMessage encrypted = TestKeys.reparse(msg);
		final String text = (String) encrypted.getContent();
		// Inline encryption replaces the text body with ASCII armor, so the content starts with
		// the PGP message header.
		assertTrue(text.startsWith("-----BEGIN PGP MESSAGE-----"));
		final DetectCryptographyVisitor detect = new DetectCryptographyVisitor();
		// Inline armor in a text body is detected only with inline checking on.
		detect.setCheckInline(true);
		detect.visit(encrypted);
		assertEquals(ECryptographyType.PGP, detect.getResult());
		// The armored text goes straight to decrypt, with no separate step to strip the armor.
		final byte[] plain = PgpUtil.decrypt(new ByteArrayInputStream(text.getBytes("US-ASCII")),
				new PGPSecretKeyRingCollection(Collections.singleton(bob)), TestKeys.PASSWORD, false);
		assertEquals("Inline secret", new String(plain, "UTF-8"));
	}

	/**
	 * Runs the visitor with default settings, which recognise the PGP/MIME structure but not
	 * inline armor.
	 */
	static ECryptographyType detect(final MimeMessage msg) throws Exception {
		final DetectCryptographyVisitor visitor = new DetectCryptographyVisitor();
		visitor.visit(msg);
		return visitor.getResult();
	}

	static byte[] bytes(final MimeMultipart encrypted) throws Exception {
		final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Writing through the DataHandler yields the content of part 1, the encrypted data,
		// without its MIME headers.
		encrypted.getBodyPart(1).getDataHandler().writeTo(out);
		return out.toByteArray();
	}
}
