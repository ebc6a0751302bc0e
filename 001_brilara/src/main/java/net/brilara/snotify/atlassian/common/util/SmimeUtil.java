/*
 * Certificate helpers for S/MIME handling. Email addresses are taken from a certificate's subject
 * E attribute and its rfc822 alternative names. Critical key usage and extended key usage are
 * checked against a key purpose, and both tests pick the valid certificate for an address from a
 * key store. getPrivateKeyForCert then finds the matching private key in the same store. Other
 * helpers parse X.509 bytes, copy a Bouncy Castle certificate store into a JCA KeyStore through
 * SecurityUtil's provider, format serial numbers for logs and name CMS algorithm identifiers. All
 * methods are static, and the only fields are constants and the logger.
 */
package net.brilara.snotify.atlassian.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.util.KeyStoreContentFetcher;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.RDN;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.BCStyle;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralName;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSAlgorithm;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * S/Notify S/MIME helper class. Provides various methods for certificates, key stores and CMS
 * algorithms.
 *
 */
public class SmimeUtil {

  /**
   * Certificate type passed to CertificateFactory.getInstance in createCertificate.
   */
  public static final String X509_FACTORY_KEY = "X.509";

  private static final Logger log = LoggerFactory.getLogger(SmimeUtil.class);

  /**
   * Checked parsing exceptions cannot leave a Predicate lambda, so they are logged and the
   * certificate counts as not matching.
   */
  public static final Predicate<X509Certificate> createPredicateForEmail(String email) {
    return c -> {
      try {
        return SmimeUtil.isCertForEmail(c, email);
      } catch (CertificateEncodingException | CertificateParsingException e) {
        log.error(e.getMessage(), e);
        return false;
      }
    };
  }

  /**
   * A missing certificate or serial gives the placeholder "<N/A>" instead of an exception, so this
   * is safe to call inside log statements.
   */
  public static final String getSerialNumber(X509Certificate certificate) {
    if (certificate == null) {
      log.debug("Null value given for certificate.");
      return "<N/A>";
    }
    BigInteger serialNumber = certificate.getSerialNumber();
    if (serialNumber == null) {
      log.warn("No serial number in certificate. Might be corrupt. Certificate: {}", certificate);
      return "<N/A>";
    }
    return getSerialNumber(serialNumber);
  }

  public static final String getSerialNumber(BigInteger serialNumber) {
    if (serialNumber == null) {
      log.debug("Null value given for serial number.");
      return "<N/A>";
    }
    // Example: serial 255 gives "255 (0xff)"; hex digits are lower case and have no leading zeros.
    return serialNumber.toString(10) + " (0x" + serialNumber.toString(16) + ")";
  }

  /**
   * Only DES-CBC is refused; any other non-null identifier, including ones getCmsName labels
   * unknown, counts as supported.
   */
  public static final boolean isSupportedSymmetricKeyAlgorithm(ASN1ObjectIdentifier algorithm) {
    if (algorithm == null) {
      return false;
    }
    if (algorithm.equals(CMSAlgorithm.DES_CBC)) {
      return false;
    }
    return true;
  }

  /**
   * Accepts every non-null identifier.
   */
  public static final boolean isSupportedAsymmetricKeyAlgorithm(ASN1ObjectIdentifier algorithm) {
    if (algorithm == null) {
      return false;
    }
    return true;
  }

  /**
   * Uses the default JCA X.509 factory, not SecurityUtil's provider. The bytes may be DER or PEM
   * Base64; unparseable input raises CertificateException.
   */
  public static final X509Certificate createCertificate(byte[] content) throws CertificateException {
    ByteArrayInputStream is = new ByteArrayInputStream(content);
    CertificateFactory fact = CertificateFactory.getInstance(X509_FACTORY_KEY);
    return (X509Certificate) fact.generateCertificate(is);
  }

  public static final X509Certificate getValidCertForEmail(KeyStore keyStore, String email)
      throws KeyStoreException, CertificateException {
    // UNDEFINED turns the purpose filter off, so only email and validity are checked.
    return getValidCertForEmail(keyStore, email, EKeyPurpose.UNDEFINED);
  }

  public static final X509Certificate getValidCertForEmail(KeyStore keyStore, String email,
      EKeyPurpose purpose) throws KeyStoreException, CertificateException {
    // Any null argument returns null without touching the store.
    if ((keyStore == null) || (email == null) || (purpose == null)) {
      return null;
    }
    log.debug("Looking for valid certificate for email <{}> and purpose {}.", email, purpose);
    Predicate<X509Certificate> predEmail = SmimeUtil.createPredicateForEmail(email);
    // UNDEFINED is tested first because isCertForPurpose returns false for UNDEFINED whenever key
    // usage is critical.
    Predicate<X509Certificate> predPurpose =
        c -> (purpose == EKeyPurpose.UNDEFINED) || SmimeUtil.isCertForPurpose(c, purpose);
    Predicate<X509Certificate> predValidity = c -> {
      try {
        // Validity is checked against the current time; expired and not-yet-valid certificates
        // drop out.
        c.checkValidity();
        log.trace("Found valid certificate for email <{}>. Serial number: {}", email,
            SmimeUtil.getSerialNumber(c));
        return true;
      } catch (CertificateExpiredException | CertificateNotYetValidException e) {
        log.trace("Found invalid certificate for email <{}>: {}", email,
            SmimeUtil.getSerialNumber(c));
        return false;
      }
    };

    final KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(keyStore);
    // The predicates are joined with and, so purpose and validity are only checked for
    // certificates that already match the address.
    Set<X509Certificate> certs =
        fetcher.getCertsFor(predEmail.and(predPurpose).and(predValidity));
    // The fetcher is released as soon as the candidate set is obtained; nothing below uses it.
    fetcher.destroy();
    // Prefer the certificate that stays valid the longest.
    Optional<X509Certificate> cert =
        certs.stream().reduce((c1, c2) -> c1.getNotAfter().after(c2.getNotAfter()) ? c1 : c2);
    // The reduce keeps the first certificate only when its notAfter is strictly later, so on equal
    // expiry the one later in the set's iteration order wins. An empty set gives an empty Optional
    // and a null return.
    if (cert.isPresent()) {
      log.debug("Found valid certificate for email <{}>: {}", email,
          SmimeUtil.getSerialNumber(cert.get()));
      log.trace("Certificate: {}", cert);
      return cert.get();
    }
    log.debug("Found no valid certificate for email <{}>.", email);
    return null;
  }

  /**
   * The password stays owned by the caller; it is handed to the fetcher but not cleared here.
   */
  public static final PrivateKey getPrivateKeyForCert(KeyStore keyStore, X509Certificate cert,
      char[] password)
      throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
    if ((keyStore == null) || (cert == null)) {
      return null;
    }
    String serialNumber = getSerialNumber(cert);
    log.debug("Getting private key for certificate with serial number: {}", serialNumber);
    final KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(keyStore);
    fetcher.keyPassword(password);
    // The key comes from the entry whose certificate equals the given one; X509Certificate
    // equality compares the encoded forms.
    Optional<PrivateKey> privateKey = fetcher.getPrivateKeyFor(c -> cert.equals(c));
    fetcher.destroy();
    if (privateKey.isPresent()) {
      log.trace("Found private key for certificate with serial number {}.", serialNumber);
      return privateKey.get();
    }
    log.debug("No private key found for certificate with serial number {} in key store.",
        serialNumber);
    return null;
  }

  /**
   * A null certificate gives an empty array, not null.
   */
  public static final String[] getEmails(X509Certificate certificate)
      throws CertificateEncodingException, CertificateParsingException {
    if (certificate == null) {
      return new String[0];
    }
    String[] emails = getEmails(SmimeUtil.getSubject(certificate),
        certificate.getSubjectAlternativeNames());
    log.trace("Emails of subject from certificate with serial number {}: {}",
        SmimeUtil.getSerialNumber(certificate), emails);
    return emails;
  }

  /**
   * Same extraction as getEmails, but from the issuer name and the issuer alternative names.
   */
  public static final String[] getIssuerEmails(X509Certificate certificate)
      throws CertificateEncodingException, CertificateParsingException {
    if (certificate == null) {
      return new String[0];
    }
    String[] emails = getEmails(SmimeUtil.getIssuer(certificate),
        certificate.getIssuerAlternativeNames());
    log.trace("Emails of issuer from certificate with serial number {}: {}",
        SmimeUtil.getSerialNumber(certificate), emails);
    return emails;
  }

  /**
   * The LinkedHashSet drops exact duplicates and keeps order: the name's E value first, then
   * alternative names as the certificate lists them. The comparison is case-sensitive, so
   * addresses that differ only in case are both kept.
   */
  private static final String[] getEmails(X500Name name, Collection<List<?>> altNames) {
    Set<String> emails = new LinkedHashSet<>();
    if (name != null) {
      String email = getRDNValue(name, BCStyle.E);
      if (email != null) {
        emails.add(email);
      }
    }
    if (altNames != null) {
      // Each entry is a two-element list holding an Integer tag and a value. For rfc822Name the
      // value is the address as a String; other tags are skipped.
      for (List<?> l : altNames) {
        // Alternative name type 1 is rfc822Name (email address)
        int type = (int) l.get(0);
        Object value = l.get(1);
        if ((type == GeneralName.rfc822Name) && (value != null)) {
          emails.add(value.toString());
        }
      }
    }
    return emails.toArray(new String[emails.size()]);
  }

  /**
   * Only critical extensions can reject a certificate. One whose extended key usage and key usage
   * are absent or non-critical is accepted for any purpose.
   */
  public static final boolean isCertForPurpose(X509Certificate cert, EKeyPurpose purpose) {
    if ((cert == null) || (purpose == null)) {
      return false;
    }
    log.debug("Checking purpose {} for certificate with serial number: {}", purpose,
        getSerialNumber(cert));
    Set<String> criticalExtensions = cert.getCriticalExtensionOIDs();
    // A critical extended key usage must list email protection. Passing this test does not return,
    // because key usage is still checked below.
    if ((criticalExtensions != null) && criticalExtensions.contains("2.5.29.37")) {
      try {
        List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
        if ((extendedKeyUsage == null) || !extendedKeyUsage.contains("1.3.6.1.5.5.7.3.4")) {
          log.debug("Extended Key Usage for certificate is critical, but does not contain 'Email'.");
          return false;
        }
      } catch (CertificateParsingException e) {
        log.error("Could not parse 'Extended Key Usage' extension of certificate "
            + SmimeUtil.getSerialNumber(cert) + ". Error message: " + e.getMessage(), e);
        return false;
      }
    }

    // With critical key usage, ENCRYPTION and DECRYPTION need bit 2 (keyEncipherment) and SIGNING
    // needs bit 0 (digitalSignature). Example: a certificate with only digitalSignature set passes
    // for SIGNING and fails for ENCRYPTION. UNDEFINED is rejected, and any other purpose throws
    // IllegalStateException.
    if ((criticalExtensions != null) && criticalExtensions.contains("2.5.29.15")) {
      boolean[] usage = cert.getKeyUsage();
      boolean result;
      switch (purpose) {
        case DECRYPTION:
        case ENCRYPTION:
          result = usage[2];
          break;
        case SIGNING:
          result = usage[0];
          break;
        case UNDEFINED:
          result = false;
          break;
        default:
          throw new IllegalStateException(
              "Handling of key purpose " + purpose + " not yet implemented.");
      }
      log.debug("Certificate is usable: {}", result);
      return result;
    }
    log.debug("Key usage is not critical.");
    return true;
  }

  /**
   * Matches case-insensitively against each address getEmails finds. A null email returns false,
   * and so does a null certificate, because it yields no addresses.
   */
  public static final boolean isCertForEmail(X509Certificate certificate, String email)
      throws CertificateEncodingException, CertificateParsingException {
    if (email == null) {
      return false;
    }
    for (String foundEmail : getEmails(certificate)) {
      if (email.equalsIgnoreCase(foundEmail)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rebuilds the name as a Bouncy Castle X500Name from the JDK principal's RFC 2253 string.
   */
  public static final X500Name getIssuer(X509Certificate certificate) {
    return new X500Name(certificate.getIssuerX500Principal().getName());
  }

  public static final X500Name getSubject(X509Certificate certificate) {
    return new X500Name(certificate.getSubjectX500Principal().getName());
  }

  /**
   * Returns the first attribute value of the first RDN that carries the given type, or null when
   * the name has none.
   */
  public static final String getRDNValue(X500Name name, ASN1ObjectIdentifier identifier) {
    RDN[] rdns = name.getRDNs(identifier);
    if (rdns.length == 0) {
      return null;
    }
    return rdns[0].getFirst().getValue().toString();
  }

  public static final KeyStore convertToKeyStore(Store<X509CertificateHolder> store, String type,
      char[] password) throws KeyStoreException, CertificateException {
    KeyStore convertedKeyStore = KeyStore.getInstance(type, SecurityUtil.getProvider());
    try {
      // load(null, password) creates an empty store; a failure is only logged and the method goes
      // on.
      convertedKeyStore.load(null, password);
    } catch (NoSuchAlgorithmException | IOException e) {
      log.error("Failed to create key store. Error message: " + e.getMessage(), e);
    }
    JcaX509CertificateConverter converter =
        new JcaX509CertificateConverter().setProvider(SecurityUtil.getProvider());
    // A null selector asks the store for all of its entries.
    Collection<X509CertificateHolder> allHolders = store.getMatches(null);
    log.debug("Converting {} certificates.", allHolders.size());
    for (X509CertificateHolder holder : allHolders) {
      // The alias is the issuer DN followed directly by the decimal serial. For example, issuer
      // CN=Test CA with serial 4660 gives "CN=Test CA4660". Holders with the same issuer and
      // serial share an alias, so the later one replaces the earlier.
      String alias = holder.getIssuer().toString() + holder.getSerialNumber().toString();
      log.trace("Adding certificate with alias \"{}\" to key store.", alias);
      X509Certificate cert = converter.getCertificate(holder);
      convertedKeyStore.setCertificateEntry(alias, cert);
    }
    log.debug("Added all certificates to key store.");
    return convertedKeyStore;
  }

  public static final String getCmsName(ASN1ObjectIdentifier algorithm) {
    if (algorithm == null) {
      return "null";
    } else if (algorithm.equals(CMSAlgorithm.AES128_CBC)) {
      return "AES128-CBC";
    } else if (algorithm.equals(CMSAlgorithm.AES192_CBC)) {
      return "AES192-CBC";
    } else if (algorithm.equals(CMSAlgorithm.AES256_CBC)) {
      return "AES256-CBC";
    } else if (algorithm.equals(CMSAlgorithm.AES128_GCM)) {
      return "AES128-GCM";
    } else if (algorithm.equals(CMSAlgorithm.AES192_GCM)) {
      return "AES192-GCM";
    } else if (algorithm.equals(CMSAlgorithm.AES256_GCM)) {
      return "AES256-GCM";
    } else if (algorithm.equals(CMSAlgorithm.DES_CBC)) {
      return "DES-CBC";
    } else if (algorithm.equals(CMSAlgorithm.DES_EDE3_CBC)) {
      return "DES-EDE3-CBC";
    } else if (algorithm.equals(CMSAlgorithm.CAST5_CBC)) {
      return "CAST5-CBC";
    } else if (algorithm.equals(PKCSObjectIdentifiers.rsaEncryption)) {
      return "RSA";
    }
    return "Unknown (" + algorithm.getId() + ")";
  }

}
