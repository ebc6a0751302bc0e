/*
 * Checks three rules on small in-memory inputs. The first test expects a PGP sign key built from a
 * particular test ring to be INVALID. The second expects an armored text holding a secret block
 * and then a public block to give each loader the ring of its own kind. The third expects
 * DetectCryptographyVisitor to classify a one-part message by content type, inline armor text or
 * attachment name. Two static helpers build the inputs: armor produces the armored text, and
 * detect builds and reparses the message before running the visitor.
 */
package net.brilara.cryptography.key;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.mail.visitor.specific.DetectCryptographyVisitor;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: expired sign keys, key ring files and which cryptography a message uses.
 */
class KeyRulesTest {

	@Test
	void expiredPgpSignKeyIsInvalid() throws Exception {
		// The third argument to TestKeys.pgp sets this ring apart from the two-argument rings used
		// elsewhere, and only the resulting validity is checked.
		final PGPSecretKeyRing expired = TestKeys.pgp("Old <a@example.com>", false, 3);
		assertEquals(EKeyValidity.INVALID, new PgpSignKey(expired, TestKeys.PASSWORD, "a@example.com").getKeyValidity());
	}

	@Test
	void keyRingFileWithPublicAndPrivateBlocksIsSplit() throws Exception {
		final PGPSecretKeyRing secret = TestKeys.pgp("A <a@example.com>", false);
		// The secret block gets CRLF line ends and the public block LF. The assertions below
		// therefore require each loader to skip the block of the other kind and to accept either
		// line end.
		final String text = armor(secret.getEncoded(), "\r\n") + armor(TestKeys.publicRing(secret).getEncoded(), "\n");
		final byte[] bytes = text.getBytes("US-ASCII");
		// Each loader reads its own stream over the same bytes, and the first ring it yields must
		// carry the key ID of the original ring.
		assertEquals(secret.getPublicKey().getKeyID(),
				PgpUtil.loadPublicKeys(new ByteArrayInputStream(bytes)).getKeyRings().next().getPublicKey().getKeyID());
		assertEquals(secret.getSecretKey().getKeyID(),
				PgpUtil.loadSecretKeys(new ByteArrayInputStream(bytes)).getKeyRings().next().getSecretKey().getKeyID());
	}

	/**
	 * Closing the armored stream in try-with-resources writes the armor footer before the text is
	 * taken. Every LF in the output is then replaced by lineEnd.
	 */
	static String armor(final byte[] encoded, final String lineEnd) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ArmoredOutputStream armored = new ArmoredOutputStream(out)) {
			armored.write(encoded);
		}
		return out.toString("US-ASCII").replace("\n", lineEnd);
	}

	@Test
	void detectsTheCryptographyOfAMessage() throws Exception {
		// Armor text in a text/plain part counts as PGP only with inline checking on. An S/MIME
		// content type is detected without it. A data.pgp attachment matches the binary pattern,
		// yet it too is reported as PGP only when inline checking is on.
		assertEquals(ECryptographyType.NONE, detect("text/plain", "-----BEGIN PGP MESSAGE-----", null, false));
		assertEquals(ECryptographyType.PGP, detect("text/plain", "-----BEGIN PGP MESSAGE-----", null, true));
		assertEquals(ECryptographyType.SMIME, detect("application/pkcs7-mime; smime-type=enveloped-data", "x", null, false));
		assertEquals(ECryptographyType.NONE, detect("application/octet-stream", "x", "data.pgp", false));
		assertEquals(ECryptographyType.PGP, detect("application/octet-stream", "x", "data.pgp", true));
	}

	/**
	 * Builds a single-part message and adds an attachment disposition when fileName is given. The
	 * visitor then runs on the reparsed copy, not on the in-memory objects.
	 */
	static ECryptographyType detect(final String type, final String text, final String fileName, final boolean inline)
			throws Exception {
		final MimeMessage msg = new MimeMessage(TestKeys.session());
		final MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(text.getBytes("US-ASCII"), type)));
		if (fileName != null) {
			part.setFileName(fileName);
			part.setDisposition(MimeBodyPart.ATTACHMENT);
		}
		msg.setContent(new MimeMultipart(part));
		// saveChanges writes the MIME headers of the new multipart before the message is reparsed.
		msg.saveChanges();
		final DetectCryptographyVisitor visitor = new DetectCryptographyVisitor();
		visitor.setCheckInline(inline);
		// Attachment names are matched against this pattern, so the name data.pgp in the test
		// above matches it.
		visitor.setBinaryRegex(".*\\.pgp");
		visitor.visit(TestKeys.reparse(msg));
		return visitor.getResult();
	}
}
