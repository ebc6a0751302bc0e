package net.brilara.cryptography.key.pgp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.sig.KeyFlags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a secret PGP key that can be used for SNotify
 */
public class PgpSignKey extends ACryptographyKey<PGPSecretKey> implements ISecretCryptographyKey<PGPSecretKey> {
        /**
         * Selects one signing subkey from a key ring, either from a ring matched by email in a
         * collection or from a ring given directly. Failures never throw; they are recorded in the
         * key validity instead.
         */
        private static final Logger log = LoggerFactory.getLogger(PgpSignKey.class);

        /** The whole key ring */
        private PGPSecretKeyRing ring;
        /** The PGP master key */
        private PGPSecretKey masterKey;
        /** The PGP signing key */
        private PGPSecretKey signingKey;
        /** The password to access the private signing key */
        private char[] password;

        /**
         * Helps to find a PGP key that can be used for signing in the specified ring
         *
         * @param ring
         *            the key ring to use for search
         * @return The key that can be used for signing or null, if no such was found
         */
        private static PGPSecretKey findSigningKey(PGPSecretKeyRing ring) {
                // Collect keys that could be used for signing
                List<PGPSecretKey> keys = new ArrayList<>();
                // The ring iterator yields the master key as well as subkeys, so the master key
                // can be chosen too if it qualifies.
                for (Iterator<PGPSecretKey> iter = ring.iterator(); iter.hasNext();) {
                        PGPSecretKey key = iter.next();
                        // Filtering comes before choosing the newest key, so a newer key that is
                        // revoked, expired or lacks the signing flag never hides an older usable
                        // one.
                        if (isValidSigningKey(key)) {
                                keys.add(key);
                        }
                }

                // Use newest key that can be used for signing
                PGPSecretKey newestKey = null;
                // If no key qualified, the list is empty and null is returned. For example, if
                // keys created at 10:00 and 12:00 both pass the checks, the 12:00 key is used.
                for (PGPSecretKey key : keys) {
                        // The later creation time wins; on a tie the first key in ring order is
                        // kept, because before() is strict.
                        if (newestKey == null
                                        || newestKey.getPublicKey().getCreationTime()
                                                        .before(key.getPublicKey().getCreationTime())) {
                                newestKey = key;
                        }
                }

                // Logging
                if (log.isDebugEnabled()) {
                        // These messages are built only when debug logging is on; the choice of
                        // key does not depend on it.
                        if (newestKey == null) {
                                log.debug("No key found that can be used for singing. Master key ID: {}",
                                                PgpUtil.getPrettyId(ring.getSecretKey()));
                        } else {
                                log.debug("Using key with ID {}. Creation time: {}",
                                                Long.toHexString(newestKey.getKeyID()).toUpperCase(),
                                                newestKey.getPublicKey().getCreationTime());
                        }
                }

                // Null means there is no usable signing key. The email constructor then sets
                // NOT_FOUND and the ring constructor sets INVALID. The result may be the master
                // key itself.
                return newestKey;
        }

        /**
         * Returns true, if the specified key can be used for signing emails/notifications
         *
         * @param key
         *            The key to check
         * @return <code>true</code> iff the specified key can be used for signing emails/notifications
         */
        private static boolean isValidSigningKey(PGPSecretKey key) {
                // The checks run in order (algorithm, flags, revocation, expiry) and the first
                // failure returns false.
                String prettyKeyId = PgpUtil.getPrettyId(key);
                // Check that it has the necessary algorithm
                if (!key.isSigningKey()) {
                        // The message says encryption, but this branch rejects keys whose
                        // algorithm cannot sign.
                        log.debug("Algorithm for key with ID {} cannot be used for encryption.", prettyKeyId);

                        return false;
                }

                // Check that it has the right flags set
                boolean keyFlagsUsed = false;
                // Both flags start false. A key with no signatures, or only signatures without
                // hashed subpackets, therefore passes the flag check.
                boolean signingFlag = false;
                // Key flags are read from the hashed subpackets of every self-signature. The loop
                // stops at the first signature that grants signing.
                for (Iterator<PGPSignature> signatures = key.getPublicKey().getSignatures(); signatures
                                .hasNext();) {
                        PGPSignature signature = signatures.next();
                        PGPSignatureSubpacketVector packets = signature.getHashedSubPackets();

                        // Only hashed subpackets are read; flags in unhashed subpackets are never
                        // consulted.
                        if (packets == null) {
                                continue;
                        }

                        // A value of 0 is treated the same as having no flags subpacket.
                        int keyFlags = packets.getKeyFlags();
                        // Tracks whether any signature sets flags at all. If none do, the key is
                        // not rejected on flags, since there is nothing to go by.
                        keyFlagsUsed = keyFlagsUsed || keyFlags != 0;
                        // Only SIGN_DATA counts. A key whose signatures set only certify-other
                        // (0x01) is rejected below, while 0x03 passes because it includes
                        // SIGN_DATA (0x02). An earlier signature without the flag does not matter
                        // once a later one has it.
                        if ((keyFlags & KeyFlags.SIGN_DATA) != 0) {
                                signingFlag = true;
                                break;
                        }
                }

                // A key is rejected only when flags are present and none of them allow signing.
                if (!signingFlag && keyFlagsUsed) {
                        log.debug("Key with ID {} has not the necessary flags for a signing key.", prettyKeyId);
                        return false;
                }

                // Check if it is revoked
                if (key.getPublicKey().hasRevocation()) {
                        // Revocation is checked after the flags. A revoked key that also lacks the
                        // signing flag is therefore logged at debug as lacking flags, not as
                        // revoked.
                        log.warn("Key with ID {} has been revoked.", prettyKeyId);
                        return false;
                }

                // Check that it is not expired
                long validSeconds = key.getPublicKey().getValidSeconds();
                // A validity of 0 means no expiry. Otherwise the expiry is creation time plus
                // validSeconds*1000 ms; for example, 86400 s gives creation plus 86,400,000 ms,
                // and a key exactly at that instant still counts as valid.
                boolean valid = validSeconds == 0 || validSeconds * 1000 + key.getPublicKey()
                                .getCreationTime().getTime() >= System.currentTimeMillis();
                // The log message recomputes the same expiry sum, so the date shown matches the
                // value just compared.
                if (!valid) {
                        log.warn("Key with ID {} is no loger valid. Expired: {}", prettyKeyId,
                                        new Date(validSeconds * 1000 + key.getPublicKey().getCreationTime()
                                                        .getTime()));
                        return false;
                }

                log.debug("Key with ID {} can be used for signing.", prettyKeyId);

                return true;
        }

        /**
         * Create new instance
         *
         * @param collection
         *            The key ring collection to look up a ring that can be used for signing
         * @param password
         *            The password for accessing the signing key
         * @param email
         *            The email address the master key contained in the key ring must match
         */
        public PgpSignKey(PGPSecretKeyRingCollection collection, char[] password, String email) {
                // A null collection or null email returns early, leaving the ring, master key,
                // signing key and password all null.
                super(EKeyPurpose.SIGNING, ECryptographyType.PGP);

                // Check that ring collection is not <null>
                if (collection == null) {
                        log.warn("Key ring collection was <null>.");
                        setKeyValidity(EKeyValidity.INVALID);
                        return;
                }

                // Check that an email address was supplied
                if (email == null) {
                        log.warn("Email address was <null>.");
                        setKeyValidity(EKeyValidity.INVALID);
                        return;
                }

                // Iterate over all key rings contained in collection and look for a match
                log.debug("Looking up key ring for email <{}>.", email);
                // matchedRing is also the loop's stop condition, so it must stay null until a
                // match is found.
                PGPSecretKeyRing matchedRing = null;
                PGPSecretKey matchedMasterKey = null;
                // The loop stops at the first ring whose master key matches the email, so later
                // matching rings are ignored.
                for (Iterator<PGPSecretKeyRing> iterRing = collection.iterator(); iterRing.hasNext()
                                && matchedRing == null;) {
                        // Get next ring from collection and check that this ring has a master key
                        PGPSecretKeyRing ring = iterRing.next();
                        // The ring's first secret key is tested; the isMasterKey check below
                        // decides whether this ring can be used.
                        PGPSecretKey key = ring.getSecretKey();
                        // Rings without a proper master key are skipped rather than failing the
                        // whole lookup.
                        if (key == null || !key.isMasterKey()) {
                                log.warn("Passed key ring collection contains a ring without a corresponding master key. Maybe key ring is corrupt.");
                                continue;
                        }

                        // Now the ring can be checked. If it matches the email, then this key will be used for signing
                        if (PgpUtil.isKeyForEmail(key, email)) {
                                log.debug("Master key (ID: {}) is valid for email <{}>.",
                                                PgpUtil.getPrettyId(key), email);
                                matchedRing = ring;
                                matchedMasterKey = key;
                        } else if (log.isTraceEnabled()) {
                                // User IDs are gathered only when trace logging is on, even though
                                // the resulting messages go to debug.
                                ArrayList<String> ids = new ArrayList<>();
                                Iterator<String> iter = key.getUserIDs();
                                while (iter.hasNext()) {
                                        ids.add(iter.next());
                                }

                                String prettyKeyId = PgpUtil.getPrettyId(key);
                                if (ids.isEmpty()) {
                                        log.debug("Key with ID {} does not contain any user IDs.",
                                                        prettyKeyId);
                                } else {
                                        log.debug("Key with ID {} does not match email <{}>. It has the following user IDs: {}",
                                                        prettyKeyId, email, ids);
                                }
                        }
                }

                // Update fields if necessary and check password
                if (matchedRing != null) {
                        this.ring = matchedRing;
                        this.masterKey = matchedMasterKey;
                        // The signing key is picked only from the matched ring. Other rings in the
                        // collection are never searched, even if the matched one has no usable
                        // key.
                        this.signingKey = findSigningKey(matchedRing);

                        if (this.signingKey != null) {
                                // The password check is the last step, and it changes the validity
                                // only on failure.
                                checkPassword(signingKey, password);
                        } else {
                                log.warn("No valid signing key was found to sign emails. Corresponding master key ID: {}",
                                                PgpUtil.getPrettyId(this.masterKey));
                                // No match, or no usable subkey, gives NOT_FOUND here, whereas the
                                // ring constructor uses INVALID for the same cases.
                                setKeyValidity(EKeyValidity.NOT_FOUND);
                        }
                } else {
                        // An empty collection, or one whose rings all lack a master key, also ends
                        // here.
                        log.warn("No matching key ring found for email address: <{}>", email);
                        setKeyValidity(EKeyValidity.NOT_FOUND);
                }
        }

        /**
         * Create new instance
         *
         * @param ring
         *            The key ring that is used for signing
         * @param password
         *            The password for accessing the signing key
         */
        public PgpSignKey(PGPSecretKeyRing ring, char[] password) {
                // Passing a null email skips the email match entirely.
                this(ring, password, null);
        }

        /**
         * Create new instance
         *
         * @param ring
         *            The key ring that is matched against the email address if passed
         * @param password
         *            The password for accessing the signing key
         * @param email
         *            The email address the master key contained in the key ring must match or null if no check for matching is necessary any
         *            more
         */
        public PgpSignKey(PGPSecretKeyRing ring, char[] password, String email) {
                super(EKeyPurpose.SIGNING, ECryptographyType.PGP);

                // Check that ring is not <null>
                if (ring == null) {
                        log.warn("Key ring was <null>.");
                        setKeyValidity(EKeyValidity.INVALID);
                        return;
                }

                // Input is valid. Now update fields than check password
                this.ring = ring;
                // The fields are set before validation, so getters may return a ring or keys even
                // when validity is INVALID.
                this.masterKey = ring.getSecretKey();
                this.signingKey = findSigningKey(ring);

                // Checks run in order: master key present, signing key present, email match, then
                // password. Only the password check stores the password.
                if (masterKey == null || !masterKey.isMasterKey()) {
                        log.warn("Passed key ring has no master key. Maybe key ring is corrupt.");
                        setKeyValidity(EKeyValidity.INVALID);
                } else if (this.signingKey == null) {
                        // Check that a signing key was found
                        log.warn("No valid signing key was found to sign emails. Corresponding master key ID: {}",
                                        PgpUtil.getPrettyId(this.masterKey));
                        setKeyValidity(EKeyValidity.INVALID);
                } else if (email != null && !PgpUtil.isKeyForEmail(masterKey, email)) {
                        // Check that email address matches
                        log.warn("Key ring is no match for email address: <{}>", email);
                        setKeyValidity(EKeyValidity.INVALID);
                } else {
                        checkPassword(signingKey, password);
                }
        }

        /**
         * Check password and finish setup
         *
         * @param key
         *            The key to check the password against
         * @param password
         *            The password to check
         */
        private void checkPassword(PGPSecretKey key, char[] password) {
                // Trying to extract the private key checks the password; the password is copied
                // only after extraction succeeds.
                try {
                        // Check password and fill field if password was correct
                        PgpUtil.extractPrivateKey(key, password);
                        // Reaching this line means extraction succeeded. If the password is null,
                        // the key was opened without one and the field stays null.
                        if (password != null) {
                                // A copy is kept so the caller can clear its own array; destroy()
                                // clears this copy.
                                this.password = Arrays.copyOf(password, password.length);
                        } else {
                                log.warn("Password was <null>. If secret key does indeed have no password, this is a security problem, as anyone can use it.");
                        }
                } catch (PGPException e) {
                        // A wrong password is recognised by the exact exception message text, so
                        // any change to that text would make a wrong password count as a general
                        // ERROR.
                        if (PgpUtil.ERROR_MESSAGE_FOR_WRONG_PASSWORD.equals(e.getMessage())) {
                                // Both constructors pass this.signingKey as key, so the logged ID
                                // is that of the key just checked.
                                log.error("Supplied password was wrong to extract private key from key with ID: "
                                                + PgpUtil.getPrettyId(this.signingKey), e);
                                setKeyValidity(EKeyValidity.INVALID);
                        } else if (password == null && e.getCause() instanceof NullPointerException) {
                                log.error("No password given to extract private key from key with ID: "
                                                + PgpUtil.getPrettyId(this.signingKey));
                                setKeyValidity(EKeyValidity.INVALID);
                        } else {
                                log.error("Error while extracting private key with ID: "
                                                + PgpUtil.getPrettyId(this.signingKey), e);
                                // Any other failure gives ERROR instead of INVALID, so callers can
                                // tell a wrong or missing password apart from an unexpected
                                // extraction failure.
                                setKeyValidity(EKeyValidity.ERROR);
                        }
                }
        }

        /**
         * Create new instance
         *
         * @param validity
         *            The validity
         * @see {@link #setKeyValidity(EKeyValidity)}
         */
        public PgpSignKey(EKeyValidity validity) {
                // The key source defaults to UNKNOWN.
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
        public PgpSignKey(EKeyValidity validity, EKeySource keySource) {
                super(EKeyPurpose.SIGNING, ECryptographyType.PGP);
                // This is a placeholder with no key material. The ring, keys and password stay
                // null, and the getters return null.
                setKeyValidity(validity);
                setKeySource(keySource);
        }

        /**
         * Returns the whole key ring
         *
         * The key that can be used for signing can be retrieved using the {@link #getKey()} method.
         *
         * @return the whole key ring
         */
        public PGPSecretKeyRing getKeyRing() {
                return this.ring;
        }

        /**
         * Returns the master key
         *
         * The key that can be used for signing can be retrieved using the {@link #getKey()} method.
         *
         * @return The master key
         */
        public PGPSecretKey getMasterKey() {
                return masterKey;
        }

        /**
         * Returns the signing key
         *
         * If you destroy the signing key using {@link #destroy()}, then this key will not be useable any more.
         *
         * @return The signing key
         */
        @Override
        public PGPSecretKey getKey() {
                // Null for placeholders, after destroy(), or when no usable signing key was found.
                return signingKey;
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
                // This returns the internal array; clearing it in the caller also clears this
                // key's password.
                return password;
        }

        @Override
        public void destroy() {
                // The ring field is not cleared here, and isDestroyed() does not check it.
                setKeyValidity(EKeyValidity.INVALID);
                // Validity is set first; together with the nulled fields this makes isDestroyed()
                // return true.
                masterKey = null;
                signingKey = null;
                // The stored array is passed to clearPassword before the reference is dropped.
                // Since getPassword() hands out this same array, callers still holding it see the
                // result.
                SecurityUtil.clearPassword(password);
                password = null;
        }

        @Override
        public boolean isDestroyed() {
                // A placeholder built with INVALID also counts as destroyed, since its fields were
                // never set.
                return masterKey == null && signingKey == null && password == null
                                && getKeyValidity() == EKeyValidity.INVALID;
        }

        @Override
        public String toString() {
                StringBuilder builder = new StringBuilder(200);
                builder.append("PGP Sign Key. ");
                builder.append("Key Validity: ");
                builder.append(getKeyValidity());
                builder.append("; Key Purpose: ");
                builder.append(getKeyPurpose());
                builder.append("; Key Source: ");
                builder.append(getKeySource());
                builder.append("; Signing Key ID: ");
                // getPrettyId receives null signing or master keys for invalid or destroyed
                // instances.
                builder.append(PgpUtil.getPrettyId(getKey()));
                builder.append("; Master Key ID: ");
                builder.append(PgpUtil.getPrettyId(getMasterKey()));
                builder.append("; Password: ");
                // Only whether a password is present is shown, never its characters.
                builder.append(getPassword() == null ? "<null>" : "*****");
                return builder.toString();
        }
}
