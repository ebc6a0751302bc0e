/*
 * Lists each stored setting as a constant with its scope, its short name, the Java type its value
 * is read as and the value used when nothing is stored. getKey turns the short name into the full
 * storage key by adding a fixed prefix. getProperty finds only tweak constants, by their short
 * name, for the extended settings page.
 */
package net.brilara.snotify.atlassian.common;

import java.util.Arrays;
import java.util.Optional;

import net.brilara.cryptography.enums.EEncryptionFailureBehavior;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;

/**
 * The stored settings of Security: the key under which each is stored, its scope, its value type
 * and the value read when nothing is stored.
 */
public enum EProperty {

	// Global settings
	GUI_KEY(EPropertyType.GLOBAL, "gui.key", String.class, null),
	GUI_VERSION(EPropertyType.GLOBAL, "gui.version", String.class, null),
	MAILER_VERSION(EPropertyType.GLOBAL, "mailer.version", String.class, null),
	DEV_MODE(EPropertyType.GLOBAL, "dev.mode", Boolean.class, Boolean.FALSE),
	/**
	 * LITE_MODE defaults to TRUE, unlike most flags here, so it reads as on until a value is
	 * stored.
	 */
	LITE_MODE(EPropertyType.GLOBAL, "lite.mode", Boolean.class, Boolean.TRUE),
	DISABLE_SNOTIFY(EPropertyType.GLOBAL, "mailer.disable", Boolean.class, Boolean.FALSE),
	/**
	 * FREEZE_SNOTIFY also defaults to TRUE, so it reads as frozen until a value is stored.
	 */
	FREEZE_SNOTIFY(EPropertyType.GLOBAL, "mailer.freeze", Boolean.class, Boolean.TRUE),
	/**
	 * Enum settings are typed by their enum class; SMIME_PREFERRED is used when nothing is stored.
	 */
	ENCRYPTION_TYPE_PRIORITY(EPropertyType.GLOBAL, "mailer.encryptionTypePriority", EEncryptionTypePriority.class,
			EEncryptionTypePriority.SMIME_PREFERRED),
	ENCRYPTION_FAILURE_BEHAVIOR(EPropertyType.GLOBAL, "mailer.encryptionFailureBehavior",
			EEncryptionFailureBehavior.class, EEncryptionFailureBehavior.REPORT),
	SUBJECT_PROTECTION(EPropertyType.GLOBAL, "mailer.subjectProtection", Boolean.class, Boolean.FALSE),
	SIGNING_ENABLED(EPropertyType.GLOBAL, "mailer.signing.enabled", Boolean.class, Boolean.FALSE),
	SIGNING_SMIME_OPAQUE(EPropertyType.GLOBAL, "mailer.signing.smime.opaque", Boolean.class, Boolean.FALSE),
	ALLOW_PASSWORD_RESET_MAIL(EPropertyType.GLOBAL, "mailer.allowPasswordResetMail", Boolean.class, Boolean.FALSE),
	WHITELIST_USER_GROUP(EPropertyType.GLOBAL, "mailer.whitelistUserGroup", String.class, null),
	AMBIGUOUS_PROJECT_ENCRYPTION_STATE(EPropertyType.GLOBAL, "project.encryptionState.ambiguous", Boolean.class,
			Boolean.FALSE),
	NO_PROJECT_ENCRYPTION_STATE(EPropertyType.GLOBAL, "project.encryptionState.none", Boolean.class, Boolean.FALSE),
	/**
	 * These timestamps are Long with a null default, so readers must handle null before a value is
	 * first written.
	 */
	EXPIRE_KEYS_PRIVATE_TIMESTAMP(EPropertyType.GLOBAL, "mailer.expireKeys.private.timeStamp", Long.class, null),
	EXPIRE_KEYS_PUBLIC_TIMESTAMP(EPropertyType.GLOBAL, "mailer.expireKeys.public.timeStamp", Long.class, null),
	PRIVATE_SMIME_KEYSTORE_LOCATION(EPropertyType.GLOBAL, "smime.private.keystoreLocation", String.class, null),
	/**
	 * Passwords are typed char[] rather than String and have no default.
	 */
	PRIVATE_SMIME_KEY_PASSWORD(EPropertyType.GLOBAL, "smime.private.keyPassword", char[].class, null),
	PRIVATE_PGP_KEYSTORE_LOCATION(EPropertyType.GLOBAL, "pgp.private.keystoreLocation", String.class, null),
	PRIVATE_PGP_KEY_PASSWORD(EPropertyType.GLOBAL, "pgp.private.keyPassword", char[].class, null),
	PUBLIC_KEYSTORE_SMIME_LOCATION(EPropertyType.GLOBAL, "smime.keystoreLocation", String.class, null),
	/**
	 * The key store types have defaults, BKS for S/MIME and KEYRING for PGP, while the locations
	 * have none.
	 */
	PUBLIC_KEYSTORE_SMIME_TYPE(EPropertyType.GLOBAL, "smime.keystoreType", String.class, "BKS"),
	PUBLIC_KEYSTORE_PGP_LOCATION(EPropertyType.GLOBAL, "pgp.keystoreLocation", String.class, null),
	PUBLIC_KEYSTORE_PGP_TYPE(EPropertyType.GLOBAL, "pgp.keystoreType", String.class, "KEYRING"),
	PUBLIC_KEYSERVER_PGP_LOCATION(EPropertyType.GLOBAL, "pgp.keyserverLocation", String.class, null),
	ALLOW_SMIME_CERTIFICATE_OVERWRITE(EPropertyType.GLOBAL, "smime.cert.allowUserOverwrite", Boolean.class,
			Boolean.FALSE),
	ALLOW_PGP_PUBLIC_KEY_OVERWRITE(EPropertyType.GLOBAL, "pgp.key.allowUserOverwrite", Boolean.class, Boolean.FALSE),
	USER_DIRECTORY_LDAP_QUERY_SMIME(EPropertyType.GLOBAL, "smime.userDirectory.query", Boolean.class, Boolean.FALSE),

	// The external LDAP server holding public S/MIME certificates
	SMIME_PUBLIC_LDAP_HOST(EPropertyType.GLOBAL, "smime.ldap.host", String.class, null),
	/**
	 * Port and SSL are stored as strings, not as a number and a boolean, so readers have to parse
	 * them.
	 */
	SMIME_PUBLIC_LDAP_PORT(EPropertyType.GLOBAL, "smime.ldap.port", String.class, null),
	SMIME_PUBLIC_LDAP_SSL(EPropertyType.GLOBAL, "smime.ldap.ssl", String.class, null),
	SMIME_PUBLIC_LDAP_BASE_DN(EPropertyType.GLOBAL, "smime.ldap.baseDn", String.class, null),
	SMIME_PUBLIC_LDAP_BIND_DN(EPropertyType.GLOBAL, "smime.ldap.bindDn", String.class, null),
	SMIME_PUBLIC_LDAP_BIND_PASSWORD(EPropertyType.GLOBAL, "smime.ldap.bindPassword", char[].class, null),
	SMIME_PUBLIC_LDAP_MAIL_ATTR(EPropertyType.GLOBAL, "smime.ldap.mailAttribute", String.class, null),

	// Tweaks, set by name on the extended settings page
	TWEAK_OVERVIEW(EPropertyType.GLOBAL, "tweak.overview", String.class, null),
	/**
	 * Tweak constants must keep the TWEAK_ prefix in their constant name, because getProperty
	 * finds tweaks by that prefix as well as by their short name.
	 */
	TWEAK_EXPECT_P7B_IN_LDAP(EPropertyType.GLOBAL, "tweak.expectP7bInLdap", Boolean.class, Boolean.FALSE),
	TWEAK_EXTERNAL_LDAP_INSECURE(EPropertyType.GLOBAL, "tweak.externalLdapInsecure", Boolean.class, Boolean.FALSE),
	TWEAK_USER_DIRECTORY_INSECURE(EPropertyType.GLOBAL, "tweak.userDirectoryInsecure", Boolean.class, Boolean.FALSE),
	TWEAK_LDAP_CONTEXT_REFERRAL(EPropertyType.GLOBAL, "tweak.ldapContextReferral", String.class, null),

	// User settings
	EMAIL_SMIME_CERT(EPropertyType.USER, "email.smime.cert", byte[].class, null),
	EMAIL_SMIME_TIME_STAMP(EPropertyType.USER, "email.smime.timeStamp", Long.class, null),
	/**
	 * The key source of a user's key is stored as an EKeySource value; a null default means no
	 * source is recorded.
	 */
	EMAIL_SMIME_KEY_SOURCE(EPropertyType.USER, "email.smime.keySource", EKeySource.class, null),
	EMAIL_PGP_KEY(EPropertyType.USER, "email.pgp.key", byte[].class, null),
	EMAIL_PGP_KEY_ID(EPropertyType.USER, "email.pgp.key.id", Long.class, null),
	EMAIL_PGP_TIME_STAMP(EPropertyType.USER, "email.pgp.timeStamp", Long.class, null),
	EMAIL_PGP_KEY_SOURCE(EPropertyType.USER, "email.pgp.keySource", EKeySource.class, null);

	/** Scope of a stored setting. */
	public enum EPropertyType {
		GLOBAL, USER, PROJECT
	}

	/**
	 * getKey prepends this, so the short name "gui.key" is stored under
	 * "net.brilara.snotify.gui.key".
	 */
	private static final String PREFIX = "net.brilara.snotify.";

	private final EPropertyType propType;
	/**
	 * The short name without the prefix; getProperty compares its argument with this field, while
	 * name() gives the constant name.
	 */
	private final String name;
	private final Class<?> type;
	/**
	 * May be null, and callers get it back unchanged from getDefaultValue.
	 */
	private final Object defaultValue;

	EProperty(final EPropertyType propType, final String name, final Class<?> type, final Object defaultValue) {
		this.propType = propType;
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	/**
	 * Finds a tweak by its name, e.g. {@code "tweak.expectP7bInLdap"}. The overview of the set tweaks
	 * is no tweak itself and is never found.
	 */
	public static Optional<EProperty> getProperty(final String name) {
		// Both tests must hold: the constant name starts with TWEAK_ and the short name equals the
		// argument. So "tweak.expectP7bInLdap" finds TWEAK_EXPECT_P7B_IN_LDAP, while "dev.mode",
		// the full prefixed key or null give an empty result.
		return Arrays.stream(values())
				.filter(p -> p != TWEAK_OVERVIEW && p.name().startsWith("TWEAK_") && p.name.equals(name))
				.findFirst();
	}

	public String getKey() {
		return PREFIX + name;
	}

	public EPropertyType getPropType() {
		return propType;
	}

	public Class<?> getType() {
		return type;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
