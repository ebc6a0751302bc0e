/*
 * Builds test material in memory: RSA key pairs, X.509 CA and e-mail certificates, PKCS12 key
 * stores, PGP secret and public key rings, and JavaMail messages. The certificate methods funnel
 * into cert, which chooses CA or e-mail extensions by whether an address is given, and the PGP
 * methods build rings through one PGPKeyRingGenerator. Shared state is the password used for key
 * entries and PGP secret keys, and a serial counter used by every certificate.
 */
package net.brilara.cryptography;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.BasicConstraints;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.Extension;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralName;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralNames;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.KeyPurposeId;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.KeyUsage;
import net.brilara.thirdparty.org.bouncycastle.bcpg.HashAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.sig.KeyFlags;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyPair;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys, certificates and messages made for the tests.
 */
public final class TestKeys {

	/**
	 * Protects both the PKCS12 key entry and the PGP secret keys, so tests open them with this
	 * same array.
	 */
	public static final char[] PASSWORD = "secret".toCharArray();
	/**
	 * One day in milliseconds, 86,400,000; being a long, it keeps products such as days * DAY from
	 * overflowing int.
	 */
	public static final long DAY = 24L * 3600 * 1000;
	/**
	 * Seeded with the current time and incremented per certificate, so each certificate of a run
	 * gets its own serial; AtomicLong keeps this true across threads.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	private TestKeys() {
	}

	public static Session session() {
		return Session.getInstance(new Properties());
	}

	public static KeyPair rsa() throws Exception {
		final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		// 2048-bit RSA from the default provider, since getInstance names none.
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	/**
	 * A self-signed CA certificate valid from yesterday for a year.
	 */
	public static X509Certificate ca(final KeyPair pair) throws Exception {
		// A null email makes cert add CA extensions; the CA signs with its own private key and is
		// valid from now minus DAY for 365 days.
		return cert(new X500Name("CN=Test CA"), null, pair, null, pair.getPrivate(), new Date(System.currentTimeMillis() - DAY), 365);
	}

	/**
	 * An e-mail certificate for the address, issued by the CA (self-signed when ca is null).
	 */
	public static X509Certificate user(final String email, final KeyPair pair, final X509Certificate ca,
			final PrivateKey caKey, final Date from, final int days) throws Exception {
		// Without a CA the user key signs its own certificate, and caKey is ignored.
		return cert(new X500Name("CN=" + email), email, pair, ca, ca == null ? pair.getPrivate() : caKey, from, days);
	}

	public static X509Certificate user(final String email, final KeyPair pair, final X509Certificate ca,
			final PrivateKey caKey) throws Exception {
		// Starts a day in the past so the certificate is already valid when checked right after
		// creation.
		return user(email, pair, ca, caKey, new Date(System.currentTimeMillis() - DAY), 365);
	}

	private static X509Certificate cert(final X500Name subject, final String email, final KeyPair pair,
			final X509Certificate ca, final PrivateKey signKey, final Date from, final int days) throws Exception {
		// The issuer is the subject itself for a self-signed certificate, else the CA's subject
		// name.
		final X500Name issuer = ca == null ? subject : new X500Name(ca.getSubjectX500Principal().getName());
		// Validity ends days * DAY ms after from, e.g. 365 days gives 31,536,000,000 ms.
		final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
				BigInteger.valueOf(SERIAL.incrementAndGet()), from, new Date(from.getTime() + days * DAY), subject,
				pair.getPublic());
		if (email == null) {
			// CA branch: critical basic constraints marking a CA, and key usage limited to signing
			// certificates and CRLs.
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} else {
			// E-mail branch: the address goes into the subject alternative name as an rfc822Name,
			// key usage allows signing and key encipherment, and extended key usage names e-mail
			// protection.
			builder.addExtension(Extension.subjectAlternativeName, false,
					new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
			builder.addExtension(Extension.keyUsage, true,
					new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
			builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_emailProtection));
		}
		// Signs with SHA256withRSA, so signKey must be an RSA key, and converts the holder to a
		// JCA certificate, both through SecurityUtil's provider.
		return new JcaX509CertificateConverter().setProvider(SecurityUtil.getProvider()).getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(SecurityUtil.getProvider()).build(signKey)));
	}

	/**
	 * A PKCS12 key store holding the private key under the alias, with its chain.
	 */
	public static KeyStore keyStore(final String alias, final PrivateKey key, final X509Certificate... chain)
			throws Exception {
		final KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) initializes an empty store; without it setKeyEntry throws
		// KeyStoreException.
		ks.load(null, null);
		// The entry is protected by PASSWORD and carries the given chain in order.
		ks.setKeyEntry(alias, key, PASSWORD, chain);
		return ks;
	}

	/**
	 * A PGP key ring for the user ID: an RSA master key that signs and certifies and an RSA encryption
	 * subkey; with signingSubkey, the master key only certifies and a third key signs.
	 */
	public static PGPSecretKeyRing pgp(final String userId, final boolean signingSubkey) throws Exception {
		// 0 means no expiry and keys created about a minute ago.
		return pgp(userId, signingSubkey, 0);
	}

	/**
	 * As above; with expiredDays above 0 all keys were made that many days ago and expired a day later.
	 */
	public static PGPSecretKeyRing pgp(final String userId, final boolean signingSubkey, final int expiredDays)
			throws Exception {
		// SHA-1 digest for the secret key checksum and the key encryption, as PGPKeyRingGenerator
		// and the encryptor builder take it.
		final PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
		// Creation time is a minute back minus expiredDays days; e.g. expiredDays 3 gives 3 days
		// and 1 minute ago, and with a one-day lifetime those keys expired about 2 days ago.
		final Date now = new Date(System.currentTimeMillis() - 60_000 - expiredDays * DAY);
		final PGPKeyPair master = new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, rsa(), now);
		final PGPSignatureSubpacketGenerator masterSub = new PGPSignatureSubpacketGenerator();
		masterSub.setKeyFlags(false, signingSubkey ? KeyFlags.CERTIFY_OTHER : KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
		masterSub.setPreferredSymmetricAlgorithms(false, new int[] { SymmetricKeyAlgorithmTags.AES_256 });
		masterSub.setPreferredHashAlgorithms(false, new int[] { HashAlgorithmTags.SHA256 });
		if (expiredDays > 0) {
			// PGP expiration time counts seconds from creation, so DAY / 1000 gives 86,400, one
			// day.
			masterSub.setKeyExpirationTime(false, DAY / 1000);
		}
		// A positive certification binds userId to the master key; the secret keys are encrypted
		// with AES-256 under PASSWORD.
		final PGPKeyRingGenerator gen = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, master, userId,
				sha1, masterSub.generate(), null,
				new JcaPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256),
				new JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1)
						.setProvider(SecurityUtil.getProvider()).build(PASSWORD));
		final PGPSignatureSubpacketGenerator encSub = new PGPSignatureSubpacketGenerator();
		// The first subkey may encrypt both messages and stored data.
		encSub.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
		if (expiredDays > 0) {
			encSub.setKeyExpirationTime(false, DAY / 1000);
		}
		gen.addSubKey(new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, rsa(), now), encSub.generate(), null);
		if (signingSubkey) {
			final PGPSignatureSubpacketGenerator signSub = new PGPSignatureSubpacketGenerator();
			signSub.setKeyFlags(false, KeyFlags.SIGN_DATA);
			// The signing subkey's subpackets carry only its flag, no expiration time.
			gen.addSubKey(new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, rsa(), now), signSub.generate(), null);
		}
		return gen.generateSecretKeyRing();
	}

	public static PGPPublicKeyRing publicRing(final PGPSecretKeyRing ring) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes every public key, master and subkeys, in ring order into one stream.
		ring.getPublicKeys().forEachRemaining(k -> {
			try {
				k.encode(out);
			} catch (final java.io.IOException e) {
				// IOException is checked and forEachRemaining's lambda can't throw it, so it is
				// wrapped.
				throw new IllegalStateException(e);
			}
		});
		// Parses the written keys back as one public ring, with Bouncy Castle's light-weight
		// fingerprint calculator.
		return new PGPPublicKeyRing(out.toByteArray(), new net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator());
	}

	/**
	 * A plain text message from one address to another; saved when saved is true.
	 */
	public static MimeMessage message(final String from, final String to, final String text, final boolean saved)
			throws Exception {
		final MimeMessage msg = new MimeMessage(session());
		msg.setFrom(new InternetAddress(from));
		msg.setRecipient(RecipientType.TO, new InternetAddress(to));
		msg.setSubject("Test");
		msg.setSentDate(new Date());
		// Sets a text/plain body in UTF-8.
		msg.setText(text, "UTF-8");
		if (saved) {
			// saveChanges updates headers such as Message-ID, as sending would; an unsaved message
			// keeps only what was set here.
			msg.saveChanges();
		}
		return msg;
	}

	/**
	 * Writes the message out and parses it again, as a receiver would.
	 */
	public static MimeMessage reparse(final MimeMessage msg) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Serialises the whole message, headers and body, into memory for the new parse.
		msg.writeTo(out);
		return new MimeMessage(session(), new ByteArrayInputStream(out.toByteArray()));
	}

	public static String text(final MimeMessage msg) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		// Returns the raw written form, headers included, decoded as UTF-8.
		return out.toString("UTF-8");
	}
}
