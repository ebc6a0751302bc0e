/*
 * Loads a PGP signing key for one email address from a collection of secret key rings. The loader
 * only holds the ring collection, password and email, and all the work happens in loadInternalKey.
 * That method checks the inputs, finds the ring matching the email, and wraps it with the password
 * in a key tagged with the keystore source. A missing ring yields a placeholder key marked
 * NOT_FOUND rather than an exception, while missing inputs are reported to the info data manager
 * and then thrown.
 */
package net.brilara.snotify.atlassian.common.security.access.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.snotify.atlassian.common.security.access.AKeyLoader;
import net.brilara.snotify.atlassian.common.security.key.secret.SnotifyPgpSignKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpSignKeyStoreLoader extends AKeyLoader<SnotifyPgpSignKey> {

  private static final Logger log = LoggerFactory.getLogger(PgpSignKeyStoreLoader.class);
  /**
   * Codes sent in InfoData to the info data manager so listeners can tell apart the four outcomes
   * of a lookup; the S/MIME keystore loaders use the same values.
   */
  public static final int INFO_NO_KEY_STORE = 200;
  public static final int INFO_NO_EMAIL = 201;
  public static final int INFO_EMAIL_FOUND = 202;
  public static final int INFO_EMAIL_NOT_FOUND = 203;

  private final PGPSecretKeyRingCollection keyRings;
  private final String email;
  /**
   * Handed unchanged to the signing key built from the found ring; toString masks it.
   */
  private final char[] password;

  public PgpSignKeyStoreLoader(PGPSecretKeyRingCollection keyStore, char[] password, String email) {
    this.keyRings = keyStore;
    this.password = password;
    this.email = email;
  }

  @Override
  protected SnotifyPgpSignKey loadInternalKey() throws Exception {
    // Inputs are checked here rather than in the constructor, so a loader with null arguments can
    // be built, and each failure is first reported as info data and then thrown.
    if (keyRings == null) {
      getInfoDataManager().send(new InfoData(INFO_NO_KEY_STORE));
      throw new IllegalArgumentException("Key Store must not be null.");
    }

    if (email == null) {
      getInfoDataManager().send(new InfoData(INFO_NO_EMAIL));
      throw new IllegalArgumentException("Email must not be null.");
    }

    log.info("Looking up PGP private key for email <{}> in key rings.", getEmail()); //$NON-NLS-1$
    // Only a ring returned for this exact email is used; null from the lookup leads to the
    // NOT_FOUND branch.
    final PGPSecretKeyRing keyRing = PgpUtil.getKeysForEmail(getKeyRings(), getEmail());
    if (keyRing != null) {
      log.info("Found valid PGP private key ring for email <{}> in key store.", getEmail());
      log.trace("Found PGP private key ring: {}", keyRing);
      getInfoDataManager().send(new InfoData(INFO_EMAIL_FOUND, getEmail()));
      final SnotifyPgpSignKey key = new SnotifyPgpSignKey(keyRing, password, getEmail());
      key.setKeySource(getKeySource());
      return key;
    } else {
      log.info("Found no PGP private key for email <{}> in key store.", getEmail());
      getInfoDataManager().send(new InfoData(INFO_EMAIL_NOT_FOUND, getEmail()));
      // A missing key is a normal result: the caller gets a key whose validity is NOT_FOUND, built
      // by getValidityKey, instead of null or an exception.
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }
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
  protected SnotifyPgpSignKey getValidityKey(EKeyValidity validity) {
    return new SnotifyPgpSignKey(validity, getKeySource());
  }

  public PGPSecretKeyRingCollection getKeyRings() {
    return keyRings;
  }

  public String getEmail() {
    return email;
  }

  @Override
  public String toString() {
    return "PgpSignKeyStoreLoader [keyRings=" + keyRings + ", password=*****, email=" + email + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

}
