package net.brilara.cryptography.key.loader.smime;

import java.security.KeyStore;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

/**
 * Adapts a P7B certificate store to the key store loader by converting it into a BKS key store and
 * delegating the lookup.
 */
public class SmimeCertificateP7bLoader extends AKeyLoader<SmimeEncryptionKey, String> {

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

	private final Store<X509CertificateHolder> keyStore;

	public SmimeCertificateP7bLoader(final Store<X509CertificateHolder> keyStore) {
		this.keyStore = keyStore;
	}

	@Override
	protected SmimeEncryptionKey loadInternalKey(final String email) throws Exception {
		getLog().info("Looking up S/MIME certificate for email <{}> in P7B store.", email);
		// A null store is passed through as a null key store, so the delegate reports
		// INFO_NO_KEY_STORE and throws.
		final KeyStore convertedKeyStore = getKeyStore() == null
				? null
				: SmimeUtil.convertToKeyStore(getKeyStore(), "BKS", null);
		final SmimeCertificateKeyStoreLoader loader = new SmimeCertificateKeyStoreLoader(convertedKeyStore);
		loader.getInfoDataManager()
				.register(d -> {
					// Info data of every type except INFO_LOADED_KEY is forwarded to this loader's own
					// listeners; INFO_LOADED_KEY from the delegate is dropped.
					if (d.infoType != INFO_LOADED_KEY) {
						// Forward all info data except INFO_LOADED_KEY
						getInfoDataManager().send(d);
					}
				});
		return loader.loadKey(email);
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

	public Store<X509CertificateHolder> getKeyStore() {
		return this.keyStore;
	}
}
