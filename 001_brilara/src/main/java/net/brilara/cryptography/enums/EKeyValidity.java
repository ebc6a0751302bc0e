package net.brilara.cryptography.enums;

/**
 * Validity states of a cryptographic key.
 */
public enum EKeyValidity {
	/**
	 * Outcome of checking a key.
	 */
	VALID, INVALID, ERROR, NOT_FOUND;
}
