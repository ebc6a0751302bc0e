/*
 * Wraps a PGP public key ring as a key for encrypting mail. The ring constructor takes the ring's
 * first key as master key and picks, through findEncryptionKey and isValidEncryptionKey, the
 * newest key in the ring that can encrypt right now. It sets the validity to INVALID if the ring
 * is null, the master key is missing, no usable encryption key exists, or the given email does not
 * match. The validity-only constructors build a placeholder with no ring. The symmetric algorithm
 * comes from the master key's preferences on first request and is then cached in symKeyAlg.
 */
package net.brilara.cryptography.key.pgp;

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
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.bcpg.sig.KeyFlags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpEncryptionKey extends ACryptographyKey<PGPPublicKey>
		implements IPublicCryptographyKey<PGPPublicKey> {

	private static final Logger log = LoggerFactory.getLogger(PgpEncryptionKey.class);

	/**
	 * Keeps every key in the ring that passes isValidEncryptionKey, the master key included, and
	 * returns the one created last, or null if none pass.
	 */
	private static PGPPublicKey findEncryptionKey(final PGPPublicKeyRing ring) {
		final List<PGPPublicKey> keys = new ArrayList<>();
		for (final Iterator<PGPPublicKey> iter = ring.iterator(); iter.hasNext();) {
			final PGPPublicKey key = iter.next();
			if (PgpEncryptionKey.isValidEncryptionKey(key)) {
				keys.add(key);
			}
		}

		PGPPublicKey newestKey = null;
		for (final PGPPublicKey key : keys) {
			// The comparison is strict, so when two keys share a creation time the one met first
			// in the ring wins.
			if (newestKey == null || newestKey.getCreationTime().before(key.getCreationTime())) {
				newestKey = key;
			}
		}

		if (PgpEncryptionKey.log.isDebugEnabled()) {
			if (newestKey == null) {
				PgpEncryptionKey.log.debug("No key found that can be used for encryption. Master key ID: {}",
						PgpUtil.getPrettyId(ring.getPublicKey()));
			} else {
				PgpEncryptionKey.log.debug("Using key with ID {}. Creation time: {}",
						Long.toHexString(newestKey.getKeyID()).toUpperCase(), newestKey.getCreationTime());
			}
		}

		return newestKey;
	}

	/**
	 * Applies four checks in order and rejects at the first that fails: the algorithm can encrypt,
	 * the key flags allow it, there is no revocation, and the key has not expired.
	 */
	@SuppressWarnings("deprecation")
	private static boolean isValidEncryptionKey(final PGPPublicKey key) {
		final String prettyKeyId = PgpUtil.getPrettyId(key);
		if (!key.isEncryptionKey()) {
			PgpEncryptionKey.log.debug("Algorithm for key with ID {} cannot be used for encryption.", prettyKeyId);
			return false;
		}

		// If at least one signature with key flags information exists and it does not
		// contain the key flag to be used for encryption, do not use for encryption
		boolean keyFlagsUsed = false;
		boolean encryptionFlag = false;
		// Signatures without hashed subpackets are skipped. Example: if one signature carries only
		// a signing flag, keyFlagsUsed becomes true and encryptionFlag stays false, so the key is
		// rejected. If no signature carries any flags, this check lets the key through.
		for (final Iterator<PGPSignature> signatures = key.getSignatures(); signatures.hasNext();) {
			final PGPSignature signature = signatures.next();
			final PGPSignatureSubpacketVector packets = signature.getHashedSubPackets();
			if (packets == null) {
				continue;
			}

			final int keyFlags = packets.getKeyFlags();
			keyFlagsUsed = keyFlagsUsed || keyFlags != 0;
			if ((keyFlags & KeyFlags.ENCRYPT_COMMS) != 0) {
				encryptionFlag = true;
				break;
			}
		}
		if (!encryptionFlag && keyFlagsUsed) {
			PgpEncryptionKey.log.debug("Key with ID {} has not the necessary flags for an encryption key.", prettyKeyId);
			return false;
		}

		if (key.hasRevocation()) {
			PgpEncryptionKey.log.warn("Key with ID {} has been revoked.", prettyKeyId);
			return false;
		}

		// Check validity (created time + valid seconds should not be before "now")
		final long validSeconds = key.getValidSeconds();
		final boolean valid = validSeconds == 0L
				|| (validSeconds * 1000L + key.getCreationTime().getTime()) >= System.currentTimeMillis();
		if (!valid) {
			PgpEncryptionKey.log.warn("Key with ID {} is no loger valid. Expired: {}", prettyKeyId,
					new Date(validSeconds * 1000L + key.getCreationTime().getTime()));
			return false;
		}

		PgpEncryptionKey.log.debug("Key with ID {} can be used for encryption.", prettyKeyId);
		return true;
	}

	private final PGPPublicKeyRing ring;
	private final PGPPublicKey masterKey;

	private final PGPPublicKey encryptionKey;

	/**
	 * -1 marks the algorithm as not yet loaded; getSymmetricKeyAlgorithm fills it on first use.
	 */
	private int symKeyAlg = -1;

	public PgpEncryptionKey(final PGPPublicKeyRing ring) {
		this(ring, null);
	}

	/**
	 * Only the first failing condition is logged, but each one sets INVALID. When none fails, this
	 * constructor leaves the validity untouched. A null email skips the address match.
	 */
	public PgpEncryptionKey(final PGPPublicKeyRing ring, final String email) {
		super(EKeyPurpose.ENCRYPTION, ECryptographyType.PGP);
		this.ring = ring;
		if (ring == null) {
			PgpEncryptionKey.log.warn("Key ring was <null>.");
			this.masterKey = null;
			this.encryptionKey = null;
			this.setKeyValidity(EKeyValidity.INVALID);
			return;
		}

		this.masterKey = ring.getPublicKey();
		// The encryption key search runs before the master key check, so encryptionKey may be set
		// even when the ring is then marked INVALID.
		this.encryptionKey = PgpEncryptionKey.findEncryptionKey(ring);

		if (this.masterKey == null || !this.masterKey.isMasterKey()) {
			PgpEncryptionKey.log.warn("Passed key ring has no master key. Maybe key ring is corrupt.");
			this.setKeyValidity(EKeyValidity.INVALID);
		} else if (this.encryptionKey == null) {
			PgpEncryptionKey.log.warn("No valid encryption key was found to encrypt emails. Corresponding master key ID: {}",
					PgpUtil.getPrettyId(this.masterKey));
			this.setKeyValidity(EKeyValidity.INVALID);
		} else if (email != null && !PgpUtil.isKeyForEmail(this.masterKey, email)) {
			PgpEncryptionKey.log.warn("Key ring is no match for email address: <{}>", email);
			this.setKeyValidity(EKeyValidity.INVALID);
		}
	}

	public PgpEncryptionKey(final EKeyValidity validity) {
		this(validity, EKeySource.UNKNOWN);
	}

	/**
	 * Placeholder without a ring: getKey, getMasterKey, getKeyRing and getEncoded all return null,
	 * and the algorithm resolves to the NULL tag.
	 */
	public PgpEncryptionKey(final EKeyValidity validity, final EKeySource keySource) {
		super(EKeyPurpose.ENCRYPTION, ECryptographyType.PGP);
		this.ring = null;
		this.masterKey = null;
		this.encryptionKey = null;
		this.setKeyValidity(validity);
		this.setKeySource(keySource);
	}

	@Deprecated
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

	/**
	 * Returns the chosen encryption key, not the master key. It is null for placeholders and when
	 * no valid encryption key was found.
	 */
	@Override
	public PGPPublicKey getKey() {
		return this.encryptionKey;
	}

	/**
	 * Get the public key with a specific key ID from the key ring, or null if
	 * there is no key ring.
	 *
	 * @see net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing#getPublicKey(long)
	 */
	public PGPPublicKey getKey(final long keyId) {
		if (this.ring == null) {
			return null;
		}

		return this.ring.getPublicKey(keyId);
	}

	public int getSymmetricKeyAlgorithm() {
		if (this.symKeyAlg == -1) {
			this.symKeyAlg = this.loadSymmetricKeyAlgorithm();
		}

		return this.symKeyAlg;
	}

	/**
	 * Takes the first supported algorithm in the master key's preference order and logs each
	 * unsupported one it skips. If the list is empty or nothing in it is supported, it falls back
	 * to AES-128. Without a master key it returns the NULL tag. The preferences come from the
	 * master key, but the log lines show the encryption key's ID.
	 */
	private int loadSymmetricKeyAlgorithm() {
		if (this.getMasterKey() == null) {
			// Without a master key there are no preferences to read
			return SymmetricKeyAlgorithmTags.NULL;
		}

		final int[] algorithms = PgpUtil.getPreferredSymmetricKeyAlgorithms(this.getMasterKey());
		if (algorithms.length != 0) {
			for (final int algorithm : algorithms) {
				if (PgpUtil.isSupportedSymmetricKeyAlgorithm(algorithm)) {
					return algorithm;
				}
				PgpEncryptionKey.log.warn("Symmetric key algorithm {} for key {} is not supported.",
						PgpUtil.getSymmetricCipherName(algorithm), PgpUtil.getPrettyId(this.getKey()));
			}
			PgpEncryptionKey.log.warn("No compatible symmetric key algorithm found for key {}. Using default algorithm.",
					PgpUtil.getPrettyId(this.getKey()));
		} else {
			PgpEncryptionKey.log.warn(
					"Preferred symmetric key algorithm information for key {} was missing. Using default algorithm.",
					PgpUtil.getPrettyId(this.getKey()));
		}

		// Default algorithm: AES-128
		return SymmetricKeyAlgorithmTags.AES_128;
	}

	@Override
	public String toString() {
		// Calls getSymmetricKeyAlgorithm, so the first call may load the algorithm and write its
		// warnings to the log.
		final StringBuilder builder = new StringBuilder(200);
		builder.append("PGP Public Key. ");
		builder.append("Key Validity: ");
		builder.append(this.getKeyValidity());
		builder.append("; Key Purpose: ");
		builder.append(this.getKeyPurpose());
		builder.append("; Key Source: ");
		builder.append(this.getKeySource());
		builder.append("; Encryption Key ID: ");
		builder.append(PgpUtil.getPrettyId(this.getKey()));
		builder.append("; Master Key ID: ");
		builder.append(PgpUtil.getPrettyId(this.getMasterKey()));
		builder.append("; Symmetric Key Algorithm: ");
		builder.append(PgpUtil.getSymmetricCipherName(this.getSymmetricKeyAlgorithm()));
		builder.append(" (");
		builder.append(this.getSymmetricKeyAlgorithm());
		builder.append(")");
		return builder.toString();
	}

}
