/*
 * Finds the public key ring for one e-mail address in a key ring collection given at construction.
 * loadInternalKey checks both inputs and asks PgpUtil.getKeysForEmail for a matching ring. It then
 * either wraps the ring as a SnotifyPgpPublicKey with the KEYSTORE source or returns a NOT_FOUND
 * placeholder, sending an INFO_* code to the info data manager at each outcome.
 */
package net.brilara.snotify.atlassian.common.security.access.pgp;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.snotify.atlassian.common.security.access.AKeyLoader;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifyPgpPublicKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpPublicKeyStoreLoader extends AKeyLoader<SnotifyPgpPublicKey> {
	private static final Logger log = LoggerFactory.getLogger(PgpPublicKeyStoreLoader.class);

	/**
	 * Codes for InfoData messages sent by this loader; the same numbers stand for other events in
	 * PgpKeyServerLoader.
	 */
	public static final int INFO_NO_KEY_STORE = 200;
	public static final int INFO_NO_EMAIL = 201;
	public static final int INFO_EMAIL_FOUND = 202;
	public static final int INFO_EMAIL_NOT_FOUND = 203;

	private final PGPPublicKeyRingCollection keyRings;
	private final String email;

	public PgpPublicKeyStoreLoader(final PGPPublicKeyRingCollection keyStore, final String email) {
		this.keyRings = keyStore;
		this.email = email;
	}

	/**
	 * Both inputs are checked on each call rather than in the constructor. A null store or email
	 * is reported and then thrown as IllegalArgumentException, while an empty email is not
	 * rejected and goes on to the lookup.
	 */
	@Override
	protected SnotifyPgpPublicKey loadInternalKey() throws Exception {
		if (getKeyRings() == null) {
			getInfoDataManager().send(new InfoData(PgpPublicKeyStoreLoader.INFO_NO_KEY_STORE));
			throw new IllegalArgumentException("Key Store must not be null.");
		}
		if (getEmail() == null) {
			getInfoDataManager().send(new InfoData(PgpPublicKeyStoreLoader.INFO_NO_EMAIL));
			throw new IllegalArgumentException("Email must not be null.");
		}

		// Search all key rings for a specific email
		log.info("Looking up PGP public key for email <{}> in key rings.", getEmail());
		// A null result means no ring matched, which yields a NOT_FOUND placeholder rather than an
		// exception.
		final PGPPublicKeyRing keyRing = PgpUtil.getKeysForEmail(getKeyRings(), getEmail());
		if (keyRing != null) {
			log.info("Found valid PGP public key ring for email <{}> in key store.", getEmail());
			log.trace("Found PGP public key ring: {}", keyRing);
			getInfoDataManager().send(new InfoData(PgpPublicKeyStoreLoader.INFO_EMAIL_FOUND, getEmail()));
			final SnotifyPgpPublicKey key = new SnotifyPgpPublicKey(keyRing, getEmail());
			key.setKeySource(getKeySource());
			return key;
		}
		log.info("Found no PGP public key for email {} in key store.", getEmail());
		getInfoDataManager().send(new InfoData(PgpPublicKeyStoreLoader.INFO_EMAIL_NOT_FOUND, getEmail()));
		return getValidityKey(EKeyValidity.NOT_FOUND);
	}

	@Override
	public EKeySource getKeySource() {
		return EKeySource.KEYSTORE;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.PGP;
	}

	@Override
	protected SnotifyPgpPublicKey getValidityKey(final EKeyValidity validity) {
		return new SnotifyPgpPublicKey(validity, getKeySource());
	}

	public PGPPublicKeyRingCollection getKeyRings() {
		return keyRings;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public String toString() {
		return "PgpPublicKeyStoreLoader [keyRings=" + keyRings + ", email=" + email + "]";
	}
}
