/*
 * Wraps one OpenPGP public key ring and picks from it the keys that mail encryption needs. The
 * ring is either given directly or chosen from a collection by matching an email against
 * master-key user IDs, and both constructors then fix the master key through findMasterKey.
 * getEncryptionKey runs the ring's keys through isValidEncryptionKey, which checks algorithm, key
 * flags, revocation and expiry, keeps the newest one and caches a non-null result in the only
 * mutable field. getEncoded serialises the whole ring to bytes.
 */
package net.brilara.snotify.confluence.gui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyException;
import java.security.KeyManagementException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.brilara.thirdparty.org.bouncycastle.bcpg.sig.KeyFlags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnotifyPgpKey {

	private static final Logger log = LoggerFactory.getLogger(SnotifyPgpKey.class);

	/**
	 * Fixed at construction; every lookup below walks this ring.
	 */
	private final PGPPublicKeyRing ring;

	private final PGPPublicKey masterKey;

	/**
	 * Filled lazily by getEncryptionKey. It stays null while no valid key exists, so that search
	 * is repeated on each call until one is found.
	 */
	private PGPPublicKey encryptionKey;

	/**
	 * Picks the first ring whose master key has a user ID that is the email or holds it in angle
	 * brackets; the user ID is lower-cased but the email is not, so the caller must pass it in lower
	 * case.
	 */
	public SnotifyPgpKey(PGPPublicKeyRingCollection collection, String email) throws KeyException {
		if (collection == null) {
			throw new IllegalArgumentException("Key ring collection must not be null.");
		}

		if (email == null) {
			throw new IllegalArgumentException("Email address must not be null.");
		}

		// Filter out matching public key rings
		log.debug("Looking up key ring for email {}.", email);
		PGPPublicKeyRing matchedRing = null;
		Iterator<PGPPublicKeyRing> iterRing = collection.iterator();
		// Stops at the first ring that matched, so later rings in the collection are never
		// examined even if they would match too.
		while (iterRing.hasNext() && matchedRing == null) {
			PGPPublicKeyRing ring = iterRing.next();
			Iterator<PGPPublicKey> iterKey = ring.iterator();

			while (iterKey.hasNext()) {
				PGPPublicKey key = iterKey.next();
				if (key.isMasterKey()) {
					long keyId = key.getKeyID();
					String prettyKeyId = Long.toHexString(keyId).toUpperCase();
					Iterator<String> iter = key.getUserIDs();

					while (iter.hasNext()) {
						String userId = iter.next().toLowerCase();
						if (userId.equals(email) || userId.contains("<" + email + ">")) {
							log.debug("Master key (ID: {}) is valid for email {}.", prettyKeyId, email);
							matchedRing = ring;
							break;
						}
					}

					// This second pass over the user IDs exists only for debug output, so it costs
					// nothing when debug logging is off.
					if (matchedRing == null && log.isDebugEnabled()) {
						ArrayList<String> ids = new ArrayList<>();

						iter = key.getUserIDs();
						while (iter.hasNext()) {
							ids.add(iter.next());
						}

						if (ids.isEmpty()) {
							log.debug("Key with ID {} does not contain any user IDs.", prettyKeyId);
						} else {
							log.debug("Key with ID {} had the following user IDs: {}", prettyKeyId, ids);
						}
					}

					// Only the first master key of each ring is checked; leaving here moves on to
					// the next ring.
					break;
				}
			}
		}

		if (matchedRing == null) {
			throw new KeyManagementException("No matching PGP public key found for email adress: " + email);
		}

		ring = matchedRing;
		// Re-scans the chosen ring for its first master key, which is the same key that matched
		// above, since the match loop also stops at the first master key.
		masterKey = findMasterKey();
	}

	public SnotifyPgpKey(PGPPublicKeyRing ring) {
		if (ring == null) {
			throw new IllegalArgumentException("Key ring must not be null.");
		}

		this.ring = ring;
		masterKey = findMasterKey();
	}

	private PGPPublicKey findMasterKey() {
		// Find master key
		Iterator<PGPPublicKey> iter = ring.iterator();
		PGPPublicKey key;
		while (iter.hasNext()) {
			key = iter.next();
			if (key.isMasterKey()) {
				log.debug("Master key ID: {}", Long.toHexString(key.getKeyID()).toUpperCase());
				return key;
			}
		}

		throw new IllegalStateException("No master key found in public ring."); // Should
																				// never
																				// happen
	}

	public PGPPublicKey getMasterKey() {
		return masterKey;
	}

	public PGPPublicKey getEncryptionKey() {
		if (encryptionKey != null) {
			return encryptionKey;
		}

		// Candidates include the master key itself if it passes the checks, not only subkeys.
		List<PGPPublicKey> keys = new ArrayList<>();

		// Find newest valid encryption key
		Iterator<PGPPublicKey> iter = ring.iterator();
		PGPPublicKey key;
		while (iter.hasNext()) {
			key = iter.next();
			if (isValidEncryptionKey(key)) {
				keys.add(key);
			}
		}

		key = null;
		for (PGPPublicKey otherKey : keys) {
			// Keeps the latest creation time. Because before is strict, a tie keeps the key met
			// first in ring order. Example: keys created at times 100, 200 and 200 leave the first
			// key at 200.
			if (key == null || key.getCreationTime().before(otherKey.getCreationTime())) {
				key = otherKey;
			}
		}

		if (log.isDebugEnabled()) {
			if (key == null) {
				log.debug("No key found that can be used for encryption. Master key ID: {}",
						Long.toHexString(getMasterKey().getKeyID()).toUpperCase());
			} else {
				log.debug("Using key with ID {}. Creation time: {}", Long.toHexString(key.getKeyID()).toUpperCase(),
						key.getCreationTime());
			}
		}
		encryptionKey = key;
		return key;
	}

	private boolean isValidEncryptionKey(PGPPublicKey key) {
		long keyId = key.getKeyID();
		String prettyKeyId = Long.toHexString(keyId).toUpperCase();

		// Check algorithm
		if (!key.isEncryptionKey()) {
			log.debug("Algorithm for key with ID {} can not be used for encryption.", prettyKeyId);
			return false;
		}

		// Check flags
		boolean keyFlagsUsed = false;
		boolean encryptionFlag = false;
		Iterator<PGPSignature> signatures = key.getSignatures();
		while (signatures.hasNext()) {
			PGPSignature signature = signatures.next();
			PGPSignatureSubpacketVector packets = signature.getHashedSubPackets();

			if (packets == null) {
				continue;
			}

			int keyFlags = packets.getKeyFlags();
			// Records whether any hashed signature sets flags at all; a key whose signatures carry
			// no flags is judged by its algorithm alone.
			keyFlagsUsed = keyFlagsUsed || keyFlags != 0;
			// Only the communications-encryption flag counts here. A key flagged just for storage
			// encryption is rejected once flags are in use.
			if ((keyFlags & KeyFlags.ENCRYPT_COMMS) != 0) {
				encryptionFlag = true;
				break;
			}
		}

		if (!encryptionFlag && keyFlagsUsed) {
			log.debug("Key with ID {} has not the necessary flags for an encryption key.", prettyKeyId);
			return false;
		}

		// Check revocation
		if (key.hasRevocation()) {
			log.debug("Key with ID {} has been revoked.", prettyKeyId);
			return false;
		}

		// Check validity period
		long validSeconds = key.getValidSeconds();
		// A validSeconds of 0 means no expiry. Otherwise the key expires at its creation time plus
		// validSeconds. Example: created at ms 1,000,000 with 3,600 valid seconds, it stays usable
		// through ms 4,600,000, the end included by >=.
		boolean valid = validSeconds == 0 || validSeconds * 1000 + key.getCreationTime().getTime() >= System
				.currentTimeMillis();
		if (!valid) {
			log.debug("Key with ID {} is no loger valid. Expired: {}", prettyKeyId,
					new Date(validSeconds * 1000 + key.getCreationTime().getTime()));
			return false;
		}

		log.debug("Key with ID {} can be used for encryption.", prettyKeyId);
		return true;
	}

	/**
	 * Looks up any key of the ring by ID, whether master or subkey, with none of the validity
	 * checks above.
	 */
	public PGPPublicKey getKey(long keyId) {
		return ring.getPublicKey(keyId);
	}

	public byte[] getEncoded() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		// Writes the whole ring, with all of its keys, into the buffer; 1024 is only the starting
		// capacity and the buffer grows as needed.
		ring.encode(baos, true);
		return baos.toByteArray();
	}

}
