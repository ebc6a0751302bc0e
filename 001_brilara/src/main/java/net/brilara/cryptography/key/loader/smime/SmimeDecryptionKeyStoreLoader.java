/*
 * Looks up the private key and certificate that decrypt a CMS message for one recipient in a Java
 * KeyStore opened with a key password. The recipient is identified by certificate serial number
 * and issuer. A match yields an SmimeDecryptionKey, and a miss yields a placeholder key marked
 * NOT_FOUND.
 */
package net.brilara.cryptography.key.loader.smime;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Optional;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.util.KeyStoreContentFetcher;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;

import org.slf4j.Logger;

public class SmimeDecryptionKeyStoreLoader extends AKeyLoader<SmimeDecryptionKey, KeyTransRecipientId> {

	private final KeyStore keyStore;
	private final char[] password;

	public SmimeDecryptionKeyStoreLoader(final KeyStore keyStore, final char[] password) {
		this.keyStore = keyStore;
		this.password = password;

		// The check runs after the fields are assigned but still inside the constructor, so no
		// instance with a null key store is ever returned.
		if (this.keyStore == null) {
			throw new IllegalArgumentException("Key Store must not be null.");
		}
	}

	@Override
	protected SmimeDecryptionKey loadInternalKey(final KeyTransRecipientId forId) throws Exception {
		// Readable serial-and-issuer text, used only in the log messages below.
		final String keyId = getKeyId(forId);
		final Logger log = getLog();
		log.debug("Looking up private key in key store (size {}) with ID: {}", this.keyStore.size(), keyId);
		final Optional<Map.Entry<X509Certificate, PrivateKey>> privateKey;
		final KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(this.keyStore);
		fetcher.keyPassword(this.password);
		try {
			// An entry matches only when both the certificate serial number and its issuer equal
			// those in the recipient ID, because a serial number alone is unique only within one
			// issuer.
			privateKey = fetcher.getEntryFor(c -> c.getSerialNumber().equals(forId.getSerialNumber())
					&& SmimeUtil.getIssuer(c).equals(forId.getIssuer()));
		} finally {
			// destroy runs in finally, so the fetcher that was handed the key password is released
			// even when the lookup throws.
			fetcher.destroy();
		}
		if (!privateKey.isPresent()) {
			log.debug("Found no private key in key store with ID: {}", keyId);
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}
		log.debug("Found private key in key store with ID: {}", keyId);

		// Create decryption key
		final SmimeDecryptionKey key = new SmimeDecryptionKey(privateKey.get().getValue(), privateKey.get().getKey());

		// Set key source
		key.setKeySource(getKeySource());

		return key;
	}

	private String getKeyId(final KeyTransRecipientId id) {
		return SmimeUtil.getSerialNumber(id.getSerialNumber()) + " from " + id.getIssuer();
	}

	@Override
	public EKeySource getKeySource() {
		return EKeySource.KEYSTORE;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.SMIME;
	}

	@Override
	protected SmimeDecryptionKey getValidityKey(final EKeyValidity validity) {
		return new SmimeDecryptionKey(validity, getKeySource());
	}

	public KeyStore getKeyStore() {
		return this.keyStore;
	}

	@Override
	public String toString() {
		// The password is masked so that logging the loader does not expose it.
		return "SmimeDecryptionKeyStoreLoader [keyStore=" + this.keyStore + ", password=*****" + "]";
	}
}
