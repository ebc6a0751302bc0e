package net.brilara.cryptography.enums;

/**
 * Purposes (also known as key usages) of cryptographic keys.
 */
public enum EKeyPurpose {
	/**
	 * What a key is meant to be used for.
	 */
	ENCRYPTION, DECRYPTION, SIGNING, VALIDATION, UNDEFINED;
}
