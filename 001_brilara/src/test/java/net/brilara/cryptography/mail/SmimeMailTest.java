/*
 * Exercises S/MIME signing, validation, encryption and decryption end to end, with keys made once
 * for the whole class. The @BeforeAll method builds one CA and two user key stores, which every
 * test reads. The sign helper produces a signed message that tests pass to SmimeMailValidator, and
 * the encryption test runs SmimeMailEncryptor into SmimeMailDecryptor. Messages are reparsed after
 * each operation, so checks see the serialized form rather than the in-memory parts.
 */
package net.brilara.cryptography.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.loader.smime.SmimeCertificateKeyStoreLoader;
import net.brilara.cryptography.key.loader.smime.SmimeDecryptionKeyStoreLoader;
import net.brilara.cryptography.key.loader.smime.SmimeSignKeyStoreLoader;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.mail.decrypt.SmimeMailDecryptor;
import net.brilara.cryptography.mail.encrypt.SmimeEncryptionResult;
import net.brilara.cryptography.mail.encrypt.SmimeMailEncryptor;
import net.brilara.cryptography.mail.sign.SmimeMailSigner;
import net.brilara.cryptography.mail.sign.SmimeSigningResult;
import net.brilara.cryptography.mail.validate.SmimeMailValidator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * S/MIME jobs on messages: sign and validate, encrypt and decrypt, with keys from key stores.
 */
class SmimeMailTest {

	static final String ALICE = "alice@example.com";
	static final String BOB = "bob@example.com";
	/**
	 * caPair signs both user certificates, and ca is also the trust anchor in the tests that check
	 * TRUST.
	 */
	static KeyPair caPair;
	static X509Certificate ca;
	static KeyStore alice;
	static KeyStore bob;

	@BeforeAll
	static void keys() throws Exception {
		caPair = TestKeys.rsa();
		ca = TestKeys.ca(caPair);
		final KeyPair a = TestKeys.rsa();
		// Each key store holds the user's private key under its alias, the user certificate issued
		// by ca for that address, and ca itself. The loaders and getKey calls below use that alias
		// and TestKeys.PASSWORD.
		alice = TestKeys.keyStore("alice", a.getPrivate(), TestKeys.user(ALICE, a, ca, caPair.getPrivate()), ca);
		final KeyPair b = TestKeys.rsa();
		bob = TestKeys.keyStore("bob", b.getPrivate(), TestKeys.user(BOB, b, ca, caPair.getPrivate()), ca);
	}

	/**
	 * Signs a message from Alice to Bob with Alice's key; opaque picks opaque instead of
	 * transparent form, and saved is passed on to TestKeys.message. Fails the test if the key is
	 * invalid or the signer reports an exception, and returns the reparsed message.
	 */
	static MimeMessage sign(final boolean opaque, final boolean saved) throws Exception {
		final SmimeSignKey key = new SmimeSignKeyStoreLoader(alice, TestKeys.PASSWORD).loadKey(ALICE);
		assertTrue(key.isValid());
		final SmimeMailSigner signer = new SmimeMailSigner(TestKeys.session());
		signer.setOpaque(opaque);
		final MimeMessage msg = TestKeys.message(ALICE, BOB, "Hello Bob", saved);
		final SmimeSigningResult result = signer.sign(msg, key);
		assertNull(result.getException());
		return TestKeys.reparse(msg);
	}

	@Test
	void transparentSignatureValidates() throws Exception {
		final MimeMessage signed = sign(false, true);
		assertTrue(SmimeMailValidator.isMessageTransparentSigned(signed));
		// With null PKIX parameters no chain check runs, so the exact expected set has no TRUST
		// entry.
		assertEquals(EnumSet.of(EValidationType.CAN_VALIDATE, EValidationType.SIGNATURE, EValidationType.EMAIL_ADDRESS),
				new SmimeMailValidator(TestKeys.session(), null).validate(signed));
	}

	@Test
	void opaqueSignatureValidatesWithTrust() throws Exception {
		final MimeMessage signed = sign(true, true);
		assertTrue(SmimeMailValidator.isMessageOpaqueSigned(signed));
		final PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(ca, null)));
		// The test certificates carry no revocation data, so with revocation checks on, the path
		// check could not succeed.
		params.setRevocationEnabled(false);
		final Set<EValidationType> result = new SmimeMailValidator(TestKeys.session(), params).validate(signed);
		assertTrue(result.contains(EValidationType.SIGNATURE) && result.contains(EValidationType.TRUST), result::toString);
	}

	@Test
	void tamperedSignatureDoesNotValidate() throws Exception {
		// The body is edited in the serialized text and parsed again, so the message no longer
		// carries the content its signature covers.
		final String text = TestKeys.text(sign(false, true)).replace("Hello Bob", "Hello Eve");
		final MimeMessage tampered = new MimeMessage(TestKeys.session(),
				new java.io.ByteArrayInputStream(text.getBytes("UTF-8")));
		// A digest mismatch ends validation with an exception; either way the signature is not valid.
		boolean valid;
		try {
			valid = new SmimeMailValidator(TestKeys.session(), null).validate(tampered).contains(EValidationType.SIGNATURE);
		} catch (final MessagingException e) {
			valid = false;
		}
		assertFalse(valid);
	}

	@Test
	void signatureWithoutTheSignersCertificateIsNotValid() throws Exception {
		final SmimeSignKey key = new SmimeSignKeyStoreLoader(alice, TestKeys.PASSWORD).loadKey(ALICE);
		// Clearing the attached certificates leaves the signature without Alice's certificate, so
		// there is nothing to verify it against, with or without a trust anchor. For the same
		// reason the outer signature below uses a freshly loaded key.
		key.getAttachedCerts().clear();
		final MimeMessage msg = TestKeys.message(ALICE, BOB, "Hello Bob", true);
		assertNull(new SmimeMailSigner(TestKeys.session()).sign(msg, key).getException());
		final MimeMessage signed = TestKeys.reparse(msg);
		assertFalse(new SmimeMailValidator(TestKeys.session(), null).validate(signed).contains(EValidationType.SIGNATURE));
		final PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(ca, null)));
		params.setRevocationEnabled(false);
		assertFalse(new SmimeMailValidator(TestKeys.session(), params).validate(signed).contains(EValidationType.SIGNATURE));
		// Signed again with the certificate, the failed inner signature still fails the message.
		assertNull(new SmimeMailSigner(TestKeys.session()).sign(signed,
				new SmimeSignKeyStoreLoader(alice, TestKeys.PASSWORD).loadKey(ALICE)).getException());
		assertFalse(new SmimeMailValidator(TestKeys.session(), null).validate(TestKeys.reparse(signed))
				.contains(EValidationType.SIGNATURE));
	}

	@Test
	void signingKeepsAMissingMessageIdMissing() throws Exception {
		// Signs a message built with saved set to false and checks the signed text for a fixed
		// string.
		final MimeMessage signed = sign(false, false);
		assertFalse(TestKeys.text(signed).contains("!0!"));
	}

	@Test
	void extractsTheSignersCertificate() throws Exception {
		// extractPublicKey takes the signer's certificate from the signed message, which must
		// equal the one stored under Alice's alias.
		final SmimeEncryptionKey key = new SmimeMailValidator(TestKeys.session(), null).extractPublicKey(sign(false, true));
		assertEquals(EKeyValidity.VALID, key.getKeyValidity());
		assertEquals(alice.getCertificate("alice"), key.getKey());
	}

	@Test
	void encryptedMessageDecryptsForItsRecipientOnly() throws Exception {
		// Only Bob's certificate is loaded, so the message is encrypted for Bob alone.
		final SmimeEncryptionKey bobKey = new SmimeCertificateKeyStoreLoader(bob).loadKey(BOB);
		final MimeMessage msg = TestKeys.message(ALICE, BOB, "Secret for Bob", false);
		final SmimeEncryptionResult result = new SmimeMailEncryptor(TestKeys.session()).encryptMessage(msg,
				Collections.singleton(bobKey));
		assertNull(result.getException());
		assertFalse(TestKeys.text(msg).contains("!0!"));
		final MimeMessage encrypted = TestKeys.reparse(msg);
		final SmimeMailDecryptor decryptor = new SmimeMailDecryptor(TestKeys.session());
		assertTrue(decryptor.isEncrypted(encrypted));

		// Each decryption attempt gets its own reparsed copy, because decryptMessage changes the
		// message it is given, as the later checks on encrypted show.
		final MimeMessage forAlice = TestKeys.reparse(encrypted);
		// Alice's store has no key for a message encrypted to Bob, so decryption fails with
		// MessagingException.
		assertThrows(MessagingException.class, () -> decryptor.decryptMessage(forAlice,
				new SmimeDecryptionKeyStoreLoader(alice, TestKeys.PASSWORD)::loadKey));

		final MimeMessage withKey = TestKeys.reparse(encrypted);
		// The Message-ID is read before decryption and compared afterwards, so decryption must
		// keep it.
		final String msgId = encrypted.getMessageID();
		decryptor.decryptMessage(encrypted, new SmimeDecryptionKeyStoreLoader(bob, TestKeys.PASSWORD)::loadKey);
		assertEquals("Secret for Bob", TestKeys.reparse(encrypted).getContent());
		assertEquals(msgId, encrypted.getMessageID());
		// Passing a key built directly from Bob's private key and certificate, instead of a
		// loader, must give the same plain text.
		decryptor.decryptMessage(withKey, new SmimeDecryptionKey((PrivateKey) bob.getKey("bob", TestKeys.PASSWORD),
				(X509Certificate) bob.getCertificate("bob")));
		assertEquals("Secret for Bob", TestKeys.reparse(withKey).getContent());
	}
}
