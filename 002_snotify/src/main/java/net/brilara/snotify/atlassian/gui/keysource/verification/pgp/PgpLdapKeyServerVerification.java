package net.brilara.snotify.atlassian.gui.keysource.verification.pgp;

import java.net.URI;
import java.util.function.Consumer;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.info.InfoData;
import net.brilara.snotify.atlassian.common.security.access.pgp.PgpLdapLoader;
import net.brilara.snotify.atlassian.common.security.key.ISnotifyKey;
import net.brilara.snotify.atlassian.gui.keysource.verification.AKeySourceVerification;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a class to verify a PGP key server, which may be reached via LDAP.
 *
 */
public class PgpLdapKeyServerVerification extends AKeySourceVerification {

    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(PgpLdapKeyServerVerification.class);

    /**
     * Connector which holds the required connection data and is intended to establish the connection to the key server
     */
    private final LdapConnector connector;
    /**
     * Optionally, the email to verify against the key server
     */
    private String email;

    /**
     * Constructor
     *
     * @param connector
     *            Connector to the LDAP server
     * @param i18n
     *            i18n
     */
    public PgpLdapKeyServerVerification(final LdapConnector connector, final ISnotifyI18n i18n) {
        super(i18n);
        this.connector = connector;
        // The null check runs after the field is assigned. A null connector still throws here, so
        // no instance with a null connector is ever returned.
        if (connector == null) {
            throw new IllegalArgumentException("Connector must not be null.");
        }

        getBuilder().title("net.brilara.snotify.pgp-ldap-verification.title");

        // Key reporting starts off. Only emailFound() turns it back on, so a key is reported only
        // after the email was found on the key server.
        setReportKey(false);
    }

    @Override
    protected void doVerify() throws Exception {
        // An unusable URL has already been reported by validateLdapUrl(), so no connection to the
        // key server is attempted.
        if (!validateLdapUrl()) {
            return;
        }

        // The method reference is kept in one variable so that register and unregister get the
        // same consumer instance. Two separate this::handleInfoData expressions need not give the
        // same object, so unregister might not match.
        final Consumer<InfoData> consumer = this::handleInfoData;

        // getEmail() may be null when no email was set. The loader gets it as it stands.
        final PgpLdapLoader loader = new PgpLdapLoader(connector, getEmail());
        loader.getInfoDataManager().register(consumer);
        loader.loadKey();
        // Unregistering after loadKey() stops this verification from receiving later info data
        // from the loader. If loadKey() throws, this line is skipped and the consumer stays
        // registered.
        loader.getInfoDataManager().unregister(consumer);
    }

    /**
     * This is a handler method for all InfoData classes coming from the PgpLdapLoader class. The handler method provides the data to the GUI functions
     *
     * @param data
     *            Current InfoData object
     */
    private void handleInfoData(final InfoData data) {
        /* The numeric cases are the info types reported by the PgpLdapLoader */
        switch (data.infoType) {
        case 206:
            emailFound((String) data.additionalData[0]);
            break;
        case 207:
            emailNotFound((String) data.additionalData[0]);
            break;
        case 200:
            // The email is reported as not present, but the message carries the LDAP URL from the
            // connector, not data from the info object.
            emailNotPresent(connector.getLdapUrl());
            break;
        case 204:
            serverInfo((String) data.additionalData[0]);
            break;
        case 205:
            serverInfoNotAvailable();
            break;
        case 100:
            verifyKey((ISnotifyKey) data.additionalData[0]);
            break;
        case 201:
            connectionSuccess((String) data.additionalData[0]);
            break;
        case 203:
            // Info type 203 carries two entries: the location at index 0 and the exception at
            // index 1.
            connectionError((String) data.additionalData[0], (Exception) data.additionalData[1]);
            break;
        case 102:
            handleError((Exception) data.additionalData[0]);
            break;

        // Unknown info types are only logged at debug level, so new loader types are ignored
        // silently until a case is added here.
        default:
            log.debug("Unhandled info data of type: {}", data.infoType);
            break;
        }
    }

    /**
     * This is a GUI function which informs the user about a problem with the provided email configuration.
     *
     * @param location
     *            URL of the server we wanted to check various configurations against
     */
    private void emailNotPresent(final String location) {
        getBuilder().warning();
        getBuilder().subTitle("net.brilara.snotify.pgp-ldap-verification.emailPresent.failure.title");
        getBuilder().message("net.brilara.snotify.pgp-ldap-verification.emailPresent.failure.message", location);
        build();
    }

    /**
     * This is a GUI function which informs the user about a successful connection test. This is just there to actually show the user that something happened
     * internally
     *
     * @param location
     *            URL of the server we wanted to check various configurations against
     */
    private void connectionSuccess(final String location) {
        getBuilder().success();
        getBuilder().subTitle("net.brilara.snotify.pgp-ldap-verification.connect.success.title");
        getBuilder().message("net.brilara.snotify.pgp-ldap-verification.connect.success.message", location);
        build();
    }

    /**
     * This is a GUI function which informs the user about a problem which occurred during the connection test
     *
     * @param location
     *            URL of the server we wanted to check various configurations against
     * @param e
     *            Exception which occurred during the connection test
     */
    private void connectionError(final String location, final Exception e) {
        getBuilder().error();
        getBuilder().subTitle("net.brilara.snotify.pgp-ldap-verification.connect.exception.title");
        getBuilder().message("net.brilara.snotify.pgp-ldap-verification.connect.exception.message", location, e.getClass().getSimpleName(), e.getLocalizedMessage());
        build();
    }

    /**
     * This is a GUI function which informs the user about a successful email verification against the key server.
     *
     * @param email
     *            Found email
     */
    private void emailFound(final String email) {
        // This is the only place that turns key reporting on, and the key passed to verifyKey()
        // for info type 100 depends on it.
        setReportKey(true);
        getBuilder().success();
        getBuilder().subTitle("net.brilara.snotify.pgp-ldap-verification.checkEmail.success.title");
        getBuilder().message("net.brilara.snotify.pgp-ldap-verification.checkEmail.success.message", email);
        build();
    }

    /**
     * This is a GUI function which informs the user that no key for an email address could be found in the given key server.
     *
     * @param email
     *            Email which was searched for
     */
    private void emailNotFound(final String email) {
        getBuilder().warning();
        getBuilder().subTitle("net.brilara.snotify.pgp-ldap-verification.checkEmail.failure.title");
        getBuilder().message("net.brilara.snotify.pgp-ldap-verification.checkEmail.failure.message", email);
        build();
    }

    /**
     * GUI function to show server infos
     *
     * @param server
     *            Server name string retrieved from lookup
     */
    private void serverInfo(final String server) {
        getBuilder().success();
        getBuilder().subTitle("net.brilara.snotify.pgp-ldap-verification.keyServerInfo.success.title");
        getBuilder().message("net.brilara.snotify.pgp-ldap-verification.keyServerInfo.success.message", server);
        build();
    }

    /**
     * This is a GUI function which informs the user that we couldn't fetch any information from the key server. This isn't reported as an error, but the user
     * is still informed about it
     */
    private void serverInfoNotAvailable() {
        // The message below is still shown with error styling. Error reporting is switched off
        // first so a missing server info does not count as a failed verification.
        setReportError(false);
        getBuilder().error();
        getBuilder().subTitle("net.brilara.snotify.pgp-ldap-verification.keyServerInfo.failure.title");
        getBuilder().message("net.brilara.snotify.pgp-ldap-verification.keyServerInfo.failure.message");
        build();
    }

    /**
     * This worker function just validates the current LDAP URL.
     *
     * @return True, if the LDAP URL is considered valid
     */
    private boolean validateLdapUrl() {
        log.debug("Verifying PGP LDAP location: {}", connector.getLdapUrl());

        boolean success = false;
        try {
            // The URI is built from the connector's URL, so a null URL fails here and lands in the
            // catch block below. It is reported there like a malformed URL.
            final URI uri = new URI(connector.getLdapUrl());

            /* Check for correct value and set success, if ok */
            if (StringUtils.isEmpty(uri.getScheme())) {
                getBuilder().error();
                getBuilder().subTitle("net.brilara.snotify.pgp-ldap-verification.validUrl.missingScheme.title");
                getBuilder().message("net.brilara.snotify.pgp-ldap-verification.validUrl.missingScheme.message", connector.getLdapUrl());
                build();
            } else if (StringUtils.isEmpty(uri.getHost())) {
                getBuilder().error();
                getBuilder().subTitle("net.brilara.snotify.pgp-ldap-verification.validUrl.missingHost.title");
                getBuilder().message("net.brilara.snotify.pgp-ldap-verification.validUrl.missingHost.message", connector.getLdapUrl());
                build();
            } else {
                getBuilder().success();
                getBuilder().subTitle("net.brilara.snotify.pgp-ldap-verification.validUrl.success.title");
                getBuilder().message("net.brilara.snotify.pgp-ldap-verification.validUrl.success.message", connector.getLdapUrl());
                build();
                // Only this branch sets success, so any other outcome ends doVerify() after the
                // message is built.
                success = true;
            }

        } catch (final Exception e) {
            log.debug("Key server location is not a valid URL: " + connector.getLdapUrl(), e);

            getBuilder().error();
            getBuilder().subTitle("net.brilara.snotify.pgp-ldap-verification.validUrl.exception.title");
            getBuilder().message("net.brilara.snotify.pgp-ldap-verification.validUrl.exception.message", connector.getLdapUrl(), e.getClass().getSimpleName(),
                    e.getLocalizedMessage());
            build();
        }

        return success;
    }

    /**
     * @return Email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email
     *            the email to set
     */
    public void setEmail(final String email) {
        // The email is read when doVerify() runs, so it has to be set before verification starts
        // for it to be checked against the key server.
        this.email = email;
    }
}
