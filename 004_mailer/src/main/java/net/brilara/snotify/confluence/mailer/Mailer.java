package net.brilara.snotify.confluence.mailer;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.user.preferences.UserPreferences;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.User;
import com.atlassian.user.search.SearchResult;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.jira.mailer.security.CertUtil;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.operator.OutputEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds, per recipient, either an S/MIME encrypted copy of a mail, an info mail or the original
 * mail, depending on the global S/Notify settings. The keystore and host name are read once, when
 * the instance is constructed.
 */
public class Mailer {
	
	/**
	 * Used For Storing and fetching the Global Settings
	 */
	private final BandanaManager settings;

	/**
	 * The property key prefix used to access the plugins settings
	 */
	private static final String PREFIX_PROP = "net.brilara.snotify.";
	/**
	 * The property key used to access the users exiting stored email certificate
	 */
	public static final String EMAIL_CERT_PROP = PREFIX_PROP + "email.smime.cert";
	/**
	 * The property key used to access the S/Notify settings for failed encryption handling
	 */
	public static final String EMAIL_ENCRYPTION_FAILURE_PROP = PREFIX_PROP + "email.encryptionFailure";
	/**
	 * The property key used to access the S/Notify settings for the location where the system should search for the certificate
	 */
	public static final String KEYSTORE_LOCATION_PROP = PREFIX_PROP + "certificate.keystoreLocation";
	/**
	 * The property key used to access the S/Notify settings for the keystore password
	 */
	public static final String KEYSTORE_PASSWORD_PROP = PREFIX_PROP + "certificate.keystorePassword";
	/**
	 * The property key used to access the S/Notify settings for the order in which  the keyatore and user certificates are 
	 * searched
	 */
	public static final String CERTIFICATE_LOCATION_PRIORITY_PROP = PREFIX_PROP + "certificate.locationPriority";
	/**
	 * The property key used to access the S/Notify settings for freezing the plugin functionality
	 */
	public static final String FREEZE_SNOTIFY_PROP = PREFIX_PROP + "mailer.freeze";
	/**
	 * The property key used to access the S/Notify settings for disabling the plugin functionality
	 */
	public static final String DISABLE_SNOTIFY_PROP = PREFIX_PROP + "mailer.disable";

	/**
	 * The B-C KeyStore Type
	 */
	public static final String BOUNCY_CASTLE_KEYSTORE_TYPE = "BKS";

	/**
	 * The crypto provider with the algorithms
	 */
	private final Provider provider;
	/**
	 * Specifies the options for the case encryption fails
	 */
	public enum EncryptionFailureOption {
		ALLOW,  // email is send unencrypted
		REPORT,  // email is send unencrypted, but the content is replaced with an information text
		BLOCK  // email is not send at all
	}

	/**
	 * Specifies where the encryption certificate is searched first
	 */
	public enum CertificateLocationPriorityOption {
		KEYSTORE,  // Search in keystore first, then in user profiles
		USERSETTINGS  // Search in user profiles first, then in the keystore
	}

	/**
	 * Name of the UTF-8 Character Set
	 */
	public static final String UTF8 =  "UTF-8";
	/**
	 * The UTF-8 Character Set
	 */
	public static final Charset UTF8_CHARSET = Charset.forName(UTF8);

	/**
	 * Mail Header Entries which should not be copied when copying all existing entries to the new email.
	 *
	 */
	private static final String[] SPECIAL_HEADERS = {"MIME-Version", "Content-Type", "Content-Transfer-Encoding"};

	/**
	 * The text of the info email sent instead of the original one when encryption fails and REPORT is configured.
	 */
	private static final String INFO_MESSAGE = "Message could not be encrypted. Please contact your Jira administrator.";

	/**
	 * A Mail Header Property to identify the message for the end user - good for debugging
	 */
	private static final String XENCRYPTED_MAIL_PROPERTY = "X-Encrypted";
	/**
	 * A Mail Header Value to identify the message for the end user - good for debugging
	 */
	private static final String XENCRYPTED_MAIL_VALUE = "by S/Notify at {0}";

	/**
	 * Suffix of the settings key for storing whether the value exists in the database
	 */
	private static final String SETTINGS_STRING_EXISTS = ".exists";
	/**
	 * Suffix of the settings key for storing the number of pages used to store the certificate as a text in the database
	 */
	private static final String SETTINGS_STRING_PAGES = ".pages";
	/**
	 * Prefix of the settings key for accessing the settings page in the database
	 */
	private static final String SETTINGS_STRING_PAGE = ".page.";
	
	private static final Logger log = LoggerFactory.getLogger(Mailer.class);

	/**
	 * The host name of the confluence instance
	 */
	private final String hostName;

	/**
	 * The local keystore
	 */
	private final KeyStore keyStore;

	/**
	 * Reads a string from the user settings
	 * @param prefs the application user settings
	 * @param key the base key of the value
	 * @return the read string
	 */
	private static final String loadString(final UserPreferences prefs, final String key) {
		if (prefs == null || key == null) {
			return null;
		}
		if (!prefs.getBoolean(key + SETTINGS_STRING_EXISTS)) {
			return null;
		}
		// The page count is stored as a long and cast to int. With no pages key the count should
		// be 0, which yields an empty string, and that is treated like a missing certificate.
		final int pages = (int) prefs.getLong(key + SETTINGS_STRING_PAGES);
		// The capacity assumes pages of about 255 characters, so three pages reserve 765
		// characters. It only sizes the buffer; longer pages still append correctly.
		final StringBuilder builder = new StringBuilder(255 * pages);
		for (int ii = 0; ii < pages; ++ii) {
			// Pages are joined in index order from 0 to pages-1. A missing page is appended as
			// "null" by StringBuilder and so corrupts the Base64 text.
			final String page = prefs.getString(key + SETTINGS_STRING_PAGE + ii);
			builder.append(page);
		}
		return builder.toString();
	}

	/**
	 * Searches for a certificate for an email address in the users S/MIME Certificate Settings
	 * @param email the email address to search for
	 * @return the certificate or null if no certificate was found
	 * @throws CertificateException in case that a certificate was found but was invalid or no valid certificate could be extracted.
	 */
	private static X509Certificate getUserCertForEmail(final String email) throws CertificateException {
		final UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
		final SearchResult<User> users = userAccessor.getUsersByEmail(email);
		// Several users can share one email address. The first user whose stored certificate is
		// non-empty wins, and later users are not looked at.
		final Iterator<User> iterator = users.pager().iterator();
		while (iterator.hasNext()) {
			final User next = iterator.next();
			final ConfluenceUserPreferences prefs = userAccessor.getConfluenceUserPreferences(next);
			final String base64Cert = loadString(prefs.getWrappedPreferences(), EMAIL_CERT_PROP);
			if (base64Cert == null || base64Cert.isEmpty()) {
				continue;
			}
			final byte[] cert = Base64.decodeBase64(base64Cert.getBytes(UTF8_CHARSET));
			log.debug("Using certificate of user {} for encrypting email to \"{}\".", next.getFullName(), email);
			final X509Certificate certificate = CertUtil.createCertificate(cert);
			// An expired or not-yet-valid certificate throws here instead of falling through to
			// the next user, so the whole user lookup fails for this address.
			certificate.checkValidity();
			return certificate;
		}
		return null;
	}

	/**
	 * Searches for a certificate for ann email address in the provided keystore
	 * @param email the email address to search for
	 * @param keyStore the keystore to search in
	 * @return the certificate or null if no certificate was found
	 */
	private static X509Certificate getKeystoreCertForEmail(final String email, final KeyStore keyStore) {
		return CertUtil.getCertForEmail(keyStore, email);
	}

	/**
	 * Loads the keystore
	 * @param location the keystore location string
	 * @param password the keystore password
	 * @param provider the Crypto provider to be used
	 * @throws KeyStoreException in case of an error accessing the keystore
	 * @throws NoSuchAlgorithmException if the used cerificate algorithm is not valid
	 * @throws CertificateException in case that a certificate from the keystore was invalid or no valid certificate could be extracted.
	 * @throws IOException in case of an error while reading a certificate from the keystore data
	 */
	private static KeyStore loadKeyStore(final String location, final String password, final Provider provider) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		if (location == null || location.isEmpty()) {
			log.debug("No location given. No keystore loaded.");
			return null;
		}
		// The location is already known to be non-empty at this point, so only a null provider can
		// stop the load here.
		if (provider == null || location.isEmpty()) {
			log.debug("No provider given. No keystore loaded.");
			return null;
		}
		final KeyStore ks = KeyStore.getInstance(BOUNCY_CASTLE_KEYSTORE_TYPE, provider);
		log.debug("Loading keystore from location: {}", location);
		try (final BufferedInputStream in = new BufferedInputStream(new FileInputStream(location))) {
			// A null password loads the keystore without an integrity check, as KeyStore.load
			// allows.
			ks.load(in, password == null ? null : password.toCharArray());
			log.debug("Loaded keystore from location \"{}\" succesfully.", location);
		}
		return ks;
	}

	/**
	 * The constructor retrieving the Confluence BandanaManager
	 */
	public Mailer() {
		this.settings = ComponentLocator.getComponent(BandanaManager.class);
		this.provider = SecurityUtil.getProvider();
		// A failed or unconfigured keystore leaves this null. Keystore lookups then depend on
		// CertUtil handling a null keystore.
		this.keyStore = loadKeyStore();
		// The host name is resolved once here and reused in the X-Encrypted header of every
		// encrypted mail.
		this.hostName = getHostName();
	}

	/**
	 * Loads the keystore from the location set up in the S/Notify settings using the password stored in the keystore setting of S/Notify
	 * @return the resulting keystore or null, if no keystore could be created
	 */
	private KeyStore loadKeyStore() {
		final String location = getStringValue(KEYSTORE_LOCATION_PROP);
		final String password = getStringValue(KEYSTORE_PASSWORD_PROP);
		try {
			return loadKeyStore(location, password, provider);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			log.error("Could not load keystore from location: " + location, e);
			return null;
		}
	}
	
	/**
	 * Returns the messages to be send out. The list can contain 0 up to n messages.
	 * @param session the session used to send out the email (needed to create the new encrypted email)
	 * @param message the original email
	 * @param addresses the original list of email addresses (for each address at most 1 individual email message will be created by the mailer)
	 * @return a list of MessageAndAddress objects that hold an encrypted version of the original email for one email address. The original address corresponds to the index
	 * of the message. Often this is just a 1:1 correspondence between addresses and messages, but in some cases addresses may be dropped (for example if
	 * no encryption certificate is found), so the messages list can be shorter, or the message might contain info messages instead of the original message.
	 */
	public MessageAndAddress[] getMessages(final Session session, final Message message, final Address[] addresses) {
		// When disabled, every address gets the unchanged original message, and the failure option
		// is never consulted.
		final boolean disabled = getBoolValue(DISABLE_SNOTIFY_PROP);
		if (disabled) {
			// S/Notify disabled - return original emails
			final MessageAndAddress[] result = new MessageAndAddress[addresses.length];
			for (int ii = 0; ii < result.length; ++ii) {
				result[ii] = new MessageAndAddress(message, addresses[ii]);
			}
			return result;
		}

		final EncryptionFailureOption encryptionFailure = getEncryptionFailureOption();
		final CertificateLocationPriorityOption locationPriority = getCertificateLocationPriorityOption();
		// Use local variable in order to not burden the propperty store too much:
		final boolean frozen = getBoolValue(FREEZE_SNOTIFY_PROP);

		// Limits the licensing error to one log entry per call, however many recipients there are.
		boolean licenseErrorReported = false;
		final List<MessageAndAddress> result = new ArrayList<>();
		for (final Address address : addresses) {
			final MessageAndAddress messageAndAddress = new MessageAndAddress();
			messageAndAddress.address = address;
			// Starts out as the original message, which is what gets sent under ALLOW when
			// encryption fails.
			messageAndAddress.message = message;
			boolean successfulEncryption = false;
			if (frozen) {
				// S/Notify is frozen - do not encrypt emails, handle them as a failed encryption attempt:
				if (!licenseErrorReported) {
					// Only print error once, otherwise too many errors might occur
					log.error("Could not encrypt email due to licensing error in S/Notify. Handling unencrypted email as: " + encryptionFailure);
					licenseErrorReported = true;
				}
			} else if (message instanceof MimeMessage) {
				// S/Notify not frozen - try to encrypt:
				final X509Certificate cert = getCertificate(address, locationPriority);
				if (cert != null) {
					try {
						messageAndAddress.message = encrypt(session, cert, (MimeMessage) message, address);
						successfulEncryption = true;
					} catch (Exception e) {
						log.error("Error encrypting email for address " + address + ": " + e.getMessage(), e);
					}
				} else {
					// No certificate found, no encryption possible -> email will be send, or not, depending on configuration
					if (encryptionFailure != EncryptionFailureOption.ALLOW) {
						log.warn("No public certificate found to encrypt email for: {}", address);
					}
				}
			} else {
				// The email is not a MIME mail at all and can't be encrypted
				log.error("Can't encrypt email, because it is not a MIME Email but: " + message.getClass().getCanonicalName());
			}

			// On failure, REPORT replaces the body with an info text and BLOCK drops the
			// recipient. Because of that the result can be shorter than addresses, and its indexes
			// no longer line up with them.
			if (!successfulEncryption && encryptionFailure != EncryptionFailureOption.ALLOW) {
				// there was an error:
				if (encryptionFailure == EncryptionFailureOption.REPORT) {
					// send report instead of message:
					try {
						messageAndAddress.message = createInfoMessage(session, message);
						// If the info message cannot be built, the recipient is dropped, exactly
						// as under BLOCK.
						result.add(messageAndAddress);
					} catch (MessagingException e) {
						log.error("Error creating info email for email address " + address + ": " + e.getMessage(), e);
					}
				}
			} else {
				result.add(messageAndAddress);
			}
		}
		return result.toArray(new MessageAndAddress[result.size()]);
	}

	/**
	 * Returns a certificate for the given email address. Both certificates in the keystore as well as user profiles with S/Mime certificates are searched for a valid certificate.
	 * @param address email address of the receipient, used to identify the correct certificate used for encryption
	 * @param locationPriority specifies whether keystore or user certificates are checked first
	 * @return a certificate corresponding to the email address, or null, if no certificate was found.
	 */
	private X509Certificate getCertificate(final Address address, final CertificateLocationPriorityOption locationPriority) {
		// Only the bare email address is matched, without a personal name such as "Name <a@b>".
		final String email = ((InternetAddress) address).getAddress();

		X509Certificate cert = null;
		// KEYSTORE order is keystore then user profile. Every other value, including null,
		// searches the user profile first and the keystore afterwards.
		if (locationPriority == CertificateLocationPriorityOption.KEYSTORE) {
			cert = getKeystoreCert(email);
		}
		if (cert == null) {
			cert = getUserCert(email);
		}
		if (cert == null && locationPriority != CertificateLocationPriorityOption.KEYSTORE) {
			cert = getKeystoreCert(email);
		}
		return cert;
	}

	/**
	 * Searches and returns the certificate of the email address in the local keystore.
	 * @param email the email address to search for
	 * @return the certificate or null, if no certificate was found
	 */
	private X509Certificate getKeystoreCert(final String email) {
		return getKeystoreCertForEmail(email, keyStore);
	}

	/**
	 * Searches and returns the certificate of the email address in the user settings of confluence.
	 * @param email the email address to search for
	 * @return the certificate or null, if no certificate was found
	 */
	private X509Certificate getUserCert(final String email) {
		try {
			return getUserCertForEmail(email);
		} catch (CertificateException e) {
			log.error("Error getting user certificate for email address " + email + ": " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns which way of problem handling was configured for the case that encryption fails
	 * @return the configured problem handling option, defaults to ALLOW, if no options was found
	 */
	private EncryptionFailureOption getEncryptionFailureOption() {
		EncryptionFailureOption encryptionFailure = EncryptionFailureOption.ALLOW;
		final String encryptionFailureProp = getStringValue(EMAIL_ENCRYPTION_FAILURE_PROP);
		if (encryptionFailureProp != null) {
			try {
				// valueOf is case-sensitive and must match the enum constant name exactly.
				// Anything else keeps the ALLOW default.
				encryptionFailure = EncryptionFailureOption.valueOf(encryptionFailureProp);
			} catch (IllegalArgumentException e) {
				log.warn("Unknwon value for 'Encryption Failure' found. Value found was '" + encryptionFailureProp + "'. Default 'ALLOW' was used. Please go to S/Notify admin settings and select proper value.", e);
			}
		}
		return encryptionFailure;
	}

	/**
	 * Returns where the certificate is searched first
	 * @return the configured location priority, defaults to KEYSTORE, if no options was found
	 */
	private CertificateLocationPriorityOption getCertificateLocationPriorityOption() {
		CertificateLocationPriorityOption certificateLocationPriority = CertificateLocationPriorityOption.KEYSTORE;
		final String locationPriorityProp = getStringValue(CERTIFICATE_LOCATION_PRIORITY_PROP);
		if (locationPriorityProp != null) {
			try {
				certificateLocationPriority = CertificateLocationPriorityOption.valueOf(locationPriorityProp);
			} catch (IllegalArgumentException e) {
				log.warn("Unknwon value for 'Priority' found. Value found was '" + locationPriorityProp + "'. Default 'KEYSTORE' was used. Please go to S/Notify admin settings and select proper value.", e);
			}
		}
		return certificateLocationPriority;
	}
	
	/**
	 * Creates a MIME Email which is the result of the email encryption
	 * @param session the session used to send out the email (needed to create the new encrypted email)
	 * @param cert the certificate of the email receipient
	 * @param origMsg the original (unsecured) email
	 * @param address the address of the email receipient
	 * @return the created encrypted email
	 * @throws MessagingException if any error happens during email processing
	 * @throws SMIMEException if an error occurs when adding the necessary EncrypoedDataGenerator objects
	 * @throws CertificateEncodingException if there is an issue with the passed in certificate
	 * @throws CMSException if there is an error processing the body parts
	 * @throws IOException if an exception occurs when parsing the original content of the email
	 */
	private Message encrypt(final Session session, final X509Certificate cert, final MimeMessage origMsg, final Address address) throws MessagingException, SMIMEException, IOException, CertificateEncodingException, CMSException {
		
		log.debug("Encrypting email to \"{}\" with certificate: {}", address, cert);
		if (log.isDebugEnabled()) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			origMsg.writeTo(baos);
			log.debug("Original email:\n{}\n", baos.toString());
		}
		
		final SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
		// The recipient certificate's public key wraps the symmetric content key, so only the
		// holder of the matching private key can decrypt.
		final JceKeyTransRecipientInfoGenerator infoGenerator = new JceKeyTransRecipientInfoGenerator(cert);
		gen.addRecipientInfoGenerator(infoGenerator);

		// encrypt with AES_256 if possible, fall back to AES_128 on an "Illegal key size" error:
		OutputEncryptor encryptor;
		try {
			log.debug("Using AES256_CBC algorithm for encryption.");
			encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(provider).build();
		} catch (CMSException e) {
			// Only the "Illegal key size" failure from restricted JCE policies falls back to
			// AES-128. Any other CMSException is rethrown. A null exception message here would
			// throw a NullPointerException.
			if (e.getMessage().contains("Illegal key size")) {
				log.debug(e.getMessage(), e);
				log.warn("\"Java Cryptography Extension (JCE) Unlimited Strength\" is not installed on this machine. AES256_CBC encryption standard can not be used. Using fallback AES128_CBC encryption algorithm.");
				encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(provider).build();
			} else {
				throw e;
			}
		}

		// The whole original MIME message, headers included, becomes the encrypted body part.
		final MimeBodyPart encryptedBody = gen.generate(origMsg, encryptor);
		
		if (log.isDebugEnabled()) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			encryptedBody.writeTo(baos);
			log.debug("Encrypted body:\n{}\n", baos.toString());
		}
		
		/**
		 * The mail is encrypted now, but the headers are not. Create a new mail containing the same headers and 
		 * the encrypted body to replace the original email. Do not copy the mime and content information, because this is
		 * handled by setting the whole content once the Mail is created.
		 */
		final MimeMessage msg = new MimeMessage(session);

		// MIME-Version and the content headers are left out because setContent and saveChanges
		// below write new ones for the enveloped content. Copying them would produce duplicate or
		// conflicting headers.
		final Enumeration<String> copyHeaders = origMsg.getNonMatchingHeaderLines(SPECIAL_HEADERS);
		while (copyHeaders.hasMoreElements()) {
			msg.addHeaderLine(copyHeaders.nextElement());
		}
		// For example, a host "wiki01" gives "X-Encrypted: by S/Notify at wiki01".
		msg.addHeader(XENCRYPTED_MAIL_PROPERTY, MessageFormat.format(XENCRYPTED_MAIL_VALUE, hostName));

		// set the content and content type that we created
		msg.setContent(encryptedBody.getContent(), encryptedBody.getContentType());
		// saveChanges writes the final MIME headers, such as Content-Type and Message-ID, before
		// the message is sent.
		msg.saveChanges();
		
		if (log.isDebugEnabled()) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			msg.writeTo(baos);
			log.debug("Final email:\n{}\n", baos.toString());
		}
		
		log.debug("Encrypting email to \"{}\" succesfully finished.", address);
		return msg;
	}

	/**
	 * Creates a MIME email message that replaces the original one, when an error during the encryption prevents the
	 * original information to be send by mail, but the receiver of the message should be notified about that he can't receive the original notification
	 * @param session the session used to send out the email (needed to create the new encrypted email)
	 * @param origMsg the original (unsecured) mail
	 * @return an email containing the same headers as the original one, but the message replaced by an info about missing encryption
	 * @throws MessagingException if any error happens during email processing
	 */
	private Message createInfoMessage(final Session session, final Message origMsg) throws MessagingException {
		log.debug("Creating info message.");
		final MimeMessage message = new MimeMessage(session);
		// Unlike encrypt, every header is copied, including the original Content-Type. setText
		// below then overwrites the content headers with text/plain in UTF-8.
		final Enumeration<Header> headers = origMsg.getAllHeaders();
		log.debug("Copying headers from original message.");
		while (headers.hasMoreElements()) {
			final Header header = headers.nextElement();
			message.addHeader(header.getName(), header.getValue());
			log.debug(header.toString());
		}
		log.debug("Copying headers from original message finished.");

		message.setText(INFO_MESSAGE, UTF8);
		
		return message;
	}
	
	/**
	 * Returns the host name of the current machine
	 * @return the machines host name or "<Unknown>" if the host name could not be retrieved.
	 */
	private String getHostName() {
		// Try getting host name via network api:
		try {
			final String result = InetAddress.getLocalHost().getHostName();
			if (result != null && !result.isEmpty()) {
				return result;
			}
		} catch (UnknownHostException e) {
			// The network information is not available -> this is unusual -> log stack trace
			log.debug("Could not retrieve host name.", e);
		}
		// Didn't work: try to get from environment variables:
		try {
			// COMPUTERNAME is set on Windows and HOSTNAME on many Unix shells. Either one is used
			// as it stands, even if it is empty.
			String host = System.getenv("COMPUTERNAME");
			if (host != null) {
				return host;
			}
			host = System.getenv("HOSTNAME");
			if (host != null) {
				return host;
			}
		} catch (SecurityException e) {
			log.debug("Could not retrieve host name from environment properties.", e);
		}
		return "<Unknown>";
	}

	/**
	 * Retrieves the local string value with the given key from the confluence plugin settings
	 * @param key the key of the setting
	 * @return the save value or null, if no value is found.
	 */
	private String getStringValue(final String key) {
		// This cast throws ClassCastException if something other than a String is stored under the
		// key.
		return (String) this.settings.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
	}

	/**
	 * Retrieves the local boolean value with the given key from the confluence plugin settings
	 * @param key the key of the setting
	 * @return the save value or false, if no value is found.
	 */
	private boolean getBoolValue(final String key) {
		final Boolean bool = (Boolean) this.settings.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
		// A missing or null setting counts as false.
		return bool != null && bool.booleanValue();
	}
	
}
