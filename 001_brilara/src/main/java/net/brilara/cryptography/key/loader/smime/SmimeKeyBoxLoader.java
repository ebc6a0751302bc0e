/*
 * Turns the X.509 certificate entries of a key box into SmimeEncryptionKey objects for S/MIME. The
 * base loader is built with the key box and the X509_BLOB type. This subclass decodes each blob's
 * certificate, tests it against an email address, builds placeholder keys and orders keys.
 */
package net.brilara.cryptography.key.loader.smime;

import java.security.cert.CertificateException;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyBoxLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.BlobType;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.CertificateBlob;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;

public class SmimeKeyBoxLoader extends AKeyBoxLoader<SmimeEncryptionKey, CertificateBlob> {

	public SmimeKeyBoxLoader(final KeyBox keyBox) {
		super(keyBox, BlobType.X509_BLOB);
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.SMIME;
	}

	@Override
	protected SmimeEncryptionKey loadKeyFromBlob(final CertificateBlob blob) throws Exception {
		// The key is built from the certificate alone, with no email bound to it.
		final SmimeEncryptionKey key = new SmimeEncryptionKey(SmimeUtil.createCertificate(blob.getEncodedCertificate()));

		// Set key source
		key.setKeySource(getKeySource());

		return key;
	}

	@Override
	protected boolean isKeyForEmail(final SmimeEncryptionKey key, final String email) {
		try {
			return SmimeUtil.isCertForEmail(key.getKey(), email);
		} catch (final CertificateException e) {
			getLog().error(e.getMessage(), e);
			return false;
		}
	}

	@Override
	protected SmimeEncryptionKey getValidityKey(final EKeyValidity validity) {
		return new SmimeEncryptionKey(validity, getKeySource());
	}

	@Override
	public int compare(final SmimeEncryptionKey o1, final SmimeEncryptionKey o2) {
		// First check base comparator
		final int compared = super.compare(o1, o2);
		if (compared != 0) {
			return compared;
		}

		// Then check S/MIME certificate comparator
		return SmimeUtil.getCertificateComparator().compare(o1.getKey(), o2.getKey());
	}
}
