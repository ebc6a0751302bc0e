/*
 * Keeps an S/MIME decryption key store together with its password, and records a validity and a
 * source through the inherited key base. The main constructor copies the password and marks the
 * key invalid when the key store is null. The other constructors build a placeholder that carries
 * only a validity and a source. isDestroyed() checks exactly the state that destroy() resets.
 */
package net.brilara.snotify.atlassian.common.security.key.secret;

import java.security.KeyStore;
import java.util.Arrays;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.ASnotifyKey;
import net.brilara.snotify.atlassian.common.util.SecurityUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a secret S/MIME decryption key that can be used for SNotify
 */
public class SnotifySmimeDecryptionKey extends ASnotifyKey<KeyStore>
                implements ISnotifySecretKey<KeyStore> {
        private static final Logger log = LoggerFactory.getLogger(SnotifySmimeDecryptionKey.class);

        /** The secret keys */
        private KeyStore secret;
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
        public SnotifySmimeDecryptionKey(KeyStore secret, char[] password) {
                // The base is set up with purpose and type first. Validity is only set below, on
                // the null key store path, so a non-null key store keeps whatever validity the
                // base assigns.
                super(EKeyPurpose.DECRYPTION, ECryptographyType.SMIME);
                this.secret = secret;
                if (password != null) {
                        // The caller's array is copied, so destroy() clears only this copy. For
                        // example, a 6-char password gives a separate 6-char array, and the caller
                        // still owns and must clear its own array.
                        this.password = Arrays.copyOf(password, password.length);
                } else {
                        // A null password is accepted with only a warning and leaves the field
                        // null, which toString() shows as "<null>".
                        log.warn(
                                        "Password was <null>. If secret key does indeed have no password, this is a security problem, as anyone can use it.");
                }

                // The password is stored before this check, so even an invalid instance keeps a
                // copy until destroy() is called.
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
        public SnotifySmimeDecryptionKey(EKeyValidity validity) {
                // Delegates with UNKNOWN as the source, for callers that only know a validity.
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
        public SnotifySmimeDecryptionKey(EKeyValidity validity, EKeySource keySource) {
                super(EKeyPurpose.DECRYPTION, ECryptographyType.SMIME);
                setKeyValidity(validity);
                setKeySource(keySource);
        }

        @Override
        public KeyStore getKey() {
                return secret;
        }

        /**
         * Returns the internal array itself and not a copy, so clearing it on the caller side also
         * clears this key's password.
         */
        public char[] getPassword() {
                return password;
        }

        @Override
        public void destroy() {
                setKeyValidity(EKeyValidity.INVALID);
                secret = null;
                // The array goes to clearPassword before the reference is dropped, because
                // getPassword() hands out this same array.
                SecurityUtil.clearPassword(password);
                password = null;
        }

        @Override
        public boolean isDestroyed() {
                // A placeholder built with INVALID validity also reports true here, since its key
                // store and password are never set.
                return secret == null && password == null && getKeyValidity() == EKeyValidity.INVALID;
        }

        @Override
        public String toString() {
                StringBuilder builder = new StringBuilder(200);
                builder.append("S/MIME Decryption Key. ");
                builder.append("Key Validity: ");
                builder.append(getKeyValidity());
                builder.append("; Key Purpose: ");
                builder.append(getKeyPurpose());
                builder.append("; Key Source: ");
                builder.append(getKeySource());
                // Only shows whether a password is present. The key store is never printed.
                builder.append("; Password: ");
                builder.append(getPassword() == null ? "<null>" : "*****");
                return builder.toString();
        }
}
