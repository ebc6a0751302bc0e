/*
 * Checks a configured S/MIME key store file in three chained steps. The path must be readable, the
 * file must load as a BKS key store, and, when an email is set, one of its certificates must carry
 * that email. verify starts the chain, and each step adds its own status to the shared list before
 * it calls the next step, so the list follows check order and ends at the first failed step.
 * Without an email, the last step adds only an informational note. Every message argument passes
 * through escapeHtml before the i18n text is filled in.
 */
package net.brilara.snotify.confluence.gui.keysource.verification;

import com.atlassian.confluence.util.i18n.I18NBean;
import net.brilara.snotify.atlassian.gui.keysource.verification.EVerificationStatusType;
import net.brilara.snotify.atlassian.gui.keysource.verification.IKeySourceVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.VerificationStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.RDN;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.BCStyle;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralName;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifier implementation which checks if a S/MIME key store source was
 * correctly configured.
 */
public class SmimeKeyStoreVerification implements IKeySourceVerification {
  private static final Logger log = LoggerFactory.getLogger(SmimeKeyStoreVerification.class);
  private final I18NBean i18n;
  private final String location;
  /**
   * Address looked for in the certificates; when it is null the search is skipped with an INFO
   * status.
   */
  private String email;

  public SmimeKeyStoreVerification(String location, I18NBean i18n) {
    this.location = location;
    this.i18n = i18n;
  }

  /**
   * Reads the location of the key store.
   *
   * @return Messages to present on the configuration webpage immediately below the
   *         location field.
   */
  @Override
  public List<VerificationStatus> verify() {
    ArrayList<VerificationStatus> statusList = new ArrayList<>();
    // Start of the chain; the methods it calls add every further status.
    this.canReadLocation(statusList);
    return statusList;
  }

  private void canReadLocation(List<VerificationStatus> statusList) {
    // There are three outcomes: readable, refused by a SecurityException, or simply not readable
    // (for example, a missing file). Each outcome gives its own status.
    boolean canRead = false;
    SecurityException securityError = null;
    try {
      canRead = new File(this.location).canRead();
      log.debug("Can access key store at location {}: {}", this.location, canRead);
    } catch (SecurityException ex) {
      securityError = ex;
      log.warn("Can not access keystore location: " + this.location, ex);
    }

    VerificationStatus status = new VerificationStatus();
    statusList.add(status);
    if (canRead) {
      status.type = EVerificationStatusType.SUCCESS;
      status.title = this.i18n.getText("smime-keystore-verification.canRead.success.title");
      status.message = this.i18n.getText("smime-keystore-verification.canRead.success.message",
          escapeHtml(new Object[] { this.location }));

      // The file is opened only after the readability check has passed.
      this.loadKeyStore(statusList);
    } else if (securityError != null) {
      status.type = EVerificationStatusType.ERROR;
      status.title = this.i18n.getText("smime-keystore-verification.canRead.exception.title");
      status.message = this.i18n.getText("smime-keystore-verification.canRead.exception.message",
          escapeHtml(new Object[] { this.location, securityError.getClass().getSimpleName(),
              securityError.getLocalizedMessage() }));
    } else {
      status.type = EVerificationStatusType.ERROR;
      status.title = this.i18n.getText("smime-keystore-verification.canRead.failure.title");
      status.message = this.i18n.getText("smime-keystore-verification.canRead.failure.message",
          escapeHtml(new Object[] { this.location }));
    }
  }

  private void loadKeyStore(List<VerificationStatus> statusList) {
    Exception loadError = null;
    // The BKS type is requested from the provider that SecurityUtil.getProvider returns. Any
    // exception is caught as the load error, whether it comes from looking up the type, opening
    // the file or parsing it.
    final Provider provider = SecurityUtil.getProvider();
    KeyStore ks = null;
    try {
      ks = KeyStore.getInstance("BKS", provider);
      try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(this.location))) {
        // The store is loaded with a null password.
        ks.load(in, null);
        log.debug("Could load key store from location: {}", this.location);
      }
    } catch (Exception ex) {
      loadError = ex;
      log.warn("Could not load key store from location: " + this.location, ex);
    }

    VerificationStatus status = new VerificationStatus();
    statusList.add(status);
    // checkEmail runs only after a successful load, so it always receives the loaded store.
    if (loadError == null) {
      status.type = EVerificationStatusType.SUCCESS;
      status.title = this.i18n.getText("smime-keystore-verification.loadKeyStore.success.title");
      status.message = this.i18n.getText("smime-keystore-verification.loadKeyStore.success.message");

      this.checkEmail(statusList, ks);
    } else {
      status.type = EVerificationStatusType.ERROR;
      status.title = this.i18n.getText("smime-keystore-verification.loadKeyStore.exception.title");
      status.message = this.i18n.getText("smime-keystore-verification.loadKeyStore.exception.message",
          escapeHtml(new Object[] { loadError.getClass().getSimpleName(), loadError.getLocalizedMessage() }));
    }
  }

  @SuppressWarnings("squid:S3776") // Cognitive complexity of methods should not be too high
  private void checkEmail(List<VerificationStatus> statusList, KeyStore keyStore) {
    // Returns without adding a status when no store is given.
    if (keyStore == null) {
      return;
    }
    VerificationStatus status = new VerificationStatus();
    statusList.add(status);

    // Only null skips the search; an empty or blank email is still compared against the
    // certificates.
    if (this.email == null) {
      status.type = EVerificationStatusType.INFO;
      status.title = this.i18n.getText("smime-keystore-verification.checkEmail.noEmail.title");
      status.message = this.i18n.getText("smime-keystore-verification.checkEmail.noEmail.message");
      return;
    }

    Enumeration<String> aliases = null;
    try {
      // If the aliases cannot be listed, aliases stays null, the search is skipped and the result
      // is the not-found warning.
      aliases = keyStore.aliases();
    } catch (KeyStoreException e) {
      log.warn("Error getting aliases from keystore.", e);
    }

    boolean emailMatches = false;
    if (aliases != null) {
      // Stops at the first alias whose certificate carries the email. Aliases without a usable
      // X509 certificate come back as null and are rejected by isCertForEmail.
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        X509Certificate certificate = this.getCertForAlias(keyStore, alias);
        if (this.isCertForEmail(certificate)) {
          emailMatches = true;
          break;
        }
      }
    }

    log.debug("Found email {} in key store: {}", this.email, emailMatches);
    if (emailMatches) {
      status.type = EVerificationStatusType.SUCCESS;
      status.title = this.i18n.getText("smime-keystore-verification.checkEmail.success.title");
      status.message = this.i18n.getText("smime-keystore-verification.checkEmail.success.message",
          escapeHtml(new Object[] { this.email }));
    } else {
      // A store that loads but holds no certificate for the email gets a warning, not an error.
      status.type = EVerificationStatusType.WARNING;
      status.title = this.i18n.getText("smime-keystore-verification.checkEmail.failure.title");
      status.message = this.i18n.getText("smime-keystore-verification.checkEmail.failure.message",
          escapeHtml(new Object[] { this.email }));
    }
  }

  /**
   * Returns null when the store lookup fails, when the alias has no certificate or when the
   * certificate is not X509, so callers need only one null check.
   */
  private X509Certificate getCertForAlias(KeyStore keyStore, String alias) {
    Certificate cert;
    try {
      cert = keyStore.getCertificate(alias);
    } catch (KeyStoreException e) {
      log.warn("Error getting certificate for alias: " + alias, e);
      return null;
    }
    // instanceof is also false for null, so an alias without a certificate is skipped here as
    // well.
    if (!(cert instanceof X509Certificate)) {
      log.warn(
          "Certificate found for alias \"{}\" is not a X509Certificate. It will be skipped. Found certificate: {}",
          alias, cert);
      return null;
    }
    return (X509Certificate) cert;
  }

  /**
   * Checks the subject's email attribute first and falls back to the subject alternative names;
   * both comparisons ignore case.
   */
  private boolean isCertForEmail(X509Certificate certificate) {
    if (certificate == null) {
      return false;
    }

    X500Name subject;
    try {
      subject = new JcaX509CertificateHolder(certificate).getSubject();
    } catch (CertificateEncodingException e) {
      log.warn("Error extracting the information from certificate: " + certificate, e);
      return false;
    }

    boolean emailMatches = false;

    String foundEmail = this.getRDNValue(subject, BCStyle.E);

    // equalsIgnoreCase returns false for a null argument, so a subject without an email attribute
    // falls through to the alternative names.
    if (this.email.equalsIgnoreCase(foundEmail)) {
      emailMatches = true;
    } else {
      Collection<List<?>> names = null;
      try {
        // The JDK returns null when the certificate has no subject alternative name extension, so
        // names stays null and nothing matches.
        names = certificate.getSubjectAlternativeNames();
      } catch (CertificateParsingException e) {
        log.warn("Subject Alternative Names Extension could not be parsed from certificate: " + certificate, e);
      }
      if (names != null) {
        // Type 1 of a subject alternative name is an rfc822Name (email address)
        for (List<?> item : names) {
          // Each entry is a list whose first element is the Integer name type and whose second
          // element is the name value.
          int type = ((Integer) item.get(0)).intValue();
          Object value = item.get(1);
          if (type == GeneralName.rfc822Name && this.email.equalsIgnoreCase(value.toString())) {
            emailMatches = true;
            break;
          }
        }
      }
    }

    return emailMatches;
  }

  /**
   * Returns the first value of the first RDN that carries the attribute, or null when the name has
   * no such RDN.
   */
  private String getRDNValue(X500Name name, ASN1ObjectIdentifier identifier) {
    RDN[] rdns = name.getRDNs(identifier);
    if (rdns.length == 0) {
      return null;
    }
    return rdns[0].getFirst().getValue().toString();
  }

  /**
   * Builds a new array. Null and Number values are kept as they are, and everything else is turned
   * into a string and HTML-escaped, so <a&b> becomes &lt;a&amp;b&gt;.
   */
  private static Object[] escapeHtml(Object[] args) {
    Object[] escaped = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      Object arg = args[i];
      escaped[i] = arg == null || arg instanceof Number ? arg : StringEscapeUtils.escapeHtml(arg.toString());
    }
    return escaped;
  }

  public String getEmail() {
    return this.email;
  }

  /**
   * Must be called before verify to get the email search, because the constructor leaves the email
   * null.
   */
  public void setEmail(final String email) {
    this.email = email;
  }

}
