package net.brilara.snotify.atlassian.common.security.key.secret;

import java.util.Arrays;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.ASnotifyKey;
import net.brilara.snotify.atlassian.common.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a secret PGP decryption key that can be used for SNotify
 */
public class SnotifyPgpDecryptionKey extends ASnotifyKey<PGPSecretKeyRingCollection>
                implements ISnotifySecretKey<PGPSecretKeyRingCollection> {
        /**
         * Holds a PGP secret key ring collection and a private copy of its password for
         * decryption. A null collection marks the key INVALID, but a null password alone does not.
         */
        private static final Logger log = LoggerFactory.getLogger(SnotifyPgpDecryptionKey.class);

        /** The secret keys */
        private PGPSecretKeyRingCollection secret;
        /** The password to access the secret keys */
        private char[] password;

        /**
         * Create new instance
         *
         * @param secret
         *            The secret keys
         * @param password
         *            The password for the secret keys
         */
        public SnotifyPgpDecryptionKey(PGPSecretKeyRingCollection secret, char[] password) {
                super(EKeyPurpose.DECRYPTION, ECryptographyType.PGP);
                this.secret = secret;
                if (password != null) {
                        // The password is copied so the caller may clear its own array without
                        // affecting this key, and so destroy() only wipes this key's copy.
                        this.password = Arrays.copyOf(password, password.length);
                } else {
                        log.warn(
                                        "Password was <null>. If secret key does indeed have no password, this is a security problem, as anyone can use it.");
                }

                // The check comes after the fields are set, so getKey() still returns null and the
                // password copy is kept even when the key is INVALID.
                if (secret == null) {
                        log.warn("Secret key was <null>.");
                        setKeyValidity(EKeyValidity.INVALID);
                }
        }

        /**
         * Create new instance
         *
         * @param validity
         *            The validity
         * @see {@link #setKeyValidity(EKeyValidity)}
         */
        public SnotifyPgpDecryptionKey(EKeyValidity validity) {
                this(validity, EKeySource.UNKNOWN);
        }

        /**
         * Create new instance
         *
         * @param validity
         *            The validity
         * @param keySource
         *            The source of the cryptography key
         * @see {@link #setKeyValidity(EKeyValidity)} {@link #setKeySource(EKeySource)}
         */
        public SnotifyPgpDecryptionKey(EKeyValidity validity, EKeySource keySource) {
                // The key and password stay null here; this form only carries a validity state and
                // source, for example to report a lookup result without real key material.
                super(EKeyPurpose.DECRYPTION, ECryptographyType.PGP);
                setKeyValidity(validity);
                setKeySource(keySource);
        }

        /**
         * Returns the secret keys
         *
         * @return The secret keys
         */
        @Override
        public PGPSecretKeyRingCollection getKey() {
                return secret;
        }

        /**
         * Returns the password
         *
         * <b>WARNING:</b> Do only use this method, if you absolutely need to access the password. Make sure to clear it afterwards to avoid
         * sideeffects.
         *
         * @return The password
         */
        public char[] getPassword() {
                // This returns the internal array, not a copy. Clearing it in the caller also
                // clears the password held by this key.
                return password;
        }

        @Override
        public void destroy() {
                // isDestroyed() requires all three changes, so leaving any of them out makes it
                // report false.
                setKeyValidity(EKeyValidity.INVALID);
                secret = null;
                SecurityUtil.clearPassword(password);
                password = null;
        }

        @Override
        public boolean isDestroyed() {
                return secret == null && password == null && getKeyValidity() == EKeyValidity.INVALID;
        }

        @Override
        public String toString() {
                StringBuilder builder = new StringBuilder(200);
                builder.append("PGP Decryption Key. ");
                builder.append("Key Validity: ");
                builder.append(getKeyValidity());
                builder.append("; Key Purpose: ");
                builder.append(getKeyPurpose());
                builder.append("; Key Source: ");
                builder.append(getKeySource());
                builder.append("; Password: ");
                // The password is masked so the string can be logged without exposing the secret.
                builder.append(getPassword() == null ? "<null>" : "*****");
                return builder.toString();
        }
}
