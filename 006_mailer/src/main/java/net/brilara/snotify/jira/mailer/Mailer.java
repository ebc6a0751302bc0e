/*
 * Decides, for each recipient of an outgoing Jira mail, whether to send an S/MIME-encrypted copy,
 * the unchanged message, a short notice, or nothing. getMessages reads the disable, freeze and
 * option properties on every call. It finds a recipient certificate through getCertificate, either
 * in a BKS keystore file or as a Base64 certificate in the user's properties, in the configured
 * order. encrypt then builds a separate enveloped message for that recipient. The provider,
 * keystore and host name are fixed when the instance is built, so keystore location or password
 * changes only apply to a new Mailer.
 */
package net.brilara.snotify.jira.mailer;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.jira.mailer.security.CertUtil;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.operator.OutputEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mailer {
    /**
     * Chooses what happens to a recipient whose copy was not encrypted. ALLOW sends the original
     * message, REPORT replaces it with a plain notice that keeps the original headers, and BLOCK
     * leaves the recipient out of the result.
     */
    public static enum EncryptionFailureOption {
        ALLOW, REPORT, BLOCK
    };

    /**
     * Selects which certificate source getCertificate tries first; the other source is still tried
     * when the first yields nothing.
     */
    public static enum CertificateLocationPriorityOption {
        KEYSTORE, USERSETTINGS
    };

    private static final String PREFIX_PROP = "net.brilara.snotify.";
    /**
     * Key of the user property that holds that user's certificate as Base64 text, read by
     * getUserCertForEmail.
     */
    public static final String EMAIL_CERT_PROP = PREFIX_PROP + "email.smime.cert";
    public static final String EMAIL_ENCRYPTION_FAILURE_PROP = PREFIX_PROP + "mailer.encryptionFailureBehavior";
    public static final String KEYSTORE_LOCATION_PROP = PREFIX_PROP + "certificate.keystoreLocation";
    public static final String KEYSTORE_PASSWORD_PROP = PREFIX_PROP + "certificate.keystorePassword";
    public static final String CERTIFICATE_LOCATION_PRIORITY_PROP = PREFIX_PROP + "certificate.locationPriority";
    /**
     * When this property parses as true, getMessages attempts no encryption and treats every
     * recipient as an encryption failure under the configured option.
     */
    public static final String FREEZE_SNOTIFY_PROP = PREFIX_PROP + "mailer.freeze";
    public static final String DISABLE_SNOTIFY_PROP = PREFIX_PROP + "mailer.disable";
    public static final String BOUNCY_CASTLE_KEYSTORE_TYPE = "BKS";
    public static final String UTF8 = "UTF-8"; //$NON-NLS-1$
    public static final Charset UTF8_CHARSET = Charset.forName(UTF8);

    /**
     * Headers left out when copying the original onto the encrypted message, because they must
     * describe the enveloped body set by setContent rather than the original body.
     */
    private static final String[] SPECIAL_HEADERS = new String[]{"MIME-Version", "Content-Type", "Content-Transfer-Encoding"};
    private static final String INFO_MESSAGE = "Message could not be encrypted. Please contact your Jira administrator.";
    private static final String XENCRYPTED_MAIL_PROPERTY = "X-Encrypted";
    /**
     * MessageFormat pattern for the X-Encrypted header; {0} is replaced by hostName, so host
     * "mailhost" gives "by S/Notify at mailhost".
     */
    private static final String XENCRYPTED_MAIL_VALUE = "by S/Notify at {0}";

    private static final Logger log = LoggerFactory.getLogger(Mailer.class);

    /**
     * Returns the certificate of the first user found for the address whose certificate property
     * is non-empty, or null when no such user exists. The search stops at that user: if
     * checkValidity finds the certificate expired or not yet valid, the exception propagates and
     * other users with the same address are not tried.
     */
    private static X509Certificate getUserCertForEmail(String email) throws CertificateException {
        UserSearchService service = ComponentAccessor.getComponent(UserSearchService.class);
        Iterable<ApplicationUser> users = service.findUsersByEmail(email);

        for (ApplicationUser user : users) {
            final PropertySet propertySet = ComponentAccessor.getUserPropertyManager().getPropertySet(user);

            final String base64Cert = propertySet.getText(EMAIL_CERT_PROP);
            if (base64Cert != null && !base64Cert.isEmpty()) {
                final byte[] cert = Base64.decodeBase64(base64Cert.getBytes(UTF8_CHARSET));

                log.debug("Using certificate of user {} for encrypting email to \"{}\".", user.getUsername(), email);

                final X509Certificate certificate = CertUtil.createCertificate(cert);
                // Throws for a certificate outside its validity period; getUserCert turns that
                // into a logged null.
                certificate.checkValidity();
                return certificate;
            }
        }

        return null;
    }

    private static X509Certificate getKeystoreCertForEmail(String email, KeyStore keyStore) {
        return CertUtil.getCertForEmail(keyStore, email);
    }

    /**
     * Opens a BKS keystore from a file path with the given provider, or returns null without error
     * when no path is set. Read and format errors propagate to the instance loadKeyStore, which
     * logs them and uses null.
     */
    private static KeyStore loadKeyStore(String location, String password, Provider provider) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        if (location == null || location.isEmpty()) {
            log.debug("No location given. No keystore loaded.");
            return null;
        }

        if (provider == null || location.isEmpty()) {
            log.debug("No provider given. No keystore loaded.");
            return null;
        }

        final KeyStore ks = KeyStore.getInstance(BOUNCY_CASTLE_KEYSTORE_TYPE, provider);

        log.debug("Loading keystore from location: {}", location);
        // try-with-resources closes the file whether or not load succeeds; a null password is
        // passed on as a null char array.
        try (final BufferedInputStream in = new BufferedInputStream(new FileInputStream(location))) {
            ks.load(in, password == null ? null : password.toCharArray());
        }
        log.debug("Loaded keystore from location \"{}\" succesfully.", location);
        return ks;
    }

    /**
     * Must stay declared before keyStore: field initializers run in textual order, and
     * loadKeyStore() reads provider, which would still be null if this field came later.
     */
    private final Provider provider = SecurityUtil.getProvider();
    /**
     * Loaded once per instance from the application properties; null when no location is
     * configured or loading failed, and keystore lookups then receive that null keystore.
     */
    private final KeyStore keyStore = loadKeyStore();
    private final String hostName = getHostName();

    private KeyStore loadKeyStore() {
        final String location = ComponentAccessor.getApplicationProperties().getString(KEYSTORE_LOCATION_PROP);
        final String password = ComponentAccessor.getApplicationProperties().getString(KEYSTORE_PASSWORD_PROP);

        try {
            return loadKeyStore(location, password, provider);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            log.error("Could not load keystore from location: " + location, e);
            return null;
        }
    }

    /**
     * Returns one entry per recipient that should receive something, each addressed to exactly
     * that recipient. With the mailer disabled, every address gets the unchanged message.
     * Otherwise a recipient without an encrypted copy keeps the original (ALLOW), gets the info
     * message (REPORT), or is dropped (BLOCK). For example, three addresses under BLOCK, where
     * only one has a certificate, give an array of length one.
     */
    public MessageAndAddress[] getMessages(Session session, Message message, Address[] addresses) {
        final ApplicationProperties props = ComponentAccessor.getApplicationProperties();

        // Read on every call, so switching the property takes effect without building a new
        // Mailer.
        final boolean disabled = Boolean.parseBoolean(props.getString(DISABLE_SNOTIFY_PROP));
        if (disabled) {
            final MessageAndAddress[] result = new MessageAndAddress[addresses.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = new MessageAndAddress(message, addresses[i]);
            }
            return result;
        }

        final EncryptionFailureOption encryptionFailure = getEncryptionFailureOption();
        final CertificateLocationPriorityOption locationPriority = getCertificateLocationPriorityOption();
        
        final boolean frozen = Boolean.parseBoolean(props.getString(FREEZE_SNOTIFY_PROP));

        // Makes the frozen state log once per call rather than once per recipient.
        boolean licenseErrorReported = false;

        final List<MessageAndAddress> result = new ArrayList<>();
        for (Address address : addresses) {
            // Starts with the original message, so ALLOW sends it as is when encryption is skipped
            // or fails.
            final MessageAndAddress messageAndAddress = new MessageAndAddress();
            messageAndAddress.address = address;
            messageAndAddress.message = message;

            boolean successfulEncryption = false;
            if (frozen) {
                if (!licenseErrorReported) {
                    log.error("Could not encrypt email due to licensing error in S/Notify. Handling unencrypted email as: " + encryptionFailure);
                    licenseErrorReported = true;
                }
            } else if (message instanceof MimeMessage) {
                final X509Certificate cert = getCertificate(address, locationPriority);

                if (cert != null) {
                    try {
                        // Any exception from encryption is caught per recipient, so a bad
                        // certificate affects only that recipient and the loop continues.
                        messageAndAddress.message = encrypt(session, cert, (MimeMessage) message, address);
                        successfulEncryption = true;
                    } catch (Exception e) {
                        log.error("Error encrypting email for address " + address + ": " + e.getMessage(), e);
                    }
                } else if (encryptionFailure != EncryptionFailureOption.ALLOW) {
                    log.warn("No public certificate found to encrypt email for: {}", address);
                }
            } else {
                log.error("Can't encrypt email, because it is not a MIME Email but: " + message.getClass().getCanonicalName());
            }

            // BLOCK matches neither branch, so the recipient gets no entry; under REPORT, a
            // failure to build the notice also drops the recipient after logging.
            if (successfulEncryption || encryptionFailure == EncryptionFailureOption.ALLOW) {
                result.add(messageAndAddress);
            } else if (encryptionFailure == EncryptionFailureOption.REPORT) {
                try {
                    messageAndAddress.message = createInfoMessage(session, message);
                    result.add(messageAndAddress);
                } catch (MessagingException e) {
                    log.error("Error creating info email for email address " + address + ": " + e.getMessage(), e);
                }
            }
        }

        return result.toArray(new MessageAndAddress[result.size()]);
    }

    /**
     * Looks the certificate up by the bare e-mail address, without the personal name.
     */
    private X509Certificate getCertificate(Address address, CertificateLocationPriorityOption locationPriority) {
        final String email = ((InternetAddress) address).getAddress();

        X509Certificate cert = null;

        // With KEYSTORE priority the order is keystore then user properties; with USERSETTINGS it
        // is user properties then keystore. The last step runs only for non-KEYSTORE priority, so
        // the keystore is searched at most once.
        if (locationPriority == CertificateLocationPriorityOption.KEYSTORE) {
            cert = getKeystoreCert(email);
        }

        if (cert == null) {
            cert = getUserCert(email);
        }

        if (cert == null && locationPriority != CertificateLocationPriorityOption.KEYSTORE) {
            cert = getKeystoreCert(email);
        }

        return cert;
    }

    private X509Certificate getKeystoreCert(String email) {
        return getKeystoreCertForEmail(email, keyStore);
    }

    private X509Certificate getUserCert(String email) {
        try {
            return getUserCertForEmail(email);
        } catch (CertificateException e) {
            log.error("Error getting user certificate for email address " + email + ": " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Matches the property exactly against the enum constant names. A missing property gives ALLOW
     * silently, while any other text, such as lowercase "block", logs a warning and also gives
     * ALLOW.
     */
    private EncryptionFailureOption getEncryptionFailureOption() {
        EncryptionFailureOption encryptionFailure = EncryptionFailureOption.ALLOW;
        final String encryptionFailureProp = ComponentAccessor.getApplicationProperties().getString(EMAIL_ENCRYPTION_FAILURE_PROP);
        if (encryptionFailureProp != null) {
            try {
                encryptionFailure = EncryptionFailureOption.valueOf(encryptionFailureProp);
            } catch (IllegalArgumentException e) {
                log.warn("Unknwon value for 'Encryption Failure' found. Value found was '" + encryptionFailureProp
                        + "'. Default 'ALLOW' was used. Please go to S/Notify admin settings and select proper value.", e);
            }
        }
        return encryptionFailure;
    }

    /**
     * Parses the same way as getEncryptionFailureOption, defaulting to KEYSTORE for a missing or
     * unrecognised value.
     */
    private CertificateLocationPriorityOption getCertificateLocationPriorityOption() {
        CertificateLocationPriorityOption certificateLocationPriority = CertificateLocationPriorityOption.KEYSTORE;
        final String locationPriorityProp = ComponentAccessor.getApplicationProperties().getString(CERTIFICATE_LOCATION_PRIORITY_PROP);
        if (locationPriorityProp != null) {
            try {
                certificateLocationPriority = CertificateLocationPriorityOption.valueOf(locationPriorityProp);
            } catch (IllegalArgumentException e) {
                log.warn("Unknwon value for 'Priority' found. Value found was '" + locationPriorityProp
                        + "'. Default 'KEYSTORE' was used. Please go to S/Notify admin settings and select proper value.", e);
            }
        }
        return certificateLocationPriority;
    }

    /**
     * Encrypts the original message into an S/MIME enveloped body for the certificate's public
     * key, then builds a new message from the original's headers and that body. With debug logging
     * on, it writes the original, the encrypted body and the result in full.
     */
    private Message encrypt(Session session, X509Certificate cert, MimeMessage origMsg, Address address) throws MessagingException, SMIMEException, IOException, CertificateEncodingException,
            CMSException {
        log.debug("Encrypting email to \"{}\" with certificate: {}", address, cert);

        if (log.isDebugEnabled()) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            origMsg.writeTo(baos);
            log.debug("Original email:\n{}\n", baos.toString());
        }

        final SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
        // Key transport recipient: the generated content key is encrypted with the certificate's
        // public key.
        final JceKeyTransRecipientInfoGenerator infoGenerator = new JceKeyTransRecipientInfoGenerator(cert);
        gen.addRecipientInfoGenerator(infoGenerator);

        OutputEncryptor encryptor;
        try {
            log.debug("Using AES256_CBC algorithm for encryption.");
            // Tries AES-256 first. The fallback below is taken only when the exception message
            // contains "Illegal key size", the restricted-JCE case named in the warning; every
            // other CMSException is rethrown to getMessages.
            encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(provider).build();
        } catch (CMSException e) {
            if (!e.getMessage().contains("Illegal key size")) {
                throw e;
            }

            log.debug(e.getMessage(), e);
            log.warn("\"Java Cryptography Extension (JCE) Unlimited Strength\" is not installed on this machine. "
                    + "AES256_CBC encryption standard can not be used. Using fallback AES128_CBC encryption algorithm.");
            encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(provider).build();
        }
        final MimeBodyPart encryptedBody = gen.generate(origMsg, encryptor);

        if (log.isDebugEnabled()) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            encryptedBody.writeTo(baos);
            log.debug("Encrypted body:\n{}\n", baos.toString());
        }

        // A fresh message carries the enveloped body, while other headers such as From, To and
        // Subject are copied over line by line.
        final MimeMessage msg = new MimeMessage(session);

        final Enumeration<String> copyHeaders = origMsg.getNonMatchingHeaderLines(SPECIAL_HEADERS);
        while (copyHeaders.hasMoreElements()) {
            msg.addHeaderLine(copyHeaders.nextElement());
        }

        // Marks the message as encrypted, using the host name computed at construction.
        msg.addHeader(XENCRYPTED_MAIL_PROPERTY, MessageFormat.format(XENCRYPTED_MAIL_VALUE, hostName));

        // copy content of encrypted message
        msg.setContent(encryptedBody.getContent(), encryptedBody.getContentType());
        // Updates the headers from the new content so the message is consistent before it is
        // written or sent.
        msg.saveChanges();

        if (log.isDebugEnabled()) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            msg.writeTo(baos);
            log.debug("Final email:\n{}\n", baos.toString());
        }

        log.debug("Encrypting email to \"{}\" succesfully finished.", address);

        return msg;
    }

    /**
     * Builds the REPORT replacement: a new message with every header of the original, recipients
     * and subject included, and INFO_MESSAGE as its body.
     */
    private Message createInfoMessage(Session session, Message origMsg) throws MessagingException {
        log.debug("Creating info message.");
        final MimeMessage message = new MimeMessage(session);
        final Enumeration<Header> headers = origMsg.getAllHeaders();
        log.debug("Copying headers from original message.");
        while (headers.hasMoreElements()) {
            final Header header = headers.nextElement();
            message.addHeader(header.getName(), header.getValue());
            log.debug(header.toString());
        }
        log.debug("Copying headers from original message finished.");
        // setText sets the UTF-8 plain-text body and its text/plain content type, overriding the
        // copied content type.
        message.setText(INFO_MESSAGE, UTF8);
        return message;
    }

    /**
     * Tries the resolved local host name, then the COMPUTERNAME and HOSTNAME environment
     * variables, and finally "<Unknown>". An empty resolved name moves on to the variables, but an
     * empty variable value is returned as is.
     */
    private String getHostName() {
        try {
            final String result = InetAddress.getLocalHost().getHostName();
            if (result != null && !result.isEmpty()) {
                return result;
            }
        } catch (UnknownHostException e) {
            log.debug("Could not retrieve host name.", e);
        }

        try {
            final String host = System.getenv("COMPUTERNAME");
            if (host != null) {
                return host;
            }

            final String otherHost = System.getenv("HOSTNAME");
            if (otherHost == null) {
                return "<Unknown>";
            }

            return otherHost;
        } catch (SecurityException e) {
            log.debug("Could not retrieve host name from environment properties.", e);
            return "<Unknown>";
        }
    }
}
