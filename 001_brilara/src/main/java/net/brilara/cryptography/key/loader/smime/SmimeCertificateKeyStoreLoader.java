/*
 * Finds the S/MIME encryption certificate for one email address in a Java KeyStore and wraps it in
 * an SmimeEncryptionKey. A certificate that is valid for encryption is preferred; only when none
 * exists is any certificate matching the address taken, without the validity test. Each outcome is
 * reported to the info data manager with one of the INFO_ codes below or with INFO_ERROR. A miss
 * or a store error returns a placeholder key marked NOT_FOUND or ERROR instead of null.
 */
package net.brilara.cryptography.key.loader.smime;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.KeyStoreContentFetcher;
import net.brilara.cryptography.util.SmimeUtil;

import org.slf4j.Logger;

public class SmimeCertificateKeyStoreLoader extends AKeyLoader<SmimeEncryptionKey, String> {

	/**
	 * Info object - Key Store was null
	 */
	public static final int INFO_NO_KEY_STORE = 200;

	/**
	 * Info object - Email address was null
	 */
	public static final int INFO_NO_EMAIL = 201;

	/**
	 * Info object - Email address found
	 */
	public static final int INFO_EMAIL_FOUND = 202;

	/**
	 * Info object - Email address not found
	 */
	public static final int INFO_EMAIL_NOT_FOUND = 203;

	private final KeyStore keyStore;

	public SmimeCertificateKeyStoreLoader(final KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	@Override
	protected SmimeEncryptionKey loadInternalKey(final String email) throws Exception {
		// Both null checks send their info code before throwing, so listeners learn the reason
		// even though the caller gets an exception.
		if (this.keyStore == null) {
			getInfoDataManager().send(new InfoData(INFO_NO_KEY_STORE));
			throw new IllegalArgumentException("Key Store must not be null.");
		}

		if (email == null) {
			getInfoDataManager().send(new InfoData(INFO_NO_EMAIL));
			throw new IllegalArgumentException("Email must not be null.");
		}

		// Lookup certificate
		final Logger log = getLog();
		X509Certificate certificate;
		log.info("Looking up S/MIME certificate for email <{}> in public key store.", email);
		// The code treats null as "no certificate for this address is valid for the ENCRYPTION
		// purpose"; the else branch then retries without the validity test.
		certificate = SmimeUtil.getValidCertForEmail(getKeyStore(), email, EKeyPurpose.ENCRYPTION);

		// Create encryption key
		SmimeEncryptionKey key;
		if (certificate != null) {
			// Valid certificate found
			log.info("Found valid S/MIME certificate for email <{}> in public key store.", email);
			log.trace("Found certificate: {}", certificate);
			getInfoDataManager().send(new InfoData(INFO_EMAIL_FOUND, email));
			// The valid certificate is bound to the requested email, unlike the fallback key
			// below, which is built from the certificate alone.
			key = new SmimeEncryptionKey(certificate, email);

			// Set key source
			key.setKeySource(getKeySource());

			return key;
		} else {
			// Load certificate ignoring validity
			try {
				final KeyStoreContentFetcher fetcher = new KeyStoreContentFetcher(getKeyStore());
				// orElseGet(() -> null) turns an empty Optional into null, so one null test below
				// decides between an invalid-certificate key and NOT_FOUND.
				certificate = fetcher
						.getCertFor(SmimeUtil.createPredicateForEmail(email))
						.orElseGet(() -> null);
			} catch (final KeyStoreException e) {
				log.warn("Could not load certificate from public key store for email <"
						+ email
						+ ">.",
						e);
				getInfoDataManager().send(new InfoData(INFO_ERROR, e));
				// A store read failure is reported as INFO_ERROR and yields an ERROR placeholder
				// instead of propagating the KeyStoreException.
				return getValidityKey(EKeyValidity.ERROR);
			}

			log.info("Found no valid S/MIME certificate for email <{}> in public key store.", email);
			log.trace("Found certificate: {}", certificate);
			// INFO_EMAIL_FOUND is sent here as well as for a valid certificate, so the info code
			// alone does not tell the two cases apart.
			if (certificate != null) {
				// Invalid certificate found
				getInfoDataManager().send(new InfoData(INFO_EMAIL_FOUND, email));
				key = new SmimeEncryptionKey(certificate);

				// Set key source
				key.setKeySource(getKeySource());

				return key;
			}
		}

		getInfoDataManager().send(new InfoData(INFO_EMAIL_NOT_FOUND, email));
		return getValidityKey(EKeyValidity.NOT_FOUND);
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
	protected SmimeEncryptionKey getValidityKey(final EKeyValidity validity) {
		return new SmimeEncryptionKey(validity, getKeySource());
	}

	public KeyStore getKeyStore() {
		return this.keyStore;
	}

	@Override
	public String toString() {
		return "SmimeCertificateKeyStoreLoader" + " [keyStore=" + this.keyStore + "]";
	}
}
