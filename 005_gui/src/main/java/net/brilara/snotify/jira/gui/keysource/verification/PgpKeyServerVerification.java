/*
 * Checks a PGP key server location in stages for the email set on the instance. The stages confirm
 * that an email is present, that the location forms a valid URL, that an HTTP lookup of that email
 * succeeds, and that the response lists a user id containing it. verify starts with emailPresent,
 * and each stage calls the next only after it succeeds. The returned list therefore holds one
 * status per stage reached, plus an extra warning when the server answers 404. setEmail has to be
 * called before verify, because every stage reads the email field.
 */
package net.brilara.snotify.jira.gui.keysource.verification;

import com.atlassian.jira.util.I18nHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpKeyServerVerification implements IKeySourceVerification {
    /**
     * Lookup path and query for an exact index search in machine-readable form. The URL-encoded
     * email is appended to it, and it replaces any path or query given in the location.
     */
    private static final String VERIFY_KEYSERVER_FILE_PART =
        "/pks/lookup?op=index&options=mr&exact=on&search=";
    private static final Logger log = LoggerFactory.getLogger(PgpKeyServerVerification.class);
    private final I18nHelper i18n;
    private final String location;
    /**
     * Not final and not set by the constructor. It stays null until setEmail is called, in which
     * case verify reports only the missing-email warning.
     */
    private String email;

    public PgpKeyServerVerification(final String location, final I18nHelper i18n) {
        this.location = location;
        this.i18n = i18n;
    }

    @Override
    public List<VerificationStatus> verify() {
        final List<VerificationStatus> statusList = new ArrayList<>();
        emailPresent(statusList);
        return statusList;
    }

    private void emailPresent(final List<VerificationStatus> statusList) {
        // Blank covers null, empty and whitespace-only values. The URL is never built for these,
        // so createKeyServerUrl can encode the email without a null check.
        if (StringUtils.isBlank(email)) {
            final VerificationStatus status = new VerificationStatus();
            status.status = EVerificationStatus.WARNING;
            status.title = i18n.getText("pgp-keyserver-verification.emailPresent.failure.title");
            status.message =
                i18n.getText("pgp-keyserver-verification.emailPresent.failure.message",
                    escape(location));
            statusList.add(status);
        } else {
            validateKeyServerUrl(statusList);
        }
    }

    private void validateKeyServerUrl(final List<VerificationStatus> statusList) {
        log.debug("Verifying PGP key server location: {}", location);
        final VerificationStatus status = new VerificationStatus();
        // Added before the URL is built so that either the success branch or the malformed-URL
        // branch fills in the same entry, and it sits ahead of the statuses that checkConnection
        // appends.
        statusList.add(status);
        try {
            final URL url = createKeyServerUrl();
            status.status = EVerificationStatus.SUCCESS;
            status.title =
                i18n.getText("pgp-keyserver-verification.validUrl.success.title");
            status.message =
                i18n.getText("pgp-keyserver-verification.validUrl.success.message",
                    escape(location));
            // Called only after the URL status is set to success, so a connection is never
            // attempted for a malformed location.
            checkConnection(statusList, url);
        } catch (final MalformedURLException e) {
            log.warn("Key server location is not a valid URL: " + location, e);
            status.status = EVerificationStatus.ERROR;
            status.title =
                i18n.getText("pgp-keyserver-verification.validUrl.exception.title");
            status.message =
                i18n.getText("pgp-keyserver-verification.validUrl.excpetion.message",
                    escape(location));
        }

    }

    private void checkConnection(final List<VerificationStatus> statusList, final URL url) {
        log.debug("Verification of PGP key server. Used URL: {}", url);
        final VerificationStatus status = new VerificationStatus();
        // Appended before connecting so that every outcome below, including the exceptions, fills
        // in this one entry.
        statusList.add(status);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)url.openConnection();
            // Timeouts of 10 and 15 seconds keep an unresponsive server from blocking the
            // verification indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.connect();
            final int responseCode = connection.getResponseCode();
            log.debug("Response code for key server {} : {} ({})", location, responseCode,
                connection.getResponseMessage());
            // Any 2xx code counts as reachable, and only then is the body read for the email.
            if (responseCode >= 200 && responseCode < 300) {
                status.status = EVerificationStatus.SUCCESS;
                status.title =
                    i18n.getText("pgp-keyserver-verification.connect.success.title");
                status.message = i18n.getText("pgp-keyserver-verification.connect.success.message",
                    escape(url));
                checkResponseForEmail(statusList, connection);
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                status.status = EVerificationStatus.SUCCESS;
                status.title =
                    i18n.getText("pgp-keyserver-verification.connect.success.title");
                status.message = i18n.getText("pgp-keyserver-verification.connect.success.message",
                    escape(url));

                final VerificationStatus additionalStatus = new VerificationStatus();
                additionalStatus.status = EVerificationStatus.WARNING;
                additionalStatus.title =
                    i18n.getText("pgp-keyserver-verification.connect.notfound.title");
                additionalStatus.message = i18n.getText(
                    "pgp-keyserver-verification.connect.notfound.message", escape(email));
                statusList.add(additionalStatus);
            } else {
                // Any other code, for example 500, ends the chain with an error that carries the
                // code and the server's message.
                status.status = EVerificationStatus.ERROR;
                status.title =
                    i18n.getText("pgp-keyserver-verification.connect.failure.title");
                status.message =
                    i18n.getText("pgp-keyserver-verification.connect.failure.message", escape(url),
                        responseCode, escape(connection.getResponseMessage()));
            }
        } catch (final ClassCastException e) {
            // Reached when the location's protocol opens a non-HTTP connection, for example a
            // file: URL, so the cast above fails.
            log.warn("\"" + url + "\" isn't a HTTP-connection.", e);
            status.status = EVerificationStatus.ERROR;
            status.title =
                i18n.getText("pgp-keyserver-verification.connect.nothttp.title");
            status.message =
                i18n.getText("pgp-keyserver-verification.connect.nothttp.message", escape(url));
        } catch (final IOException e) {
            // Covers refused connections, unknown hosts and timeouts, reported with the exception
            // type and message.
            log.warn("Could not connect to \"" + url + "\".", e);
            status.status = EVerificationStatus.ERROR;
            status.title =
                i18n.getText("pgp-keyserver-verification.connect.exception.title");
            status.message = i18n.getText("pgp-keyserver-verification.connect.exception.message",
                escape(url), e.getClass().getSimpleName(), escape(e.getLocalizedMessage()));
        } finally {
            // connection stays null if openConnection itself failed, hence the check before
            // disconnecting.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void checkResponseForEmail(final List<VerificationStatus> statusList,
            final HttpURLConnection connection) {
        log.debug("Checking server response for email {}.", email);
        final VerificationStatus status = new VerificationStatus();
        // Added up front. The outcome is decided after the try block, so the stream is closed
        // before the status is filled in.
        statusList.add(status);

        IOException error = null;
        boolean emailFound = false;
        try (final InputStream is = connection.getInputStream()) {
            // The charset is whatever follows "charset=" in the Content-Type, so "text/plain;
            // charset=ISO-8859-1" gives "ISO-8859-1". A missing header or parameter yields an
            // empty string and the UTF-8 fallback below.
            final String encoding = StringUtils.substringAfter(StringUtils.defaultString(connection.getContentType()), "charset=");
            final LineIterator lineIterator = IOUtils.lineIterator(is,
                (!encoding.isEmpty() ? encoding : "UTF-8"));
            while (lineIterator.hasNext()) {
                String line = lineIterator.nextLine();
                // Unescaped because some servers return HTML-escaped text, where an email in angle
                // brackets appears as &lt; and &gt;.
                line = StringEscapeUtils.unescapeHtml(line);
                log.trace(line);
                if (line.startsWith("uid:") && line.contains(email)) {
                    emailFound = true;
                    break;
                }
            }
        } catch (final IOException e) {
            error = e;
            log.warn("Error reading server response from: " + connection.getURL(), error);
        }
        log.debug("Email {} found on key server: {}", email, emailFound);

        // An IOException takes precedence over the match result, even one thrown while closing the
        // stream after a match.
        if (error != null) {
            status.status = EVerificationStatus.ERROR;
            status.title =
                i18n.getText("pgp-keyserver-verification.checkEmail.exception.title");
            status.message = i18n.getText("pgp-keyserver-verification.checkEmail.exception.message",
                escape(email), error.getClass().getSimpleName(),
                escape(error.getLocalizedMessage()));
        } else if (emailFound) {
            status.status = EVerificationStatus.SUCCESS;
            status.title = i18n.getText("pgp-keyserver-verification.checkEmail.success.title");
            status.message =
                i18n.getText("pgp-keyserver-verification.checkEmail.success.message",
                    escape(email));
        } else {
            status.status = EVerificationStatus.WARNING;
            status.title = i18n.getText("pgp-keyserver-verification.checkEmail.failure.title");
            status.message =
                i18n.getText("pgp-keyserver-verification.checkEmail.failure.message",
                    escape(email));
        }
    }

    private URL createKeyServerUrl() throws MalformedURLException {
        boolean hkpFound = location.startsWith("hkp");
        URL url;
        if (hkpFound) {
            url = new URL("http" + location.substring(3));
        } else {
            url = new URL(location);
        }

        String file;
        try {
            file = VERIFY_KEYSERVER_FILE_PART + URLEncoder.encode(email, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback with the raw email exists
            // only to satisfy the checked exception.
            log.warn(e.getMessage(), e);
            file = VERIFY_KEYSERVER_FILE_PART + email;
        }

        // HKP without explicit port: use the default HKP port, or 443 for the secure variant
        if (hkpFound && url.getPort() == -1) {
            final int port = url.getProtocol().equals("http") ? 11371 : 443;
            url = new URL(url.getProtocol(), url.getHost(), port, file);
        } else {
            // Non-HKP locations, and HKP ones with an explicit port, keep their port, where -1
            // means the protocol default. Only protocol, host and port are kept from the location.
            url = new URL(url.getProtocol(), url.getHost(), url.getPort(), file);
        }

        return url;
    }

    private static String escape(final Object value) {
        // Passes null through unchanged instead of escaping the text "null".
        return value == null ? null : StringEscapeUtils.escapeHtml(value.toString());
    }

    public String getEmail() {
        return email;
    }

    /**
     * Must be set before verify. The value is not trimmed or validated here.
     */
    public void setEmail(final String email) {
        this.email = email;
    }

}
