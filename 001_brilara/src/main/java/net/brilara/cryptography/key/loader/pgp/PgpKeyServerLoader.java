/*
 * Looks up an e-mail address on an HKP key server in two rounds of HTTP GET requests.
 * loadInternalKey first asks for the machine-readable index of "<email>" and keeps the IDs of
 * unexpired, unflagged keys with a matching user ID. It then downloads each ID, wraps every parsed
 * ring as a PgpEncryptionKey and returns the valid one created last. createUrl and
 * createConnection serve both rounds, redirects are followed by recursion, and progress goes to
 * the info data manager as INFO_* codes. The email field, set at the start of each load, is read
 * by all later steps.
 */
package net.brilara.cryptography.key.loader.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up the newest valid PGP key for an e-mail address on an HKP key server, whose address is
 * given by the caller.
 */
public class PgpKeyServerLoader extends AKeyLoader<PgpEncryptionKey, String> {
	/**
	 * Codes sent in InfoData messages to the info data manager so listeners can follow the lookup;
	 * 200 to 205 cover setup and the connection, 206 to 209 the parsed result.
	 */
	public static final int INFO_NO_LOCATION = 200;
	public static final int INFO_NO_EMAIL = 201;
	public static final int INFO_KEYSERVER_CONNECTED = 202;
	public static final int INFO_KEYSERVER_DISCONNECTED = 203;
	public static final int INFO_KEYSERVER_CONNECTION_ERROR = 204;
	public static final int INFO_KEYSERVER_RESPONSE = 205;

	public static final int INFO_EMAIL_FOUND = 206;
	public static final int INFO_EMAIL_NOT_FOUND = 207;
	public static final int INFO_WRONG_CONTENT_TYPE = 208;
	public static final int INFO_WRONG_CONTENT = 209;

	private static final Logger log = LoggerFactory.getLogger(PgpKeyServerLoader.class);

	private static final String HEADER_FIELD_LOCATION = "Location";

	/**
	 * Base server address as given; it may start with hkp or hkps, which createUrl maps to http or
	 * https.
	 */
	private final String keyServer;
	/**
	 * Address of the current lookup, overwritten at the start of each loadInternalKey call and
	 * read by the later steps through getEmail.
	 */
	private String email;

	/**
	 * When true, the index search term is URL-encoded with UTF-8 before it goes into the query;
	 * the op=get request never encodes its 0x-prefixed key ID.
	 */
	private boolean encodeSearchParam = true;

	/**
	 * Milliseconds, 20 seconds by default, used by createConnection for both the connect and the
	 * read timeout of every request, redirects included.
	 */
	private int timeout = 20 * 1000;

	public PgpKeyServerLoader(final String keyServer) {
		this.keyServer = keyServer;
	}

	/**
	 * Validates input, then runs the index lookup and the key download; the email is stored first
	 * so that info messages and created keys carry it. A blank server or e-mail is reported with
	 * INFO_NO_LOCATION or INFO_NO_EMAIL and then thrown as IllegalArgumentException.
	 */
	@Override
	protected PgpEncryptionKey loadInternalKey(final String email) throws Exception {
		this.email = email;
		if (StringUtils.isBlank(this.keyServer)) {
			getInfoDataManager().send(new InfoData(PgpKeyServerLoader.INFO_NO_LOCATION));
			throw new IllegalArgumentException("Location must not be empty.");
		}
		if (StringUtils.isBlank(getEmail())) {
			getInfoDataManager().send(new InfoData(PgpKeyServerLoader.INFO_NO_EMAIL));
			throw new IllegalArgumentException("Email must not be empty.");
		}

		// Search keyserver for public key
		log.info("Looking up public key for email <{}> from: {}", getEmail(), this.keyServer);
		final Set<String> keyIds = getKeyIdsFromServer(this.keyServer,
				"<" + getEmail().toLowerCase(Locale.ROOT) + ">");

		// No ID passed the filters, so no second round of requests is made.
		if (keyIds.isEmpty()) {
			// Return NOT FOUND key
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}

		final List<PgpEncryptionKey> keys = getKeysFromServer(this.keyServer, keyIds);
		// getNewestKey never returns null: with no valid key it returns a validity-only
		// placeholder, so the VALID check below only chooses the log message.
		final PgpEncryptionKey key = getNewestKey(keys);
		if (key.getKeyValidity() == EKeyValidity.VALID) {
			log.info("Found public key for email <{}> with ID: {}", getEmail(),
					PgpUtil.getPrettyId(key.getMasterKey()));
		} else {
			log.info("No public key found for email: <{}>", getEmail());
		}
		return key;
	}

	/**
	 * Builds the op=index URL for the search term and hands it to the URL overload, which does the
	 * request and follows redirects.
	 */
	private Set<String> getKeyIdsFromServer(final String strServerUrl, final String searchFor) throws IOException {
		log.debug("Looking up public key for {} from: {}", searchFor, strServerUrl);
		final URL url = createUrl(strServerUrl, searchFor, "index", isEncodeSearchParam());
		return getKeyIdsFromServer(url, searchFor);
	}

	/**
	 * Gets a set of key IDs from a HKP OpenPGP key server. A previously created
	 * query URL must be provided. A new connection is created by this method. A
	 * typical GET request for key ID retrieval (for e.g. "test@example.com") is:
	 * <br>
	 * http://&lt;server&gt;:&lt;port&gt;/pks/lookup?options=mr&exact=on&op=index&
	 * search=%3ctest%40example.com%3e <br>
	 * Redirects returned by the server are followed.
	 * 
	 * @param url       URL for querying the server.
	 * @param searchFor Email search executed (used to create URL).
	 * @return set of key IDs. Set is empty if no key was found.
	 * @throws IOException on connection error.
	 */
	private Set<String> getKeyIdsFromServer(final URL url, final String searchFor) throws IOException {
		Set<String> keyIds;
		HttpURLConnection connection = null;
		// The finally block disconnects even if connect, reading or parsing throws; on a redirect
		// it runs only after the recursive call has returned, so both connections stay open until
		// then.
		try {
			connection = createConnection(url);

			// Request key IDs from server
			log.debug("Connecting to: {}", connection.getURL());
			connection.connect();
			getInfoDataManager().send(new InfoData(PgpKeyServerLoader.INFO_KEYSERVER_CONNECTED, url.toString()));

			final int responseCode = connection.getResponseCode();
			final String responseMessage = connection.getResponseMessage();

			log.debug("Response code for key server {} : {} ({})", url.getHost(), responseCode, responseMessage);
			if (responseCode == HttpURLConnection.HTTP_OK) {
				log.debug("Found public key(s) for: {}", searchFor);
				getInfoDataManager().send(new InfoData(PgpKeyServerLoader.INFO_KEYSERVER_RESPONSE, url.getHost(),
						responseCode, responseMessage));
				// Parses the body with the connection overload, whose content-type and content
				// checks can still give an empty set for a 200 reply.
				keyIds = getKeyIdsFromServer(connection, searchFor);
			} else if ((responseCode >= 300) && (responseCode < 400)
					&& (connection.getHeaderField(HEADER_FIELD_LOCATION) != null)) {
				// A 3xx with a Location header is followed by calling this method again with the
				// new URL, which opens its own connection and sends its own messages; a 3xx
				// without Location falls through to the error branch.
				final String newLocation = connection.getHeaderField(HEADER_FIELD_LOCATION);
				log.debug("Response code {} received. Redirect to new location: {}", responseCode, newLocation);
				getInfoDataManager().send(
						new InfoData(PgpKeyServerLoader.INFO_KEYSERVER_RESPONSE, newLocation, responseCode, responseMessage));
				keyIds = getKeyIdsFromServer(new URL(newLocation), searchFor);
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				log.debug("No public key found for: {}", searchFor);
				getInfoDataManager().send(new InfoData(PgpKeyServerLoader.INFO_KEYSERVER_RESPONSE, url.getHost(),
						responseCode, responseMessage));
				// A 404 means no key matched, so it is treated as an empty result rather than an
				// error.
				keyIds = Collections.emptySet();
			} else {
				log.error("Connecting to key server \"{}\" not successful. Server returned response code {}: {}", url,
						responseCode, responseMessage);
				if (log.isDebugEnabled()) {
					log.debug("Headers: {}", connection.getHeaderFields());
				}
				getInfoDataManager().send(new InfoData(PgpKeyServerLoader.INFO_KEYSERVER_RESPONSE, url.getHost(),
						responseCode, responseMessage));
				// Any other status, such as 500, is logged as an error but still gives an empty
				// set, so the load ends as NOT_FOUND instead of throwing.
				keyIds = Collections.emptySet();
			}
		} finally {
			if (connection != null) {
				// Close connection
				getInfoDataManager().send(new InfoData(PgpKeyServerLoader.INFO_KEYSERVER_DISCONNECTED, url.toString()));
				connection.disconnect();
			}
		}

		// Runs after disconnecting; with a redirect the inner and the outer call each send a found
		// or not-found message for the same address.
		if (keyIds.isEmpty()) {
			log.debug("No public key found for: {}", searchFor);
			getInfoDataManager().send(new InfoData(PgpKeyServerLoader.INFO_EMAIL_NOT_FOUND, getEmail()));
		} else {
			log.debug("Key IDs found for {}: {}", searchFor, keyIds);
			getInfoDataManager().send(new InfoData(PgpKeyServerLoader.INFO_EMAIL_FOUND, getEmail()));
		}

		return keyIds;
	}

	/**
	 * Reads the key IDs from the machine readable index response of an HKP key
	 * server. Only keys that are not expired and have a user ID containing the
	 * search string are returned. Each response line is URL decoded and lower
	 * cased before parsing.
	 * 
	 * @param connection Open connection to a valid HKP keyserver (its input stream
	 *                   will be closed by this method).
	 * @param searchFor  String searched for in the user IDs.
	 * @return set of Key IDs, never <code>null</code>.
	 * @throws IOException               on error reading from connection.
	 * @throws UnsupportedEncodingException on unsupported response encoding.
	 */
	private Set<String> getKeyIdsFromServer(final HttpURLConnection connection, final String searchFor)
			throws IOException {

		long currentTime;
		String encoding;
		LineIterator lineIterator;

		final Set<String> keyIds = new HashSet<>();
		String contentType = null;
		boolean contentTypeCorrect = false;
		boolean contentCorrect = false;

		try (final InputStream is = connection.getInputStream()) {
			contentType = connection.getContentType();
			log.debug("Received content type: {}", contentType);
			// A content type not starting with text/plain, or a missing one, skips parsing and is
			// reported as INFO_WRONG_CONTENT_TYPE after the stream is closed.
			if ((contentType != null) && contentType.startsWith("text/plain")) {
				contentTypeCorrect = true;
				// HKP index times are seconds since the epoch, so the clock is divided by 1000 to
				// compare with the expiration field.
				currentTime = (System.currentTimeMillis() / 1000);

				String keyId = null;
				String line;
				boolean skipToNextKey = false;
				String[] parts;
				// For "text/plain; charset=ISO-8859-1" this yields "ISO-8859-1"; with no charset
				// parameter substringAfter returns an empty string and UTF-8 is used.
				encoding = StringUtils.substringAfter(contentType, "charset="); // Use this text encoding if possible
				lineIterator = IOUtils.lineIterator(is, !encoding.isEmpty() ? encoding : "UTF-8"); // Use a default
				while (lineIterator.hasNext()) {
					// Decoding comes before splitting, so escapes such as %3c become '<' and can
					// match the bracketed search term; lowercasing also turns key IDs into
					// lower-case hex.
					line = URLDecoder.decode(lineIterator.nextLine(), "UTF-8").toLowerCase(Locale.ROOT);
					log.trace(line);
					// A pub line starts a new key and resets keyId, so uid lines are matched
					// against the latest key; skipToNextKey is set true first so a malformed pub
					// line also hides its uids.
					if (line.startsWith("pub:")) {
						// Public key entry
						contentCorrect = true;
						skipToNextKey = true;
						keyId = null;
						// Limit 7 keeps everything after the sixth colon in parts[6]. For
						// "pub:0123abcd:1:2048:1500000000::" the fields are ID, algorithm, length,
						// creation, empty expiration and empty flags, so the key counts as valid.
						parts = line.split(":", 7);
						if (parts.length == 7) {
							keyId = parts[1];
							final String expirationDate = parts[5];
							final String flags = parts[6];
							// Any flag character, such as r for revoked or e for expired, rules
							// the key out, as does an expiration at or before now; a non-numeric
							// expiration makes parseLong throw NumberFormatException out of this
							// method.
							final boolean validKey = flags.isEmpty() && (expirationDate.isEmpty()
									|| Long.parseLong(expirationDate) > currentTime);
							skipToNextKey = !validKey;
						}
					} else if (!skipToNextKey && line.startsWith("uid:")) {
						// Email address
						contentCorrect = true;
						// Limit 5 keeps parts[1] as the user ID text; a match adds the last pub
						// line's keyId, and the set drops repeats when several uids of one key
						// match.
						parts = line.split(":", 5);
						if ((parts.length == 5) && (parts[1].contains(searchFor))) {
							log.info("Found matching public key for {} with ID: {}", searchFor, keyId);
							keyIds.add(keyId);
						}
					}
				}
			}
		}

		// contentCorrect stays false when no pub or uid line was seen, which tells a text/plain
		// page from some other server apart from an index with no match.
		if (!contentTypeCorrect) {
			log.error("Wrong content type received. Expected \"text/plain\", but was: {}", contentType);
			getInfoDataManager().send(new InfoData(PgpKeyServerLoader.INFO_WRONG_CONTENT_TYPE, contentType));
		} else if (!contentCorrect) {
			log.error("Wrong content received. Server probably not an HKP server.");
			getInfoDataManager().send(new InfoData(PgpKeyServerLoader.INFO_WRONG_CONTENT));
		}
		return keyIds;
	}

	/**
	 * Downloads each ID in turn; an IOException for one ID is logged and skipped, and a null ring
	 * is dropped, so the list can be shorter than keyIds or empty. Each kept ring is wrapped with
	 * the current email and the KEYSERVER source.
	 */
	private List<PgpEncryptionKey> getKeysFromServer(final String strServerUrl, final Collection<String> keyIds) {
		final List<PgpEncryptionKey> keys = new ArrayList<>(keyIds.size());
		for (final String keyId : keyIds) {
			PGPPublicKeyRing key = null;
			try {
				key = getKeyFromServer(strServerUrl, keyId);
			} catch (final IOException e) {
				log.warn("Error retrieving public key with ID " + keyId + " from keyserver for email: <" + getEmail()
						+ ">", e);
			}
			if (key != null) {
				final PgpEncryptionKey pgpKey = new PgpEncryptionKey(key, getEmail());
				pgpKey.setKeySource(getKeySource());
				keys.add(pgpKey);
			}
		}
		return keys;
	}

	private PGPPublicKeyRing getKeyFromServer(final String strServerUrl, final String keyId) throws IOException {
		log.debug("Looking up pulic key with ID: " + keyId);
		// The ID is sent as 0x plus the hex ID from the index and is not URL-encoded.
		final URL url = createUrl(strServerUrl, "0x" + keyId, "get", false);
		return getKeyFromServer(url, keyId);
	}

	/**
	 * Fetches one key ring: any 2xx body is parsed with PgpUtil.loadPublicKey, a 3xx with Location
	 * recurses on the new URL, and 404 or any other status returns null. Unlike the index lookup
	 * it sends no info messages; the connection is still disconnected in finally when parsing
	 * throws.
	 */
	private PGPPublicKeyRing getKeyFromServer(final URL url, final String keyId) throws IOException {
		PGPPublicKeyRing keyRing;
		HttpURLConnection connection = null;
		try {
			connection = createConnection(url);

			// Request key from server
			log.debug("Connecting to: {}", connection.getURL());
			connection.connect();
			final int responseCode = connection.getResponseCode();
			final String responseMessage = connection.getResponseMessage();

			log.debug("Response code for key server {} : {} ({})", url.getHost(), responseCode, responseMessage);
			if ((responseCode >= 200) && (responseCode < 300)) {
				log.debug("Found public key for key ID: {}", keyId);
				try (InputStream is = connection.getInputStream()) {
					keyRing = PgpUtil.loadPublicKey(is);
				}
			} else if ((responseCode >= 300) && (responseCode < 400)
					&& (connection.getHeaderField(HEADER_FIELD_LOCATION) != null)) {
				final String newLocation = connection.getHeaderField(HEADER_FIELD_LOCATION);
				log.debug("Redirect to new location: {}", newLocation);
				keyRing = getKeyFromServer(new URL(newLocation), keyId);
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				log.debug("No public key found for key ID: {}", keyId);
				keyRing = null;
			} else {
				log.error(
						"Could not retrieve key with key ID {} from key server \"{}\". Server returned response code {}: {}",
						keyId, url, responseCode, responseMessage);
				if (log.isDebugEnabled()) {
					log.debug("Headers: {}", connection.getHeaderFields());
				}
				keyRing = null;
			}
		} finally {
			if (connection != null) {
				// Close connection
				connection.disconnect();
			}
		}
		return keyRing;
	}

	/**
	 * Picks among VALID keys the one whose encryption key was created last; on equal times the
	 * first one seen stays. Invalid keys only set fallbackValidity, which ends as the last invalid
	 * key's validity, or ERROR when the collection is empty, as when every download failed.
	 */
	private PgpEncryptionKey getNewestKey(final Collection<PgpEncryptionKey> keys) {
		EKeyValidity fallbackValidity = EKeyValidity.ERROR;
		long newestCreationTime = 0;
		PgpEncryptionKey newestKey = null;
		for (final PgpEncryptionKey key : keys) {
			if (key.getKeyValidity() == EKeyValidity.VALID) {
				final PGPPublicKey encKey = key.getKey();
				if (encKey.getCreationTime().getTime() > newestCreationTime) {
					newestCreationTime = encKey.getCreationTime().getTime();
					newestKey = key;
				}
			} else {
				fallbackValidity = key.getKeyValidity();
			}
		}
		if ((newestKey != null) && log.isDebugEnabled()) {
			final PGPPublicKey encKey = newestKey.getKey();
			final PGPPublicKey masterKey = newestKey.getMasterKey();
			final String prettyEncKeyId = PgpUtil.getPrettyId(encKey);
			final String prettyMasterKeyId = PgpUtil.getPrettyId(masterKey);
			log.debug("Most current key (ID: {}, Master Key ID: {}). Creation time: {}", prettyEncKeyId,
					prettyMasterKeyId, encKey.getCreationTime());
		} else if (newestKey == null) {
			log.debug("Could not find a valid key. Most likely explanation: {}", fallbackValidity);
			newestKey = getValidityKey(fallbackValidity);
		}
		return newestKey;
	}

	protected URL createUrl(String baseUrl, final String searchFor, final String operation, final boolean encode)
			throws UnsupportedEncodingException, MalformedURLException {
		final String basePath = "pks/lookup";
		final String searchArg = "search";
		final String operationArg = "op";
		final String options = "options=mr";
		final String exact = "exact=on";
		final StringBuilder builder = new StringBuilder(1000);
		boolean hkpFound = baseUrl.startsWith("hkp");
		if (hkpFound) {
			builder.append("http");
			builder.append(baseUrl.substring(3));
		} else {
			builder.append(baseUrl);
		}
		if (baseUrl.charAt(baseUrl.length() - 1) != '/') {
			builder.append('/');
		}
		builder.append(basePath);
		builder.append('?');
		builder.append(options);
		builder.append('&');
		builder.append(exact);
		builder.append('&');
		builder.append(operationArg);
		builder.append('=');
		builder.append(operation);
		builder.append('&');
		builder.append(searchArg);
		builder.append('=');
		builder.append(encode ? URLEncoder.encode(searchFor, "UTF-8") : searchFor);

		// Create URL
		final URL url = new URL(builder.toString());

		// Only hkp and hkps bases get these default ports, and only when no port was given; a
		// plain http or https base keeps its scheme default. The URL is rebuilt because URL has no
		// setter for the port.
		if (hkpFound && (url.getPort() == -1)) {
			// Set default HKP port except in case one was explicitly provided
			final int port = url.getProtocol().equals("http") ? 11371 : 443;
			return new URL(url.getProtocol(), url.getHost(), port, url.getFile());
		}

		return url;
	}

	/**
	 * Rejects schemes that do not yield an HttpURLConnection, such as file URLs, reporting
	 * INFO_KEYSERVER_CONNECTION_ERROR before throwing; openConnection does not connect yet, so
	 * these settings apply before the caller's connect.
	 */
	private HttpURLConnection createConnection(final URL url) throws IOException {
		log.debug("Creating connection for URL: {}", url);
		final URLConnection con = url.openConnection();
		if (!(con instanceof HttpURLConnection)) {
			final IOException e = new IOException("URL does not create a HTTP connection.");
			getInfoDataManager().send(new InfoData(PgpKeyServerLoader.INFO_KEYSERVER_CONNECTION_ERROR, url.toString(), e));
			throw e;
		}

		final HttpURLConnection connection = (HttpURLConnection) con;
		connection.setAllowUserInteraction(false);
		connection.setDoOutput(false);
		connection.setConnectTimeout(getTimeout());
		connection.setReadTimeout(getTimeout());
		return connection;
	}

	@Override
	public EKeySource getKeySource() {
		return EKeySource.KEYSERVER;
	}

	@Override
	public ECryptographyType getCryptography() {
		return ECryptographyType.PGP;
	}

	@Override
	protected PgpEncryptionKey getValidityKey(final EKeyValidity validity) {
		return new PgpEncryptionKey(validity, getKeySource());
	}

	public String getKeyServerUrl() {
		return keyServer;
	}

	public String getEmail() {
		return email;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isEncodeSearchParam() {
		return encodeSearchParam;
	}

	public void setEncodeSearchParam(boolean encodeSearchParam) {
		this.encodeSearchParam = encodeSearchParam;
	}

	@Override
	public String toString() {
		return "PgpKeyServerLoader [keyServer=" + keyServer + ", email=" + email + ", encodeSearchParam="
				+ encodeSearchParam + ", timeout=" + timeout + "]";
	}
}
