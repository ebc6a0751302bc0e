/*
 * Looks up a user's S/MIME public certificate in LDAP. loadLdapKey reads the attributes named by
 * getFieldParameter for the filtered user, keeps the userCertificate and userSMIMECertificate
 * attributes, and passes them to getPublicKey. getPublicKey tries the S/MIME attribute first and
 * falls back to the plain certificate attribute. The S/MIME attribute holds CMS signed data,
 * either raw p7b or wrapped in a MIME message (p7m), and its certificate is chosen by count or by
 * email; the plain attribute holds one encoded certificate. The flags searchCert, searchSmime and
 * expectP7b must be set before loading, because they choose the queried fields and the parsing
 * path.
 */
package net.brilara.snotify.atlassian.common.security.access.smime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.access.ALdapLoader;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifySmimePublicKey;
import net.brilara.snotify.atlassian.common.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSException;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSSignedData;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeLdapLoader extends ALdapLoader<SnotifySmimePublicKey> {

  private static final Logger log = LoggerFactory.getLogger(SmimeLdapLoader.class);

  /**
   * JNDI environment property naming the attributes the LDAP provider should return as binary
   * values rather than strings.
   */
  private static final String BINARY_TRANSFER = "java.naming.ldap.attributes.binary"; //$NON-NLS-1$
  private static final String USER_SMIME_CERT = "userSMIMECertificate";
  private static final String USER_CERT = "userCertificate";

  /**
   * Both searches are on by default; expectP7b defaults to false, so the S/MIME attribute is
   * parsed as a MIME message unless it is set.
   */
  private boolean searchCert = true;
  private boolean searchSmime = true;
  private boolean expectP7b;

  public SmimeLdapLoader(LdapConnector connector) {
    super(connector, null);
  }

  public SmimeLdapLoader(LdapConnector connector, String userFilter) {
    super(connector, userFilter);
  }

  @Override
  protected SnotifySmimePublicKey loadLdapKey() throws Exception {

    SnotifySmimePublicKey publicKey;
    LdapConnector connector = getConnector();

    List<Attributes> attrs =
        getAttributes(connector.getContext(), connector.getDn(), connector.applyFilter(getUserFilter()), getFieldParameter());

    if (!attrs.isEmpty()) {
      Attribute userSmimeCertAttr = null;
      Attribute userCertAttr = null;
      // IDs are matched by prefix, so IDs carrying options such as userCertificate;binary also
      // match; userSMIMECertificate does not start with userCertificate, so the two are not mixed
      // up. When several entries match, the last one read wins.
      for (Attributes attributes : attrs) {
        final NamingEnumeration<String> ids = attributes.getIDs();
        while (ids.hasMoreElements()) {
          final String id = ids.nextElement();
          log.trace("Attribute ID: {}", id);
          if (id.startsWith(USER_CERT)) {
            userCertAttr = attributes.get(id);
          } else if (id.startsWith(USER_SMIME_CERT)) {
            userSmimeCertAttr = attributes.get(id);
          }
        }
      }
      publicKey = getPublicKey(userSmimeCertAttr, userCertAttr);
    } else
      publicKey = getValidityKey(EKeyValidity.NOT_FOUND);

    return publicKey;
  }

  @Override
  protected Map<String, String> createEnvironment() {
    final Map<String, String> env = super.createEnvironment();
    // <-- Important to query binary transfer
    env.put(BINARY_TRANSFER, USER_CERT);
    env.put(BINARY_TRANSFER, USER_SMIME_CERT);
    return env;
  }

  private SnotifySmimePublicKey getPublicKey(Attribute userSmimeCertAttr,
      Attribute userCertAttr)
      throws NamingException {

    // Starts as NOT_FOUND so there is a baseline when the S/MIME search is off.
    SnotifySmimePublicKey pKey = getValidityKey(EKeyValidity.NOT_FOUND);

    if (isSearchSmime())
      pKey = getKeyFromUserSmimeCert(userSmimeCertAttr);
    if (isSearchCert()) {
      // The plain certificate attribute is consulted only when the S/MIME attribute did not give a
      // VALID key, and its key replaces the current one only if it compares lower. For example,
      // with searchSmime off, the NOT_FOUND baseline is compared with whatever userCertificate
      // yields.
      if (pKey.getKeyValidity() != EKeyValidity.VALID) {
        final SnotifySmimePublicKey userCertKey = getKeyFromUserCert(userCertAttr);
        if (userCertKey.compareTo(pKey) < 0) {
          pKey = userCertKey;
        }
      }
    }
    return pKey;
  }

  private String[] getFieldParameter() {
    log.debug("Querying field {}: {}", USER_CERT, isSearchCert());
    log.debug("Querying field {}: {}", USER_SMIME_CERT, isSearchSmime());
    // Selects the attributes to request. For example, searchCert on with searchSmime off gives
    // just userCertificate, and both off give an empty array.
    if (isSearchCert())
      return isSearchSmime() ? new String[] { USER_CERT, USER_SMIME_CERT } : new String[] { USER_CERT };
    else
      return isSearchSmime() ? new String[] { USER_SMIME_CERT } : new String[] {};
  }

  private SnotifySmimePublicKey getKeyFromUserSmimeCert(Attribute attribute) throws NamingException {

    SnotifySmimePublicKey pKey;
    // An absent attribute or a null first value counts as NOT_FOUND; a value of the wrong type
    // counts as ERROR.
    if (attribute != null && attribute.get() != null) {
      log.debug("Retrieving data from {} attribute.", USER_SMIME_CERT);
      byte[] bytes;
      if ((bytes = asBytes(attribute.get())) != null) {
        InputStream is;
        // p7b content is read directly as CMS signed data. Otherwise the bytes are parsed as a
        // MIME message and its decoded body is read, and a parse failure yields an ERROR key.
        if (isExpectP7b()) {
          log.debug("Expecting p7b format.");
          is = new ByteArrayInputStream(bytes);
        } else {
          log.debug("Expecting p7m format.");
          try {
            MimeMessage msg = new MimeMessage(null, new ByteArrayInputStream(bytes));
            is = msg.getInputStream();
          } catch (IOException | MessagingException e) {
            log.warn("Error loading S/MIME certificate for " + getUserFilter()
                + " in LDAP. It appears that the stored content is not a properly formatted MIME message. Error message: "
                + e.getMessage(), e);
            return getValidityKey(EKeyValidity.ERROR);
          }
        }
        log.debug("Email address to look for: <{}>", getEmail());
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(SecurityUtil.getProvider());
        try {
          CMSSignedData sign = new CMSSignedData(is);
          Store<X509CertificateHolder> certStore = sign.getCertificates();
          Collection<X509CertificateHolder> allHolders = certStore.getMatches(null);
          log.debug("Found {} certificate(s).", allHolders.size());
          X509Certificate certificate;
          // A single certificate is taken without checking its email. With several, the first
          // whose address matches getEmail() is used, and without an email no choice is made, so
          // the result is NOT_FOUND.
          if (allHolders.size() == 1) {
            certificate = converter.getCertificate(allHolders.iterator().next());
            log.trace("Used certificate: {}", certificate);
            pKey = new SnotifySmimePublicKey(certificate, getEmail());
            pKey.setKeySource(getKeySource());
            return pKey;
          } else if (getEmail() != null) {
            for (X509CertificateHolder holder : allHolders) {
              certificate = converter.getCertificate(holder);
              log.trace("Found certificate: {}", certificate);
              if (SmimeUtil.isCertForEmail(certificate, getEmail())) {
                log.debug("Using certificate with serial number: {}", SmimeUtil.getSerialNumber(certificate));
                pKey = new SnotifySmimePublicKey(certificate, getEmail());
                pKey.setKeySource(getKeySource());
                return pKey;
              }
            }
            log.debug("Found no certificate matching email: <{}>", getEmail());
            return getValidityKey(EKeyValidity.NOT_FOUND);

          } else {
            log.debug("Found no certificate matching email: <{}>", getEmail());
            return getValidityKey(EKeyValidity.NOT_FOUND);
          }
        } catch (CMSException | CertificateException e) {
          log.warn("Error loading S/MIME certificate for " + getUserFilter()
              + " in LDAP. It appears that the content is not a properly formatted p7 certificate or certificate chain. Error message: "
              + e.getMessage(), e);
          return getValidityKey(EKeyValidity.ERROR);
        } finally {
          try {
            is.close();
          } catch (IOException e) {
            log.error(e.getMessage(), e);
          }
        }
      } else {
        // asBytes returned null, meaning the value is neither a String nor a byte array; this is
        // treated as ERROR, not NOT_FOUND.
        log.warn("Wrong data format in {} attribute for user {} in LDAP. Expected String or bytes, but found: {}",
            USER_SMIME_CERT, getUserFilter(), attribute.get().getClass().getName());
        pKey = getValidityKey(EKeyValidity.ERROR);
      }
    } else {
      log.debug("No data stored in {} attribute.", USER_SMIME_CERT);
      pKey = getValidityKey(EKeyValidity.NOT_FOUND);
    }
    return pKey;
  }

  private SnotifySmimePublicKey getKeyFromUserCert(Attribute attribute) throws NamingException {
    SnotifySmimePublicKey pKey;
    // Emptiness is checked through the value count here, whereas the S/MIME path checks the first
    // value for null.
    if (attribute != null && attribute.size() != 0) {
      log.debug("Retrieving data from {} attribute.", attribute.getID());
      byte[] bytes;
      if ((bytes = asBytes(attribute.get())) != null) {
        log.info("Found S/MIME certificate for {} in LDAP.", getUserFilter());
        try {
          // Only the first attribute value is decoded, as one encoded certificate. The email is
          // passed to the key without the per-certificate match used for the S/MIME attribute.
          X509Certificate cert = SmimeUtil.createCertificate(bytes);
          log.trace("Found certificate: {}", cert);
          pKey = new SnotifySmimePublicKey(cert, getEmail());
          pKey.setKeySource(getKeySource());
          return pKey;
        } catch (CertificateException e) {
          log.warn("Error loading S/MIME certificate for " + getUserFilter() + " in LDAP. Error message: " + e.getMessage(),
              e);
          return getValidityKey(EKeyValidity.ERROR);
        }
      } else {
        log.warn("Wrong data format in {} attribute for user {} in LDAP. Expected String or bytes, but found: {}", USER_CERT,
            getUserFilter(), attribute.get().getClass().getName());
        pKey = getValidityKey(EKeyValidity.ERROR);
      }
    } else {
      log.debug("No data stored in {} attribute.", USER_CERT);
      pKey = getValidityKey(EKeyValidity.NOT_FOUND);
    }
    return pKey;
  }

  /**
   * Strings are turned into UTF-8 bytes so text values reach the same parsers as binary ones; any
   * other type gives null, which both callers treat as ERROR.
   */
  private byte[] asBytes(Object obj) {
    if (obj instanceof byte[])
      return (byte[]) obj;
    else if (obj instanceof String)
      return ((String) obj).getBytes(Constants.UTF8_CHARSET);
    else
      return null;
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.SMIME;
  }

  @Override
  protected SnotifySmimePublicKey getValidityKey(EKeyValidity validity) {
    return new SnotifySmimePublicKey(validity, getKeySource());
  }

  public boolean isSearchCert() {
    return searchCert;
  }

  public void setSearchCert(boolean searchCert) {
    this.searchCert = searchCert;
  }

  public boolean isSearchSmime() {
    return searchSmime;
  }

  public void setSearchSmime(boolean searchSmime) {
    this.searchSmime = searchSmime;
  }

  public boolean isExpectP7b() {
    return expectP7b;
  }

  public void setExpectP7b(boolean expectP7b) {
    this.expectP7b = expectP7b;
  }

  @Override
  public String toString() {
    return "SmimeLdapLoader [connector=" + getConnector() + ", userName=" + getUserFilter() + ", email=" + getEmail()
        + ", searchCert=" + searchCert + ", searchSmime=" + searchSmime + ", expectP7b=" + expectP7b + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
  }
}
