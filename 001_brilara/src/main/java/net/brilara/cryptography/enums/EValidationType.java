package net.brilara.cryptography.enums;

/**
 * Types of validation.
 */
public enum EValidationType {
	/**
	 * Kinds of checks that can be run on a key.
	 */
	CAN_VALIDATE, SIGNATURE, TRUST, EMAIL_ADDRESS;
}
