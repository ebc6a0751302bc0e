/*
 * Wraps one fixed key that must not be null: loadKey always returns that same instance, and the
 * source and cryptography type are read from the key itself on each call, so they follow the key.
 */
package net.brilara.snotify.atlassian.common.security.access;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.snotify.atlassian.common.security.key.ISnotifyKey;

public class StaticKeyLoader<T extends ISnotifyKey<?>> implements IKeyLoader<T> {
  private final T key;

  public StaticKeyLoader(final T key) {
    this.key = key;
    if (key == null) {
      throw new IllegalArgumentException("Key must not be null.");
    }
  }

  @Override
  public T loadKey() {
    return key;
  }

  @Override
  public EKeySource getKeySource() {
    return key.getKeySource();
  }

  @Override
  public ECryptographyType getCryptography() {
    return key.getCryptography();
  }
}
