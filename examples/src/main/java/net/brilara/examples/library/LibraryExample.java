/*
 * Turns command-line arguments into one library operation on a MIME message read from a .eml file:
 * S/MIME or PGP signing, encryption, decryption or validation, or header protection and exposure.
 * main picks the command from args[0] and always takes the input and output files from the last
 * two arguments, so optional words in between do not move them. Keys come from PKCS12 stores,
 * certificate files or key ring files through the small loaders at the bottom. Every key that
 * signs or encrypts passes through checked first. Sign and encrypt results then go through report,
 * which either throws the operation's exception or writes the resulting message.
 */
package net.brilara.examples.library;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.ValidityKey;
import net.brilara.cryptography.key.loader.smime.SmimeCertificateKeyStoreLoader;
import net.brilara.cryptography.key.loader.smime.SmimeCertificateP7bLoader;
import net.brilara.cryptography.key.loader.smime.SmimeDecryptionKeyStoreLoader;
import net.brilara.cryptography.key.loader.smime.SmimeSignKeyStoreLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.pgp.PgpSignKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.mail.ICryptographyResult;
import net.brilara.cryptography.mail.expose.AMailHeaderExposer;
import net.brilara.cryptography.mail.protect.LegacyMailHeaderProtector;
import net.brilara.cryptography.mail.protect.ProtectedHeadersMailHeaderProtector;
import net.brilara.cryptography.mail.protect.Rfc822MailHeaderProtector;
import net.brilara.cryptography.mail.decrypt.SmimeMailDecryptor;
import net.brilara.cryptography.mail.encrypt.InlinePgpMailEncryptor;
import net.brilara.cryptography.mail.encrypt.PgpMailEncryptor;
import net.brilara.cryptography.mail.encrypt.SmimeMailEncryptor;
import net.brilara.cryptography.mail.sign.InlinePgpMailSigner;
import net.brilara.cryptography.mail.sign.PgpMailSigner;
import net.brilara.cryptography.mail.sign.SmimeMailSigner;
import net.brilara.cryptography.mail.validate.PgpMailValidator;
import net.brilara.cryptography.mail.validate.SmimeMailValidator;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaCertStore;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

/**
 * Runs the library's jobs on .eml files: S/MIME with PKCS12 key stores and certificate files, PGP
 * with key ring files (as gpg --export / --export-secret-keys write them), and header protection.
 * README ("Library example") lists the commands.
 */
public final class LibraryExample {

	/**
	 * One session with empty properties serves both the parsing of input files and every signer,
	 * encryptor, decryptor and validator; nothing here sends mail.
	 */
	private static final Session SESSION = Session.getInstance(new Properties());

	private LibraryExample() {
	}

	public static void main(final String[] args) throws Exception {
		// Fewer than three arguments cannot hold a command plus an input and an output file; exit
		// code 2 marks a usage error, as it does for an unknown command.
		if (args.length < 3) {
			System.err.println("Commands: see README, section \"Library example\".");
			System.exit(2);
		}
		// in and out are taken from the end for every command, so for smime-sign with seven
		// arguments in is args[5], and with six (no opaque) it is args[4].
		final String in = args[args.length - 2];
		final String out = args[args.length - 1];
		switch (args[0]) {
			case "smime-sign": {
				// smime-sign <key store.p12> <password> <email> [opaque] <in.eml> <out.eml>
				final SmimeMailSigner signer = new SmimeMailSigner(SESSION);
				// With the optional word, args[4] is "opaque"; without it, args[4] is the input
				// file name, which never equals "opaque", so opaque signing is off unless asked
				// for.
				signer.setOpaque("opaque".equals(args[4]));
				final MimeMessage msg = read(in);
				// The store password also unlocks the private key entry, and checked aborts before
				// signing unless the key found for the address args[3] is VALID.
				report(signer.sign(msg, checked(new SmimeSignKeyStoreLoader(pkcs12(args[1], args[2]), args[2].toCharArray())
						.loadKey(args[3]))), out);
				break;
			}
			case "smime-encrypt": {
				// smime-encrypt <key store.p12> <password> <email> <in.eml> <out.eml>
				// smime-encrypt <certificates (PEM/DER/P7B)> <email> <in.eml> <out.eml>
				final SmimeEncryptionKey key = args.length > 5
						? new SmimeCertificateKeyStoreLoader(pkcs12(args[1], args[2])).loadKey(args[3])
						: new SmimeCertificateP7bLoader(new JcaCertStore(certificates(args[1]))).loadKey(args[2]);
				final MimeMessage msg = read(in);
				// Six arguments select the key store form (store, password, address) and five the
				// certificate file form, where the address is args[2]; either way the message is
				// encrypted for exactly one checked key.
				report(new SmimeMailEncryptor(SESSION).encryptMessage(msg, Collections.singleton(checked(key))), out);
				break;
			}
			case "smime-decrypt": {
				// smime-decrypt <key store.p12> <password> <in.eml> <out.eml>
				final MimeMessage msg = read(in);
				// The loader's loadKey is handed over as a method reference instead of a loaded
				// key, and msg is written after the call, so the output is whatever state the
				// decryptor left the message object in.
				new SmimeMailDecryptor(SESSION).decryptMessage(msg,
						new SmimeDecryptionKeyStoreLoader(pkcs12(args[1], args[2]), args[2].toCharArray())::loadKey);
				write(msg, out);
				break;
			}
			case "smime-validate": {
				// smime-validate [<trusted CA certificates>] <in.eml> <certificate out.pem>
				final PKIXParameters params = args.length > 3 ? pkix(args[1]) : null;
				// Four arguments include a file of trusted CA certificates; with three, null is
				// passed as the PKIX parameters.
				final SmimeMailValidator validator = new SmimeMailValidator(SESSION, params);
				final MimeMessage msg = read(in);
				System.out.println("Validation: " + validator.validate(msg));
				// The signer's certificate is read separately from the validation result and is
				// saved only when it is valid.
				final SmimeEncryptionKey key = validator.extractPublicKey(msg);
				System.out.println("Signer's certificate: " + key.getKeyValidity());
				if (key.isValid()) {
					// PEM output: the DER encoding in Base64, broken into 64-character lines with
					// a newline separator, between the standard certificate markers.
					Files.write(Paths.get(out), ("-----BEGIN CERTIFICATE-----\n"
							+ java.util.Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(key.getKey().getEncoded())
							+ "\n-----END CERTIFICATE-----\n").getBytes("US-ASCII"));
				}
				break;
			}
			case "pgp-sign": {
				// pgp-sign <secret key ring> <password> <email> [inline|include-key] <in.eml> <out.eml>
				final PgpSignKey key = checked(new PgpSignKey(secretRings(args[1]), args[2].toCharArray(), args[3]));
				final MimeMessage msg = read(in);
				// As with opaque, args[4] is the input file unless an optional word is given, so
				// anything other than "inline" uses the PGP/MIME signer, which attaches the public
				// key only for include-key.
				if ("inline".equals(args[4])) {
					report(new InlinePgpMailSigner(SESSION).sign(msg, key), out);
				} else {
					final PgpMailSigner signer = new PgpMailSigner(SESSION);
					signer.setIncludePublicKey("include-key".equals(args[4]));
					report(signer.sign(msg, key), out);
				}
				break;
			}
			case "pgp-encrypt": {
				// pgp-encrypt <public key ring> <email> [inline] <in.eml> <out.eml>
				final PgpEncryptionKey key = checked(
						new PgpEncryptionKey(PgpUtil.getKeysForEmail(publicRings(args[1]), args[2]), args[2]));
				// The key is built from the rings' keys for the address args[2]; args[3] is the
				// input file unless "inline" is given, and the inline encryptor is used through
				// its PgpMailEncryptor supertype.
				final PgpMailEncryptor encryptor = "inline".equals(args[3]) ? new InlinePgpMailEncryptor(SESSION)
						: new PgpMailEncryptor(SESSION);
				final MimeMessage msg = read(in);
				report(encryptor.encryptMessage(msg, Collections.singleton(key)), out);
				break;
			}
			case "pgp-decrypt": {
				// pgp-decrypt <secret key ring> <password> <in.eml> <out.eml>: the decrypted MIME part
				final MimeMessage msg = read(in);
				// PGP/MIME (multipart/encrypted) carries the ciphertext in its second body part,
				// index 1, after the version part; any other message is treated as inline PGP,
				// whose text body must be a String.
				final InputStream encrypted = msg.isMimeType("multipart/encrypted")
						? ((MimeMultipart) msg.getContent()).getBodyPart(1).getInputStream()
						: new ByteArrayInputStream(((String) msg.getContent()).getBytes("US-ASCII"));
				// Only the decrypted bytes are written, not a rebuilt message; the secret rings
				// and their password come from args[1] and args[2].
				Files.write(Paths.get(out), PgpUtil.decrypt(encrypted, secretRings(args[1]), args[2].toCharArray(), false));
				System.out.println("Decrypted to " + out);
				break;
			}
			case "pgp-validate": {
				// pgp-validate <public key ring> <in.eml> <key out.asc>
				final PGPPublicKeyRingCollection rings = publicRings(args[1]);
				final PgpMailValidator validator = new PgpMailValidator(SESSION);
				validator.setCheckInline(true);
				// Signer keys are looked up by key ID in the loaded public rings; both a missing
				// ring and any lookup exception yield the not-found key instead of failing the
				// validation.
				validator.setValidationKeyRetriever(id -> {
					try {
						final PGPPublicKeyRing ring = rings.getPublicKeyRing(id);
						return ring == null ? ValidityKey.notFoundPgpKey() : new PgpEncryptionKey(ring);
					} catch (final Exception e) {
						return ValidityKey.<PGPPublicKey>notFoundPgpKey();
					}
				});
				final MimeMessage msg = read(in);
				System.out.println("Validation: " + validator.validate(msg));
				final PgpEncryptionKey key = validator.extractPublicKey(msg);
				System.out.println("Key attached to the message: " + key.getKeyValidity());
				if (key.isValid()) {
					// Writes the binary encoding of the whole ring that holds the key attached to
					// the message.
					Files.write(Paths.get(out), key.getKeyRing().getEncoded());
				}
				break;
			}
			case "protect": {
				// protect rfc822|protected-headers|legacy <in.eml> <out.eml>
				final MimeMessage msg = read(in);
				// Any mode other than rfc822 or legacy, including a misspelled word, selects
				// protected-headers.
				if ("rfc822".equals(args[1])) {
					new Rfc822MailHeaderProtector().protectHeaders(msg);
				} else if ("legacy".equals(args[1])) {
					new LegacyMailHeaderProtector().protectHeaders(msg);
				} else {
					new ProtectedHeadersMailHeaderProtector().protectHeaders(msg);
				}
				write(msg, out);
				break;
			}
			case "expose": {
				// expose <in.eml> <out.eml>
				final MimeMessage msg = read(in);
				// An anonymous subclass with an empty body compiles, so the abstract exposer has
				// no abstract method left to implement.
				new AMailHeaderExposer() {
				}.exposeHeaders(msg);
				write(msg, out);
				break;
			}
			default:
				System.err.println("Unknown command: " + args[0]);
				System.exit(2);
		}
	}

	/**
	 * Parses the whole file into a message while the stream is open; the stream is closed whether
	 * parsing returns or throws.
	 */
	private static MimeMessage read(final String file) throws Exception {
		try (InputStream is = new FileInputStream(file)) {
			return new MimeMessage(SESSION, is);
		}
	}

	private static void write(final MimeMessage msg, final String file) throws Exception {
		try (OutputStream os = new FileOutputStream(file)) {
			msg.writeTo(os);
		}
		System.out.println("Wrote " + file);
	}

	/**
	 * An error result is turned into the exception it carries, so main ends with that exception
	 * and no output file is written.
	 */
	private static void report(final ICryptographyResult result, final String out) throws Exception {
		if (result.isError()) {
			throw result.getException();
		}
		write(result.getMessage(), out);
	}

	/**
	 * Prints validity and source for every key, then lets only VALID keys through; the generic
	 * type returns the same key object, so calls can be wrapped inline.
	 */
	private static <K extends ICryptographyKey<?>> K checked(final K key) {
		System.out.println("Key: " + key.getKeyValidity() + " (" + key.getKeySource() + ")");
		if (key.getKeyValidity() != EKeyValidity.VALID) {
			throw new IllegalArgumentException("No valid key: " + key);
		}
		return key;
	}

	/**
	 * The one password opens the PKCS12 file; a wrong password or a missing file surfaces as the
	 * load's or the stream's exception.
	 */
	private static KeyStore pkcs12(final String file, final String password) throws Exception {
		final KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(file)) {
			ks.load(is, password.toCharArray());
		}
		return ks;
	}

	/**
	 * The JDK's X.509 factory reads every certificate in the file: a single DER or PEM
	 * certificate, several PEM blocks or a PKCS#7 bundle. Each is then cast to X509Certificate.
	 */
	private static List<X509Certificate> certificates(final String file) throws Exception {
		final List<X509Certificate> certs = new ArrayList<>();
		try (InputStream is = new FileInputStream(file)) {
			CertificateFactory.getInstance("X.509").generateCertificates(is).forEach(c -> certs.add((X509Certificate) c));
		}
		return certs;
	}

	/**
	 * Each certificate becomes a trust anchor without name constraints; revocation checking is
	 * switched off, so path validation needs no CRL or OCSP access.
	 */
	private static PKIXParameters pkix(final String file) throws Exception {
		final Set<TrustAnchor> anchors = new HashSet<>();
		certificates(file).forEach(c -> anchors.add(new TrustAnchor(c, null)));
		final PKIXParameters params = new PKIXParameters(anchors);
		params.setRevocationEnabled(false);
		return params;
	}

	/**
	 * Both ring loaders read the full collection before the try block closes the file.
	 */
	private static PGPPublicKeyRingCollection publicRings(final String file) throws Exception {
		try (InputStream is = new FileInputStream(file)) {
			return PgpUtil.loadPublicKeys(is);
		}
	}

	private static PGPSecretKeyRingCollection secretRings(final String file) throws Exception {
		try (InputStream is = new FileInputStream(file)) {
			return PgpUtil.loadSecretKeys(is);
		}
	}
}
