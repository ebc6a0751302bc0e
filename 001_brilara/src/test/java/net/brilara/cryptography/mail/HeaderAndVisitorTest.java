/*
 * Tests header protection with three protectors and the message visitors on small messages from
 * TestKeys.message. Alice's S/MIME key store and PGP ring are built once before all tests. expose
 * reparses a protected message, runs a header exposer on it and reparses again, so assertions read
 * what is rebuilt from text. smimeSigned produces opaque or transparent S/MIME signatures for the
 * signature remover and converter tests. The last tests check the inline PGP converter and the
 * regex visitor.
 */
package net.brilara.cryptography.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyStore;
import java.util.EnumSet;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.loader.smime.SmimeSignKeyStoreLoader;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.mail.expose.AMailHeaderExposer;
import net.brilara.cryptography.mail.protect.LegacyMailHeaderProtector;
import net.brilara.cryptography.mail.protect.ProtectedHeadersMailHeaderProtector;
import net.brilara.cryptography.mail.protect.Rfc822MailHeaderProtector;
import net.brilara.cryptography.mail.sign.InlinePgpMailSigner;
import net.brilara.cryptography.mail.sign.PgpMailSigner;
import net.brilara.cryptography.mail.sign.SmimeMailSigner;
import net.brilara.cryptography.mail.validate.SmimeMailValidator;
import net.brilara.cryptography.mail.visitor.RegexVisitor;
import net.brilara.cryptography.mail.visitor.specific.InlineSignatureConverter;
import net.brilara.cryptography.mail.visitor.specific.OpaqueSignatureConverter;
import net.brilara.cryptography.mail.visitor.specific.SignatureRemover;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Header protection and exposure, and the message visitors.
 */
class HeaderAndVisitorTest {

	static final String ALICE = "alice@example.com";
	static KeyStore alice;
	static PGPSecretKeyRing alicePgp;

	@BeforeAll
	static void keys() throws Exception {
		final KeyPair pair = TestKeys.rsa();
		// The certificate is made without a CA, since no test here needs a chain.
		alice = TestKeys.keyStore("alice", pair.getPrivate(), TestKeys.user(ALICE, pair, null, null));
		alicePgp = TestKeys.pgp("Alice <" + ALICE + ">", false);
	}

	static MimeMessage message() throws Exception {
		return TestKeys.message(ALICE, "bob@example.com", "Hello Bob", true);
	}

	static MimeMessage expose(final MimeMessage msg) throws Exception {
		final MimeMessage parsed = TestKeys.reparse(msg);
		// An empty anonymous subclass is instantiated only to call exposeHeaders on the parsed
		// copy.
		new AMailHeaderExposer() {
		}.exposeHeaders(parsed);
		// The second reparse makes the exposed headers and content be read back from text.
		return TestKeys.reparse(parsed);
	}

	static MimeMessage smimeSigned(final boolean opaque) throws Exception {
		final SmimeMailSigner signer = new SmimeMailSigner(TestKeys.session());
		signer.setOpaque(opaque);
		final MimeMessage msg = message();
		// The sign key comes from the key store loader for Alice's address. The result is reparsed
		// so visitors work on parsed MIME parts.
		signer.sign(msg, new SmimeSignKeyStoreLoader(alice, TestKeys.PASSWORD).loadKey(ALICE));
		return TestKeys.reparse(msg);
	}

	@Test
	void rfc822ProtectionIsExposed() throws Exception {
		final MimeMessage msg = message();
		// Two Received headers check that a repeated header comes back as two values after
		// protection and exposure.
		msg.addHeader("Received", "from a by b");
		msg.addHeader("Received", "from b by c");
		new Rfc822MailHeaderProtector().protectHeaders(msg);
		// After protection the outer message has type message/rfc822 and wraps the original one.
		assertTrue(msg.isMimeType("message/rfc822"));
		final MimeMessage exposed = expose(msg);
		assertEquals("Hello Bob", exposed.getContent());
		// Test is the subject set by TestKeys.message, so exposure must restore the original
		// Subject.
		assertEquals("Test", exposed.getSubject());
		assertEquals(2, exposed.getHeader("Received").length);
	}

	@Test
	void legacyProtectionIsExposed() throws Exception {
		final MimeMessage msg = message();
		new LegacyMailHeaderProtector().protectHeaders(msg);
		final MimeMessage parsed = TestKeys.reparse(msg);
		// After legacy protection and a reparse, the message is recognised as protected headers
		// and has two parts.
		assertTrue(ProtectedHeadersMailHeaderProtector.isProtectedHeaders(parsed));
		assertEquals(2, ((MimeMultipart) parsed.getContent()).getCount());
		assertEquals("Hello Bob", expose(msg).getContent());
	}

	@Test
	void protectedHeadersAreSignedByPgpMime() throws Exception {
		final MimeMessage msg = message();
		new ProtectedHeadersMailHeaderProtector().protectHeaders(msg);
		new PgpMailSigner(TestKeys.session()).sign(msg, new PgpSignKey(alicePgp, TestKeys.PASSWORD, ALICE));
		final MimeMessage signed = TestKeys.reparse(msg);
		final MimeMultipart mp = (MimeMultipart) signed.getContent();
		// After PGP/MIME signing, part 0 is the signed content. It carries the Subject added by
		// the protector, so that header falls under the signature.
		assertEquals("Test", mp.getBodyPart(0).getHeader("Subject")[0]);
		// After the top-level type is set to carry protected-headers=v2, a second protectHeaders
		// call must throw MessagingException.
		msg.setHeader("Content-Type", "text/plain; protected-headers=v2");
		assertThrows(MessagingException.class, () -> new ProtectedHeadersMailHeaderProtector().protectHeaders(msg));
	}

	@Test
	void signatureRemoverLeavesTheContent() throws Exception {
		// Both S/MIME forms are covered: transparent multipart/signed and opaque.
		for (final boolean opaque : new boolean[] { false, true }) {
			final MimeMessage signed = smimeSigned(opaque);
			final SignatureRemover remover = new SignatureRemover();
			remover.visit(signed);
			assertTrue(remover.isChanged());
			// Without the signature, the reparsed message has the plain text as its content.
			assertEquals("Hello Bob", TestKeys.reparse(signed).getContent());
		}
	}

	@Test
	void opaqueSignatureConvertsToAValidTransparentOne() throws Exception {
		final MimeMessage signed = smimeSigned(true);
		new OpaqueSignatureConverter().visit(signed);
		// saveChanges updates the headers after the visitor's change and before the message is
		// reparsed.
		signed.saveChanges();
		final MimeMessage converted = TestKeys.reparse(signed);
		assertTrue(SmimeMailValidator.isMessageTransparentSigned(converted));
		// Passing null as the validator's second argument still yields SIGNATURE and EMAIL_ADDRESS
		// for the converted message.
		assertTrue(new SmimeMailValidator(TestKeys.session(), null).validate(converted)
				.containsAll(EnumSet.of(EValidationType.SIGNATURE, EValidationType.EMAIL_ADDRESS)));
	}

	@Test
	void inlineSignatureConverterKeepsTheText() throws Exception {
		final MimeMessage msg = message();
		// The text holds a signature separator with a trailing space, which must come back
		// unchanged after signing and conversion.
		msg.setText("Hello Bob\r\n-- \r\nAlice", "UTF-8");
		new InlinePgpMailSigner(TestKeys.session()).sign(msg, new PgpSignKey(alicePgp, TestKeys.PASSWORD, ALICE));
		final MimeMessage signed = TestKeys.reparse(msg);
		new InlineSignatureConverter().visit(signed);
		signed.saveChanges();
		assertEquals("Hello Bob\r\n-- \r\nAlice", TestKeys.reparse(signed).getContent());
		// A signed text cut off before its signature is left as it is.
		final InlineSignatureConverter converter = new InlineSignatureConverter();
		converter.visit(TestKeys.message(ALICE, "bob@example.com", "-----BEGIN PGP SIGNED MESSAGE-----\r\nHash: SHA256\r\n\r\nHello", true));
		assertFalse(converter.isChanged());
	}

	@Test
	void regexVisitorSearchesTextAndOptionallyHeaders() throws Exception {
		final RegexVisitor visitor = new RegexVisitor(Pattern.compile("Hello|Test"));
		visitor.visit(message());
		// By default only body text is searched, so only Hello matches. With headers included, the
		// Subject Test raises the count to two.
		assertEquals(1, visitor.getResult().size());
		visitor.setCheckHeaders(true);
		visitor.visit(message());
		assertEquals(2, visitor.getResult().size());
		visitor.setContentType("image/*");
		visitor.setCheckHeaders(false);
		visitor.visit(message());
		assertTrue(visitor.getResult().isEmpty());
	}
}
