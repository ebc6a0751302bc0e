/*
 * Wraps a whole KeyStore and its password as an S/MIME decryption key, without choosing any entry
 * or email. The constructor rejects a null keystore, and loadInternalKey builds the key and tags
 * it with the keystore source.
 */
package net.brilara.snotify.atlassian.common.security.access.smime;

import java.security.KeyStore;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.access.AKeyLoader;
import net.brilara.snotify.atlassian.common.security.key.secret.SnotifySmimeDecryptionKey;

public class SmimeDecryptionKeyStoreLoader extends AKeyLoader<SnotifySmimeDecryptionKey> {

  private final KeyStore keyStore;
  private final char[] password;

  public SmimeDecryptionKeyStoreLoader(KeyStore keyStore, char[] password) {
    this.keyStore = keyStore;
    this.password = password;

    if (keyStore == null) {
      throw new IllegalArgumentException("Key Store must not be null.");
    }
  }

  @Override
  protected SnotifySmimeDecryptionKey loadInternalKey() throws Exception {
    // No email or alias is used here: the key receives the keystore and password as a whole, and
    // any exception from its constructor propagates out of this method.
    SnotifySmimeDecryptionKey key = new SnotifySmimeDecryptionKey(keyStore, password);
    key.setKeySource(getKeySource());
    return key;
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.SMIME;
  }

  @Override
  protected SnotifySmimeDecryptionKey getValidityKey(EKeyValidity validity) {
    // Placeholder key carrying only a validity state and the keystore source.
    return new SnotifySmimeDecryptionKey(validity, getKeySource());
  }

  public KeyStore getKeyStore() {
    return keyStore;
  }

  @Override
  public String toString() {
    return "SmimeDecryptionKeyStoreLoader [keyStore=" + keyStore + ", password=*****]";
  }

}
