package net.brilara.snotify.atlassian.common.enums;

/**
 * Cryptography types used by S/Notify.
 */
public enum ECryptographyType {
	/**
	 * Encryption technologies that S/Notify can apply.
	 */
	NONE, SMIME, PGP;
}
