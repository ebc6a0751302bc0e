/*
 * Wraps an OpenPGP public key ring as an encryption key and decides at construction whether it can
 * be used. The ring-based constructor takes the ring's primary key as master key and picks the
 * newest subkey that passes isValidEncryptionKey. It sets INVALID if the ring is null, the master
 * key is missing, no encryption key qualifies, or the given email does not match.
 * getSymmetricKeyAlgorithm lazily picks a cipher from the master key's preferences. The
 * validity-only constructors build placeholders with no ring, so the key accessors return null.
 */
package net.brilara.snotify.atlassian.common.security.key.publicly;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.key.ASnotifyKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.sig.KeyFlags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnotifyPgpPublicKey extends ASnotifyKey<PGPPublicKey> implements ISnotifyPublicKey<PGPPublicKey> {

	private static final Logger log = LoggerFactory.getLogger(SnotifyPgpPublicKey.class);

	/**
	 * Gathers every key in the ring that passes the encryption checks, then keeps the one with the
	 * latest creation time; because before() is strict, an earlier key in ring order wins a tie.
	 * Returns null when none qualifies, which the constructor turns into INVALID.
	 */
	private static PGPPublicKey findEncryptionKey(final PGPPublicKeyRing ring) {
		final List<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();
		final Iterator<PGPPublicKey> iter = ring.iterator();
		while (iter.hasNext()) {
			final PGPPublicKey key = iter.next();
			if (isValidEncryptionKey(key)) {
				keys.add(key);
			}
		}
		PGPPublicKey newestKey = null;
		for (final PGPPublicKey key : keys) {
			if ((newestKey == null) || newestKey.getCreationTime().before(key.getCreationTime())) {
				newestKey = key;
			}
		}

		// The guard keeps the hex ID formatting from running when debug logging is off.
		if (log.isDebugEnabled()) {
			if (newestKey == null) {
				log.debug("No key found that can be used for encryption. Master key ID: {}", PgpUtil.getPrettyId(ring.getPublicKey()));
			} else {
				log.debug("Using key with ID {}. Creation time: {}", Long.toHexString(newestKey.getKeyID()).toUpperCase(), newestKey.getCreationTime());
			}
		}

		return newestKey;
	}

	/**
	 * Checks run in order (algorithm, key flags, revocation, expiry), and the first one that fails
	 * returns false.
	 */
	private static boolean isValidEncryptionKey(final PGPPublicKey key) {
		final String prettyKeyId = PgpUtil.getPrettyId(key);
		// Ensure that algorithm is good for encryption
		if (!key.isEncryptionKey()) {
			log.debug("Algorithm for key with ID {} cannot be used for encryption.", prettyKeyId);
			return false;
		}

		// Ensure that the necessary flags exist (if some exist at all!)
		boolean encryptionFlag = false, keyFlagsUsed = false;
		final Iterator<PGPSignature> signatures = key.getSignatures();
		while (signatures.hasNext()) {
			final PGPSignature signature = signatures.next();
			final PGPSignatureSubpacketVector packets = signature.getHashedSubPackets();
			int keyFlags = -1;
			if (packets != null) {
				keyFlags = packets.getKeyFlags();
			} else {
				continue; // Signatures without hashed subpackets are ignored
			}
			keyFlagsUsed = keyFlagsUsed || (keyFlags != 0);
			// The loop stops at the first encryption flag, so later signatures are not inspected.
			if ((keyFlags & KeyFlags.ENCRYPT_COMMS) != 0) {
				encryptionFlag = true;
				break;
			}
		}
		// Are there any key flags and was encryption flag NOT set
		if (!encryptionFlag && keyFlagsUsed) {
			log.debug("Key with ID {} has not the necessary flags for an encryption key.", prettyKeyId);
			return false;
		}

		// Ensure that this key has NOT been revoked
		if (key.hasRevocation()) {
			log.warn("Key with ID {} has been revoked.", prettyKeyId);
			return false;
		}

		// Ensure that yet this key is still valid
		final long validSeconds = key.getValidSeconds();
		final boolean valid = ((validSeconds == 0) || ((validSeconds * 1000) + key.getCreationTime().getTime()) >= System.currentTimeMillis());
		if (!valid) {
			log.warn("Key with ID {} is no loger valid. Expired: {}", prettyKeyId, new Date((validSeconds * 1000) + key.getCreationTime().getTime()));
			return false;
		}

		log.debug("Key with ID {} can be used for encryption.", prettyKeyId);
		return true;
	}

	/**
	 * Null only for placeholder instances or when the constructor received a null ring.
	 */
	private final PGPPublicKeyRing ring;
	private final PGPPublicKey masterKey;
	private final PGPPublicKey encryptionKey;
	/**
	 * -1 marks "not yet computed" for getSymmetricKeyAlgorithm.
	 */
	private int symKeyAlg = -1;

	public SnotifyPgpPublicKey(final PGPPublicKeyRing ring) {
		this(ring, null);
	}

	/**
	 * Validity is set here only on failure paths; a passing ring keeps whatever validity the
	 * superclass set.
	 */
	public SnotifyPgpPublicKey(final PGPPublicKeyRing ring, final String email) {
		super(EKeyPurpose.ENCRYPTION, ECryptographyType.PGP);
		this.ring = ring;
		if (ring == null) {
			log.warn("Key ring was <null>.");
			this.masterKey = null;
			this.encryptionKey = null;
			setKeyValidity(EKeyValidity.INVALID);
		} else {
			this.masterKey = ring.getPublicKey();
			// The encryption key is searched before the master key is checked, so getKey can be
			// non-null on an instance marked INVALID.
			this.encryptionKey = findEncryptionKey(ring);
			if ((this.masterKey == null) || !this.masterKey.isMasterKey()) {
				log.warn("Passed key ring has no master key. Maybe key ring is corrupt.");
				setKeyValidity(EKeyValidity.INVALID);
			} else {
				if (this.encryptionKey == null) {
					log.warn("No valid encryption key was found to encrypt emails. Corresponding master key ID: {}", PgpUtil.getPrettyId(this.masterKey));
					setKeyValidity(EKeyValidity.INVALID);
				} else {
					// Email matching runs against the master key, and only once both master and
					// encryption keys are present.
					if (email != null) {
						if (!PgpUtil.isKeyForEmail(this.masterKey, email)) {
							log.warn("Key ring is no match for email address: <{}>", email);
							setKeyValidity(EKeyValidity.INVALID);
						}
					}
				}
			}
		}
	}

	public SnotifyPgpPublicKey(final EKeyValidity validity) {
		this(validity, EKeySource.UNKNOWN);
	}

	/**
	 * Records a validity and key source without any key material.
	 */
	public SnotifyPgpPublicKey(final EKeyValidity validity, final EKeySource keySource) {
		super(EKeyPurpose.ENCRYPTION, ECryptographyType.PGP);
		this.ring = null;
		this.masterKey = null;
		this.encryptionKey = null;
		setKeyValidity(validity);
		setKeySource(keySource);
	}

	@Override
	public byte[] getEncoded() throws IOException {
		if (this.ring == null) {
			return null;
		}
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		this.ring.encode(baos, true);
		return baos.toByteArray();
	}

	public PGPPublicKeyRing getKeyRing() {
		return this.ring;
	}

	public PGPPublicKey getMasterKey() {
		return this.masterKey;
	}

	@Override
	public PGPPublicKey getKey() {
		return this.encryptionKey;
	}

	/**
	 * Looks up any key in the ring by ID, not just the chosen encryption key.
	 */
	public PGPPublicKey getKey(final long keyId) {
		if (this.ring == null) {
			return null;
		}
		return this.ring.getPublicKey(keyId);
	}

	/**
	 * Computed on first call and cached; loadSymmetricKeyAlgorithm never returns -1, so later
	 * calls reuse the stored value.
	 */
	public int getSymmetricKeyAlgorithm() {
		if (this.symKeyAlg == -1) {
			this.symKeyAlg = loadSymmetricKeyAlgorithm();
		}
		return this.symKeyAlg;
	}

	/**
	 * Preferences come from the master key, not the encryption subkey. The first supported entry
	 * in preference order wins, and each unsupported entry before it logs a warning. AES-128 is
	 * the fallback both when the list is empty and when no entry is supported.
	 */
	private int loadSymmetricKeyAlgorithm() {
		if (getMasterKey() == null) {
			return SymmetricKeyAlgorithmTags.NULL;
		}

		final int[] algorithms = PgpUtil.getPreferredSymmetricKeyAlgorithms(getMasterKey());
		if (algorithms.length != 0) {
			for (final int algorithm : algorithms) {
				if (PgpUtil.isSupportedSymmetricKeyAlgorithm(algorithm)) {
					return algorithm;
				}
				log.warn("Symmetric key algorithm {} for key {} is not supported.", PgpUtil.getSymmetricCipherName(algorithm), PgpUtil.getPrettyId(getKey()));
			}
			log.warn("No compatible symmetric key algorithm found for key {}. Using default algorithm.", PgpUtil.getPrettyId(getKey()));
		} else {
			log.warn("Preferred symmetric key algorithm information for key {} was missing. Using default algorithm.", PgpUtil.getPrettyId(getKey()));
		}
		return SymmetricKeyAlgorithmTags.AES_128;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder(200);
		builder.append("PGP Public Key. ");
		builder.append("Key Validity: ");
		builder.append(getKeyValidity());
		builder.append("; Key Purpose: ");
		builder.append(getKeyPurpose());
		builder.append("; Key Source: ");
		builder.append(getKeySource());
		builder.append("; Encryption Key ID: ");
		builder.append(PgpUtil.getPrettyId(getKey()));
		builder.append("; Master Key ID: ");
		builder.append(PgpUtil.getPrettyId(getMasterKey()));
		builder.append("; Symmetric Key Algorithm: ");
		builder.append(PgpUtil.getSymmetricCipherName(getSymmetricKeyAlgorithm()));
		builder.append(" (");
		builder.append(getSymmetricKeyAlgorithm());
		builder.append(")");
		return builder.toString();
	}
}
