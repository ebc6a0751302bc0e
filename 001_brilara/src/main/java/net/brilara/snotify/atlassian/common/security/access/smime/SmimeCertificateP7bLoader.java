/*
 * Adapts a PKCS#7 (p7b) certificate store to the keystore-based S/MIME lookup. The constructor
 * rejects a null store or email at once. loadInternalKey converts the Bouncy Castle certificate
 * store into a "BKS" KeyStore and hands it, together with the email, to a new
 * SmimeCertificateKeyStoreLoader, whose loadKey result is returned unchanged.
 */
package net.brilara.snotify.atlassian.common.security.access.smime;

import java.security.KeyStore;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.access.AKeyLoader;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifySmimePublicKey;
import net.brilara.snotify.atlassian.common.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeCertificateP7bLoader extends AKeyLoader<SnotifySmimePublicKey> {

  private static final Logger log = LoggerFactory.getLogger(SmimeCertificateP7bLoader.class);
  /**
   * These repeat the values of the keystore loader that performs the actual lookup.
   */
  public static final int INFO_NO_KEY_STORE = 200;
  public static final int INFO_NO_EMAIL = 201;
  public static final int INFO_EMAIL_FOUND = 202;
  public static final int INFO_EMAIL_NOT_FOUND = 203;

  private final Store<X509CertificateHolder> keyStore;
  private final String email;

  public SmimeCertificateP7bLoader(Store<X509CertificateHolder> keyStore, String email) {
    this.keyStore = keyStore;
    this.email = email;

    // The fields are assigned before the checks, but a failed check throws out of the constructor,
    // so no instance with a null store or email is ever returned.
    if (keyStore == null) {
      throw new IllegalArgumentException("Key Store must not be null.");
    }

    if (email == null) {
      throw new IllegalArgumentException("Email must not be null.");
    }
  }

  @Override
  protected SnotifySmimePublicKey loadInternalKey() throws Exception {
    log.info("Looking up S/MIME certificate for email <{}> in P7B store.", getEmail());
    // The conversion runs on every load; search rules, info codes and the fallback scan all live
    // in the delegate, and this method sends no info data of its own.
    KeyStore convertedKeyStore = SmimeUtil.convertToKeyStore(getKeyStore(), "BKS", null);
    SmimeCertificateKeyStoreLoader loader = new SmimeCertificateKeyStoreLoader(convertedKeyStore, getEmail());
    return loader.loadKey();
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
  protected SnotifySmimePublicKey getValidityKey(EKeyValidity validity) {
    return new SnotifySmimePublicKey(validity, getKeySource());
  }

  public Store<X509CertificateHolder> getKeyStore() {
    return keyStore;
  }

  public String getEmail() {
    return email;
  }
}
