/*
 * Finds an S/MIME public certificate for one email address in a Java KeyStore and wraps it as a
 * public key. loadInternalKey first validates the keystore and email, then asks SmimeUtil for a
 * certificate valid for encryption for that email. If none is returned, it scans the keystore a
 * second time with an email predicate through KeyStoreContentFetcher. Each outcome is announced to
 * the info data manager as found, not found or a read error, and the last two return placeholder
 * keys of NOT_FOUND or ERROR validity instead of throwing.
 */
package net.brilara.snotify.atlassian.common.security.access.smime;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.snotify.atlassian.common.security.access.AKeyLoader;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifySmimePublicKey;
import net.brilara.snotify.atlassian.common.util.KeyStoreContentFetcher;
import net.brilara.snotify.atlassian.common.util.SmimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeCertificateKeyStoreLoader extends AKeyLoader<SnotifySmimePublicKey> {

  private static final Logger log = LoggerFactory.getLogger(SmimeCertificateKeyStoreLoader.class);
  /**
   * Same code values as the PGP loader, so listeners can handle both kinds of lookup alike.
   */
  public static final int INFO_NO_KEY_STORE = 200;
  public static final int INFO_NO_EMAIL = 201;
  public static final int INFO_EMAIL_FOUND = 202;
  public static final int INFO_EMAIL_NOT_FOUND = 203;

  private final KeyStore keyStore;
  private final String email;

  public SmimeCertificateKeyStoreLoader(KeyStore keyStore, String email) {
    this.keyStore = keyStore;
    this.email = email;
  }

  @Override
  protected SnotifySmimePublicKey loadInternalKey() throws Exception {
    // As in the PGP loader, nulls are rejected only when loading, after the matching info code has
    // been sent.
    if (keyStore == null) {
      getInfoDataManager().send(new InfoData(INFO_NO_KEY_STORE));
      throw new IllegalArgumentException("Key Store must not be null.");
    }

    if (email == null) {
      getInfoDataManager().send(new InfoData(INFO_NO_EMAIL));
      throw new IllegalArgumentException("Email must not be null.");
    }

    X509Certificate certificate;
    SnotifySmimePublicKey key;
    log.info("Looking up S/MIME certificate for email <{}> in public key store.", getEmail());
    // First pass: only a certificate that SmimeUtil judges valid for the ENCRYPTION purpose is
    // accepted.
    certificate = SmimeUtil.getValidCertForEmail(getKeyStore(), getEmail(),
        EKeyPurpose.ENCRYPTION);
    if (certificate != null) {
      log.info("Found valid S/MIME certificate for email <{}> in public key store.", getEmail());
      log.trace("Found certificate: {}", certificate);
      getInfoDataManager().send(new InfoData(INFO_EMAIL_FOUND, getEmail()));
      key = new SnotifySmimePublicKey(certificate, getEmail());
      key.setKeySource(getKeySource());
      return key;
    } else {
      // Second pass over the keystore entries with an email predicate; an empty Optional becomes
      // null so the branch below can test it.
      try {
        final KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(getKeyStore());
        certificate = fetcher.getCertFor(SmimeUtil.createPredicateForEmail(getEmail()))
            .orElseGet(() -> null);
      } catch (KeyStoreException e) {
        // Read failures in the fallback become an ERROR key instead of propagating; INFO_ERROR
        // carries the exception.
        log.warn("Could not load certificate from public key store for email <" + getEmail() + ">.", e);
        getInfoDataManager().send(new InfoData(INFO_ERROR, e));
        return getValidityKey(EKeyValidity.ERROR);
      }
      log.info("Found no valid S/MIME certificate for email <{}> in public key store.", getEmail());
      log.trace("Found certificate: {}", certificate);
      // A certificate from the second pass is wrapped without the email argument, unlike the first
      // pass, but is still reported as INFO_EMAIL_FOUND.
      if (certificate != null) {
        getInfoDataManager().send(new InfoData(INFO_EMAIL_FOUND, getEmail()));
        key = new SnotifySmimePublicKey(certificate);
        key.setKeySource(getKeySource());
      } else {
        getInfoDataManager().send(new InfoData(INFO_EMAIL_NOT_FOUND, getEmail()));
        // Both passes came up empty, so a NOT_FOUND placeholder is returned rather than null.
        key = getValidityKey(EKeyValidity.NOT_FOUND);
      }
      return key;
    }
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

  public KeyStore getKeyStore() {
    return keyStore;
  }

  public String getEmail() {
    return email;
  }

  @Override
  public String toString() {
    return "SmimeCertificateKeyStoreLoader [keyStore=" + keyStore + ", email=" + email + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
