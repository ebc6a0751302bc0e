package net.brilara.cryptography.enums;

/**
 * Cryptography types used by S/Notify.
 */
public enum ECryptographyType {
	/**
	 * Encryption technologies that S/Notify can apply.
	 */
	NONE, SMIME, PGP;
}
