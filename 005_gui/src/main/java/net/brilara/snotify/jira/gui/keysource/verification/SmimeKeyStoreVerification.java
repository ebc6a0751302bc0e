/*
 * Checks an S/MIME key store file in stages. First the path must be readable, then it must load as
 * a key store using the provider and type taken from Mailer, and finally, when an email is set,
 * some certificate must name it. verify starts at canReadLocation, and each stage calls the next
 * only on success, appending one status per stage reached. Matching walks every alias and checks
 * the certificate's subject email attribute first, then its rfc822Name alternative names. It stops
 * at the first certificate that matches.
 */
package net.brilara.snotify.jira.gui.keysource.verification;

import com.atlassian.jira.util.I18nHelper;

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

import net.brilara.snotify.jira.gui.Mailer;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.RDN;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.BCStyle;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralName;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeKeyStoreVerification implements IKeySourceVerification {
    private static final Logger log = LoggerFactory.getLogger(SmimeKeyStoreVerification.class);
    private final I18nHelper i18n;
    private final String location;
    /**
     * Null means no email was given. In that case checkEmail reports an info status instead of a
     * warning, while the file checks still run.
     */
    private String email;

    public SmimeKeyStoreVerification(final String location, final I18nHelper i18n) {
        this.location = location;
        this.i18n = i18n;
    }

    @Override
    public List<VerificationStatus> verify() {
        final List<VerificationStatus> statusList = new ArrayList<>();
        canReadLocation(statusList);
        return statusList;
    }

    private void canReadLocation(final List<VerificationStatus> statusList) {
        SecurityException error = null;
        boolean canRead = false;
        try {
            // canRead is false both for a missing file and for one without read permission, so
            // both reach the failure branch. Only a SecurityException reaches the exception
            // branch.
            canRead = new File(location).canRead();
            log.debug("Can access key store at location {}: {}", location, canRead);
        } catch (final SecurityException e) {
            error = e;
            log.warn("Can not access keystore location: " + location, error);
        }

        final VerificationStatus status = new VerificationStatus();
        statusList.add(status);
        if (canRead) {
            status.status = EVerificationStatus.SUCCESS;
            status.title = i18n.getText("smime-keystore-verification.canRead.success.title");
            status.message =
                i18n.getText("smime-keystore-verification.canRead.success.message",
                    escape(location));
            // The store is opened only once the path is known to be readable.
            loadKeyStore(statusList);
        } else if (error != null) {
            status.status = EVerificationStatus.ERROR;
            status.title = i18n.getText("smime-keystore-verification.canRead.exception.title");
            status.message =
                i18n.getText("smime-keystore-verification.canRead.exception.message",
                    escape(location), error.getClass().getSimpleName(),
                    escape(error.getLocalizedMessage()));
        } else {
            status.status = EVerificationStatus.ERROR;
            status.title = i18n.getText("smime-keystore-verification.canRead.failure.title");
            status.message =
                i18n.getText("smime-keystore-verification.canRead.failure.message",
                    escape(location));
        }
    }

    private void loadKeyStore(final List<VerificationStatus> statusList) {
        final Provider provider = Mailer.getProvider();
        Exception error = null;
        KeyStore ks = null;
        try {
            // Any exception from creating or loading the store is caught below and becomes the
            // error status, whether it is an unknown type, a wrong format or an I/O error.
            ks = KeyStore.getInstance(Mailer.BOUNCY_CASTLE_KEYSTORE_TYPE, provider);
            try (final BufferedInputStream in =
                    new BufferedInputStream(new FileInputStream(location))) {
                ks.load(in, null);
                log.debug("Could load key store from location: {}", location);
            }
        } catch (final Exception e) {
            error = e;
            log.warn("Could not load key store from location: " + location, error);
        }
        final VerificationStatus status = new VerificationStatus();
        statusList.add(status);
        if (error == null) {
            status.status = EVerificationStatus.SUCCESS;
            status.title = i18n.getText("smime-keystore-verification.loadKeyStore.success.title");
            status.message = i18n.getText("smime-keystore-verification.loadKeyStore.success.message");
            // Reached only when loading succeeded, so ks is non-null here.
            checkEmail(statusList, ks);
        } else {
            status.status = EVerificationStatus.ERROR;
            status.title = i18n.getText("smime-keystore-verification.loadKeyStore.exception.title");
            status.message =
                i18n.getText("smime-keystore-verification.loadKeyStore.exception.message",
                    error.getClass().getSimpleName(), escape(error.getLocalizedMessage()));

        }
    }

    private void checkEmail(final List<VerificationStatus> statusList, final KeyStore keyStore) {
        // Guards against a null store by returning without adding any status.
        if (keyStore == null) {
            return;
        }
        final VerificationStatus status = new VerificationStatus();
        statusList.add(status);
        // Only null counts as missing. An empty string is not treated as missing and goes on to
        // matching.
        if (email == null) {
            status.status = EVerificationStatus.INFO;
            status.title = i18n.getText("smime-keystore-verification.checkEmail.noEmail.title");
            status.message = i18n.getText("smime-keystore-verification.checkEmail.noEmail.message");
            return;
        }

        Enumeration<String> aliases = null;
        try {
            // If the aliases cannot be listed, aliases stays null and nothing is searched. The
            // result is then the not-found warning rather than an error.
            aliases = keyStore.aliases();
        } catch (final KeyStoreException e) {
            log.warn("Error getting aliases from keystore.", e);
        }
        boolean emailMatches = false;

        if (aliases != null) {
            while (aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();
                final X509Certificate certificate = getCertForAlias(keyStore, alias);
                // getCertForAlias returns null for unreadable or non-X509 entries, and
                // isCertForEmail rejects null. Such aliases are therefore skipped instead of
                // aborting the search.
                if (isCertForEmail(certificate)) {
                    emailMatches = true;
                    break;
                }
            }
        }

        log.debug("Found email {} in key store: {}", email, emailMatches);
        if (emailMatches) {
            status.status = EVerificationStatus.SUCCESS;
            status.title = i18n.getText("smime-keystore-verification.checkEmail.success.title");
            status.message =
                i18n.getText("smime-keystore-verification.checkEmail.success.message",
                    escape(email));
        } else {
            status.status = EVerificationStatus.WARNING;
            status.title = i18n.getText("smime-keystore-verification.checkEmail.failure.title");
            status.message =
                i18n.getText("smime-keystore-verification.checkEmail.failure.message",
                    escape(email));
        }
    }

    private X509Certificate getCertForAlias(final KeyStore keyStore, final String alias) {
        Certificate cert;
        try {
            cert = keyStore.getCertificate(alias);
        } catch (final KeyStoreException e) {
            log.warn("Error getting certificate for alias: " + alias, e);
            return null;
        }

        // instanceof is also false for null, so an alias without a certificate is logged and
        // skipped here.
        if (!(cert instanceof X509Certificate)) {
            log.warn(
                "Certificate found for alias \"{}\" is not a X509Certificate. It will be skipped. Found certificate: {}",
                alias, cert);
            return null;
        }

        return (X509Certificate)cert;
    }

    private boolean isCertForEmail(final X509Certificate certificate) {
        if (certificate == null) {
            return false;
        }

        X500Name subject;
        try {
            // The holder exposes the subject as an X500Name, so its attributes can be looked up by
            // identifier.
            subject = new JcaX509CertificateHolder(certificate).getSubject();
        } catch (final CertificateEncodingException e) {
            log.warn("Error extracting the information from certificate: " + certificate, e);
            return false;
        }
        boolean emailMatches = false;
        final String foundEmail = getRDNValue(subject, BCStyle.E);
        if (email.equalsIgnoreCase(foundEmail)) {
            emailMatches = true;
        } else {
            Collection<List<?>> names = null;
            try {
                // Returns null when the certificate has no subject alternative names extension. A
                // parse failure is logged and treated the same way.
                names = certificate.getSubjectAlternativeNames();
            } catch (final CertificateParsingException e) {
                log.warn("Subject Alternative Names Extension could not be parsed from certificate: "
                    + certificate, e);
            }
            if (names != null) {
                for (final List<?> item : names) {
                    // Each entry is a two-element list holding the GeneralName tag as an Integer
                    // and then its value. For rfc822Name the value is a String.
                    final int type = (Integer)item.get(0);
                    final Object value = item.get(1);
                    // Type 1 is an rfc822Name, i.e. an email address
                    if (type == GeneralName.rfc822Name && email.equalsIgnoreCase(value.toString())) {
                        emailMatches = true;
                        break;
                    }
                }
            }
        }
        return emailMatches;
    }

    /**
     * Returns the value of the first RDN carrying the identifier, or null if there is none. Any
     * further RDNs, and further attributes of a multi-valued RDN, are ignored.
     */
    private String getRDNValue(final X500Name name, final ASN1ObjectIdentifier identifier) {
        final RDN[] rdns = name.getRDNs(identifier);
        if (rdns.length == 0) {
            return null;
        }
        return rdns[0].getFirst().getValue().toString();
    }

    private static String escape(final Object value) {
        // Passes null through unchanged instead of escaping the text "null".
        return value == null ? null : StringEscapeUtils.escapeHtml(value.toString());
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }
}
