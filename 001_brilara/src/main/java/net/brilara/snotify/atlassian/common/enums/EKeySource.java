package net.brilara.snotify.atlassian.common.enums;

/**
 * Sources a cryptographic key can come from.
 */
public enum EKeySource {
	/**
	 * Where a key was obtained from.
	 */
	KEYSERVER, KEYSTORE, LDAP, EXTERNAL_LDAP, EMAIL, USER, UNKNOWN;
}
