package net.brilara.examples.confluence;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Keys, certificates and key stores made for the tests, and a GreenMail SMTP server on a free port. */
final class TestPki {

	static final long DAY = 86_400_000L;
	static final KeyPair KEYS = keyPair();

	private TestPki() {
	}

	private static KeyPair keyPair() {
		try {
			final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A self-signed certificate for {@code email}, valid from now + {@code fromDays} to now + {@code toDays}. */
	static X509Certificate cert(final String email, final int fromDays, final int toDays) throws Exception {
		final long now = System.currentTimeMillis();
		final X500Name name = new X500Name("CN=" + email + ",E=" + email);
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now + fromDays * DAY), new Date(now + toDays * DAY), name, KEYS.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(KEYS.getPrivate())));
	}

	/** A BKS key store holding the given certificates. */
	static Path keyStore(final Path file, final X509Certificate... certs) throws Exception {
		final KeyStore store = KeyStore.getInstance("BKS", new BouncyCastleProvider());
		store.load(null, null);
		for (final X509Certificate cert : certs) {
			store.setCertificateEntry(cert.getSubjectX500Principal().getName(), cert);
		}
		try (OutputStream out = Files.newOutputStream(file)) {
			store.store(out, "secret".toCharArray());
		}
		return file;
	}

	/** Starts GreenMail on a free port and points the host's {@code mail.smtp.port} at it. */
	static GreenMail smtp() {
		final GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		greenMail.start();
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		return greenMail;
	}
}
