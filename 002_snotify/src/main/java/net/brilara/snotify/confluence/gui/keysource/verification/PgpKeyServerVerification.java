/*
 * Checks a configured PGP key server location in three chained steps. The location must parse as a
 * URL, an HTTP lookup for the configured email must get a usable answer, and that answer must list
 * the email. verify starts the chain, and each step adds its own status to the shared list before
 * it calls the next step, so the list reads in check order and ends at the first failed step.
 * setEmail must be called before verify, because a blank email ends the chain with a single
 * warning. Every message argument passes through escapeHtml before the i18n text is filled in.
 */
package net.brilara.snotify.confluence.gui.keysource.verification;

import com.atlassian.confluence.util.i18n.I18NBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.brilara.snotify.atlassian.gui.keysource.verification.EVerificationStatusType;
import net.brilara.snotify.atlassian.gui.keysource.verification.IKeySourceVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.VerificationStatus;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifier implementation which checks if a PGP key server source was correctly
 * configured.
 */
public class PgpKeyServerVerification implements IKeySourceVerification {
  /**
   * This is appended to the server's protocol, host and port. op=index asks for a key listing,
   * options=mr asks for the machine-readable form and exact=on asks for an exact match, and the
   * URL-encoded email goes at the end.
   */
  private final static String VERIFY_KEYSERVER_FILE_PART = "/pks/lookup?op=index&options=mr&exact=on&search=";
  private static final Logger log = LoggerFactory.getLogger(PgpKeyServerVerification.class);
  private final I18NBean i18n;
  private final String location;
  /**
   * Address searched for on the server; it is set through setEmail and read by every step after
   * the blank check.
   */
  private String email;

  public PgpKeyServerVerification(String location, I18NBean i18n) {
    this.location = location;
    this.i18n = i18n;
  }

  /**
   * Tries to connect to the key server and checks if the required email address
   * is present.
   *
   * @return Messages to present on the configuration webpage immediately below the
   *         location field.
   */
  @Override
  public List<VerificationStatus> verify() {
    ArrayList<VerificationStatus> statusList = new ArrayList<>();

    // Start of the chain; every later status is added by the methods called from here, so the list
    // is complete when this returns.
    emailPresent(statusList);

    return statusList;
  }

  private void emailPresent(List<VerificationStatus> statusList) {
    // Blank covers null, empty and whitespace-only values; in that case no URL parsing or network
    // access happens.
    if (StringUtils.isBlank(this.email)) {
      VerificationStatus status = new VerificationStatus();
      status.type = EVerificationStatusType.WARNING;
      status.title = this.i18n.getText("pgp-keyserver-verification.emailPresent.failure.title");
      status.message = this.i18n.getText("pgp-keyserver-verification.emailPresent.failure.message",
          escapeHtml(new Object[] { this.location }));
      statusList.add(status);
    } else {
      this.validateKeyServerUrl(statusList);
    }
  }

  private void validateKeyServerUrl(List<VerificationStatus> statusList) {
    log.debug("Verifying PGP key server location: {}", this.location);
    VerificationStatus status = new VerificationStatus();
    // The status is added before it is filled so that it stays ahead of any statuses that
    // checkConnection appends.
    statusList.add(status);
    try {
      URL url = this.createKeyServerUrl();

      status.type = EVerificationStatusType.SUCCESS;
      status.title = this.i18n.getText("pgp-keyserver-verification.validUrl.success.title");
      status.message = this.i18n.getText("pgp-keyserver-verification.validUrl.success.message",
          escapeHtml(new Object[] { this.location }));

      // Reached only when the URL parsed; this success entry stays even if the connection then
      // fails, because that failure adds its own error entry.
      this.checkConnection(statusList, url);

    } catch (MalformedURLException e) {
      // createKeyServerUrl throws this for a missing or unknown protocol, for example a location
      // of keys.example.org with no scheme.
      log.warn("Key server location is not a valid URL: " + this.location, e);

      status.type = EVerificationStatusType.ERROR;
      status.title = this.i18n.getText("pgp-keyserver-verification.validUrl.exception.title");
      status.message = this.i18n.getText("pgp-keyserver-verification.validUrl.excpetion.message",
          escapeHtml(new Object[] { this.location }));
    }
  }

  private void checkConnection(List<VerificationStatus> statusList, URL url) {
    log.debug("Verification of PGP key server. Used URL: {}", url);
    VerificationStatus status = new VerificationStatus();
    statusList.add(status);
    HttpURLConnection connection = null;
    try {
      // The cast fails for a URL whose connection is not an HttpURLConnection, and the
      // ClassCastException branch below reports that case.
      connection = (HttpURLConnection) url.openConnection();

      // Set some saved timeouts
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(15000);

      connection.connect();

      int responseCode = connection.getResponseCode();
      log.debug("Response code for key server {} : {} ({})",
          this.location, responseCode, connection.getResponseMessage());

      // Any 2xx code counts as reaching the server, and only then is the body read to look for the
      // email.
      if (responseCode >= 200 && responseCode < 300) {
        status.type = EVerificationStatusType.SUCCESS;
        status.title = this.i18n.getText("pgp-keyserver-verification.connect.success.title");
        status.message = this.i18n.getText("pgp-keyserver-verification.connect.success.message",
            escapeHtml(new Object[] { url }));

        this.checkResponseForEmail(statusList, connection);
      } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
        // The server was reached, but has no entry for the email address
        status.type = EVerificationStatusType.SUCCESS;
        status.title = this.i18n.getText("pgp-keyserver-verification.connect.success.title");
        status.message = this.i18n.getText("pgp-keyserver-verification.connect.success.message",
            escapeHtml(new Object[] { url }));

        // A 404 from the lookup means the server answered but has no matching key, so the
        // connection is reported as fine and a second entry warns about the missing email.
        VerificationStatus additionalStatus = new VerificationStatus();
        additionalStatus.type = EVerificationStatusType.WARNING;
        additionalStatus.title = this.i18n.getText("pgp-keyserver-verification.connect.notfound.title");
        additionalStatus.message = this.i18n.getText("pgp-keyserver-verification.connect.notfound.message",
            escapeHtml(new Object[] { this.email }));
        statusList.add(additionalStatus);

      } else {

        // Any other code, for example 500, is an error; the int code is boxed to a Number and so
        // passes through escapeHtml unchanged.
        status.type = EVerificationStatusType.ERROR;
        status.title = this.i18n.getText("pgp-keyserver-verification.connect.failure.title");
        status.message = this.i18n.getText("pgp-keyserver-verification.connect.failure.message",
            escapeHtml(new Object[] { url, responseCode, connection.getResponseMessage() }));
      }

    } catch (ClassCastException e) {
      log.warn("\"" + url + "\" isn't a HTTP-connection.", e);
      status.type = EVerificationStatusType.ERROR;
      status.title = this.i18n.getText("pgp-keyserver-verification.connect.nothttp.title");
      status.message = this.i18n.getText("pgp-keyserver-verification.connect.nothttp.message",
          escapeHtml(new Object[] { url }));

    } catch (IOException e) {
      log.warn("Could not connect to \"" + url + "\".", e);
      status.type = EVerificationStatusType.ERROR;
      status.title = this.i18n.getText("pgp-keyserver-verification.connect.exception.title");
      status.message = this.i18n.getText("pgp-keyserver-verification.connect.exception.message",
          escapeHtml(new Object[] { url, e.getClass().getSimpleName(), e.getLocalizedMessage() }));

    } finally {
      // Disconnect the connection
      if (connection != null) {
        // This runs after checkResponseForEmail has finished reading, because that call happens
        // inside the try block.
        connection.disconnect();
      }
    }
  }

  private void checkResponseForEmail(List<VerificationStatus> statusList, HttpURLConnection connection) {
    log.debug("Checking server response for email {}.", this.email);
    VerificationStatus status = new VerificationStatus();
    // Added before reading so that the entry follows the connect success, whatever the outcome.
    statusList.add(status);
    boolean emailFound = false;
    IOException readError = null;
    try (InputStream is = connection.getInputStream()) {
      // The charset of the content type; UTF-8 is used when it names none.
      String encoding = StringUtils.substringAfter(StringUtils.defaultString(connection.getContentType()), "charset=");
      if (encoding.isEmpty()) {
        encoding = "UTF-8";
      }
      final LineIterator lineIterator = IOUtils.lineIterator(is, encoding);
      String line;
      while (lineIterator.hasNext()) {
        // Each line is HTML-unescaped before matching, so an entity such as &lt; in the body is
        // compared as <.
        line = StringEscapeUtils.unescapeHtml(lineIterator.nextLine());
        log.trace(line);
        // Only lines starting with uid: count, and the email must occur in them as a
        // case-sensitive substring; the loop stops at the first hit and leaves the rest of the
        // body unread.
        if (line.startsWith("uid:") && line.contains(this.email)) {
          emailFound = true;
          break;
        }
      }

    } catch (IOException ex) {
      readError = ex;
      log.warn("Error reading server response from: " + connection.getURL(), ex);
    }

    log.debug("Email {} found on key server: {}", this.email, emailFound);
    // A read error outranks the found flag, even when it is thrown while closing the stream after
    // a match.
    if (readError != null) {
      status.type = EVerificationStatusType.ERROR;
      status.title = this.i18n.getText("pgp-keyserver-verification.checkEmail.exception.title");
      status.message = this.i18n.getText("pgp-keyserver-verification.checkEmail.exception.message",
          escapeHtml(new Object[] { this.email, readError.getClass().getSimpleName(),
              readError.getLocalizedMessage() }));
    } else if (emailFound) {
      status.type = EVerificationStatusType.SUCCESS;
      status.title = this.i18n.getText("pgp-keyserver-verification.checkEmail.success.title");
      status.message = this.i18n.getText("pgp-keyserver-verification.checkEmail.success.message",
          escapeHtml(new Object[] { this.email }));
    } else {
      // A key server that answers without listing the email gets a warning, not an error.
      status.type = EVerificationStatusType.WARNING;
      status.title = this.i18n.getText("pgp-keyserver-verification.checkEmail.failure.title");
      status.message = this.i18n.getText("pgp-keyserver-verification.checkEmail.failure.message",
          escapeHtml(new Object[] { this.email }));
    }
  }

  private URL createKeyServerUrl() throws MalformedURLException {
    // [hkp|http|https]://[server]:[port]/... => http|https://[server]:[port]/...
    boolean hkpFound = this.location.startsWith("hkp");
    URL url;
    if (hkpFound) {
      url = new URL("http" + this.location.substring(3));
    } else {
      url = new URL(this.location);
    }

    String file;
    try {
      file = VERIFY_KEYSERVER_FILE_PART + URLEncoder.encode(this.email, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      log.warn(e.getMessage(), e);
      file = VERIFY_KEYSERVER_FILE_PART + this.email;
    }
    if (hkpFound && url.getPort() == -1) {
      int port = url.getProtocol().equals("http") ? 11371 : 443;
      url = new URL(url.getProtocol(), url.getHost(), port, file);
    } else {
      // Other locations keep their port, where -1 means the protocol's default port.
      url = new URL(url.getProtocol(), url.getHost(), url.getPort(), file);
    }
    return url;
  }

  /**
   * Builds a new array and leaves the caller's array as it is. Null and Number values are kept as
   * they are, and everything else is turned into a string and HTML-escaped, so <a&b> becomes
   * &lt;a&amp;b&gt;.
   */
  private static Object[] escapeHtml(Object[] args) {
    Object[] escaped = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      Object arg = args[i];
      escaped[i] = arg == null || arg instanceof Number ? arg : StringEscapeUtils.escapeHtml(arg.toString());
    }
    return escaped;
  }

  public String getEmail() {
    return this.email;
  }

  /**
   * Must be called before verify, because the constructor leaves the email null.
   */
  public void setEmail(final String email) {
    this.email = email;
  }

}
