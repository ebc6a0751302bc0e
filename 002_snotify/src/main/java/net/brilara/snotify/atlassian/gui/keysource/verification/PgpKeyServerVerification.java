package net.brilara.snotify.atlassian.gui.keysource.verification;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class executes the verification of PGP key servers.
 */
public class PgpKeyServerVerification implements IKeySourceVerification {

	/** The file part for the initial email search. */
	private static final String VERIFY_KEYSERVER_FILE_PART =
			"/pks/lookup?op=index" +                // Show the key index
			"&options=mr" +                         // Machine readable index
			"&exact=on" +                           // Use exact search
			"&search=";                             // Search term . need to add string after its end

	/** The logger. */
	private static final Logger log = LoggerFactory.getLogger(PgpKeyServerVerification.class);

	/** The key server location for verification. */
	private final String location;
	/** The I18n implementation. */
	private final ISnotifyI18n i18n;
	/** The email to search for in the key server. */
	private String email;
	/** The original email to search for in the key server. */
	private String originalEmail;


	/**
	 * Constructor.
	 * 
	 * @param location Key server location for verification.
	 * @param i18n The I18n implementation.
	 */
	public PgpKeyServerVerification(final String location, final ISnotifyI18n i18n) {
		this(location, null, i18n);
	}

	/**
	 * Constructor.
	 * 
	 * @param location Key server location for verification.
	 * @param email The email to search for in the key server.
	 * @param i18n The I18n implementation.
	 */
	public PgpKeyServerVerification(final String location, final String email, final ISnotifyI18n i18n) {
		this.location = location;
		this.i18n = i18n;
		setEmail(email);

		if (location == null) {
			throw new IllegalArgumentException("Location must not be null.");
		}
		if (i18n == null) {
			throw new IllegalArgumentException("I18n must not be null.");
		}
	}


	/**
	 * Verify the key server.
	 * 
	 * @return Status list for the verification.
	 */
	@Override
	public List<VerificationStatus> verify() {
		final ArrayList<VerificationStatus> statusList = new ArrayList<>();
		emailPresent(statusList);

		return statusList;
	}

	/**
	 * Check if we have an email as {@link #setEmail(String)} has been called.
	 * 
	 * @param statusList The status list to add results.
	 */
	private void emailPresent(final List<VerificationStatus> statusList) {
		// A blank email stops the check with one WARNING, so the URL is never built and no network
		// call is made.
		if (StringUtils.isBlank(email)) {
			// No email available
			final VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.WARNING;
			status.title = i18n.getText("pgp-keyserver-verification.emailPresent.failure.title");
			status.message = i18n.getText(
					"pgp-keyserver-verification.emailPresent.failure.message",
					location
			);
			statusList.add(status);
		} else {
			// Email is available, check the URL as has been provided during creation
			validateKeyServerUrl(statusList);
		}
	}

	/**
	 * Check if the key server location is a valid URL.
	 * 
	 * @param statusList The status list to add results.
	 */
	private void validateKeyServerUrl(final List<VerificationStatus> statusList) {
		log.debug("Verifying PGP key server location: {}", location);

		final VerificationStatus status = new VerificationStatus();
		statusList.add(status);

		// The URL status is set to SUCCESS before the connection check, which adds its own entries
		// after it.
		try {
			final URL url = createKeyServerUrl();

			status.type = EVerificationStatusType.SUCCESS;
			status.title = i18n.getText("pgp-keyserver-verification.validUrl.success.title");
			status.message = i18n.getText(
					"pgp-keyserver-verification.validUrl.success.message",
					location
			);

			// Check if key server is valid and if PGP key is published
			checkConnection(statusList, url);
		} catch (final MalformedURLException e) {
			log.warn("Key server location is not a valid URL: " + location, e);
			status.type = EVerificationStatusType.ERROR;
			status.title = i18n.getText("pgp-keyserver-verification.validUrl.exception.title");
			status.message = i18n.getText(
					"pgp-keyserver-verification.validUrl.excpetion.message",
					location
			);
		}
	}

	/**
	 * Check if SNotify can connect to the key server and if the email has a key published.
	 * 
	 * @param statusList The status list to add results.
	 * @param url The key servers HTTP URL.
	 */
	private void checkConnection(final List<VerificationStatus> statusList, final URL url) {
		log.debug("Verification of PGP key server. Used URL: {}", url);

		final VerificationStatus status = new VerificationStatus();
		statusList.add(status);

		HttpURLConnection connection = null;
		try {
			// A non-HTTP URL, such as one using ftp, makes this cast fail and is reported through
			// the ClassCastException branch.
			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(10000); // 10 seconds timeout
			connection.setReadTimeout(15000);    // 15 second read timeout (slow server...)
			connection.connect();
			final int responseCode = connection.getResponseCode();
			log.debug(
					"Response code for key server {} : {} ({})",
					location, responseCode, connection.getResponseMessage()
			);

			// Any 2xx status counts as reachable, and only then is the body read for the email.
			if (responseCode >= 200 && responseCode < 300) {
				// Connection ok
				status.type = EVerificationStatusType.SUCCESS;
				status.title = i18n.getText("pgp-keyserver-verification.connect.success.title");
				status.message = i18n.getText(
						"pgp-keyserver-verification.connect.success.message", url
				);

				// Now check if we have a public key on the key server for this email
				checkResponseForEmail(statusList, connection);
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				// Connection ok, but no public key on the key server for this email
				status.type = EVerificationStatusType.SUCCESS;
				status.title = i18n.getText("pgp-keyserver-verification.connect.success.title");
				status.message = i18n.getText(
						"pgp-keyserver-verification.connect.success.message", url
				);

				final VerificationStatus additionalStatus = new VerificationStatus();
				additionalStatus.type = EVerificationStatusType.WARNING;
				additionalStatus.title = i18n.getText("pgp-keyserver-verification.connect.notfound.title");
				additionalStatus.message = i18n.getText(
						"pgp-keyserver-verification.connect.notfound.message", email
				);
				statusList.add(additionalStatus);
			} else {
				// Something other went wrong
				status.type = EVerificationStatusType.ERROR;
				status.title = i18n.getText("pgp-keyserver-verification.connect.failure.title");
				status.message = i18n.getText(
						"pgp-keyserver-verification.connect.failure.message",
						url, responseCode, connection.getResponseMessage()
				);
			}
		} catch (final ClassCastException e) {
			// Key server URL is not a HTTP URL
			log.warn("\"" + url + "\" isn't a HTTP-connection.", e);
			status.type = EVerificationStatusType.ERROR;
			status.title = i18n.getText("pgp-keyserver-verification.connect.nothttp.title");
			status.message = i18n.getText(
					"pgp-keyserver-verification.connect.nothttp.message", url
			);
		} catch (final IOException e) {
			// Something went wrong with the connection
			log.warn("Could not connect to \"" + url + "\".", e);
			status.type = EVerificationStatusType.ERROR;
			status.title = i18n.getText("pgp-keyserver-verification.connect.exception.title");
			status.message = i18n.getText(
					"pgp-keyserver-verification.connect.exception.message",
					url, e.getClass().getSimpleName(), e.getLocalizedMessage()
			);
		} finally {
			// disconnect runs on every path, including the case where the response body has been
			// read.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * After a successful connection we will check the response of the server.
	 * 
	 * @param statusList The status list to add results.
	 * @param connection The HTTP connection holding the response.
	 */
	private void checkResponseForEmail(final List<VerificationStatus> statusList, final HttpURLConnection connection) {
		log.debug("Checking server response for email {}.", email);

		final VerificationStatus status = new VerificationStatus();
		statusList.add(status);

		boolean emailFound = false;
		IOException readError = null;
		try (final InputStream is = connection.getInputStream()) {
			// Build the line iterator and the streams for the HTTP content
			final String encoding = StringUtils.substringAfter(StringUtils.defaultString(connection.getContentType()), "charset=");
			// This falls back to UTF-8 when the server's content type names no charset.
			final LineIterator lineIterator = IOUtils.lineIterator(is, encoding.isEmpty() ? "UTF-8" : encoding);

			// Process the lines of the HTTP content
			while (lineIterator.hasNext()) {
				// Both the line and the stored email are lower-cased with Locale.ROOT, so the
				// match ignores case in any locale.
				final String line = StringEscapeUtils.unescapeHtml(
						lineIterator.nextLine()
				).toLowerCase(Locale.ROOT); // Normalize case for compare
				log.trace(line);

				// Only machine readable "uid:" lines are checked, and the address must appear
				// inside angle brackets exactly.
				if (line.startsWith("uid:") && line.contains("<" + email + ">")) {
					// Eureka, we found our email
					emailFound = true;
					break;
				}
			}
		} catch (final IOException e) {
			log.warn("Error reading server response from: " + connection.getURL(), e);
			readError = e;
		}

		log.debug("Email {} found on key server: {}", email, emailFound);
		// A read error wins over a partial match. The message shows the email as the user entered
		// it.
		if (readError != null) {
			status.type = EVerificationStatusType.ERROR;
			status.title = i18n.getText("pgp-keyserver-verification.checkEmail.exception.title");
			status.message = i18n.getText(
					"pgp-keyserver-verification.checkEmail.exception.message",
					originalEmail,
					readError.getClass().getSimpleName(),
					readError.getLocalizedMessage()
			);
		} else if (emailFound) {
			status.type = EVerificationStatusType.SUCCESS;
			status.title = i18n.getText("pgp-keyserver-verification.checkEmail.success.title");
			status.message = i18n.getText(
					"pgp-keyserver-verification.checkEmail.success.message", originalEmail
			);
		} else {
			status.type = EVerificationStatusType.WARNING;
			status.title = i18n.getText("pgp-keyserver-verification.checkEmail.failure.title");
			status.message = i18n.getText(
					"pgp-keyserver-verification.checkEmail.failure.message", originalEmail
			);
		}
	}

	/**
	 * Create the URL that can be used for a connection to this key server.
	 * 
	 * @return The created URL.
	 * @throws MalformedURLException If the location is not a valid URL.
	 */
	private URL createKeyServerUrl() throws MalformedURLException {
		// Now we try to create the URL as we need to replace the HKP protocol by HTTP
		boolean hkpFound = location.startsWith("hkp");
		URL url;
		if (hkpFound) {
			// Replace hkp protocol by http protocol
			// Note: Add one char to compensate http vs. hkp difference
			url = new URL("http" + location.substring(3));
		} else {
			// Build the URL with normal protocol
			url = new URL(location);
		}

		String file;
		try {
			// Build the file part of the URL (File + args)
			file =
					VERIFY_KEYSERVER_FILE_PART +
					URLEncoder.encode(email, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			// This will never happen as "UTF-8" is always supported
			log.warn(e.getMessage(), e);
			file =
					VERIFY_KEYSERVER_FILE_PART +
					email;
		}

		// HKP without an explicit port gets 11371 for plain http and 443 for https. An explicit
		// port is always kept.
		if (hkpFound && url.getPort() == -1) {
			// For hkp we need to add a default port
			final int port = url.getProtocol().equals("http") ? 11371 : 443;
			// This rebuild drops any path or query given in the location, so only the fixed lookup
			// path is used.
			url = new URL(url.getProtocol(), url.getHost(), port, file);
		} else {
			// Use defined port or default port for the protocol
			url = new URL(url.getProtocol(), url.getHost(), url.getPort(), file);
		}

		return url;
	}


	/**
	 * Retrieve the email to search for in the key server.
	 * 
	 * @return The email to search for in the key server.
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Set the email to search for in the key server.
	 * 
	 * @param email The new email to search for in the key server.
	 */
	public void setEmail(final String email) {
		// The original case is kept for user messages, while the lower-cased copy is used for
		// searching and matching.
		this.originalEmail = email;
		this.email = (email == null) ? null : email.toLowerCase(Locale.ROOT);
	}

}
