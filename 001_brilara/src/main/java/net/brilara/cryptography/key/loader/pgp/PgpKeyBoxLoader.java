/*
 * Turns the OpenPGP entries of a key box into PgpEncryptionKey objects for the PGP cryptography
 * type. The base loader is built with the key box and the OPEN_PGP_BLOB type. This subclass
 * supplies the conversion of each blob, the email test on a key's master key, placeholder keys for
 * a validity state, and an ordering of keys.
 */
package net.brilara.cryptography.key.loader.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyBoxLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.BlobType;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.PublicKeyRingBlob;

public class PgpKeyBoxLoader extends AKeyBoxLoader<PgpEncryptionKey, PublicKeyRingBlob> {

	public PgpKeyBoxLoader(final KeyBox keyBox) {
		super(keyBox, BlobType.OPEN_PGP_BLOB);
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.PGP;
	}

	@Override
	protected PgpEncryptionKey loadKeyFromBlob(final PublicKeyRingBlob blob) throws Exception {
		// Get public keys of recipient
		final PgpEncryptionKey key = new PgpEncryptionKey(blob.getPGPPublicKeyRing());

		// Set key source
		key.setKeySource(getKeySource());

		return key;
	}

	@Override
	protected boolean isKeyForEmail(final PgpEncryptionKey key, final String email) {
		return PgpUtil.isKeyForEmail(key.getMasterKey(), email);
	}

	@Override
	protected PgpEncryptionKey getValidityKey(final EKeyValidity validity) {
		// Builds a key that carries only a validity state and this loader's key source, used for
		// results with no key ring such as NOT_FOUND.
		return new PgpEncryptionKey(validity, getKeySource());
	}

	@Override
	public int compare(final PgpEncryptionKey o1, final PgpEncryptionKey o2) {
		// First check base comparator
		final int compared = super.compare(o1, o2);
		if (compared != 0) {
			return compared;
		}

		// Then check pgp key ring comparator
		return PgpUtil.getKeyRingComparator().compare(o1.getKeyRing(), o2.getKeyRing());
	}
}
