package net.brilara.cryptography.enums;

/**
 * Sources a cryptographic key can come from.
 */
public enum EKeySource {
	/**
	 * Where a key was obtained from.
	 */
	KEYSERVER, KEYSTORE, LDAP, EXTERNAL_LDAP, STANDARD_LDAP, ATLASSIAN_DIRECTORY, EMAIL, USER, UNKNOWN;
}
