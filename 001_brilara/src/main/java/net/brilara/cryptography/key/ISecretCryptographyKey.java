package net.brilara.cryptography.key;

import javax.security.auth.Destroyable;

/**
 * This represents a secret key that can be used for SNotify
 *
 * The only addition to its super interface {@link ICryptographyKey} is a method to destroy its private key to avoid sideeffects.
 *
 * @param <T>
 *            The type of the wrapped key
 */
public interface ISecretCryptographyKey<T> extends ICryptographyKey<T>, Destroyable {
}
