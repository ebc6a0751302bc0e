package net.brilara.snotify.atlassian.gui.keysource.verification;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import net.brilara.snotify.atlassian.common.util.CertUtil;
import net.brilara.snotify.atlassian.common.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for a given email address if the accompanying SMIME key store is working as expected. Following checks are
 * done:
 * <ul>
 * <li>Is the configured SMIME key store file readable?</li>
 * <li>Can the file be loaded as a BKS key store?</li>
 * <li>Does a certificate exist for the given email address?</li>
 * </ul>
 */
public class SmimeKeyStoreVerification implements IKeySourceVerification {

    /** Logger */
    private static final Logger log = LoggerFactory.getLogger(SmimeKeyStoreVerification.class);

    /** I18n texts */
    private final ISnotifyI18n i18n;

    /** The key store file location to verify */
    private final String location;

    /** The email to look for in the given key store */
    private String email;

    /** Create new instance */
    public SmimeKeyStoreVerification(final String location, final ISnotifyI18n i18n) {
        this(location, null, i18n);
    }

    /** Create new instance */
    public SmimeKeyStoreVerification(final String location, final String email, final ISnotifyI18n i18n) {
        this.location = location;
        this.email = email;
        this.i18n = i18n;
        // The fields are assigned before validation, but a thrown exception discards the instance,
        // so the order has no effect.
        if (location == null) {
            throw new IllegalArgumentException("Location must not be null.");
        }
        if (i18n == null) {
            throw new IllegalArgumentException("I18n must not be null.");
        }
    }

    /**
     * Checks if the given email address is working when used to check a certificate from an SMIME key store.
     * 
     * @return The status of each verification step that was performed
     */
    @Override
    public List<VerificationStatus> verify() {
        // Steps run in a chain, and each later step runs only if the previous one succeeded. The
        // list therefore holds one to three entries, and the last entry is the step that ended the
        // chain.
        final List<VerificationStatus> statusList = new ArrayList<>();

        // First check if the key store file can be read
        this.canReadLocation(statusList);

        // Return what we have found out
        return statusList;
    }

    /** Check if the key store file can be read as a prerequisite to check anything else */
    private void canReadLocation(final List<VerificationStatus> statusList) {
        // Check if the location is accessible
        SecurityException securityError = null;
        // Stays false if a SecurityException is thrown, which sends the flow to the exception
        // branch rather than the plain unreadable branch.
        boolean canRead = false;
        try {
            final File file = new File(this.location);
            canRead = file.canRead();
            log.debug("Can access key store at location {}: {}", this.location, canRead);
        } catch (final SecurityException ex) {
            log.warn("Can not access keystore location: " + this.location, ex);
            securityError = ex;
        }

        // Create verification status for this step
        final VerificationStatus status = new VerificationStatus();
        statusList.add(status);
        // Check if OK
        if (canRead) {
            status.type = EVerificationStatusType.SUCCESS;
            status.title = this.i18n.getText("smime-keystore-verification.canRead.success.title");
            status.message = this.i18n.getText("smime-keystore-verification.canRead.success.message", this.location);
            // Continue verification
            this.loadKeyStore(statusList);
            // Some error happened
        } else if (securityError != null) {
            status.type = EVerificationStatusType.ERROR;
            status.title = this.i18n.getText("smime-keystore-verification.canRead.exception.title");
            status.message = this.i18n.getText("smime-keystore-verification.canRead.exception.message", this.location,
                securityError.getClass().getSimpleName(), securityError.getLocalizedMessage());
            // File can't be read
        } else {
            status.type = EVerificationStatusType.ERROR;
            status.title = this.i18n.getText("smime-keystore-verification.canRead.failure.title");
            status.message = this.i18n.getText("smime-keystore-verification.canRead.failure.message", this.location);
        }
    }

    /** Check if a valid key store location was given */
    private void loadKeyStore(final List<VerificationStatus> statusList) {
        // Get a security provider
        final Provider provider = SecurityUtil.getProvider();

        // Try to load the key store
        Exception loadError = null;
        KeyStore keyStore = null;
        // The getInstance call sits inside the try, so a missing BKS type or provider is reported
        // as a load error instead of escaping verify().
        try {
            // Load the keystore content into memory
            keyStore = KeyStore.getInstance("BKS", provider);
            // The stream is closed by try-with-resources, even when load throws.
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(this.location))) {
                // The null password loads the store without an integrity check, so only the format
                // is verified here.
                keyStore.load(input, null);
                log.debug("Could load key store from location: {}", this.location);
            }
        } catch (final Exception ex) {
            log.warn("Could not load key store from location: " + this.location, ex);
            loadError = ex;
        }

        // Create verification status for this step
        final VerificationStatus status = new VerificationStatus();
        statusList.add(status);
        // Check if OK
        if (loadError == null) {
            status.type = EVerificationStatusType.SUCCESS;
            status.title = this.i18n.getText("smime-keystore-verification.loadKeyStore.success.title");
            status.message = this.i18n.getText("smime-keystore-verification.loadKeyStore.success.message");
            // Continue verification
            this.checkEmail(statusList, keyStore);
            // Some error happened
        } else {
            status.type = EVerificationStatusType.ERROR;
            status.title = this.i18n.getText("smime-keystore-verification.loadKeyStore.exception.title");
            status.message = this.i18n.getText("smime-keystore-verification.loadKeyStore.exception.message",
                loadError.getClass().getSimpleName(), loadError.getLocalizedMessage());
        }
    }

    /** Check if the key store contains a certificate for the given email address */
    private void checkEmail(final List<VerificationStatus> statusList, final KeyStore keyStore) {
        // Only reached after a successful load, so keyStore is non-null in practice; the guard
        // keeps a missing store from adding a status entry.
        if (keyStore == null) {
            return;
        }
        final VerificationStatus status = new VerificationStatus();
        statusList.add(status);

        // Can only test if an email was provided
        if (this.email == null) {
            log.debug("No email address was given, so can't check if a certificate was found for it.");
            status.type = EVerificationStatusType.INFO;
            status.title = this.i18n.getText("smime-keystore-verification.checkEmail.noEmail.title");
            status.message = this.i18n.getText("smime-keystore-verification.checkEmail.noEmail.message");
            return;
        }

        // Get certificate for this email address from the key store
        X509Certificate cert;
        try {
            cert = CertUtil.getCertForEmail(keyStore, this.email);
        } catch (KeyStoreException | CertificateException e) {
            log.debug("Could not look up email " + this.email + " in keystore \"" + keyStore + "\".", e);
            status.type = EVerificationStatusType.ERROR;
            status.title = this.i18n.getText("smime-keystore-verification.checkEmail.exception.title");
            status.message = this.i18n.getText("smime-keystore-verification.checkEmail.exception.message", this.email);
            return;
        }

        // Certificate was found
        if (cert != null) {
            log.debug("Certificate for email {} was found in key store.", this.email);
            status.type = EVerificationStatusType.SUCCESS;
            status.title = this.i18n.getText("smime-keystore-verification.checkEmail.success.title");
            status.message = this.i18n.getText("smime-keystore-verification.checkEmail.success.message", this.email);
            // No certificate was found
        } else {
            log.debug("No certificate for email {} was found in key store.", this.email);
            // A missing certificate is a WARNING: the store works, but mail to this address cannot
            // be handled with it.
            status.type = EVerificationStatusType.WARNING;
            status.title = this.i18n.getText("smime-keystore-verification.checkEmail.failure.title");
            status.message = this.i18n.getText("smime-keystore-verification.checkEmail.failure.message", this.email);
        }
    }

    public String getEmail() {
        return this.email;
    }

    /**
     * The email is mutable, so the same instance can be verified again for another address without
     * reloading the location.
     */
    public void setEmail(final String email) {
        this.email = email;
    }
}
