/*
 * Loads an S/MIME signing key for one email address from a key store supplied at construction,
 * with the password used to recover its private key. loadInternalKey checks its inputs and then
 * runs three steps in order: getValidKey finds a valid signing certificate and its private key;
 * addCertsForEmail attaches other currently valid certificates for the same address;
 * buildCertChain attaches the issuing certificates. If no usable key is found, the first step
 * returns a placeholder key marked NOT_FOUND, and the later steps do nothing because that key is
 * not valid. Each outcome is reported through the info data manager using the codes below.
 */
package net.brilara.cryptography.key.loader.smime;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.util.KeyStoreContentFetcher;
import net.brilara.cryptography.util.SmimeUtil;

import org.slf4j.Logger;

/**
 * Key loader which loads a S/MIME private key from a given key store for a given email address.
 * 
 * Further currently valid certificates of the same email address found in the key store are
 * attached to the loaded key. Furthermore, the intermediate certificates of the certificate chain
 * are attached as well.
 * 
 */
public class SmimeSignKeyStoreLoader extends AKeyLoader<SmimeSignKey, String> {

  /**
   * Codes sent to the info data manager: 200 when there is no key store, 201 when there is no
   * email, 202 when a key is found and 203 when none is usable. The last two also carry the email.
   */
  public static final int INFO_NO_KEY_STORE = 200;
  public static final int INFO_NO_EMAIL = 201;
  public static final int INFO_EMAIL_FOUND = 202;
  public static final int INFO_EMAIL_NOT_FOUND = 203;

  private final KeyStore keyStore;
  private final char[] password;

  /**
   * Key loader which loads a S/MIME private key from a given key store for a given email address.
   * 
   * @param keyStore
   *          key store used to load the private key from
   * @param password
   *          password used to recover the private key from the key store
   */
  public SmimeSignKeyStoreLoader(final KeyStore keyStore, final char[] password) {
    super();
    this.keyStore = keyStore;
    this.password = password;
  }

  @Override
  protected SmimeSignKey loadInternalKey(final String email) throws Exception {
    // Both checks report an info code before they throw, so listeners hear of the failure even
    // though the caller gets an exception.
    if (keyStore == null) {
      getInfoDataManager().send(new InfoData(INFO_NO_KEY_STORE));
      throw new IllegalArgumentException("Key Store must not be null.");
    } else if (email == null) {
      getInfoDataManager().send(new InfoData(INFO_NO_EMAIL));
      throw new IllegalArgumentException("Email must not be null.");
    }
    // Lookup S/MIME private key
    final SmimeSignKey key = getValidKey(email);
    // Lookup further valid certificates of the same email address
    addCertsForEmail(key, email);
    // Populate the certificate chain for the found private key
    buildCertChain(key);
    return key;
  }

  /**
   * Gives a SmimeSignKey in every case: a real key tagged with the KEYSTORE source, or a NOT_FOUND
   * validity key when the certificate or its private key is missing. Both missing cases send the
   * same INFO_EMAIL_NOT_FOUND code.
   */
  private SmimeSignKey getValidKey(final String email)
      throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    final Logger log = getLog();
    log.debug("Looking up private key for email: <{}>", email);
    final X509Certificate cert = SmimeUtil.getValidCertForEmail(getKeyStore(), email, EKeyPurpose.SIGNING);
    if (cert == null) {
      log.info("Found no valid certificate for email <{}> in private key store.", email);
      getInfoDataManager().send(new InfoData(INFO_EMAIL_NOT_FOUND, email));
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }
    // A certificate alone is not enough to sign, so a certificate without a recoverable private
    // key counts as not found. The warning names the serial number and alias so the missing key
    // can be located.
    final PrivateKey privateKey = SmimeUtil.getPrivateKeyForCert(getKeyStore(), cert, password);
    if (privateKey == null) {
      final String alias = getKeyStore().getCertificateAlias(cert);
      log.warn(
          "Found a valid certificate for email <{}> in private key store, but not the corresponding private key. "
              + "Please make sure that the private key for the certificate with serial number {} is stored in the "
              + "key store at alias \"{}\".",
          email, SmimeUtil.getSerialNumber(cert), alias);
      getInfoDataManager().send(new InfoData(INFO_EMAIL_NOT_FOUND, email));
      return getValidityKey(EKeyValidity.NOT_FOUND);
    }
    log.info("Found valid signing key for <{}>.", email);
    log.trace("Used private key: {}", privateKey);
    log.trace("Used certificate: {}", cert);
    getInfoDataManager().send(new InfoData(INFO_EMAIL_FOUND, email));
    final SmimeSignKey signKey = new SmimeSignKey(privateKey, cert, email);
    signKey.setKeySource(EKeySource.KEYSTORE);
    return signKey;
  }

  /**
   * Failures are logged rather than thrown, so a lookup error only leaves the key without extra
   * certificates. The key itself is still returned.
   */
  private void addCertsForEmail(final SmimeSignKey key, final String email) {
    if (!key.isValid()) {
      return;
    }
    getLog().debug("Looking up further valid certificates for <{}>.", email);
    final KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(getKeyStore());
    try {
      // Only certificates that match both the email predicate and the currently-valid predicate
      // are kept.
      final Set<X509Certificate> certs = fetcher
          .getCertsFor(SmimeUtil.createPredicateForEmail(email).and(SmimeUtil.createPredicateForCurrentlyValid()));
      key.getAttachedCerts().addAll(certs);
    } catch (final KeyStoreException e) {
      getLog().error("Could not lookup further certificates for <" + email + ">. Error message: " + e.getMessage(), e);
    }
  }

  /**
   * Prefers the chain stored under the certificate's alias. Only when that chain is absent or
   * holds just the leaf does it fall back to walking issuers by name through the whole store.
   */
  private void buildCertChain(final SmimeSignKey key) throws KeyStoreException {
    if (!key.isValid()) {
      return;
    }
    final Logger log = getLog();
    log.debug("Looking up intermediate certificates.");
    final X509Certificate publicCert = key.getPublicCert();
    final String alias = getKeyStore().getCertificateAlias(publicCert);
    final Certificate[] chain = getKeyStore().getCertificateChain(alias);
    if (chain != null && chain.length > 1) {
      log.debug("Found {} intermediate certificate(s).", chain.length - 2);
      // Skips index 0, the key's own certificate, and the last entry, which is checked separately.
      // For example, with [leaf, int1, int2, root] this adds int1 and int2.
      for (int i = 1; i < chain.length - 1; i++) {
        key.getAttachedCerts().add((X509Certificate) chain[i]);
      }
      final X509Certificate lastCert = (X509Certificate) chain[chain.length - 1];
      // A last entry whose subject equals its issuer is a self-signed root, so it is left out. If
      // the chain ends below a root, its last certificate is attached as well.
      if (!lastCert.getSubjectX500Principal().equals(lastCert.getIssuerX500Principal())) {
        key.getAttachedCerts().add(lastCert);
      }
      log.trace("Found intermediate certificates: {}", key.getAttachedCerts());
      return;
    }
    // This full store dump runs only at trace level, because it visits every alias.
    if (log.isTraceEnabled()) {
      log.trace("Listing all certificates in key store.");
      final Enumeration<String> ksAliases = getKeyStore().aliases();
      while (ksAliases.hasMoreElements()) {
        final String ksAlias = ksAliases.nextElement();
        final X509Certificate certCandidate = (X509Certificate) getKeyStore().getCertificate(ksAlias);
        log.trace("Alias: {}; Subject: {}; Issuer: {}", ksAlias, certCandidate.getSubjectX500Principal(),
            certCandidate.getIssuerX500Principal());
      }
    }
    log.debug("Fallback lookup of intermediate certificates.");
    X509Certificate cert = publicCert;
    // Each step moves one level up through getIssuerCert. The loop ends when that method returns
    // null, either at a self-signed certificate or when no issuer is found in the store.
    while (cert != null) {
      cert = getIssuerCert(cert);
      if (cert != null) {
        key.getAttachedCerts().add(cert);
      }
    }
    log.trace("Found intermediate certificates: {}", key.getAttachedCerts());
  }

  /**
   * Returns null for a self-signed certificate, which ends the fallback walk. Otherwise it first
   * tries the issuer's distinguished name as an alias, which KeyStore.getCertificate answers with
   * null when no such alias exists. After that it scans every alias for a certificate whose
   * subject equals the issuer.
   */
  private X509Certificate getIssuerCert(final X509Certificate cert) throws KeyStoreException {
    final X500Principal issuerDN = cert.getIssuerX500Principal();
    if (issuerDN.equals(cert.getSubjectX500Principal())) {
      return null;
    }
    final X509Certificate issuer = (X509Certificate) getKeyStore().getCertificate(issuerDN.getName());
    if (issuer != null) {
      return issuer;
    }
    final Enumeration<String> aliases = getKeyStore().aliases();
    while (aliases.hasMoreElements()) {
      final String alias = aliases.nextElement();
      final X509Certificate certCandidate = (X509Certificate) getKeyStore().getCertificate(alias);
      if (certCandidate.getSubjectX500Principal().equals(issuerDN)) {
        return certCandidate;
      }
    }
    return null;
  }

  @Override
  public EKeySource getKeySource() {
    return EKeySource.KEYSTORE;
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.SMIME;
  }

  /**
   * Builds the placeholder key that carries only a validity state, such as NOT_FOUND, together
   * with this loader's KEYSTORE source.
   */
  @Override
  protected SmimeSignKey getValidityKey(final EKeyValidity validity) {
    return new SmimeSignKey(validity, getKeySource());
  }

  public KeyStore getKeyStore() {
    return keyStore;
  }

  @Override
  public String toString() {
    // The password is masked so that logging the loader does not reveal it.
    return "SmimePrivateKeyStoreLoader [keyStore=" + keyStore + ", password=*****]";
  }

}
