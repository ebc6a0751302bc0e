package net.brilara.cryptography.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.RDN;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.BCStyle;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.Extension;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralName;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.KeyPurposeId;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaCertStore;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSAbsentContent;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSAlgorithm;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSException;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSSignedData;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSSignedDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.bc.BcKeyBox;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for working with S/MIME.
 * 
 */
public class SmimeUtil {
	/**
	 * Key for the X.509 certificate factory.
	 */
	public static final String X509_FACTORY_KEY = "X.509";

	/** Logger */
	private static final Logger log = LoggerFactory.getLogger(SmimeUtil.class);

	/**
	 * Creates a predicate for the given email address.
	 * 
	 * @param email to search for.
	 * @return predicate all certificates that are valid for the given email address.
	 */
	public static final Predicate<X509Certificate> createPredicateForEmail(final String email) {
		return (c) -> {
			try {
				final boolean isForEmail = isCertForEmail(c, email);
				if (SmimeUtil.log.isTraceEnabled()) {
					SmimeUtil.log.trace("Certificate for \"{}\" (Serial Number: {}) is for email <{}>: {}",
							getSubject(c), getSerialNumber(c), email, isForEmail);
				}
				return isForEmail;
			} catch (final CertificateEncodingException | CertificateParsingException e) {
				SmimeUtil.log.error(e.getMessage(), e);
			}
			return false;
		};
	}

	/**
	 * Crates a predicate, that return <code>true</code> if the certificate is currently valid.
	 * 
	 * @return predicate that returns <code>true</code> if the certificate is currently valid.
	 */
	public static final Predicate<X509Certificate> createPredicateForCurrentlyValid() {
		return (c) -> {
			boolean valid = true;
			try {
				// checkValidity compares against the current time. Only the expired and
				// not-yet-valid outcomes are caught.
				c.checkValidity();
			} catch (CertificateExpiredException | CertificateNotYetValidException e) {
				valid = false;
			}
			if (SmimeUtil.log.isTraceEnabled()) {
				SmimeUtil.log.trace("Certificate for \"{}\" (Serial Number: {}) is currently ({}) valid: {}",
						getSubject(c), getSerialNumber(c), DateFormat.getInstance().format(new Date()), valid);
			}
			return valid;
		};
	}

	/**
	 * Returns a comparator used to determine the order of certificates. Currently valid certificates come first, then
	 * certificates with a later start of validity, then those with a later end of validity. Null values come last.
	 * 
	 * @return comparator used to determine the order of certificates.
	 */
	public static final Comparator<X509Certificate> getCertificateComparator() {
		// nullsLast puts null certificates at the end, so the inner lambda never sees null. This
		// ordering is stricter than createPredicateForCurrentlyValid: before/after exclude the
		// exact boundary instants, while checkValidity accepts them.
		return Comparator.nullsLast((c1, c2) -> {
			// Each call to compare reads the clock again. During a long sort a certificate can
			// cross notAfter, which makes the ordering inconsistent for that sort.
			final Date now = new Date();
			final Date since1 = c1.getNotBefore();
			final Date since2 = c2.getNotBefore();
			final Date until1 = c1.getNotAfter();
			final Date until2 = c2.getNotAfter();
			final boolean valid1 = since1.before(now) && until1.after(now);
			final boolean valid2 = since2.before(now) && until2.after(now);
			if (valid1 == valid2) {
				// The arguments are swapped so the result is descending. For example, a
				// certificate with notBefore 2021 sorts ahead of one with notBefore 2020.
				final int newer = since2.compareTo(since1);
				if (newer != 0) {
					return newer;
				}
				// This tiebreak is only reached when notBefore is equal. It is also descending, so
				// the later notAfter comes first.
				return until2.compareTo(until1);
			}
			if (valid1) {
				return -1;
			}
			if (valid2) {
				return 1;
			}
			// This line is unreachable: if valid1 and valid2 differ, one of them is true and an
			// earlier branch has already returned.
			return 0;
		});
	}

	/**
	 * Returns a nice human readable serial number from the given certificate.
	 * 
	 * @param x509Cert certificate.
	 * @return a nice human readable serial number from the given certificate.
	 */
	public static final String getSerialNumber(final X509Certificate x509Cert) {
		if (x509Cert == null) {
			SmimeUtil.log.debug("Null value given for certificate.");
			return "<N/A>";
		}
		final BigInteger serialNo = x509Cert.getSerialNumber();
		if (serialNo == null) {
			SmimeUtil.log.warn("No serial number in certificate. Might be corrupt. Certificate: {}", x509Cert);
			return "<N/A>";
		}
		return getSerialNumber(serialNo);
	}

	/**
	 * Returns a nice human readable serial number from the given certificate.
	 * 
	 * @param serialNo certificate serial number.
	 * @return a nice human readable serial number from the given certificate.
	 */
	public static final String getSerialNumber(final BigInteger serialNo) {
		if (serialNo == null) {
			SmimeUtil.log.debug("Null value given for serial number.");
			return "<N/A>";
		}
		// For example, serial 255 becomes "255 (0xff)".
		return serialNo.toString() + " (0x" + serialNo.toString(16) + ")";
	}

	/**
	 * Returns whether the given algorithm is supported for symmetric encryption of data in S/MIME.
	 * 
	 * @param algorithm to check.
	 * @return whether the given algorithm is supported for symmetric encryption of data in S/MIME.
	 */
	public static final boolean isSupportedSymmetricKeyAlgorithm(final ASN1ObjectIdentifier algorithm) {
		if (algorithm == null) {
			return false;
		}
		// DES-CBC is the only algorithm rejected. Any other non-null OID is accepted, including
		// ones that are not symmetric ciphers.
		if (algorithm.equals(CMSAlgorithm.DES_CBC)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns whether the given algorithm is supported for asymmetric encryption of data in S/MIME.
	 * 
	 * @param algorithm to check.
	 * @return whether the given algorithm is supported for asymmetric encryption of data in S/MIME.
	 */
	public static final boolean isSupportedAsymmetricKeyAlgorithm(final ASN1ObjectIdentifier algorithm) {
		if (algorithm == null) {
			return false;
		}
		// Any non-null OID is accepted.
		return true;
	}

	/**
	 * Returns the keybox to the given input stream.
	 * 
	 * @param is input stream.
	 * @return the keybox to the given input stream.
	 * @throws IOException in the case of an input/output error.
	 */
	public static final KeyBox loadKeyBox(final InputStream is) throws IOException {
		// The stream is wrapped in a buffer but not closed here. The caller remains responsible
		// for closing it.
		return new BcKeyBox(new BufferedInputStream(is));
	}

	/**
	 * Creates an X.509 certificate from the given binary content.
	 * 
	 * @param content with which the certificate is to be created.
	 * @return the X.509 certificate created from the given binary content.
	 * @throws CertificateException in case of errors creating the certificate.
	 */
	public static final X509Certificate createCertificate(final byte[] content) throws CertificateException {
		final ByteArrayInputStream is = new ByteArrayInputStream(content);
		final CertificateFactory fact = CertificateFactory.getInstance(SmimeUtil.X509_FACTORY_KEY);
		// Only the first certificate in the content is parsed. Any bytes after it are not read.
		return (X509Certificate) fact.generateCertificate(is);
	}

	/**
	 * Returns a valid certificate for the given mail address and key purpose. See the {@link EKeyPurpose} class doc for details.
	 * 
	 * @param keyStore to process.
	 * @param email    for which the certificate is to be returned.
	 * @return a certificate valid for the given mail address and key purpose.
	 * @throws KeyStoreException         in case of errors processing the key store.
	 * @throws CertificateException      in case of errors processing certificates.
	 * @throws CertificateEncodingException in case of errors processing certificates.
	 */
	public static final X509Certificate getValidCertForEmail(final KeyStore keyStore, final String email) throws KeyStoreException, CertificateException {
		return getValidCertForEmail(keyStore, email, EKeyPurpose.UNDEFINED);
	}

	/**
	 * Returns a valid certificate for the given mail address and key purpose. See the {@link EKeyPurpose} class doc for details.
	 * 
	 * @param keyStore   to process.
	 * @param email      for which the certificate is to be returned.
	 * @param keyPurpose intended usage of the key.
	 * @return a certificate valid for the given mail address and key purpose.
	 * @throws KeyStoreException         in case of errors processing the key store.
	 * @throws CertificateException      in case of errors processing certificates.
	 * @throws CertificateEncodingException in case of errors processing certificates.
	 */
	public static final X509Certificate getValidCertForEmail(final KeyStore keyStore, final String email,
			final EKeyPurpose keyPurpose) throws KeyStoreException, CertificateException {
		if (keyStore == null || email == null || keyPurpose == null) {
			return null;
		}
		SmimeUtil.log.debug("Looking for valid certificate for email <{}> and purpose {}.", email, keyPurpose);
		final Predicate<X509Certificate> predEmail = createPredicateForEmail(email);
		final Predicate<X509Certificate> predPurpose = (c) -> {
			// With UNDEFINED, isCertForPurpose is never called. Its Key Usage branch would reject
			// UNDEFINED.
			if (keyPurpose == EKeyPurpose.UNDEFINED) {
				return true;
			}
			return isCertForPurpose(c, keyPurpose);
		};
		final Predicate<X509Certificate> predValidity = createPredicateForCurrentlyValid();
		final KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(keyStore);
		// The email, purpose and validity predicates are chained with and(), so they short-circuit
		// in that order. Validity is only checked, and only trace-logged, for certificates that
		// passed the email and purpose checks.
		final Set<X509Certificate> certs = fetcher.getCertsFor(predEmail.and(predPurpose).and(predValidity));
		// The fetcher is released before the result is used. It is not released if getCertsFor
		// throws.
		fetcher.destroy();
		// Of all matching certificates, take the one valid the longest.
		final Optional<X509Certificate> cert = certs.stream()
				.reduce((c1, c2) -> c1.getNotAfter().after(c2.getNotAfter()) ? c1 : c2);
		if (cert.isPresent()) {
			SmimeUtil.log.debug("Found valid certificate for email <{}>: {}", email, getSerialNumber(cert.get()));
			SmimeUtil.log.trace("Certificate: {}", cert);
			return cert.get();
		}
		SmimeUtil.log.debug("Found no valid certificate for email <{}>.", email);
		return null;
	}

	/**
	 * Returns the private key to the given certificate. Note: In most use cases the user will only have to deal with a single password. Therefore the same password
	 * will be used to protect the private keys and the key store.
	 * 
	 * @param keyStore   to process.
	 * @param cert to get the private key for.
	 * @param password with which the private key is to be decrypted.
	 * @return the private key to the given certificate.
	 * @throws KeyStoreException         in case of errors processing the key store.
	 * @throws UnrecoverableKeyException in case of errors reading the private key.
	 * @throws NoSuchAlgorithmException  in case of errors reading the private key.
	 */
	public static final PrivateKey getPrivateKeyForCert(final KeyStore keyStore, final X509Certificate cert,
			final char[] password) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
		if (keyStore == null || cert == null) {
			return null;
		}
		final String serialNumber = getSerialNumber(cert);
		SmimeUtil.log.debug("Getting private key for certificate with serial number: {}", serialNumber);
		final KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(keyStore);
		// The same password is used to unlock each private key entry, as the method comment
		// describes.
		fetcher.keyPassword(password);
		// The match uses equals on the certificate, so only an entry holding this exact
		// certificate qualifies, not just one with the same subject.
		final Optional<PrivateKey> privateKey = fetcher.getPrivateKeyFor((c) -> cert.equals(c));
		fetcher.destroy();
		if (privateKey.isPresent()) {
			SmimeUtil.log.trace("Found private key with algorithm: {}", privateKey.get().getAlgorithm());
			return privateKey.get();
		}
		SmimeUtil.log.debug("No private key found for certificate with serial number {} in key store.", serialNumber);
		return null;
	}

	/**
	 * Returns all mail addresses contained in the given certificate.
	 * 
	 * @param certificate to search for the email addresses.
	 * @return all mail addresses contained in the certificate.
	 * @throws CertificateEncodingException in case of errors reading the email addresses.
	 * @throws CertificateParsingException  in case of errors reading the email addresses.
	 */
	public static final String[] getEmails(final X509Certificate certificate)
			throws CertificateEncodingException, CertificateParsingException {
		if (certificate == null) {
			return new String[0];
		}
		// The subject email is added first. Any rfc822Name alternative names follow in their
		// original order.
		final String[] emails = getEmails(getSubject(certificate), certificate.getSubjectAlternativeNames());
		SmimeUtil.log.trace("Emails of subject from certificate with serial number {}: {}",
				getSerialNumber(certificate), emails);
		return emails;
	}

	/**
	 * Returns all mail addresses of the issuer contained in the given certificate.
	 * 
	 * @param certificate to search for the email addresses.
	 * @return all mail addresses of the issuer contained in the certificate.
	 * @throws CertificateEncodingException in case of errors reading the email addresses.
	 * @throws CertificateParsingException  in case of errors reading the email addresses.
	 */
	public static final String[] getIssuerEmails(final X509Certificate certificate)
			throws CertificateEncodingException, CertificateParsingException {
		if (certificate == null) {
			return new String[0];
		}
		final String[] emails = getEmails(getIssuer(certificate), certificate.getIssuerAlternativeNames());
		SmimeUtil.log.trace("Emails of issuer from certificate with serial number {}: {}", getSerialNumber(certificate),
				emails);
		return emails;
	}

	/**
	 * Returns all mail addresses contained in the given name and its alternative names.
	 * 
	 * @param name (subject or issuer) whose email should be extracted.
	 * @param altNames of the name (subject or issuer).
	 * @return all mail addresses contained in the given name and its alternative names.
	 */
	private static final String[] getEmails(final X500Name name, final Collection<List<?>> altNames) {
		// The LinkedHashSet removes duplicates while keeping first-seen order. An address
		// appearing both in the subject E attribute and in the alternative names is returned once.
		final Set<String> emails = new LinkedHashSet<>();
		if (name != null) {
			final String email = getRDNValue(name, BCStyle.E);
			if (email != null) {
				emails.add(email);
			}
		}
		if (altNames != null) {
			for (final List<?> item : altNames) {
				final int type = (Integer) item.get(0);
				final Object value = item.get(1);
				// Entries of every other type are skipped, as are entries with a null value.
				if (type == GeneralName.rfc822Name && value != null) {
					emails.add(value.toString());
				}
			}
		}
		// If there is no name and no alternative names, the result is an empty array, never null.
		return emails.toArray(new String[emails.size()]);
	}

	/**
	 * Checks if the given certificate could be used for the given key purpose. See the {@link EKeyPurpose} class doc for details.
	 * 
	 * @param cert       to check.
	 * @param keyPurpose to check.
	 * @return <code>true</code> if the given certificate could be used for the given key purpose and <code>false</code> otherwise.
	 */
	public static final boolean isCertForPurpose(final X509Certificate cert, final EKeyPurpose keyPurpose) {
		if (cert == null || keyPurpose == null) {
			return false;
		}
		SmimeUtil.log.debug("Checking purpose {} for certificate with serial number: {}", keyPurpose,
				getSerialNumber(cert));

		// Step 1: Check purpose based on extended key usage and critical flag.
		final Set<String> criticalExtensions = cert.getCriticalExtensionOIDs();
		// Only a critical Extended Key Usage can veto the certificate; a non-critical one is
		// ignored here. If it is critical, it must list the email protection purpose, whatever key
		// purpose was asked for.
		if (criticalExtensions != null && criticalExtensions.contains(Extension.extendedKeyUsage.getId())) {
			try {
				final List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
				if (extendedKeyUsage == null || !extendedKeyUsage.contains(KeyPurposeId.id_kp_emailProtection.getId())) {
					SmimeUtil.log.debug("Extended Key Usage for certificate is critical, "
							+ "but does not contain 'Email'.");
					return false;
				}
			} catch (final CertificateParsingException e) {
				SmimeUtil.log.error("Could not parse 'Extended Key Usage' extension of certificate "
						+ getSerialNumber(cert) + ". Error message: " + e.getMessage(), e);
				return false;
			}
		}

		// Step 2: Check purpose based on key usage and critical flag.
		if (criticalExtensions != null && criticalExtensions.contains(Extension.keyUsage.getId())) {
			// getKeyUsage returns null when the extension is absent. That cannot happen here,
			// because the extension was just found among the critical ones.
			final boolean[] usage = cert.getKeyUsage();
			final boolean result;

			switch (keyPurpose) {
			case ENCRYPTION:
			case DECRYPTION:
				// Index 2 of the Key Usage bits is keyEncipherment. Encryption and decryption are
				// both checked against this one bit.
				result = usage[2]; // KeyEncipherment
				break;
			case SIGNING:
			case VALIDATION:
				// Index 0 of the Key Usage bits is digitalSignature. Signing and validating are
				// both checked against this one bit.
				result = usage[0]; // DigitalSignature
				break;
			// UNDEFINED is rejected once Key Usage is critical. getValidCertForEmail never reaches
			// this case, because it skips the purpose check for UNDEFINED.
			case UNDEFINED:
				result = false;
				break;
			default:
				// New EKeyPurpose constants must be added to this switch. Until they are, they
				// throw here whenever Key Usage is critical.
				throw new IllegalStateException("Handling of key purpose " + keyPurpose + " not yet implemented.");
			}
			SmimeUtil.log.debug("Certificate is usable: {}", result);
			return result;
		}

		// Step 3: If no information about the key usage is available assume the
		// certificate is usable.
		SmimeUtil.log.debug("Key usage is not critical.");
		// If no usage extension is critical, any purpose passes, UNDEFINED included.
		return true;
	}

	/**
	 * Checks if the given certificate is valid for the given mail address.
	 * 
	 * @param certificate to check.
	 * @param email       address whose validity with the given certificate is to be checked.
	 * @return <code>true</code> if the given certificate is valid for the given mail address and <code>false</code> otherwise.
	 * @throws CertificateEncodingException in case of errors reading the email addresses.
	 * @throws CertificateParsingException  in case of errors reading the email addresses.
	 */
	public static final boolean isCertForEmail(final X509Certificate certificate, final String email)
			throws CertificateEncodingException, CertificateParsingException {
		if (email == null) {
			return false;
		}
		// A null certificate yields no emails, so the method returns false.
		final String[] emails = getEmails(certificate);
		for (final String foundEmail : emails) {
			if (email.equalsIgnoreCase(foundEmail)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the issuer of the given certificate.
	 * 
	 * @param certificate whose issuer is to be returned.
	 * @return the issuer of the given certificate.
	 */
	public static final X500Name getIssuer(final X509Certificate certificate) {
		// The X500Name is rebuilt from the RFC 2253 string form of the principal. A null
		// certificate throws.
		return new X500Name(certificate.getIssuerX500Principal().getName());
	}

	/**
	 * Returns the subject of the given certificate.
	 * 
	 * @param certificate whose subjects is to be returned.
	 * @return the subject of the given certificate.
	 */
	public static final X500Name getSubject(final X509Certificate certificate) {
		return new X500Name(certificate.getSubjectX500Principal().getName());
	}

	/**
	 * Returns the value of the first relative distinguished name (RDN) of the given type.
	 * 
	 * @param name    to read the value from.
	 * @param rdnName type for which the value should be returned.
	 * @return value of the relative distinguished name (RDN) with the given type.
	 */
	public static final String getRDNValue(final X500Name name, final ASN1ObjectIdentifier rdnName) {
		// rdns is never null. An empty array simply means the attribute is absent.
		final RDN[] rdns = name.getRDNs(rdnName);
		if (rdns.length == 0) {
			return null;
		}
		// If a multi-valued RDN holds several values, only its first type and value pair is taken.
		return rdns[0].getFirst().getValue().toString();
	}

	/**
	 * Converts a set of certificates from X.509 to a key store of the given type.
	 * 
	 * @param store    to convert the certificates from.
	 * @param type     to which the certificates should be converted.
	 * @param password used for the key store.
	 * @return key store containing the converted certificates.
	 * @throws KeyStoreException    in case of errors processing the key store.
	 * @throws CertificateException in case of errors converting or processing certificates.
	 */
	public static final KeyStore convertToKeyStore(final Store<X509CertificateHolder> store, final String type,
			final char[] password) throws KeyStoreException, CertificateException {
		// The key store is created with the provider from SecurityUtil, not the platform default.
		final KeyStore convertedKeyStore = KeyStore.getInstance(type, SecurityUtil.getProvider());
		try {
			// load(null, ...) initialises an empty key store. If it fails, the error is only
			// logged, and the following setCertificateEntry calls will then throw
			// KeyStoreException.
			convertedKeyStore.load(null, password);
		} catch (NoSuchAlgorithmException | IOException e) {
			SmimeUtil.log.error("Failed to create key store. Error message: " + e.getMessage(), e);
		}
		final JcaX509CertificateConverter converter = new JcaX509CertificateConverter()
				.setProvider(SecurityUtil.getProvider());
		// Passing a null selector returns every certificate in the store.
		final Collection<X509CertificateHolder> allHolders = store.getMatches(null);
		SmimeUtil.log.debug("Converting {} certificates.", allHolders.size());
		for (final X509CertificateHolder holder : allHolders) {
			// The alias is the issuer string followed directly by the serial number. A certificate
			// with the same issuer and serial overwrites an earlier entry.
			final String alias = holder.getIssuer().toString() + holder.getSerialNumber().toString();
			SmimeUtil.log.trace("Adding certificate with alias \"{}\" to key store.", alias);
			final X509Certificate cert = converter.getCertificate(holder);
			convertedKeyStore.setCertificateEntry(alias, cert);
		}
		SmimeUtil.log.debug("Added all certificates to key store.");
		return convertedKeyStore;
	}

	/**
	 * Converts a set of certificates from X.509 to a PKCS #7 .p7b certificate container.
	 * 
	 * @param keyStore to convert the certificates from.
	 * @return PKCS #7 .p7b certificate container.
	 * @throws KeyStoreException            in case of errors processing the key store.
	 * @throws CertificateEncodingException in case of errors processing certificates.
	 * @throws CMSException                 in case of errors processing CMS.
	 */
	public static final CMSSignedData convertToP7b(final KeyStore keyStore)
			throws CertificateEncodingException, KeyStoreException, CMSException {
		final KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(keyStore);
		// The predicate always returns true, so every certificate in the key store is included.
		// This fetcher is never destroyed.
		final Set<X509Certificate> certs = fetcher.getCertsFor((c) -> true);
		SmimeUtil.log.debug("Converting {} certificates.", certs.size());
		final Store<X509Certificate> certStore = new JcaCertStore(certs);
		final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addCertificates(certStore);
		// With absent content and no signers, the output is a certificates-only PKCS #7 structure.
		final CMSSignedData p7b = generator.generate(new CMSAbsentContent());
		SmimeUtil.log.debug("Added all certificates to P7B.");
		return p7b;
	}

	/**
	 * Returns a readable name of the given ASN1 Object identifier.
	 * 
	 * @param algorithm identified by this ASN1 Object identifier.
	 * @return readable name for the given ASN1 Object identifier.
	 */
	public static final String getCmsName(final ASN1ObjectIdentifier algorithm) {
		if (algorithm == null) {
			return "null";
		}
		if (algorithm.equals(CMSAlgorithm.AES128_CBC)) {
			return "AES128-CBC";
		} else if (algorithm.equals(CMSAlgorithm.AES192_CBC)) {
			return "AES192-CBC";
		} else if (algorithm.equals(CMSAlgorithm.AES256_CBC)) {
			return "AES256-CBC";
		} else if (algorithm.equals(CMSAlgorithm.AES128_GCM)) {
			return "AES128-GCM";
		} else if (algorithm.equals(CMSAlgorithm.AES192_GCM)) {
			return "AES192-GCM";
		} else if (algorithm.equals(CMSAlgorithm.AES256_GCM)) {
			return "AES256-GCM";
		} else if (algorithm.equals(CMSAlgorithm.DES_CBC)) {
			return "DES-CBC";
		} else if (algorithm.equals(CMSAlgorithm.DES_EDE3_CBC)) {
			return "DES-EDE3-CBC";
		} else if (algorithm.equals(CMSAlgorithm.CAST5_CBC)) {
			return "CAST5-CBC";
		} else if (algorithm.equals(PKCSObjectIdentifiers.rsaEncryption)) {
			return "RSA";
		}

		// For an unrecognised OID, the dotted identifier is returned as "Unknown (<oid>)".
		final StringBuilder sb = new StringBuilder();
		sb.append("Unknown (");
		sb.append(algorithm.getId());
		sb.append(")");
		return sb.toString();
	}
}
