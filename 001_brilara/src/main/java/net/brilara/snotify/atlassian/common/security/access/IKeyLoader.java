/*
 * Contract for loaders that return one key without arguments and report that key's source and
 * cryptography type.
 */
package net.brilara.snotify.atlassian.common.security.access;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.snotify.atlassian.common.security.key.ISnotifyKey;

public interface IKeyLoader<T extends ISnotifyKey<?>> {
  T loadKey();

  EKeySource getKeySource();

  ECryptographyType getCryptography();
}
