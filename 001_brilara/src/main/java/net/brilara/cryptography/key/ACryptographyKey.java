package net.brilara.cryptography.key;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;

/**
 * Base of all keys: holds purpose, cryptography, validity (VALID until set) and source (UNKNOWN
 * until set). Keys are ordered by validity in the declaration order of {@link EKeyValidity}, so a
 * lower value is the better key; any key is better than none.
 *
 * @param <T> the type of the wrapped key
 */
public abstract class ACryptographyKey<T> implements ICryptographyKey<T>, Comparable<ICryptographyKey<?>> {

	private final EKeyPurpose keyPurpose;
	private final ECryptographyType cryptography;
	/**
	 * Subclasses that never set a validity count as VALID.
	 */
	private EKeyValidity keyValidity = EKeyValidity.VALID;
	private EKeySource keySource = EKeySource.UNKNOWN;

	protected ACryptographyKey(final EKeyPurpose keyPurpose, final ECryptographyType cryptography) {
		this.keyPurpose = keyPurpose;
		this.cryptography = cryptography;
	}

	@Override
	public EKeyValidity getKeyValidity() {
		return keyValidity;
	}

	public void setKeyValidity(final EKeyValidity keyValidity) {
		this.keyValidity = keyValidity;
	}

	@Override
	public EKeySource getKeySource() {
		return keySource;
	}

	public void setKeySource(final EKeySource keySource) {
		this.keySource = keySource;
	}

	@Override
	public EKeyPurpose getKeyPurpose() {
		return keyPurpose;
	}

	@Override
	public ECryptographyType getCryptography() {
		return cryptography;
	}

	@Override
	public int compareTo(final ICryptographyKey<?> other) {
		if (other == null) {
			// Returning -1 for null lets a search for the best key start from a null best key.
			return -1;
		}
		// Enum comparison by declaration order: VALID against NOT_FOUND is negative. Reordering
		// EKeyValidity changes the ranking. Purpose and cryptography are ignored, so different
		// keys with equal validity compare as 0.
		return getKeyValidity().compareTo(other.getKeyValidity());
	}
}
