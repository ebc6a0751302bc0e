/*
 * Wraps a single OpenPGP public key ring and selects from it the master key and a key that can
 * currently be used for encryption. The ring is either passed in directly or chosen from a
 * collection by matching an email address against the master key user IDs. The master key is found
 * once in the constructor, while the encryption key is computed on first request and kept in a
 * field. getEncoded serializes the ring for transfer.
 */
package net.brilara.snotify.jira.gui;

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
	
	private final PGPPublicKeyRing ring;
	private final PGPPublicKey masterKey;
	/**
	 * Lazily filled by getEncryptionKey; it stays null while no valid key exists, so each later
	 * call scans the ring again.
	 */
	private PGPPublicKey encryptionKey;
	
	/**
	 * Throws KeyManagementException, a KeyException, when no ring matches. Rings are checked in
	 * collection order, and the first match wins.
	 */
	public SnotifyPgpKey(final PGPPublicKeyRingCollection collection, final String email) throws KeyException {
		super();

		if (collection == null) {
			throw new IllegalArgumentException("Key ring collection must not be null."); //$NON-NLS-1$
		}
		else if (email == null) {
			throw new IllegalArgumentException("Email address must not be null."); //$NON-NLS-1$
		}

		log.debug("Looking up key ring for email {}.", email); //$NON-NLS-1$
		final String lowerEmail = email.toLowerCase();
		PGPPublicKeyRing matchedRing = null;
		final Iterator<PGPPublicKeyRing> iterRing = collection.iterator();
		// The label lets a match leave both the key loop and the ring loop at once.
		ringSearch:
		while(iterRing.hasNext() && matchedRing == null) {
			final PGPPublicKeyRing ring = iterRing.next();

			// find master key for current ring
			final Iterator<PGPPublicKey> iterKey = ring.iterator();
			while (iterKey.hasNext()) {
				final PGPPublicKey key = iterKey.next();
				if (key.isMasterKey()) {
					final long keyId = key.getKeyID();
					final String prettyKeyId = Long.toHexString(keyId).toUpperCase();

					// check if UID matches the given master key
					final Iterator<String> iter = key.getUserIDs();
					while(iter.hasNext()) {
						final String userId = iter.next().toLowerCase();
						if (userId.equals(lowerEmail) || userId.contains("<" + lowerEmail + ">")) {
							// UID found -> current keyring is valid for given email address
							log.debug("Master key (ID: {}) is valid for email {}.", prettyKeyId, email); //$NON-NLS-1$
							matchedRing = ring;
							break ringSearch;
						}
					}
					
					// log non-matching master key IDs and UIDs in DEBUG level
					if (matchedRing == null && log.isDebugEnabled()) {
						final ArrayList<String> ids = new ArrayList<>();
						
						final Iterator<String> iterId = key.getUserIDs();
						while (iterId.hasNext()) {
							ids.add(iterId.next());
						}

						if (ids.isEmpty()) {
						log.debug("Key with ID {} does not contain any user IDs.", prettyKeyId); //$NON-NLS-1$
						}
						else {
							log.debug("Key with ID {} had the following user IDs: {}", prettyKeyId, ids); //$NON-NLS-1$
						}
					}
					
					// Only the first master key found in a ring is checked for a matching UID.
					break; // fail-fast - each ring has only one master key
				}
			}
		}
		
		if (matchedRing == null) {
			throw new KeyManagementException("No matching PGP public key found for email adress: " + email); //$NON-NLS-1$
		}
		else {
			ring = matchedRing;
			// Scans the matched ring a second time to set the final field, which the search loop
			// could not assign.
			masterKey = findMasterKey();
		}
	}

	public SnotifyPgpKey(final PGPPublicKeyRing ring) {
		super();
		
		if (ring == null) {
			throw new IllegalArgumentException("Key ring must not be null."); //$NON-NLS-1$
		}

		this.ring = ring;
		masterKey = findMasterKey();
	}
	
	/**
	 * Returns the first master key in ring order; a ring without one makes the constructors throw
	 * IllegalStateException.
	 */
	private PGPPublicKey findMasterKey() {
		final Iterator<PGPPublicKey> iter = ring.iterator();
		while(iter.hasNext()) {
			final PGPPublicKey key = iter.next();
			
			if (key.isMasterKey()) {
				log.debug("Master key ID: {}", Long.toHexString(key.getKeyID()).toUpperCase()); //$NON-NLS-1$
				return key;
			}
		}
		
		throw new IllegalStateException("No master key found in public ring."); //$NON-NLS-1$
	}
	
	public PGPPublicKey getMasterKey() {
		return masterKey;
	}
	
	/**
	 * Returns the newest valid encryption key of the ring. The result is cached.
	 */
	public PGPPublicKey getEncryptionKey() {
		if (encryptionKey != null) {
			return encryptionKey;
		}

		final List<PGPPublicKey> keys = new ArrayList<>();
		
		final Iterator<PGPPublicKey> iter = ring.iterator();
		while(iter.hasNext()) {
			final PGPPublicKey key = iter.next();
			if (isValidEncryptionKey(key)) {
				keys.add(key);
			}
		}
		
		// pick the newest key
        PGPPublicKey newestKey = null;
        // A strict before comparison means that among keys with equal creation times, the one
        // earlier in the ring is kept.
        for (final PGPPublicKey key : keys) {
            if (newestKey == null || newestKey.getCreationTime().before(key.getCreationTime())) {
            	newestKey = key;
            }
        }
        
        if (log.isDebugEnabled()) {
        	if (newestKey == null) {
        		log.debug("No key found that can be used for encryption. Master key ID: {}", Long.toHexString(getMasterKey().getKeyID()).toUpperCase()); //$NON-NLS-1$
        	}
        	else {
        		log.debug("Using key with ID {}. Creation time: {}", Long.toHexString(newestKey.getKeyID()).toUpperCase(), newestKey.getCreationTime()); //$NON-NLS-1$
        	}
        }
        
        encryptionKey = newestKey;
        return newestKey;
	}

	/**
	 * Runs four checks in order: the algorithm can encrypt, the key flags allow communication
	 * encryption, the key is not revoked, and it has not expired.
	 */
	private boolean isValidEncryptionKey(PGPPublicKey key) {
		final long keyId = key.getKeyID();
		final String prettyKeyId = Long.toHexString(keyId).toUpperCase();
		
		if (!key.isEncryptionKey()) {
			log.debug("Algorithm for key with ID {} can not be used for encryption.", prettyKeyId); //$NON-NLS-1$
			return false;
		}

		boolean keyFlagsUsed = false; // true once any signature sets key flags
		boolean encryptionFlag = false;
		final Iterator<PGPSignature> signatures = key.getSignatures();
		while(signatures.hasNext()) {
			final PGPSignature signature = signatures.next();
			final PGPSignatureSubpacketVector packets = signature.getHashedSubPackets();
			
			if (packets == null) {
				continue;
			}
			
			// Key flags that are absent read as 0, so a signature without them neither sets
			// keyFlagsUsed nor grants encryption.
			final int keyFlags = packets.getKeyFlags();
			keyFlagsUsed = keyFlagsUsed || (keyFlags != 0);
			if ((keyFlags & KeyFlags.ENCRYPT_COMMS) != 0) {
				encryptionFlag = true;
				break;
			}
		}
		
		// If keyFlagsUsed is false then bitfield is not set and all operations use the key. But the signature packets must have a key flag when used as encryption key.
		if (!encryptionFlag && keyFlagsUsed) {
			log.debug("Key with ID {} has not the necessary flags for an encryption key.", prettyKeyId); //$NON-NLS-1$
			return false;
		}
		
		if (key.hasRevocation()) {
			log.debug("Key with ID {} has been revoked.", prettyKeyId); //$NON-NLS-1$
			return false;
		}
		
		final long validSeconds = key.getValidSeconds();
		// Zero valid seconds means the key never expires; otherwise a key created at time T with
		// 86400 valid seconds stays usable up to and including T plus 86,400,000 ms.
		final boolean valid =  (validSeconds == 0) || (validSeconds * 1000 + key.getCreationTime().getTime()) >= System.currentTimeMillis();
		if (!valid) {
			log.debug("Key with ID {} is no loger valid. Expired: {}", prettyKeyId, new Date(validSeconds * 1000 + key.getCreationTime().getTime())); //$NON-NLS-1$
			return false;
		}
		
		log.debug("Key with ID {} can be used for encryption.", prettyKeyId); //$NON-NLS-1$
		return true;
	}

	public PGPPublicKey getKey(final long keyId) {
		return ring.getPublicKey(keyId);
	}
	
	/**
	 * The 1024-byte size is only the starting capacity of the buffer, which grows as needed for
	 * larger rings.
	 */
	public byte[] getEncoded() throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		ring.encode(baos, true); // encode for transfer, without trust packets
		return baos.toByteArray();
	}
}
