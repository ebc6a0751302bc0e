package net.brilara.snotify.atlassian.common.security.key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.brilara.snotify.atlassian.common.enums.EncryptionKeySource;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.sig.KeyFlags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a set of PGP keys that are used together to encrypt email messages.
 *
 */
public class SnotifyPgpKey extends ASnotifyKey<PGPPublicKey> {

  private static final Logger log = LoggerFactory.getLogger(SnotifyPgpKey.class);

  /**
   * Key ring that holds the key that can be used for encryption and is identified by the master key
   * ID.
   */
  private final PGPPublicKeyRing ring;

  /**
   * The master key which has one or more email addresses as user IDs.
   */
  private final PGPPublicKey masterKey;

  /**
   * The encryption key which is any key of the key ring that is able to encrypt emails.
   */
  private final PGPPublicKey encryptionKey;

  /**
   * Find the master key in a key ring. If there are multiple master keys (which is not the case for
   * normal key pairs) only the first one will be returned.
   */
  private static PGPPublicKey findMasterKey(final PGPPublicKeyRing ring) {
    // Iteration stops at the first master key found, so any later master keys in the same ring are
    // ignored.
    Iterator<PGPPublicKey> iter = ring.iterator();
    while (iter.hasNext()) {
      PGPPublicKey key = iter.next();
      if (key.isMasterKey()) {
        log.debug("Master key ID: {}", PgpUtil.getPrettyId(key));
        return key;
      }
    }

    log.error("Could not find master key in key ring.");
    return null;
  }

  /**
   * Verify that the given key is for the given email address. That means one of its user IDs
   * is the email or holds it in angle brackets. The comparison is not case-sensitive.
   */
  private static boolean isKeyForEmail(final PGPPublicKey key, final String email) {
    String lcEmail = email.toLowerCase(Locale.ROOT);
    Iterator<String> iter = key.getUserIDs();
    while (iter.hasNext()) {
      String userId = iter.next().toLowerCase(Locale.ROOT);
      if (userId.equals(lcEmail) || userId.contains("<" + lcEmail + ">")) {
        return true;
      }
    }

    return false;
  }

  /**
   * Determine which of the keys in the {@link PGPPublicKeyRing} shall be used for email encryption.
   * This simply iterates over the keys and returns the newest one that is valid for encryption. If
   * no key can be found that suits for encryption, then <code>null</code> is returned.
   */
  private static PGPPublicKey findEncryptionKey(final PGPPublicKeyRing ring) {
    // Only keys that pass every encryption check are collected, so the newest key chosen below is
    // always usable.
    List<PGPPublicKey> keys = new ArrayList<>();
    Iterator<PGPPublicKey> iter = ring.iterator();
    while (iter.hasNext()) {
      PGPPublicKey key = iter.next();
      if (isValidEncryptionKey(key)) {
        keys.add(key);
      }
    }

    PGPPublicKey newestKey = null;
    for (PGPPublicKey key : keys) {
      // Strict "before" keeps the earlier key on equal creation times, so among equally new keys
      // the first in ring order wins.
      if (newestKey == null || newestKey.getCreationTime().before(key.getCreationTime())) {
        newestKey = key;
      }
    }

    if (log.isDebugEnabled()) {
      if (newestKey == null) {
        // This looks the master key up again only for logging. If the ring has no master key, null
        // is passed to getPrettyId.
        log.debug("No key found that can be used for encryption. Master key ID: {}",
            PgpUtil.getPrettyId(SnotifyPgpKey.findMasterKey(ring)));
      } else {
        log.debug("Using key with ID {}. Creation time: {}",
            Long.toHexString(newestKey.getKeyID()).toUpperCase(), newestKey.getCreationTime());
      }
    }

    return newestKey;
  }

  /**
   * Check if a key is valid for encryption: its algorithm and flags allow encryption, it has not
   * been revoked and it has not expired yet.
   */
  private static boolean isValidEncryptionKey(final PGPPublicKey key) {
    String prettyKeyId = PgpUtil.getPrettyId(key);

    // Check if the public key algorithm can be used for encryption (at all)
    if (!key.isEncryptionKey()) {
      log.debug("Algorithm for key with ID {} can not be used for encryption.", prettyKeyId);
      return false;
    }

    // Check if the key has the necessary flag set to be used for encryption
    boolean keyFlagsUsed = false;
    boolean encryptionFlag = false;
    Iterator<PGPSignature> signatures = key.getSignatures();
    while (signatures.hasNext()) {
      PGPSignature signature = signatures.next();
      PGPSignatureSubpacketVector packets = signature.getHashedSubPackets();
      if (packets == null) {
        continue; // Skip to next signature
      }

      // The bit value 4 is tested as the encrypt-communications flag. One signature carrying that
      // bit is enough to accept the key.
      int keyFlags = packets.getKeyFlags();
      keyFlagsUsed = keyFlagsUsed || keyFlags != 0;
      if ((keyFlags & KeyFlags.ENCRYPT_COMMS) != 0) {
        encryptionFlag = true;
        break; // Break loop as the flag was found
      }
    }
    // A key is rejected only when flags are present and none of them allows encryption.
    if (!encryptionFlag && keyFlagsUsed) {
      // Key flags are used but none of the signatures has the necessary encryption flag set, so the
      // key can't be used for sending e-mails.
      log.debug("Key with ID {} has not the necessary flags for an encryption key.", prettyKeyId);
      return false;
    }

    // A revoked key must not be used for encryption
    if (key.hasRevocation()) {
      log.debug("Key with ID {} has been revoked.", prettyKeyId);
      return false;
    }

    // The key has the information when it will expire. If its value is 0 then it's valid forever.
    long validSeconds = key.getValidSeconds();
    // The expiry is creation time plus validSeconds, in milliseconds. For example, a creation time
    // of 1,000,000 ms and 3,600 valid seconds means the key stays valid until 4,600,000 ms, and
    // that instant itself still counts as valid.
    boolean valid = validSeconds == 0 || validSeconds * 1000l + key.getCreationTime().getTime() >= System.currentTimeMillis();
    if (!valid) {
      log.debug("Key with ID {} is no loger valid. Expired: {}", prettyKeyId, new Date((validSeconds * 1000l) + key.getCreationTime().getTime()));
      return false;
    }

    log.debug("Key with ID {} can be used for encryption.", prettyKeyId);
    return true;
  }

  /**
   * Constructs a new key by looking up the key ring for the given email address in the given
   * collection. In case either argument is <code>null</code>, an {@link IllegalArgumentException}
   * is thrown.
   */
  public SnotifyPgpKey(final PGPPublicKeyRingCollection collection, final String email) {
    if (collection == null) {
      throw new IllegalArgumentException("Key ring collection must not be null.");
    }
    if (email == null) {
      throw new IllegalArgumentException("Email address must not be null.");
    }

    log.debug("Looking up key ring for email {}.", email);
    PGPPublicKeyRing matchedRing = null;
    PGPPublicKey matchedMasterKey = null;
    Iterator<PGPPublicKeyRing> iterRing = collection.iterator();
    // Only the first ring whose master key matches the email is used. Later rings for the same
    // address are never examined.
    while (iterRing.hasNext() && matchedRing == null) {
      PGPPublicKeyRing ring = iterRing.next();
      PGPPublicKey key = SnotifyPgpKey.findMasterKey(ring);
      // A ring without a master key cannot be checked against the email, so it is skipped instead
      // of failing the whole lookup.
      if (key == null) {
        log.warn("Passed key ring collection contains a ring without a corresponding master key. Maybe key ring is corrupt.");
        continue; // Try the next key ring
      }

      // Only the master key's user IDs are compared with the email. The chosen encryption key may
      // be a subkey that has no user IDs of its own.
      if (SnotifyPgpKey.isKeyForEmail(key, email)) {
        log.debug("Master key (ID: {}) is valid for email {}.", PgpUtil.getPrettyId(key), email);
        matchedRing = ring;
        matchedMasterKey = key;
      } else {
        if (log.isDebugEnabled()) {
          ArrayList<String> ids = new ArrayList<>();
          Iterator<String> iter = key.getUserIDs();
          while (iter.hasNext()) {
            ids.add(iter.next());
          }

          String prettyKeyId = PgpUtil.getPrettyId(key);
          if (ids.isEmpty()) {
            log.debug("Key with ID {} does not contain any user IDs.", prettyKeyId);
          } else {
            log.debug("Key with ID {} does not match email {}. It has the following user IDs: {}",
                prettyKeyId, email, ids);
          }
        }
      }
    }

    if (matchedRing != null) {
      ring = matchedRing;
      masterKey = matchedMasterKey;
      encryptionKey = SnotifyPgpKey.findEncryptionKey(matchedRing);
      // A matching ring with no usable encryption key still keeps its ring and master key, so
      // getEncoded and getMasterKey return values even though the key is INVALID.
      if (encryptionKey == null) {
        log.warn("No valid encryption key was found to encrypt emails. Corresponding master key ID: {}",
            PgpUtil.getPrettyId(masterKey));
        setKeyValidity(EKeyValidity.INVALID);
      }
    } else {
      // When nothing matches, all fields are null and getEncoded returns null.
      log.warn("No matching key ring found for email address: {}", email);
      ring = null;
      masterKey = null;
      encryptionKey = null;
      setKeyValidity(EKeyValidity.INVALID);
    }
  }

  /**
   * Constructs a new key from the given key ring without checking it against an email address.
   */
  public SnotifyPgpKey(final PGPPublicKeyRing ring) {
    this(ring, null);
  }

  /**
   * Constructs a new key that contains a key ring for the given email address. If you don't want to
   * check the key ring for an matching email address, just pass <code>null</code>.
   */
  public SnotifyPgpKey(final PGPPublicKeyRing ring, final String email) {
    if (ring == null) {
      throw new IllegalArgumentException("Key ring must not be null.");
    }

    // Ring contains a key
    this.ring = ring;
    // Both lookups run before any validation, so an INVALID key may still expose a master or
    // encryption key.
    masterKey = SnotifyPgpKey.findMasterKey(ring);
    encryptionKey = SnotifyPgpKey.findEncryptionKey(ring);
    // The checks run in this order and only the first failure is recorded. A ring lacking a master
    // key is reported as that failure even if it also has no encryption key.
    if (masterKey == null) {
      log.warn("Passed key ring has no master key. Maybe key ring is corrupt.");
      setKeyValidity(EKeyValidity.INVALID);
    } else if (encryptionKey == null) {
      // Key ring has no key that can be used for encryption
      log.warn("No valid encryption key was found to encrypt emails. Corresponding master key ID: {}",
          PgpUtil.getPrettyId(masterKey));
      setKeyValidity(EKeyValidity.INVALID);
    } else if (email != null && !SnotifyPgpKey.isKeyForEmail(masterKey, email)) {
      // Key ring master key has different user id as email address
      log.warn("Key ring is no match for email address: {}", email);
      setKeyValidity(EKeyValidity.INVALID);
    }
  }

  /**
   * Constructor that only sets the keys validity.
   */
  public SnotifyPgpKey(final EKeyValidity validity) {
    ring = null;
    masterKey = null;
    encryptionKey = null;
    setKeyValidity(validity);
  }

  /**
   * Constructor that only sets the key's validity and its source.
   */
  public SnotifyPgpKey(final EKeyValidity validity, final EncryptionKeySource keySource) {
    ring = null;
    masterKey = null;
    encryptionKey = null;
    setKeyValidity(validity);
    setKeySource(keySource);
  }

  /**
   * Encodes the key ring with all its keys. If key ring is <code>null</code>, this will return a
   * <code>null</code> too.
   */
  @Override
  public byte[] getEncoded() throws IOException {
    if (ring == null) {
      return null;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
    // The second argument is passed as true to the ring's encode call.
    ring.encode(baos, true);
    return baos.toByteArray();
  }

  public PGPPublicKey getMasterKey() {
    return masterKey;
  }

  @Override
  public PGPPublicKey getEncryptionKey() {
    return encryptionKey;
  }

  /**
   * Any key in the ring can be looked up by ID, not only the chosen master and encryption keys.
   * The result is null when there is no ring.
   */
  public PGPPublicKey getKey(long keyId) {
    if (ring == null) {
      return null;
    }
    return ring.getPublicKey(keyId);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(200);
    builder.append("Key Validity: ");
    builder.append(getKeyValidity());
    builder.append("; Encryption Key ID: ");
    builder.append(PgpUtil.getPrettyId(getEncryptionKey()));
    builder.append("; Master Key ID: ");
    builder.append(PgpUtil.getPrettyId(getMasterKey()));
    return builder.toString();
  }
}
