package net.brilara.cryptography.mail;

/**
 * Supplies the key for an ID, such as a recipient ID found in an encrypted message.
 *
 * @param <U> the type of the ID
 * @param <T> the type of the key
 */
@FunctionalInterface
public interface IKeyProvider<U, T> {

	/**
	 * @return the key for the ID; a key that is not valid when there is none
	 */
	T getKey(U id);
}
