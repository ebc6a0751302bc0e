/*
 * Creates the certificates, key stores, PGP keys and mail server the example tests need, using the
 * Bouncy Castle classes under the net.brilara.thirdparty package. Every X.509 certificate is
 * self-signed and contains the public key of KEYS, a single RSA pair made once when the class is
 * loaded. Tests can therefore decrypt any S/MIME mail with KEYS.getPrivate(). Each PGP key ring
 * gets a fresh pair instead. smtp starts GreenMail on a free port and publishes that port through
 * a system property.
 */
package net.brilara.examples.host;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.Extension;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralName;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralNames;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.KeyUsage;
import net.brilara.thirdparty.org.bouncycastle.bcpg.HashAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import net.brilara.thirdparty.org.bouncycastle.jce.provider.BouncyCastleProvider;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPKeyRingGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Certificates, key stores and PGP keys made for the tests, and a GreenMail SMTP server on a free port. */
public final class TestKeys {

	/**
	 * The provider object is passed directly to getInstance, not registered with Security.
	 */
	static final BouncyCastleProvider BC = new BouncyCastleProvider();
	/**
	 * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	static final long DAY = 86_400_000L;
	/** The key pair of every certificate made here. */
	public static final KeyPair KEYS = keyPair();

	private TestKeys() {
	}

	/**
	 * Wraps the checked exception so the method can initialise a static field; a failure here
	 * makes the class fail to load.
	 */
	private static KeyPair keyPair() {
		try {
			final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A self-signed certificate for the address, valid from now + fromDays to now + toDays. */
	public static X509Certificate cert(final String email, final int keyUsage, final int fromDays, final int toDays)
			throws Exception {
		// The time also becomes the serial number, so two certificates made in the same
		// millisecond have the same serial.
		final long now = System.currentTimeMillis();
		// The address is used as both the CN and the E attribute of a name that is both issuer and
		// subject.
		final X500Name name = new X500Name("CN=" + email + ", E=" + email);
		// fromDays * DAY is computed as a long. For example, cert(email) passes -1 and 365, which
		// gives notBefore = now - 86,400,000 ms and notAfter = now + 365 days.
		final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now + fromDays * DAY),
				new Date(now + toDays * DAY), name, KEYS.getPublic());
		// The key usage extension is marked critical and holds exactly the bits passed in.
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		// The address is also placed in the subject alternative name as an rfc822Name, which is
		// not marked critical.
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(KEYS.getPrivate())));
	}

	/** As above, for signing and encryption. */
	public static X509Certificate cert(final String email, final int fromDays, final int toDays) throws Exception {
		// The two usage bits are combined with OR, which allows both signing and key encipherment.
		return cert(email, KeyUsage.digitalSignature | KeyUsage.keyEncipherment, fromDays, toDays);
	}

	public static X509Certificate cert(final String email) throws Exception {
		// The certificate has been valid since one day ago and expires in 365 days.
		return cert(email, -1, 365);
	}

	/** A key store of the type with the certificate (and its private key, when a password is given). */
	public static Path keyStore(final Path file, final String type, final String email, final char[] password) throws Exception {
		final KeyStore store = KeyStore.getInstance(type, BC);
		// Loading with null creates an empty store before any entry is added.
		store.load(null, null);
		final X509Certificate cert = cert(email);
		// Without a password the alias holds only a trusted certificate entry. With a password it
		// holds the private key of KEYS with a chain of that one certificate.
		if (password == null) {
			store.setCertificateEntry(email, cert);
		} else {
			store.setKeyEntry(email, KEYS.getPrivate(), password, new X509Certificate[] { cert });
		}
		try (OutputStream out = Files.newOutputStream(file)) {
			// A store without a password is saved with an empty password.
			store.store(out, password != null ? password : new char[0]);
		}
		return file;
	}

	public static PGPKeyRingGenerator pgp(final String email, final char[] password) throws Exception {
		final PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().setProvider(BC).build()
				.get(HashAlgorithmTags.SHA1);
		// A new RSA key pair is made for each call, so two PGP keys for the same address never
		// share a key.
		final JcaPGPKeyPair master = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, keyPair(), new Date());
		// The ring has one master key with the user ID "Test <address>" and no subkeys. The secret
		// key is encrypted with AES-256 under the given password.
		return new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, master, "Test <" + email + ">", sha1, null, null,
				new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256).setProvider(BC),
				new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).setProvider(BC).build(password));
	}

	public static byte[] pgpPublic(final String email) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The password only protects the secret ring, which is never written, so any value does
		// here. The public ring is written in binary form, not ASCII armour.
		pgp(email, "x".toCharArray()).generatePublicKeyRing().encode(out);
		return out.toByteArray();
	}

	/** Starts GreenMail on a free port and points the host's {@code mail.smtp.port} at it. */
	public static GreenMail smtp() {
		// Port 0 together with dynamicPort lets GreenMail pick a free port on 127.0.0.1.
		final GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		greenMail.start();
		// The port is read after start, once it is known, and stored for the host's mail settings.
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		return greenMail;
	}
}
