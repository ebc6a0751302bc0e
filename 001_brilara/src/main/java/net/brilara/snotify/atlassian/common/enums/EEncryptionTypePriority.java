package net.brilara.snotify.atlassian.common.enums;

import net.brilara.cryptography.enums.ECryptographyType;

public enum EEncryptionTypePriority {

	PGP_ONLY, PGP_PREFERRED,

	SMIME_ONLY, SMIME_PREFERRED;

	/**
	 * Maps both the ONLY and PREFERRED variants of a family to the same cryptography type.
	 */
	public ECryptographyType getCryptography() {
		switch (this) {
		case PGP_ONLY:
		case PGP_PREFERRED:
			return ECryptographyType.PGP;
		case SMIME_ONLY:
		case SMIME_PREFERRED:
			return ECryptographyType.SMIME;
		// Reached only if a constant is added without extending this switch.
		default:
			throw new IllegalStateException(
					"Unknown encryption type priority type encountered: " + this);
		}
	}

}
