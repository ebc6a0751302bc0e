package net.brilara.cryptography.key.smime;

import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.util.SmimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a secret S/MIME key that can be used for SNotify
 *
 * The public certificate is included in this key as well as optional further certificates to attach to a signature.
 */
public class SmimeSignKey extends ACryptographyKey<PrivateKey>
                implements ISecretCryptographyKey<PrivateKey> {
        /**
         * Wraps a private key with its certificate. The attached certificates start with the public
         * certificate; further ones are added through the mutable set that getAttachedCerts() returns.
         */
        private static final Logger log = LoggerFactory.getLogger(SmimeSignKey.class);

        /** The private key used for signing */
        private PrivateKey privateKey;
        /** The public certificate corresponding to the private key for signing */
        private X509Certificate publicCert;
        /** The certificates attached to a signature: the public certificate and those needed to build the whole chain */
        private final Set<X509Certificate> attachedCerts = new LinkedHashSet<>();

        /**
         * Create new instance
         *
         * @param privateKey
         *            The private key used for signing
         * @param publicCert
         *            The public certificate corresponding to the private key for signing
         */
        public SmimeSignKey(PrivateKey privateKey,
                        X509Certificate publicCert) {
                // Delegates with a null email, so this constructor checks only the purpose and the
                // validity dates, never an address.
                this(privateKey, publicCert, null);
        }

        /**
         * Create new instance
         *
         * @param privateKey
         *            The private key used for signing
         * @param publicCert
         *            The public certificate corresponding to the private key for signing
         * @param email
         *            The email address that must be included in the certificate or null if no check is necessary any more
         */
        public SmimeSignKey(PrivateKey privateKey, X509Certificate publicCert,
                        String email) {
                // The base class fixes the purpose to SIGNING, and the purpose check below reads
                // it back through getKeyPurpose().
                super(EKeyPurpose.SIGNING, ECryptographyType.SMIME);
                // The fields are assigned before any check, so getters return the inputs even when
                // the key is INVALID.
                this.privateKey = privateKey;
                this.publicCert = publicCert;
                if (publicCert != null) {
                        // A null certificate leaves the attached set empty, and the key is then
                        // marked INVALID just below.
                        attachedCerts.add(publicCert);
                }

                // The private key is checked before the certificate, so when both are null only
                // this warning is logged.
                if (privateKey == null) {
                        log.warn("Private key was <null>.");
                        setKeyValidity(EKeyValidity.INVALID);
                        return;
                }

                if (publicCert == null) {
                        log.warn("Public certificate was <null>.");
                        setKeyValidity(EKeyValidity.INVALID);
                        return;
                }

                // Check purpose
                if (!SmimeUtil.isCertForPurpose(publicCert, getKeyPurpose())) {
                        // This branch does not return. The email and date checks still run and may
                        // log their own reasons, and a CertificateException there sets ERROR in
                        // place of INVALID.
                        log.debug("Certificate cannot be used for purpose: {}", getKeyPurpose());
                        setKeyValidity(EKeyValidity.INVALID);
                }

                // Check validity and email address
                try {
                        // A null email skips the address check; only the validity dates are then
                        // tested.
                        if (email != null && !SmimeUtil.isCertForEmail(publicCert, email)) {
                                log.debug("Email <{}> does not match emails for certificate.", email);
                                setKeyValidity(EKeyValidity.INVALID);
                                return;
                        }

                        // Checks the certificate against the current time. The two catch blocks
                        // below separate an expired certificate from one that is not yet valid.
                        publicCert.checkValidity();
                } catch (CertificateExpiredException e) {
                        log.warn("Certificate with serial number {} is invalid because it expired at: {}",
                                        SmimeUtil.getSerialNumber(publicCert),
                                        publicCert.getNotAfter());
                        setKeyValidity(EKeyValidity.INVALID);
                } catch (CertificateNotYetValidException e) {
                        log.warn("Certificate with serial number {} is invalid because it only becomes valid at: {}",
                                        SmimeUtil.getSerialNumber(publicCert),
                                        publicCert.getNotBefore());
                        setKeyValidity(EKeyValidity.INVALID);
                } catch (CertificateException e) {
                        // Only the email lookup can end here, because checkValidity() throws just
                        // the two subclasses caught above. This case is marked ERROR rather than
                        // INVALID.
                        log.error("Could not check that email <" + email
                                        + "> matches certificate with serial number "
                                        + SmimeUtil.getSerialNumber(publicCert) + ".", e);
                        setKeyValidity(EKeyValidity.ERROR);
                }
        }

        /**
         * Create new instance
         *
         * @param validity
         *            The validity
         * @see {@link #setKeyValidity(EKeyValidity)}
         */
        public SmimeSignKey(EKeyValidity validity) {
                this(validity, EKeySource.UNKNOWN);
        }

        /**
         * Create new instance
         *
         * @param validity
         *            The validity
         * @param source
         *            The source of the cryptography key
         * @see {@link #setKeyValidity(EKeyValidity)} {@link #setKeySource(EKeySource)}
         */
        public SmimeSignKey(EKeyValidity validity, EKeySource source) {
                // This constructor leaves privateKey and publicCert null and attachedCerts empty,
                // so the getters return null for such a key.
                super(EKeyPurpose.SIGNING, ECryptographyType.SMIME);
                setKeyValidity(validity);
                setKeySource(source);
        }

        @Override
        public PrivateKey getKey() {
                // Null for keys built with a validity constructor and after destroy().
                return privateKey;
        }

        /**
         * Returns the public certificate
         *
         * @return The public certificate
         */
        public X509Certificate getPublicCert() {
                return publicCert;
        }

        /**
         * Returns the certificates to attach to a signature, the public certificate included
         *
         * @return The attached certificates
         */
        public Set<X509Certificate> getAttachedCerts() {
                // This returns the internal set itself, so callers add certificates to it
                // directly.
                return attachedCerts;
        }

        @Override
        public void destroy() {
                // isDestroyed() needs INVALID and both fields null together, so all three steps
                // are required.
                setKeyValidity(EKeyValidity.INVALID);
                // The attached certificates are not cleared, and isDestroyed() does not check
                // them.
                privateKey = null;
                publicCert = null;
        }

        @Override
        public boolean isDestroyed() {
                // A key built with the validity constructor and INVALID already counts as
                // destroyed, since its key and certificate were never set.
                return privateKey == null && publicCert == null && getKeyValidity() == EKeyValidity.INVALID;
        }

        @Override
        public String toString() {
                // The capacity is only a sizing hint; longer output grows the builder.
                StringBuilder builder = new StringBuilder(200);
                builder.append("S/MIME Sign Key. ");
                builder.append("Key Validity: ");
                builder.append(getKeyValidity());
                builder.append("; Key Purpose: ");
                builder.append(getKeyPurpose());
                builder.append("; Key Source: ");
                builder.append(getKeySource());
                builder.append("; Private Key: ");
                // This prints the key object's toString() output, which depends on the provider.
                builder.append(privateKey);
                builder.append("; Public Certificate: ");
                builder.append(publicCert);
                builder.append("; Attached Certificates: ");
                // Each attached certificate is printed in full, the public certificate a second
                // time.
                builder.append(attachedCerts);
                return builder.toString();
        }
}
