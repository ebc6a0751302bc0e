package net.brilara.snotify.atlassian.common.enums;

/**
 * Validity states of a cryptographic key.
 */
public enum EKeyValidity {
	/**
	 * Outcome of checking a key.
	 */
	VALID, INVALID, ERROR, NOT_FOUND;
}
