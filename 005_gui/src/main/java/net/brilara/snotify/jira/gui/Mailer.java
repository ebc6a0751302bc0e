/*
 * Holds the constants for the mail encryption settings and the one access point for the Bouncy
 * Castle JCA provider. All the property keys share one prefix, so they form one namespace. The two
 * enums name the allowed values for the priority and key-source settings. getProvider installs the
 * provider into java.security.Security on first use.
 */
package net.brilara.snotify.jira.gui;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;

import net.brilara.thirdparty.org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Property keys and shared constants for the mailer, plus access to the Bouncy
 * Castle security provider.
 */
public class Mailer {

	/**
	 * Every setting key below is built by appending to this prefix, so changing it renames all of
	 * them at once.
	 */
	private static final String PREFIX_PROP = "net.brilara.snotify.";

	public static final String EMAIL_SMIME_CERT_PROP = PREFIX_PROP + "email.smime.cert";

	public static final String EMAIL_SMIME_TIME_STAMP_PROP = PREFIX_PROP + "email.smime.timeStamp";

	public static final String EMAIL_SMIME_KEY_SOURCE_PROP = PREFIX_PROP + "email.smime.keySource";

	public static final String EMAIL_PGP_KEY_PROP = PREFIX_PROP + "email.pgp.key";

	public static final String EMAIL_PGP_KEY_ID_PROP = PREFIX_PROP + "email.pgp.key.id";

	public static final String EMAIL_PGP_TIME_STAMP_PROP = PREFIX_PROP + "email.pgp.timeStamp";

	public static final String EMAIL_PGP_KEY_SOURCE_PROP = PREFIX_PROP + "email.pgp.keySource";

	public static final String KEYSERVER_LOCATION_PROP = PREFIX_PROP + "pgp.keyserverLocation";

	public static final String KEYSTORE_LOCATION_PROP = PREFIX_PROP + "smime.keystoreLocation";

	public static final String KEYSTORE_PASSWORD_PROP = PREFIX_PROP + "smime.keystorePassword";

	public static final String EXPIRE_KEYS_TIMESTAMP = PREFIX_PROP + "mailer.expireKeys.timeStamp";

	public static final String ENCRYPTION_TYPE_PRIORITY_PROP = PREFIX_PROP + "mailer.encryptionTypePriority";

	public static final String ENCRYPTION_FAILURE_BEHAVIOR_PROP = PREFIX_PROP + "mailer.encryptionFailureBehavior";

	public static final String FREEZE_SNOTIFY_PROP = PREFIX_PROP + "mailer.freeze";

	public static final String DISABLE_SNOTIFY_PROP = PREFIX_PROP + "mailer.disable";

	public static final String ALLOW_PGP_PUBLIC_KEY_OVERWRITE_PROP = PREFIX_PROP + "pgp.key.allowUserOverwrite";

	public static final String ALLOW_SMIME_CERTIFICATE_OVERWRITE_PROP = PREFIX_PROP + "smime.cert.allowUserOverwrite";

	/**
	 * Keystore type name for the Bouncy Castle keystore format, as passed to KeyStore.getInstance.
	 */
	public static final String BOUNCY_CASTLE_KEYSTORE_TYPE = "BKS";

	/**
	 * Certificate type name as passed to CertificateFactory.getInstance.
	 */
	public static final String X509_FACTORY_KEY = "X.509";

	/**
	 * Charset as a name, for APIs that take a charset string; UTF8_CHARSET below is the same
	 * charset as an object.
	 */
	public static final String UTF8 = "UTF-8";

	/**
	 * When saved through the property utilities' setEnum, these constants are stored by name(), so
	 * a renamed constant no longer matches values already stored.
	 */
	public static enum EncryptionTypePriorityOption {
		PGP_ONLY, PGP_PREFERED, SMIME_ONLY, SMIME_PREFERED;
	}

	public static enum EncryptionKeySource {
		KEYSERVER, KEYSTORE, USER;
	}

	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	private static final Logger log = LoggerFactory.getLogger(Mailer.class);

	/**
	 * Returns the registered provider named "BRILARA-BC" or registers a new Bouncy Castle
	 * provider, so repeated calls do not add duplicates.
	 */
	public static final Provider getProvider() {
		// Security.getProvider returns null when no provider of that name is installed, and that
		// null is what triggers registration.
		Provider provider = Security.getProvider("BRILARA-BC");

		if (provider == null) {
			log.debug("Adding Bouncy Castle Provider to system security.");
			provider = new BouncyCastleProvider();
			// addProvider appends the provider at the lowest preference, so providers that are
			// already installed keep precedence.
			Security.addProvider(provider);
			log.debug("Added Bouncy Castle Provider to system security.");
		}

		return provider;
	}

}
