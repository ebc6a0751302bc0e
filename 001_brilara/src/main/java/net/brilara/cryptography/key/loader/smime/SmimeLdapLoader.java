/*
 * Fetches a user's S/MIME encryption certificate from an LDAP directory through an LdapConnector
 * and wraps it in an SmimeEncryptionKey. The search asks for the userCertificate and
 * userSMIMECertificate attributes, chosen by the searchCert and searchSmime flags. The connection
 * environment requests both attributes as binary. The userSMIMECertificate value is PKCS#7 signed
 * data, either raw or inside a MIME message depending on expectP7b, and it is tried first. The
 * plain userCertificate is tried only when that does not give a VALID key, and the better of the
 * two by compareTo is kept.
 */
package net.brilara.cryptography.key.loader.smime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.ALdapLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSException;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSSignedData;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.slf4j.Logger;

public class SmimeLdapLoader extends ALdapLoader<SmimeEncryptionKey> {

	private static final String BINARY_TRANSFER = "java.naming.ldap.attributes.binary";
	private static final String USER_SMIME_CERT = "userSMIMECertificate";
	private static final String USER_CERT = "userCertificate";

	/**
	 * Both attribute searches are on by default. expectP7b defaults to false, so unless it is set
	 * the userSMIMECertificate value is parsed as a MIME message.
	 */
	private boolean searchCert = true;
	private boolean searchSmime = true;
	private boolean expectP7b;

	public SmimeLdapLoader(final LdapConnector connector) {
		super(connector);
	}

	@Override
	protected SmimeEncryptionKey loadLdapKey(final String userFilter, final String email) throws Exception {
		// Look for user in LDAP
		final LdapConnector connector = getConnector();
		final List<Attributes> attrs = getAttributes(connector.getContext(),
				connector.getDn(),
				connector.applyFilter(userFilter),
				getFieldParameter(),
				userFilter);

		// Find public key in LDAP
		if (!attrs.isEmpty()) {
			Attribute userSmimeCertAttr = null;
			Attribute userCertAttr = null;
			for (final Attributes attributes : attrs) {
				final NamingEnumeration<String> ids = attributes.getIDs();
				while (ids.hasMoreElements()) {
					final String id = ids.nextElement();
					getLog().trace("Attribute ID: {}", id);
					// startsWith also matches IDs that carry a suffix after the attribute name.
					// When there are several result entries, the last match of each attribute
					// overwrites earlier ones.
					if (id.startsWith(USER_CERT)) {
						userCertAttr = attributes.get(id);
					} else if (id.startsWith(USER_SMIME_CERT)) {
						userSmimeCertAttr = attributes.get(id);
					}
				}
			}
			// At least one entry came back. If neither attribute was found, both arguments are
			// null and getPublicKey yields NOT_FOUND.
			return getPublicKey(userSmimeCertAttr, userCertAttr, userFilter, email);
		}
		return getValidityKey(EKeyValidity.NOT_FOUND);
	}

	@Override
	protected Map<String, String> createEnvironment() {
		// Extends the base environment. The JNDI binary-attributes property added below makes the
		// provider return the listed attributes as byte[] instead of String.
		final Map<String, String> env = super.createEnvironment();
		// Both attributes are transferred as binary (space separated list)
		env.put(BINARY_TRANSFER, USER_CERT + " " + USER_SMIME_CERT);
		return env;
	}

	private SmimeEncryptionKey getPublicKey(final Attribute userSmimeCertAttr,
			final Attribute userCertAttr,
			final String userFilter,
			final String email)
				throws NamingException {
		// NOT_FOUND is the result when both searches are disabled. The userCertificate lookup runs
		// only if the S/MIME search is off or did not give a VALID key.
		SmimeEncryptionKey key = getValidityKey(EKeyValidity.NOT_FOUND);
		if (isSearchSmime()) {
			key = getKeyFromUserSmimeCert(userSmimeCertAttr, userFilter, email);
		}
		if (isSearchCert() && (key.getKeyValidity() != EKeyValidity.VALID)) {
			final SmimeEncryptionKey otherKey = getKeyFromUserCert(userCertAttr, userFilter, email);
			// The key is replaced only when compareTo ranks the other key strictly ahead, so on a
			// tie the userSMIMECertificate result stays.
			if (otherKey.compareTo(key) < 0) {
				// Other key is better than key, so take the other one
				key = otherKey;
			}
		}
		return key;
	}

	private String[] getFieldParameter() {
		getLog().debug("Querying field {}: {}", USER_CERT, isSearchCert());
		getLog().debug("Querying field {}: {}", USER_SMIME_CERT, isSearchSmime());
		// The requested attributes follow the two flags. For example, searchCert true and
		// searchSmime false gives only userCertificate, and with both off the array is empty.
		if (isSearchCert()) {
			return isSearchSmime()
					? new String[]{USER_CERT, USER_SMIME_CERT}
					: new String[]{USER_CERT};
		} else {
			return isSearchSmime() ? new String[]{USER_SMIME_CERT} : new String[]{};
		}
	}

	private SmimeEncryptionKey getKeyFromUserSmimeCert(final Attribute attribute,
			final String userFilter,
			final String email)
				throws NamingException {
		InputStream is;
		final Logger log = getLog();
		// Attribute.get returns a single value, so only one value of a multi-valued attribute is
		// examined.
		if ((attribute != null) && (attribute.get() != null)) {
			log.debug("Retrieving data from {} attribute.", USER_SMIME_CERT);
			final byte[] bytes = asBytes(attribute.get());

			// Null means the value was neither byte[] nor String.
			if (bytes == null) {
				log.warn(
						"Wrong data format in {} attribute for user {} in LDAP. Expected String or bytes, but found: {}",
						USER_SMIME_CERT,
						userFilter,
						attribute.get().getClass().getName());
				return getValidityKey(EKeyValidity.ERROR);
			}

			// With expectP7b the bytes are the PKCS#7 data itself. Otherwise they are a MIME
			// message whose decoded body holds that data.
			if (isExpectP7b()) {
				log.debug("Expecting p7b format.");
				is = new ByteArrayInputStream(bytes);
			} else {
				log.debug("Expecting p7m format.");

				// Parse MIME message
				MimeMessage msg;
				try {
					// No mail Session is needed to parse a message from bytes, so null is passed.
					// getInputStream returns the body with its transfer encoding decoded.
					msg = new MimeMessage(null, new ByteArrayInputStream(bytes));
					is = msg.getInputStream();
				} catch (IOException | MessagingException e) {
					log.warn("Error loading S/MIME certificate for "
							+ userFilter
							+ " in LDAP. It appears that the stored content is not a properly formatted MIME message. Error message: "
							+ e.getMessage(),
							e);
					return getValidityKey(EKeyValidity.ERROR);
				}
			}

			// Load p7b/p7m
			log.debug("Email address to look for: <{}>", email);
			final JcaX509CertificateConverter converter = new JcaX509CertificateConverter()
					.setProvider(SecurityUtil.getProvider());
			try {
				final CMSSignedData signature = new CMSSignedData(is);
				final Store<X509CertificateHolder> certStore = signature.getCertificates();
				// getMatches(null) returns every certificate held in the signed data.
				final Collection<X509CertificateHolder> allHolders = certStore.getMatches(null);
				log.debug("Found {} certificate(s).", allHolders.size());
				// A lone certificate is used without checking its email address. With zero or
				// several certificates, one must match the email or the result is NOT_FOUND; for a
				// chain of user and CA certificates, the first one whose address matches is taken.
				if (allHolders.size() == 1) {
					// Only one certificate present
					final X509Certificate certificate = converter.getCertificate(allHolders.iterator().next());
					log.trace("Used certificate: {}", certificate);
					final SmimeEncryptionKey key = new SmimeEncryptionKey(certificate, email);

					// Set key source
					key.setKeySource(getKeySource());

					return key;
				} else {
					// More than one certificate present, look for matching certificate by email
					if (email != null) {
						for (final X509CertificateHolder holder : allHolders) {
							final X509Certificate certificate = converter.getCertificate(holder);
							log.trace("Found certificate: {}", certificate);
							if (SmimeUtil.isCertForEmail(certificate, email)) {
								log.debug("Using certificate with serial number: {}",
										SmimeUtil.getSerialNumber(certificate));
								final SmimeEncryptionKey key = new SmimeEncryptionKey(certificate, email);

								// Set key source
								key.setKeySource(getKeySource());

								return key;
							}
						}
					}
				}
				log.debug("Found no certificate matching email: <{}>", email);
			} catch (CMSException | CertificateException e) {
				log.warn("Error loading S/MIME certificate for "
						+ userFilter
						+ " in LDAP. It appears that the content is not a properly formatted p7 certificate or certificate chain. Error message: "
						+ e.getMessage(),
						e);
				return getValidityKey(EKeyValidity.ERROR);
			} finally {
				// The finally block closes the stream on every path out of the try, including the
				// successful returns above.
				try {
					is.close();
				} catch (final IOException e) {
					log.error(e.getMessage(), e);
				}
			}

			// No matching certificate found
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}

		// User attribute not set in LDAP
		log.debug("No data stored in {} attribute.", USER_SMIME_CERT);
		return getValidityKey(EKeyValidity.NOT_FOUND);
	}

	private SmimeEncryptionKey getKeyFromUserCert(final Attribute attribute,
			final String userFilter,
			final String email)
				throws NamingException {
		final Logger log = getLog();
		// The test uses size rather than get(), so an attribute with no values counts as missing
		// instead of making get() throw.
		if ((attribute != null) && (attribute.size() != 0)) {
			log.debug("Retrieving data from {} attribute.", attribute.getID());
			final byte[] bytes = asBytes(attribute.get());

			if (bytes == null) {
				log.warn("Wrong data format in {} attribute for user {} in LDAP. Expected String or bytes, but found: {}",
						USER_CERT,
						userFilter,
						attribute.get().getClass().getName());
				return getValidityKey(EKeyValidity.ERROR);
			}

			log.info("Found S/MIME certificate for {} in LDAP.", userFilter);
			try {
				// The value is a single encoded certificate rather than a PKCS#7 bundle, so
				// expectP7b does not apply here.
				final X509Certificate cert = SmimeUtil.createCertificate(bytes);
				log.trace("Found certificate: {}", cert);
				final SmimeEncryptionKey key = new SmimeEncryptionKey(cert, email);

				// Set key source
				key.setKeySource(getKeySource());

				return key;
			} catch (final CertificateException e) {
				log.warn("Error loading S/MIME certificate for "
						+ userFilter
						+ " in LDAP. Error message: "
						+ e.getMessage(),
						e);
				return getValidityKey(EKeyValidity.ERROR);
			}
		}

		// User attribute not set in LDAP
		log.debug("No data stored in {} attribute.", USER_CERT);
		return getValidityKey(EKeyValidity.NOT_FOUND);
	}

	/**
	 * byte[] arrives when the binary environment setting took effect, and a String is encoded with
	 * Constants.UTF8_CHARSET. Any other type gives null, which callers report as ERROR.
	 */
	private byte[] asBytes(final Object obj) {
		if (obj instanceof byte[]) {
			return (byte[]) obj;
		}
		if (obj instanceof String) {
			return ((String) obj).getBytes(Constants.UTF8_CHARSET);
		}
		return null;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.SMIME;
	}

	@Override
	protected SmimeEncryptionKey getValidityKey(final EKeyValidity validity) {
		return new SmimeEncryptionKey(validity, getKeySource());
	}

	public boolean isSearchCert() {
		return this.searchCert;
	}

	public void setSearchCert(final boolean searchCert) {
		this.searchCert = searchCert;
	}

	public boolean isSearchSmime() {
		return this.searchSmime;
	}

	public void setSearchSmime(final boolean searchSmime) {
		this.searchSmime = searchSmime;
	}

	public boolean isExpectP7b() {
		return this.expectP7b;
	}

	public void setExpectP7b(final boolean expectP7b) {
		this.expectP7b = expectP7b;
	}

	@Override
	public String toString() {
		return "SmimeLdapLoader [connector=" + getConnector() + ", searchCert=" + this.searchCert
				+ ", searchSmime=" + this.searchSmime
				+ ", expectP7b=" + this.expectP7b
				+ "]";
	}
}
