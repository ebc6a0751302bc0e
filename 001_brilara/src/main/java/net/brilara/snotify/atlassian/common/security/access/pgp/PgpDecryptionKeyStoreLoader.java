/*
 * Supplies the PGP decryption key built from a secret key ring collection and its password, tagged
 * with the KEYSTORE source. loadInternalKey builds a fresh SnotifyPgpDecryptionKey from the stored
 * rings and password on every call. getValidityKey makes placeholder keys with the same source for
 * a given validity.
 */
package net.brilara.snotify.atlassian.common.security.access.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.access.AKeyLoader;
import net.brilara.snotify.atlassian.common.security.key.secret.SnotifyPgpDecryptionKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

public class PgpDecryptionKeyStoreLoader extends AKeyLoader<SnotifyPgpDecryptionKey> {
  private final PGPSecretKeyRingCollection keyRings;
  /**
   * The array is kept as passed in and not copied; toString masks it as five asterisks.
   */
  private final char[] password;

  public PgpDecryptionKeyStoreLoader(final PGPSecretKeyRingCollection keyStore, final char[] password) {
    this.keyRings = keyStore;
    this.password = password;
    if (keyStore == null) {
      throw new IllegalArgumentException("Key Store must not be null.");
    }
  }

  @Override
  protected SnotifyPgpDecryptionKey loadInternalKey() throws Exception {
    final SnotifyPgpDecryptionKey key = new SnotifyPgpDecryptionKey(keyRings, password);
    // Stamps the key with KEYSTORE so it matches the placeholders from getValidityKey.
    key.setKeySource(getKeySource());
    return key;
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.PGP;
  }

  @Override
  protected SnotifyPgpDecryptionKey getValidityKey(final EKeyValidity validity) {
    return new SnotifyPgpDecryptionKey(validity, getKeySource());
  }

  public PGPSecretKeyRingCollection getKeyRings() {
    return keyRings;
  }

  @Override
  public String toString() {
    return "PgpDecryptionKeyStoreLoader [keyStore=" + this.keyRings + ", password=*****]";
  }
}
