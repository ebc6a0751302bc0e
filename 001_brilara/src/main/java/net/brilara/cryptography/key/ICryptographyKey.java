package net.brilara.cryptography.key;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;

/**
 * A key of one cryptography and purpose, together with where it came from and how usable it is.
 *
 * @param <T> the type of the wrapped key
 */
public interface ICryptographyKey<T> {

	/**
	 * @return the wrapped key, or null for a key that only carries a validity
	 */
	T getKey();

	EKeyValidity getKeyValidity();

	default boolean isValid() {
		// Only VALID counts; INVALID, ERROR and NOT_FOUND all give false.
		return getKeyValidity() == EKeyValidity.VALID;
	}

	EKeySource getKeySource();

	EKeyPurpose getKeyPurpose();

	ECryptographyType getCryptography();
}
