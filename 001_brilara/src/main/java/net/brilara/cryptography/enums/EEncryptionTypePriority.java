package net.brilara.cryptography.enums;

public enum EEncryptionTypePriority {

	PGP_ONLY, PGP_PREFERED,

	SMIME_ONLY, SMIME_PREFERED;

	/**
	 * Maps both the ONLY and PREFERED variants of a family to the same cryptography type.
	 */
	public ECryptographyType getCryptography() {
		switch (this) {
		case PGP_ONLY:
		case PGP_PREFERED:
			return ECryptographyType.PGP;
		case SMIME_ONLY:
		case SMIME_PREFERED:
			return ECryptographyType.SMIME;
		// Reached only if a constant is added without extending this switch.
		default:
			throw new IllegalStateException(
					"Unknown encryption type priority type encountered: " + this);
		}
	}

}
