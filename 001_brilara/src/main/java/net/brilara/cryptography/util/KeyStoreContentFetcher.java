package net.brilara.cryptography.util;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.security.auth.Destroyable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to get certificates and/or private keys from a {@link KeyStore}
 * in a stream like manner.
 */
public class KeyStoreContentFetcher implements Destroyable {

	private static final Logger log = LoggerFactory.getLogger(KeyStoreContentFetcher.class);

	private KeyStore keyStore;
	private char[] password;

	/**
	 * Create a new {@link KeyStoreContentFetcher} for a specified {@link KeyStore}.
	 * No password is set. Thus the instance can only be used to get certificates
	 * from the Key Store but cannot be used to get private keys. For that, call
	 * first {@linkplain #keyPassword(char[])}.
	 * 
	 * @param keyStore
	 *            The key store to be used. Must not be {@code null}.
	 * @throws IllegalArgumentException
	 *             If no key store has been passed.
	 */
	public KeyStoreContentFetcher(KeyStore keyStore) {
		// Assigned before the check, so a null store still fails the constructor with an
		// exception.
		this.keyStore = keyStore;
		if (this.keyStore == null) {
			throw new IllegalArgumentException("Key Store must not be null.");
		}
	}

	/**
	 * Sets the password for private keys stored in the used {@link KeyStore}.
	 * 
	 * @param password
	 *            The password to be used. Might be {@code null}.
	 */
	public void keyPassword(char[] password) {
		// Keeps a copy so the caller may clear its own array; destroy() clears only this copy.
		this.password = password == null ? null : Arrays.copyOf(password, password.length);
	}

	/**
	 * Get a (arbitrary) certificate from the {@link KeyStore} passed to the
	 * {@linkplain #KeyStoreContentFetcher(KeyStore) constructor}. The certificate
	 * must fulfill a specified predicate criteria.
	 * 
	 * @param predicate
	 *            A predicate defining the criteria a certificate shall fulfill
	 *            (must not influence the passed certificate).
	 * @return An optional that might contain a {@link X509Certificate} which
	 *         fulfills the criteria. If no matching certificate has been found, the
	 *         optional is empty.
	 * @throws KeyStoreException
	 *             In case retrieving a certificate from the {@link KeyStore} failed
	 *             for technical reasons.
	 */
	public Optional<X509Certificate> getCertFor(Predicate<X509Certificate> predicate) throws KeyStoreException {
		if (predicate == null) {
			return Optional.empty();
		}

		Set<X509Certificate> certs = getCertsFor(predicate, true);
		// With stopEarly the set holds at most one certificate, so the first element is the only
		// match.
		return certs.isEmpty() ? Optional.empty() : Optional.of(certs.iterator().next());
	}

	/**
	 * Get all available certificates from the {@link KeyStore} passed to the
	 * {@linkplain #KeyStoreContentFetcher(KeyStore) constructor}. The certificates
	 * must fulfill a specified predicate criteria.
	 * 
	 * @param predicate
	 *            A predicate defining the criteria a certificate shall fulfill
	 *            (must not influence the passed certificates).
	 * @return All certificates that fulfill the passed criteria. If no matching
	 *         certificate has been found, the set is empty.
	 * @throws KeyStoreException
	 *             In case retrieving a certificate from the {@link KeyStore} failed
	 *             for technical reasons.
	 */
	public Set<X509Certificate> getCertsFor(Predicate<X509Certificate> predicate) throws KeyStoreException {
		if (predicate == null) {
			return Collections.emptySet();
		}
		return getCertsFor(predicate, false);
	}

	/**
	 * Get a (arbitrary) private key from the {@link KeyStore} passed to the
	 * {@linkplain #KeyStoreContentFetcher(KeyStore) constructor}. The key must
	 * fulfill a specified predicate criteria.
	 * 
	 * @param predicate
	 *            A predicate defining the criteria a key shall fulfill (must not
	 *            influence the passed certificates).
	 * @return An optional that might contain a {@link PrivateKey} that fulfills the
	 *         criteria. If no matching key has been found, the optional is empty.
	 * @throws KeyStoreException
	 *             In case retrieving a certificate from the {@link KeyStore} failed
	 *             for technical reasons.
	 * @throws NoSuchAlgorithmException
	 *             In case the algorithm of the private key is not known
	 * @throws UnrecoverableKeyException
	 *             In case the private key is not recoverable.
	 */
	public Optional<PrivateKey> getPrivateKeyFor(Predicate<X509Certificate> predicate)
			throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {

		if (predicate == null) {
			return Optional.empty();
		}

		Set<Entry<X509Certificate, PrivateKey>> result = getEntriesFor(predicate, true);
		if (result.isEmpty()) {
			return Optional.empty();
		}

		Entry<X509Certificate, PrivateKey> entry = result.iterator().next();
		// Stored values are never null in entries built here, so this is never empty once the set
		// is non-empty.
		return Optional.ofNullable(entry.getValue());
	}

	/**
	 * Get all available private keys from the {@link KeyStore} passed to the
	 * {@linkplain #KeyStoreContentFetcher(KeyStore) constructor}. The keys must
	 * fulfill a specified predicate criteria.
	 * 
	 * @param predicate
	 *            A predicate defining the criteria a key shall fulfill
	 *            (must not influence the passed certificates).
	 * @return All private keys that fulfill the passed criteria. If no matching
	 *         key has been found, the set is empty.
	 * @throws KeyStoreException
	 *             In case retrieving a certificate from the {@link KeyStore} failed
	 *             for technical reasons.
	 * @throws NoSuchAlgorithmException
	 *             In case the algorithm of the private key is not known
	 * @throws UnrecoverableKeyException
	 *              In case the private key is not recoverable.
	 */
	public Set<PrivateKey> getPrivateKeysFor(Predicate<X509Certificate> predicate)
			throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {

		if (predicate == null) {
			return Collections.emptySet();
		}

		// Null values are filtered out; entries with the same key in different aliases collapse
		// into one set element.
		return getEntriesFor(predicate, false).stream().map(e -> e.getValue()).filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	/**
	 * Get a (arbitrary) key pair from the {@link KeyStore} passed to the
	 * {@linkplain #KeyStoreContentFetcher(KeyStore) constructor}. The pair must
	 * fulfill a specified predicate criteria (with regard to the certificate).
	 * 
	 * @param predicate
	 *            A predicate defining the criteria a key pair shall fulfill (must
	 *            not influence the passed certificate).
	 * @return An optional that might contain a {@link Entry} which fulfills the
	 *         criteria. If no matching pair has been found, the optional is empty.
	 *         The returned entries will only contain non-{@code null} values but
	 *         never a {@code null} key.
	 * @throws KeyStoreException
	 *             In case retrieving a certificate from the {@link KeyStore} failed
	 *             for technical reasons.
	 * @throws UnrecoverableKeyException
	 *             In case the private key is not recoverable.
	 * @throws NoSuchAlgorithmException
	 *             In case the algorithm of the private key is not known
	 */
	public Optional<Entry<X509Certificate, PrivateKey>> getEntryFor(Predicate<X509Certificate> predicate)
			throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {

		if (predicate == null) {
			return Optional.empty();
		}

		Set<Entry<X509Certificate, PrivateKey>> result = getEntriesFor(predicate, true);
		return result.isEmpty() ? Optional.empty() : Optional.of(result.iterator().next());
	}

	/**
	 * Get all available key pairs from the {@link KeyStore} passed to the
	 * {@linkplain #KeyStoreContentFetcher(KeyStore) constructor}. The pairs must
	 * fulfill a specified predicate criteria (with regard to the certificate).
	 * 
	 * @param predicate
	 *            A predicate defining the criteria a key pair shall fulfill (must
	 *            not influence the passed certificates).
	 * @return All key pairs that fulfill the passed criteria. If no matching
	 *         pair has been found, the set is empty. The returned entries
	 *         will only contain non-{@code null} values but never a {@code null}
	 *         key.
	 * @throws KeyStoreException
	 *             In case retrieving a certificate from the {@link KeyStore} failed
	 *             for technical reasons.
	 * @throws UnrecoverableKeyException
	 *             In case the private key is not recoverable.
	 * @throws NoSuchAlgorithmException
	 *             In case the algorithm of the private key is not known
	 */
	public Set<Entry<X509Certificate, PrivateKey>> getEntriesFor(Predicate<X509Certificate> predicate)
			throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {

		if (predicate == null) {
			return Collections.emptySet();
		}

		return getEntriesFor(predicate, false);
	}

	/**
	 * Scans every alias, certificate-only and key entries alike; stopEarly ends the scan at the
	 * first match.
	 */
	private Set<X509Certificate> getCertsFor(Predicate<X509Certificate> predicate, boolean stopEarly)
			throws KeyStoreException {

		log.trace("Checking key store with {} entries.", keyStore.size());

		// The initial capacity is only a sizing hint: one slot when a single match is wanted.
		final Set<X509Certificate> result = new HashSet<>(stopEarly ? 1 : 5);
		final Enumeration<String> aliases = keyStore.aliases();

		while (aliases.hasMoreElements()) {
			final String alias = aliases.nextElement();
			log.trace("Checking alias: {}", alias);
			final X509Certificate cert = getCertForAlias(alias);
			// Non-X509 certificates come back as null and are skipped before the predicate sees
			// them.
			if (cert == null || !predicate.test(cert)) {
				continue;
			}
			result.add(cert);
			// Only the first match is requested
			if (stopEarly) {
				break;
			}
		}

		return result;
	}

	@SuppressWarnings("squid:S2259")
	private Set<Entry<X509Certificate, PrivateKey>> getEntriesFor(Predicate<X509Certificate> predicate,
			boolean stopEarly) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {

		log.trace("Checking key store with {} entries.", keyStore.size());

		final Set<Entry<X509Certificate, PrivateKey>> result = new HashSet<>(stopEarly ? 1 : 5);
		final Enumeration<String> aliases = keyStore.aliases();

		while (aliases.hasMoreElements()) {
			final String alias = aliases.nextElement();
			// Only key entries can hold a private key, so trusted-certificate entries are skipped
			// before the password is used.
			if (!keyStore.isKeyEntry(alias)) {
				continue;
			}
			log.trace("Checking alias: {}", alias);

			final X509Certificate cert = getCertForAlias(alias);
			if (cert == null || !predicate.test(cert)) {
				continue;
			}

			// Without keyPassword() the password is null; the result then depends on the key store
			// type and may throw UnrecoverableKeyException, which ends the whole scan.
			final Key key = keyStore.getKey(alias, password);
			// A null key or a secret key is skipped with a warning; the instanceof check also
			// covers null.
			if (!(key instanceof PrivateKey)) {
				log.warn("Private key for alias \"{}\" is not the expected type. Encountered class: {}", alias,
						key == null ? null : key.getClass());
				continue;
			}

			result.add(new AbstractMap.SimpleEntry<>(cert, (PrivateKey) key));

			// Only the first match is requested
			if (stopEarly) {
				break;
			}
		}

		return result;
	}

	/**
	 * Returns null both when the alias has no certificate and when it is not X.509; callers treat
	 * the two the same.
	 */
	private X509Certificate getCertForAlias(String alias) throws KeyStoreException {
		final Certificate cert = keyStore.getCertificate(alias);

		if (cert != null && !(cert instanceof X509Certificate)) {
			log.warn(
					"Certificate found for alias \"{}\" is not a X509Certificate. It cannot be used. Found certificate: {}",
					alias, cert);
			return null;
		}
		return (X509Certificate) cert;
	}

	@Override
	public void destroy() {
		// Dropping the store marks this instance destroyed; any later fetch fails when it reaches
		// the key store.
		keyStore = null;
		// Clears the copied password so it does not remain in memory after use.
		SecurityUtil.clearPassword(password);
	}

	@Override
	public boolean isDestroyed() {
		return keyStore == null;
	}

}
