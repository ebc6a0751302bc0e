package net.brilara.cryptography.key;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;

/**
 * A public key without key material that only tells why there is none.
 *
 * @param <T> the type of the key it stands for
 */
public class ValidityKey<T> extends ACryptographyKey<T> implements IPublicCryptographyKey<T> {

	public ValidityKey(final EKeyPurpose purpose, final ECryptographyType cryptography, final EKeyValidity validity) {
		super(purpose, cryptography);
		// Set after the super constructor so that it replaces the VALID default.
		setKeyValidity(validity);
	}

	/**
	 * @return a PGP validation key that was not found
	 */
	public static ValidityKey<PGPPublicKey> notFoundPgpKey() {
		// A ready-made NOT_FOUND placeholder for PGP validation keys.
		return new ValidityKey<>(EKeyPurpose.VALIDATION, ECryptographyType.PGP, EKeyValidity.NOT_FOUND);
	}

	@Override
	public T getKey() {
		// Always null; callers must check the validity before using the key.
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}

	@Override
	public String toString() {
		return "Validity Key. Key Validity: " + getKeyValidity() + "; Key Purpose: " + getKeyPurpose() + "; Cryptography: "
				+ getCryptography();
	}
}
