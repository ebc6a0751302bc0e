package net.brilara.snotify.jira.gui.webwork;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.brilara.snotify.jira.gui.Mailer;
import net.brilara.snotify.jira.gui.PgpKeyInfoBuilder;
import net.brilara.snotify.jira.gui.PropertiesUtil;
import net.brilara.snotify.jira.gui.SmimeCertInfoBuilder;
import net.brilara.snotify.jira.gui.SnotifyPgpKey;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.RDN;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.BCStyle;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralName;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * Web action behind the user's S/MIME and PGP upload form. The upload flags and type priority are
 * read from app properties once, on first use, and cached in fields for the rest of this action
 * instance.
 */
public class EmailSecurityEditWebworkAction extends JiraWebActionSupport {

  /**
   * Serial Id.
   */
  private static final long serialVersionUID = 1711016911021466983L;

  /**
   * Used to hide elements from displaying
   */
  private static final String HIDDEN = "hidden";

  /**
   * Address to redirect to, after the certificate/key was stored.
   */
  private static final String REDIRECT_USER_PROFILE = "ViewProfile.jspa";

  /**
   * Address to redirect to, if no user is logged in and user wants to access the website.
   */
  private static final String REDIRECT_NOT_LOGGED_IN =
      "login.jsp?permissionViolation=true&os_destination=%2Fsecure%2F" + REDIRECT_USER_PROFILE
          + "&page_caps=&user_role=";

  /**
   * Parameter to fetch the Certificate/Key from
   */
  private static final String FILE_PARAM = "file";

  /**
   * Exception when the email address in the certificate and user's address don't match.
   */
  private static final class EmailException extends CertificateException {

    /**
     * Serial Id.
     */
    private static final long serialVersionUID = -5610482481952335343L;

    /**
     * Email addresses in the certificate.
     */
    private final List<String> emails;

    /**
     * User's email address.
     */
    private final String userAddress;

    /**
     * Create a new EmailException.
     * 
     * @param emails The emails found in the certificate
     * @param userAddress The user's email address
     */
    private EmailException(List<String> emails, String userAddress) {
      // The message carries both sides of the mismatch. The fields keep them separate so the
      // caller can HTML-escape each one before it goes into the localized text.
      super("Email address(es) of certificate " + emails + " does not match user email address ("
          + userAddress + ")");
      this.emails = emails;
      this.userAddress = userAddress;
    }

    /**
     * Gets a list of all emails from the certificate.
     * 
     * @return The List<String> of all emails
     */
    public List<String> getCertificateEmails() {
      return this.emails;
    }

    /**
     * Gets the user's email address.
     * 
     * @return The user's email address
     */
    public String getUserAddress() {
      return this.userAddress;
    }
  }

  /**
   * Slf4j Logger
   */
  private static final Logger log = LoggerFactory.getLogger(EmailSecurityEditWebworkAction.class);

  /**
   * Error message, if one is encountered.
   */
  private String errorMessage;

  /**
   * Priority if both S/MIME and PGP are available.
   */
  private Mailer.EncryptionTypePriorityOption typePriority;

  /**
   * Flag if S/MIME certificate uploading is allowed.
   */
  private Boolean allowSmimeUpload;

  /**
   * Flag if PGP key uploading is allowed.
   */
  private Boolean allowPgpUpload;

  /**
   * Called to show input form to setup S/MIME
   */
  public String doInput() {
    // With no logged-in user, the redirect is sent and null is returned, so no view result is
    // rendered.
    ApplicationUser user = getLoggedInUser();
    if (user == null) {
      getRedirect(REDIRECT_NOT_LOGGED_IN);
      return null;
    }
    return "input";
  }

  /**
   * Called to submit the user's S/MIME certificate.
   * 
   * @return The String to return
   */
  public String doSubmitSmime() {
    // The field is reset first, so a message left over from an earlier call on this instance can't
    // reach the form.
    errorMessage = null;

    // Only POST may store or clear a certificate. Any other method just shows the form again.
    if (!"POST".equals(getHttpRequest().getMethod())) {
      // redirect back to form, if not called via POST
      log.debug("Access to submit method redirected to input method, as request method"
          + " wasn't 'POST'. Used method: " + getHttpRequest().getMethod());
      return doInput();
    }

    ApplicationUser user = getLoggedInUser();
    if (user == null) {
      getRedirect(REDIRECT_NOT_LOGGED_IN);
      return null;
    }

    // This is checked on the server, so the flag holds even when the form is submitted without the
    // UI.
    if (!isAllowSmimeUpload()) {
      final I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(user);
      errorMessage = i18n.getText("email-security-edit-webwork.error-notallowed.smime.message");
      log.warn("Uploading of custom S/MIME certificate is not allowed. User: {}", user);
      return "input";
    }

    final MultiPartRequestWrapper requestWrapper = ServletActionContext.getMultiPartRequest();
    final File certFile = requestWrapper.getFile(FILE_PARAM);
    try {
      final byte[] cert;
      // If no file part was sent, cert stays null. setEmailCert takes null (or zero bytes) as a
      // request to clear the stored certificate, not as an error.
      if (certFile != null) {
        cert = Files.readAllBytes(certFile.toPath());
      } else {
        cert = null;
      }
      setEmailCert(cert, user);
      getRedirect(REDIRECT_USER_PROFILE);
      return null;
    } catch (EmailException e) {
      // email adresses don't match
      final I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(user);
      // Both the certificate emails and the user address come from outside, so they are
      // HTML-escaped. The resulting message is rendered unescaped through the @HtmlSafe
      // getErrorMessage.
      errorMessage = i18n.getText("email-security-edit-webwork.error-email.message",
          StringEscapeUtils.escapeHtml4(StringUtils.join(e.getCertificateEmails(), ", ")),
          StringEscapeUtils.escapeHtml4(e.getUserAddress()));
      log.info("Email address mismatch.", e);
      return "input";
    } catch (CertificateExpiredException e) {
      // certificate is expired
      final I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(user);
      errorMessage = i18n.getText("email-security-edit-webwork.error-expired.message");
      log.info("Certificate expired.", e);
      return "input";
    } catch (CertificateNotYetValidException e) {
      // certificate is not yet valid
      final I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(user);
      errorMessage = i18n.getText("email-security-edit-webwork.error-notyetvalid.message");
      log.info("Certificate not yet valid.", e);
      return "input";
    } catch (CertificateException | IOException e) {
      // certificate couldn't be parsed -> error shall be displayed
      // to user and go to input again.
      final I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(user);
      errorMessage = i18n.getText("email-security-edit-webwork.error-smime.message");
      log.info("Certificate parsing failed.", e);
      return "input";
    }
  }

  /**
   * Called to submit the user's PGP public key.
   * 
   * @return The String to return
   */
  public String doSubmitPgp() {
    errorMessage = null;

    if (!"POST".equals(getHttpRequest().getMethod())) {
      // redirect back to form, if not called via POST
      log.debug("Access to submit method redirected to input method, as request method"
          + " wasn't 'POST'. Used method: " + getHttpRequest().getMethod());
      return doInput();
    }

    final ApplicationUser user = getLoggedInUser();
    if (user == null) {
      getRedirect(REDIRECT_NOT_LOGGED_IN);
      return null;
    }

    if (!isAllowPgpUpload()) {
      final I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(user);
      errorMessage = i18n.getText("email-security-edit-webwork.error-notallowed.pgp.message");
      log.warn("Uploading of custom PGP key is not allowed. User: {}", user);
      return "input";
    }

    final MultiPartRequestWrapper requestWrapper = ServletActionContext.getMultiPartRequest();
    final File keyFile = requestWrapper.getFile(FILE_PARAM);
    try {
      final byte[] key;
      // A missing file leads to a null key, which clears every stored PGP property.
      if (keyFile != null) {
        key = Files.readAllBytes(keyFile.toPath());
      } else {
        key = null;
      }
      setEmailPgpKey(key, user);
      getRedirect(REDIRECT_USER_PROFILE);
      return null;
    } catch (PGPException | IOException e) {
      // key couldn't be parsed -> error shall be displayed
      // to user and go to input again.
      final I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(user);
      errorMessage = i18n.getText("email-security-edit-webwork.error-pgp.message");
      log.info("Key parsing failed.", e);
      return "input";
    } catch (KeyException e) {
      // no valid encryption key found
      final I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(user);
      // The list is built as raw HTML from i18n texts only. No user input goes into it, which
      // matters because getErrorMessage is @HtmlSafe.
      final StringBuilder builder = new StringBuilder(500);
      builder.append("<p>");
      builder
          .append(i18n.getText("email-security-edit-webwork.error-keynotfound.message.pre"));
      builder.append("<p><ul>");

      // the contained email equals the user's email
      builder.append("<li>");
      builder.append(
          i18n.getText("email-security-edit-webwork.error-keynotfound.message.list.email"));
      builder.append("</li><li>");

      // The key is still valid (start & expiration date)
      builder.append(
          i18n.getText("email-security-edit-webwork.error-keynotfound.message.list.valid"));
      builder.append("</li><li>");

      // The key can be used for encryption
      builder.append(i18n
          .getText("email-security-edit-webwork.error-keynotfound.message.list.encryption"));
      builder.append("</li><li>");

      // The key is not revoked
      builder
          .append(i18n.getText("email-security-edit-webwork.error-keynotfound.message.list.revoked"));
      builder.append("</li>");

      builder.append("</ul><p>");
      builder
          .append(i18n.getText("email-security-edit-webwork.error-keynotfound.message.post"));
      builder.append("</p>");

      errorMessage = builder.toString();
      log.info("No valid key found.", e);
      return "input";
    }
  }

  /**
   * Set the user's S/MIME certificate. Checks for existing & valid date range X.509 certificate &
   * if email addresses in certificate and user's address match.
   * 
   * @param cert The certificate
   * @param user The user
   * @throws CertificateException If the certificate cannot be parsed
   */
  private void setEmailCert(byte[] cert, ApplicationUser user) throws CertificateException {
    // An empty or absent upload clears the certificate, its timestamp and its key source together,
    // so no stale source entry stays behind.
    if (cert == null || cert.length == 0) {
      log.info("Clearing S/MIME certificate for user: {}", user.getDisplayName());

      PropertiesUtil.getUserProps().setBytes(Mailer.EMAIL_SMIME_CERT_PROP, null, user);
      PropertiesUtil.getUserProps().setLong(Mailer.EMAIL_SMIME_TIME_STAMP_PROP, null, user);
      PropertiesUtil.getUserProps().setEnum(Mailer.EMAIL_SMIME_KEY_SOURCE_PROP, null, user);
      return;
    }
    // get your certificate and be able to work with it
    log.debug("Checking certificate for user: " + user.getDisplayName());

    // CertificateFactory for parsing
    final CertificateFactory fact = CertificateFactory.getInstance(Mailer.X509_FACTORY_KEY);

    // get an X509-Certificate from the file
    final X509Certificate certificate =
        (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(cert));

    // check for validity of dates (not before + not after)
    // throws exception if fail
    certificate.checkValidity();

    // extract all email addresses
    final List<String> emails = getEmails(certificate);

    // match any certificate name to the email address
    // if there is no such address -> reject it
    if (!emails.contains(user.getEmailAddress().toLowerCase())) {
      throw new EmailException(emails, user.getEmailAddress());
    }

    // store certificate on user-level
    log.info("Setting S/MIME certificate for user: {}", user.getDisplayName());

    // The raw uploaded bytes are stored, not a re-encoded form, and the key source is marked USER.
    PropertiesUtil.getUserProps().setBytes(Mailer.EMAIL_SMIME_CERT_PROP, cert, user);
    PropertiesUtil.getUserProps().setLong(Mailer.EMAIL_SMIME_TIME_STAMP_PROP,
        System.currentTimeMillis(), user);
    PropertiesUtil.getUserProps().setEnum(Mailer.EMAIL_SMIME_KEY_SOURCE_PROP,
        Mailer.EncryptionKeySource.USER, user);
  }

  /**
   * Collects the subject E attribute (first occurrence only) plus every subject alternative name
   * of type 1, all lowercased. Duplicates are kept. If neither is present, the list is empty and
   * no user address can match it.
   */
  private List<String> getEmails(X509Certificate certificate)
      throws CertificateEncodingException, CertificateParsingException {
    final List<String> emails = new ArrayList<>();

    // get all emails from certificate
    final JcaX509CertificateHolder certHolder = new JcaX509CertificateHolder(certificate);

    // get the first contained e-mail-address
    final String email = getRDNValue(certHolder.getSubject(), BCStyle.E);
    if (email != null) {
      emails.add(email.toLowerCase());
    }

    // get all alternative email addresses (type = 1 = RFC822 Name)
    final Collection<List<?>> names = certificate.getSubjectAlternativeNames();
    if (names != null) {
      for (List<?> item : names) {
        // Each alternative name entry is [Integer type, value], so index 0 holds the type and
        // index 1 holds the name.
        final int type = (int) item.get(0);
        final Object value = item.get(1);
        if (type == GeneralName.rfc822Name && value != null) {
          emails.add(value.toString().toLowerCase());
        }
      }
    }
    return emails;
  }

  /**
   * Set the user's PGP key. Checks for existing & valid public key & if email addresses in key and
   * user's address match.
   * 
   * @param key The key to upload
   * @param user The user
   * @throws IOException If the keyring cannot be read
   * @throws PGPException If the key cannot be parsed
   * @throws KeyException If the key isn't valid as an encryption key
   */
  private void setEmailPgpKey(byte[] key, ApplicationUser user)
      throws IOException, PGPException, KeyException {
    // Clears the key, key id, timestamp and key source together. getPgpDetails needs both key and
    // id to show anything.
    if (key == null || key.length == 0) {
      log.info("Clearing PGP key for user: {}", user.getDisplayName());
      PropertiesUtil.getUserProps().setLong(Mailer.EMAIL_PGP_KEY_ID_PROP, null, user);
      PropertiesUtil.getUserProps().setBytes(Mailer.EMAIL_PGP_KEY_PROP, null, user);
      PropertiesUtil.getUserProps().setLong(Mailer.EMAIL_PGP_TIME_STAMP_PROP, null, user);
      PropertiesUtil.getUserProps().setEnum(Mailer.EMAIL_PGP_KEY_SOURCE_PROP, null, user);
      return;
    }
    
    log.debug("Checking PGP key for user: {}", user.getDisplayName());

    // email address must match the user's email
    final String userEmailAddress = user.getEmailAddress().toLowerCase();

    // get public key from keyring
    final SnotifyPgpKey usedKey;
    // The decoder stream accepts armored or binary key data. try-with-resources closes it even
    // when the parse throws.
    try (InputStream decoderStream = PGPUtil.getDecoderStream(new ByteArrayInputStream(key))) {
      final PGPPublicKeyRingCollection keyRings =
          new PGPPublicKeyRingCollection(decoderStream, new BcKeyFingerprintCalculator());
      // KeyException if no key found or not ok
      usedKey = new SnotifyPgpKey(keyRings, userEmailAddress);
    }

    // get the valid encryption key
    final PGPPublicKey encKey = usedKey.getEncryptionKey();
    // A key ring can parse fine and still lack a usable encryption key. That case is turned into
    // KeyException so the user sees the checklist message.
    if (encKey == null) {
      throw new KeyException("Could not find a valid encryption key.");
    }

    // store it on user-level
    log.info("Setting PGP key for user: {}", user.getDisplayName());

    PropertiesUtil.getUserProps().setBytes(Mailer.EMAIL_PGP_KEY_PROP, key, user);
    // The chosen encryption subkey's id is stored next to the whole key ring. getPgpDetails needs
    // both to show details.
    PropertiesUtil.getUserProps().setLong(Mailer.EMAIL_PGP_KEY_ID_PROP, encKey.getKeyID(), user);
    PropertiesUtil.getUserProps().setLong(Mailer.EMAIL_PGP_TIME_STAMP_PROP,
        System.currentTimeMillis(), user);
    PropertiesUtil.getUserProps().setEnum(Mailer.EMAIL_PGP_KEY_SOURCE_PROP,
        Mailer.EncryptionKeySource.USER, user);
  }

  /**
   * Returns the value of the first certificate's RDN, identified by the OID.
   *
   * @param name The X500Name
   * @param identifier The RDN identifying the value to find.
   * @return The value
   */
  private String getRDNValue(X500Name name, ASN1ObjectIdentifier identifier) {
    // Only the value of the first RDN is returned. Null means the attribute is absent.
    RDN[] rdns = name.getRDNs(identifier);
    if (rdns.length == 0) {
      return null;
    }
    return rdns[0].getFirst().getValue().toString();
  }

  /**
   * Gets the published certificate details.
   * 
   * @return The details
   */
  @HtmlSafe
  public String getCertDetails() {
    // Assumes a logged-in user: user.getDisplayName() is called without a null check.
    final ApplicationUser user = getLoggedInUser();
    final I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(user);
    final String displayName = user.getDisplayName();

    // get properties from user-props
    final byte[] cert = PropertiesUtil.getUserProps()
        .getBytes(Mailer.EMAIL_SMIME_CERT_PROP, user);

    String certInfo = null;

    if (cert == null) {
      // no certificate -> generate default information
      certInfo = i18n.getText("email-security-edit-webwork.input.smime.notfound");
      log.debug("No certificate specified for user: {}", displayName);
    } else {
      // build certificate info from bytes
      try {
        final SmimeCertInfoBuilder builder = new SmimeCertInfoBuilder(cert);
        builder.setI18n(i18n);
        builder.setUser(user);
        
        certInfo = builder.buildHtml();
        log.debug("Certificate information for user {}: {}", displayName, certInfo);
      } catch (CertificateException e) {
        log.error("Could not load public certificate for user: " + displayName, e);
        // The exception text is escaped because this method's result is @HtmlSafe and goes into
        // the page unescaped.
        certInfo = i18n.getText("email-security-edit-webwork.input.smime.error",
            StringEscapeUtils.escapeHtml4(e.getLocalizedMessage()));
      }
    }
    return certInfo;
  }

  /**
   * Gets the published public key details.
   * 
   * @return The details
   */
  @HtmlSafe
  public String getPgpDetails() {
    final ApplicationUser user = getLoggedInUser();
    final I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(user);
    final String displayName = user.getDisplayName();

    // get properties from user-props
    final byte[] key = PropertiesUtil.getUserProps().getBytes(Mailer.EMAIL_PGP_KEY_PROP, user);
    final Long keyId = PropertiesUtil.getUserProps().getLong(Mailer.EMAIL_PGP_KEY_ID_PROP, user);

    String keyInfo = null;

    // Both the key bytes and the key id must be present. If either is missing, the key counts as
    // not set.
    if (keyId == null || key == null) {
      // no key -> generate default information
      keyInfo = i18n.getText("email-security-edit-webwork.input.pgp.notfound");
      log.debug("No public key specified for user: {}", displayName);
    } else {
      // build key info from bytes
      try {
        final PgpKeyInfoBuilder builder = new PgpKeyInfoBuilder(key, keyId);
        builder.setI18n(i18n);
        builder.setUser(user);
        
        keyInfo = builder.buildHtml();
        log.debug("Key information for user {}: {}", displayName, keyInfo);
      } catch (IOException | PGPException e) {
        log.error("Could not load PGP key for user: " + displayName, e);
        // Error text is escaped for the same @HtmlSafe reason as the certificate details.
        keyInfo = i18n.getText("email-security-edit-webwork.input.pgp.error",
            StringEscapeUtils.escapeHtml4(e.getLocalizedMessage()));
      }
    }
    return keyInfo;
  }

  /**
   * Checks if the user can chose the encryption type.
   * 
   * @return The result
   */
  public boolean isChoiceEnabled() {
    // A user can only choose between the types in a *_PREFERED mode, and only when both uploads
    // are allowed. An unknown value allows the choice and logs a warning.
    switch (getTypePriority()) {
      case SMIME_PREFERED:
      case PGP_PREFERED:
        // if any is not configured for upload, no choice is possible
        return isAllowPgpUpload() && isAllowSmimeUpload();
      case SMIME_ONLY:
      case PGP_ONLY:
        return false;
      default:
        log.warn("Unknwon value for 'Encryption Type Priority' found. Value found was '"
            + getTypePriority() + "'. It is not yet implemented,");
        return true;
    }
  }

  /**
   * Checks if the user can/should chose S/MIME.
   * 
   * @return The result
   */
  public boolean isSmimeSelected() {
    // In SMIME_PREFERED, S/MIME is pre-selected only when it may be uploaded. In PGP_PREFERED, it
    // is selected only when PGP is barred.
    switch (getTypePriority()) {
      case SMIME_PREFERED:
        return isAllowSmimeUpload();
      case PGP_PREFERED:
        // if PGP is allowed -> no S/MIME
        return !isAllowPgpUpload();
      case SMIME_ONLY:
        return true;
      case PGP_ONLY:
        return false;
      default:
        log.warn("Unknwon value for 'Encryption Type Priority' found. Value found was '"
            + getTypePriority() + "'. It is not yet implemented,");
        return true;
    }
  }

  /**
   * Checks if the user can/should chose PGP.
   * 
   * @return The result
   */
  public boolean isPgpSelected() {
    // This mirrors isSmimeSelected, so in the *_PREFERED modes exactly one of the two is selected.
    // An unknown value falls back to S/MIME.
    switch (getTypePriority()) {
      case SMIME_PREFERED:
        // if smime is allowed -> no PGP
        return !isAllowSmimeUpload();
      case PGP_PREFERED:
        return isAllowPgpUpload();
      case SMIME_ONLY:
        return false;
      case PGP_ONLY:
        return true;
      default:
        log.warn("Unknwon value for 'Encryption Type Priority' found. Value found was '"
            + getTypePriority() + "'. It is not yet implemented,");
        return false;
    }
  }

  /**
   * Checks if S/MIME upload is allowed.
   * 
   * @return The result
   */
  public boolean isSmimeUploadAllowed() {
    return isAllowSmimeUpload();
  }

  /**
   * Checks if PGP upload is allowed.
   * 
   * @return The result
   */
  public boolean isPgpUploadAllowed() {
    return isAllowPgpUpload();
  }

  /**
   * Gets whether the error messages element is visible.
   * 
   * @return "hidden" if the message is empty. Else "".
   */
  public String getHideError() {
    // Relies on getErrorMessage never returning null.
    return getErrorMessage().isEmpty() ? HIDDEN : "";
  }

  /**
   * Gets the error message to show to the user.
   * 
   * @return The error message
   */
  @HtmlSafe
  public String getErrorMessage() {
    return errorMessage == null ? "" : errorMessage;
  }

  private Mailer.EncryptionTypePriorityOption getTypePriority() {
    if (typePriority == null) {
      // With no stored priority, SMIME_PREFERED is the default, and the result is cached.
      typePriority = PropertiesUtil.getAppProps().getEnum(
          Mailer.ENCRYPTION_TYPE_PRIORITY_PROP,
          Mailer.EncryptionTypePriorityOption.class);
      if (typePriority == null) {
        typePriority = Mailer.EncryptionTypePriorityOption.SMIME_PREFERED;
      }
    }
    return typePriority;
  }

  private boolean isAllowSmimeUpload() {
    if (allowSmimeUpload == null) {
      // Uploads are allowed unless an administrator has turned them off. The cached value holds
      // for the life of this action instance.
      allowSmimeUpload = PropertiesUtil.getAppProps()
          .getBoolean(Mailer.ALLOW_SMIME_CERTIFICATE_OVERWRITE_PROP, true);
    }
    return allowSmimeUpload;
  }

  private boolean isAllowPgpUpload() {
    if (allowPgpUpload == null) {
      allowPgpUpload = PropertiesUtil.getAppProps()
          .getBoolean(Mailer.ALLOW_PGP_PUBLIC_KEY_OVERWRITE_PROP, true);
    }
    return allowPgpUpload;
  }
}
