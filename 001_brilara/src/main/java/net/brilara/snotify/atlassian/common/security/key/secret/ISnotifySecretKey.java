package net.brilara.snotify.atlassian.common.security.key.secret;

import javax.security.auth.Destroyable;

import net.brilara.snotify.atlassian.common.security.key.ISnotifyKey;

/**
 * This represents a secret key that can be used for SNotify
 *
 * The only addition to its super interface {@link ISnotifyKey} is a method to destroy its private key to avoid sideeffects.
 *
 * @param <T>
 *            The type of the wrapped key
 */
public interface ISnotifySecretKey<T> extends ISnotifyKey<T>, Destroyable {
}
