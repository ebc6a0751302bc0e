package net.brilara.snotify.atlassian.common.security.key;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import net.brilara.snotify.atlassian.common.enums.EncryptionKeySource;
import net.brilara.snotify.atlassian.common.util.CertUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents an S/MIME certificate that is used to encrypt email messages.
 *
 */
public class SnotifySmimeKey extends ASnotifyKey<X509Certificate> {

  private static final Logger log = LoggerFactory.getLogger(SnotifySmimeKey.class);

  /**
   * The certificate that contains the public key.
   */
  private final X509Certificate certificate;

  /**
   * Constructs a new key from the given certificate without checking it against an email address.
   */
  public SnotifySmimeKey(final X509Certificate certificate) {
    this(certificate, null);
  }

  /**
   * Constructs a new key from the given certificate for the given email address. If you don't want
   * to check the certificate for a matching email address, just pass <code>null</code>.
   */
  public SnotifySmimeKey(final X509Certificate certificate, final String email) {
    // The certificate is stored without a null check. If it is null, the date check or the logging
    // in the catch blocks fails with a NullPointerException.
    this.certificate = certificate;
    try {
      // When the email does not match, the date check is skipped, so a mismatched certificate is
      // marked INVALID without its dates being checked.
      if (email != null && !CertUtil.isCertForEmail(certificate, email)) {
        // User ID of certificate does not match email address
        setKeyValidity(EKeyValidity.INVALID);
      } else {
        // Check certificate validity (date) - This will raise an exception if not valid
        certificate.checkValidity();
      }
    } catch (CertificateExpiredException e) {
      log.debug("Certificate with serial number {} is invalid because it expired at: {}",
              certificate.getSerialNumber(), certificate.getNotAfter());
      setKeyValidity(EKeyValidity.INVALID);
    } catch (CertificateNotYetValidException e) {
      log.debug("Certificate with serial number {} could : {}", certificate.getSerialNumber(),
              certificate.getNotBefore());
      setKeyValidity(EKeyValidity.INVALID);
    } catch (CertificateException e) {
      log.error("Could not check that email " + email + " matches certificate with serial number "
              + certificate.getSerialNumber() + ".", e);
      setKeyValidity(EKeyValidity.ERROR);
    }
  }

  /**
   * Constructor that only sets the keys validity.
   */
  public SnotifySmimeKey(final EKeyValidity validity) {
    certificate = null;
    setKeyValidity(validity);
  }

  /**
   * Constructor that only sets the key's validity and its source.
   */
  public SnotifySmimeKey(final EKeyValidity validity, final EncryptionKeySource keySource) {
    certificate = null;
    setKeyValidity(validity);
    setKeySource(keySource);
  }

  /**
   * Returns the encoded certificate. If the certificate is <code>null</code>, this will return a
   * <code>null</code> too.
   */
  @Override
  public byte[] getEncoded() throws IOException {
    if (certificate == null) {
      return null;
    }

    try {
      return certificate.getEncoded();
    } catch (CertificateEncodingException e) {
      // The encoding exception is wrapped so that callers only deal with the IOException declared
      // by getEncoded.
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public X509Certificate getEncryptionKey() {
    return certificate;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(200);
    builder.append("Key Validity: ");
    builder.append(getKeyValidity());
    builder.append("; Certificate ID: ");
    builder.append(certificate == null ? null : certificate.getSerialNumber());
    return builder.toString();
  }
}
