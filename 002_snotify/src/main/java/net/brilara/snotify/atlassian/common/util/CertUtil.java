package net.brilara.snotify.atlassian.common.util;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.RDN;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.BCStyle;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralName;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Helper class to read informations from X509 certificates in KeyStore.
 */
public class CertUtil {
	/** The X.509 identifier for the CertificateFactory. */
	public static final String X509_FACTORY_KEY = "X.509";

	/** The logger for logging. */
	private static final Logger log = LoggerFactory.getLogger(CertUtil.class);

	/** Creates an X.509 certificate with the given byte[] input stream.
	 *
	 * @param content The byte[] array of the certificate.
	 * @return The X509Certificate
	 * @throws CertificateException If the CertificateFactory has trouble creating the certificate.
	 */
	public static X509Certificate createCertificate(byte[] content) throws CertificateException {
		// A null content array throws here. The X.509 factory yields X509Certificate instances, so
		// the cast below holds for any content it can parse.
		final ByteArrayInputStream is = new ByteArrayInputStream(content);
		final CertificateFactory fact = CertificateFactory.getInstance(CertUtil.X509_FACTORY_KEY);

		return (X509Certificate) fact.generateCertificate(is);
	}

	/** Returns the most recent certficate for a specific email address from a key store or null if no matching certificate was found.
	 *
	 * @param keyStore The keyStore from which the certificate should be extracted.
	 * @param email The email address from which the certificate should match.
	 * @return The most recent certficate for a specific email address from a key store or null if no matching certificate was found.
	 */
	public static final X509Certificate getValidCertForEmail(final KeyStore keyStore, final String email) {
		// Null arguments return null instead of throwing, unlike getCertForEmail, which lets the
		// key store errors propagate.
		if (keyStore == null || email == null) { return null; }

		Enumeration<String> aliases;

		try {
			aliases = keyStore.aliases();
		} catch (final KeyStoreException e) {
			CertUtil.log.error("Error getting aliases from KeyStore: " + keyStore, e);
			return null;
		}

		X509Certificate chosenCertificate = null;

		while (aliases.hasMoreElements()) {
			final String alias = aliases.nextElement();
			X509Certificate certificate = null;
			boolean certForEmail = false;

			try {
				// Aliases whose entry is not an X509Certificate come back as null. isCertForEmail
				// then sees no emails and returns false, so checkValidity is never reached with a
				// null certificate.
				certificate = CertUtil.getCertForAlias(keyStore, alias);
			} catch (final KeyStoreException e) {
				CertUtil.log.error("Error getting certificate for alias: " + alias, e);
				continue;
			}

			try {
				certForEmail = CertUtil.isCertForEmail(certificate, email);
			} catch (final CertificateEncodingException e) {
				CertUtil.log.error("Error extracting the information from certificate: " + certificate, e);
				continue;
			} catch (final CertificateParsingException e) {
				CertUtil.log.error("Subject Alternative Names Extension could not be parsed from certificate: " + certificate, e);
				continue;
			}

			if (certForEmail) {
				try {
					// Validity is checked against the current time. Expired or not yet valid
					// matches are logged and skipped, so only currently valid certificates can be
					// chosen.
					certificate.checkValidity();
					CertUtil.log.debug("Found valid certificate for email \"{}\": {}", email, certificate);

					// Among valid matches the one with the latest notAfter wins. On equal notAfter
					// the one met first in alias order stays.
					if (chosenCertificate != null) {
						if (certificate.getNotAfter().after(chosenCertificate.getNotAfter())) {
							chosenCertificate = certificate;
						}
					} else {
						chosenCertificate = certificate;
					}
				} catch (CertificateExpiredException | CertificateNotYetValidException e) {
					CertUtil.log.debug("Found invalid certificate for email \"{}\": {}", email, certificate);
				}
			}
		}

		// Logs null when no valid certificate matched the address.
		CertUtil.log.debug("Found certificate for email \"{}\": {}", email, chosenCertificate);

		return chosenCertificate;
	}

	/** Returns the certficate for a specific email address from a key store or null if no matching certificate was found.
	 *
	 * @param keyStore The keyStore from which the certificate should be extracted.
	 * @param email The email address from which the certificate should match.
	 * @return The certficate for a specific email address from a key store or null if no matching certificate was found.
	 * @throws KeyStoreException If the keyStore was not initialized or cannot be used because of internal errors.
	 * @throws CertificateException If the encoding of the certificate is broken or the Subject Alternative Names Extension could not be parsed.
	 */
	public static final X509Certificate getCertForEmail(final KeyStore keyStore, final String email) throws KeyStoreException, CertificateException {
		// There are no null checks and no validity check here. The first matching certificate in
		// alias order is returned, even if it is expired.
		final Enumeration<String> aliases = keyStore.aliases();

		while (aliases.hasMoreElements()) {
			final String alias = aliases.nextElement();
			final X509Certificate certificate = CertUtil.getCertForAlias(keyStore, alias);

			// The first parse or encoding error aborts the whole search instead of skipping that
			// alias.
			if (CertUtil.isCertForEmail(certificate, email)) { return certificate; }
		}

		return null;
	}

	/** Extracts the X509Certificate for a spefific alias out of a key store is such certificate exists.
	 *
	 * @param keyStore The keystore from which the certificate should be extracted from.
	 * @param alias The alias for which the certificate should be extracted from.
	 * @return The X509Certificate or null if no certificate exists for the spefified alias.
	 * @throws KeyStoreException
	 */
	private static final X509Certificate getCertForAlias(final KeyStore keyStore, final String alias) throws KeyStoreException {
		// A missing alias or a key entry without a certificate gives null, which falls into the
		// warning branch below.
		final Certificate cert = keyStore.getCertificate(alias);

		if (cert instanceof X509Certificate) {
			return (X509Certificate) cert;
		} else {
			CertUtil.log.warn("Certificate found for alias \"{}\" is not a X509Certificate. It will be skipped. Found certificate: {}", alias, cert);
			return null;
		}
	}

	/** Extracts all email addresses from a given certificates subject and subject alternative names.
	 *
	 * @param certificate The certificate from which the email addresses should be extracted from.
	 * @return An array of all email addresses available in the subject and subject alternative names of that certificate or an empty array if not a single one (or certificate is null) was found.
	 * @throws CertificateEncodingException If the encoding of the certificate is broken or the Subject Alternative Names Extension could not be parsed.
	 * @throws CertificateParsingException
	 */
	public static final String[] getEmails(final X509Certificate certificate) throws CertificateEncodingException, CertificateParsingException {
		// A null certificate gives an empty array, which lets callers pass the possibly null
		// result of getCertForAlias.
		if (certificate == null) { return new String[0]; }

		// The subject is re-encoded through the holder, so a broken encoding surfaces as
		// CertificateEncodingException.
		return getEmails(CertUtil.getSubject(certificate), certificate.getSubjectAlternativeNames());
	}

	/** Extracts all email addresses from a given certificates issuer and issuer alternative names.
	 *
	 * @param certificate The certificate from which the email addresses should be extracted from.
	 * @return An array of all email addresses available in the issuer and issuer alternative names of that certificate or an empty array if not a single one (or certificate is null) was found.
	 * @throws CertificateEncodingException If the encoding of the certificate is broken or the Subject Alternative Names Extension could not be parsed.
	 * @throws CertificateParsingException
	 */
	public static final String[] getIssuerEmails(final X509Certificate certificate) throws CertificateEncodingException, CertificateParsingException {
		if (certificate == null) { return new String[0]; }

		return getEmails(CertUtil.getIssuer(certificate), certificate.getIssuerAlternativeNames());
	}

	/** Helper method to parse emails out of the subject and the alternative names.
	 *
	 * @param name The name of the subject as X500Name.
	 * @param altNames The alternative names as collection.
	 * @return An array of all email addresses.
	 */
	private static final String[] getEmails(final X500Name name, final Collection<List<?>> altNames) {
		// The insertion order keeps the subject address first, then the alternative names in their
		// listed order. Duplicates are removed only on exact, case-sensitive equality.
		final Set<String> emails = new LinkedHashSet<>();

		/* Read subject name */
		if (name != null) {
			// Only the first email attribute of the name is read. Further E attributes are
			// ignored.
			final String email = CertUtil.getRDNValue(name, BCStyle.E);

			if (email != null) {
				emails.add(email);
			}
		}

		/* Read alternative names */
		if (altNames != null) {
			for (final Iterator<List<?>> iterator = altNames.iterator(); iterator.hasNext();) {
				final List<?> item = iterator.next();

				/* Fields:
				 * item.get(0) -> type (Integer)
				 * item.get(1) -> value (String or encoded byte[])
				 */
				final int type = (int) item.get(0);
				// For an email entry the value is a String, so toString yields the address itself.
				final Object value = item.get(1);

				// Type 1 is rfc822Name in the X.509 GeneralName numbering. All other name types,
				// such as DNS or URI, are ignored.
				if (type == GeneralName.rfc822Name && value != null) {
					emails.add(value.toString());
				}
			}
		}

		// The result is empty, never null, when nothing was found.
		return emails.toArray(new String[emails.size()]);
	}

	/** Validates if a certificate is intended for a given email address.
	 *
	 * @param certificate The certificate that should be checked.
	 * @param email The email address that should be checked.
	 * @return true if the certificate was issued to the spefiic email address.
	 * @throws CertificateEncodingException If the encoding of the certificate is broken or the Subject Alternative Names Extension could not be parsed.
	 * @throws CertificateParsingException
	 */
	public static final boolean isCertForEmail(final X509Certificate certificate, final String email) throws CertificateEncodingException, CertificateParsingException {
		if (email == null) { return false; }

		for (final String foundEmail : CertUtil.getEmails(certificate)) {
			if (email.equalsIgnoreCase(foundEmail)) { return true; }
		}

		return false;
	}

	/** Returns the issuer of the certificate as X500 Name.
	 *
	 * @param certificate The certificate from which the issuer should be extracted.
	 * @return The issuer as X500 Name.
	 * @throws CertificateEncodingException
	 */
	public static final X500Name getIssuer(final X509Certificate certificate) throws CertificateEncodingException {
		// A null certificate or a failed encoding throws here instead of returning null.
		final X509CertificateHolder holder = new JcaX509CertificateHolder(certificate);

		return holder.getIssuer();
	}

	/** Returns the subject of the certificate as X500 Name.
	 *
	 * @param certificate The certificate from which the subject should be extracted.
	 * @return The subject as X500 Name.
	 * @throws CertificateEncodingException
	 */
	public static final X500Name getSubject(final X509Certificate certificate) throws CertificateEncodingException {
		final X509CertificateHolder holder = new JcaX509CertificateHolder(certificate);

		return holder.getSubject();
	}

	/** Parses a slice out of a X500Name.
	 *
	 * @param name The X500Name from which a slice is needed.
	 * @param identifier The identifier of the slice that should be parsed.
	 * @return The value of the spefified slice or null if not existent.
	 */
	public static final String getRDNValue(final X500Name name, final ASN1ObjectIdentifier identifier) {
		// When several RDNs carry the identifier, only the first one is used. For a multi-valued
		// RDN only its first attribute is read.
		final RDN[] rdns = name.getRDNs(identifier);

		if (rdns.length == 0) { return null; }

		// toString on the ASN.1 value gives its string form, for example the plain address for an
		// email attribute.
		return rdns[0].getFirst().getValue().toString();
	}
}
