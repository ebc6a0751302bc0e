/*
 * Admin page for the server's private S/MIME and PGP key stores, whose locations and passwords are
 * held by input and password handlers over the app properties. GET shows the stored values and
 * opens the tab chosen by the configured encryption type priority. POST checks the XSRF token,
 * receives the form, picks the tab from the activeTab parameter and resets the private-key expiry
 * timestamp. It then branches on which button parameter is present: Update stores, Verify settings
 * checks the submitted key stores against the server's outgoing email address and renders HTML
 * results, and Clear-Cache only flags the page.
 */
package net.brilara.snotify.bitbucket.gui.servlet;

import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.sal.api.component.ComponentLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.gui.keysource.verification.VerificationStatus;
import net.brilara.snotify.atlassian.gui.keysource.verification.VerificationStatusDisplay;
import net.brilara.snotify.atlassian.gui.keysource.verification.pgp.PgpPrivateKeyStoreVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.smime.SmimeKeyStoreVerification;
import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandlerProvider;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.InputHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.PasswordHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.provider.ValueHandlerContainer;

import org.apache.commons.lang3.StringUtils;

public class ServerKeyStoreSettingsServlet extends AdminSettingsServlet {

    private static final long serialVersionUID = -8841591939711164411L;
    private static final String SMIME_PRIVATE_KEYSTORE_LOCATION_ID = "smimePrivateKeystoreLocation";
    private static final String SMIME_PRIVATE_KEYSTORE_PASSWORD_ID = "smimePrivateKeystorePassword";
    private static final String PGP_PRIVATE_KEYSTORE_LOCATION_ID = "pgpPrivateKeystoreLocation";
    private static final String PGP_PRIVATE_KEY_PASSWORD_ID = "pgpPrivateKeyPassword";
    private static final String ACTIVE_TAB_PARAM = "activeTab";
    /**
     * These three are request parameter names whose presence, not value, selects the POST action,
     * so they must match the button names the template submits.
     */
    private static final String VERIFY_BUTTON_PARAM = "Verify settings";
    private static final String CLEAR_CACHE_BUTTON_PARAM = "Clear-Cache";
    private static final String SUBMIT_BUTTON_PARAM = "Update";
    private static final String DISPLAYED_TAB_KEY = "displayedTab";
    private static final String VERIFY_MESSAGE_KEY = "verifyMessageHtml";
    private static final String EXPIRE_KEYS_KEY = "expireKeys";

    public ServerKeyStoreSettingsServlet() {
        super("server-key-store-settings");
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        webSudoProceed(() -> {
            final Map<String, Object> renderData = createRendererData(req);
            final ValueHandlerContainer container = createValueHandlerProvider();
            container.read();
            renderData.put(VALUE_HANDLER_PROVIDER_KEY, container);
            // Passing null makes getActiveTab fall back to the configured encryption type
            // priority.
            renderData.put(DISPLAYED_TAB_KEY, getActiveTab(null));
            renderInput(resp, renderData);
        }, req, resp);
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        if (!hasMatchingXsrfToken(req)) {
            renderXsrfError(req, resp);
            return;
        }

        webSudoProceed(() -> {
            final Map<String, Object> renderData = createRendererData(req);
            final ValueHandlerContainer container = createValueHandlerProvider();
            container.receive(req);
            renderData.put(VALUE_HANDLER_PROVIDER_KEY, container);
            // A blank activeTab becomes null, so the priority decides; an unknown name becomes
            // SMIME.
            renderData.put(DISPLAYED_TAB_KEY, getActiveTab(getCryptoTypeSafe(req.getParameter(ACTIVE_TAB_PARAM))));

            // Runs before the button check, so every POST that passes the XSRF check sets a new
            // EXPIRE_KEYS_PRIVATE_TIMESTAMP, including one answered with 400.
            clearCache();

            // The buttons are checked in this order, so a request carrying both Update and Verify
            // settings stores and does not verify. Only Update calls store; Verify settings and
            // Clear-Cache render the received values without saving them.
            if (req.getParameter(SUBMIT_BUTTON_PARAM) != null) {
                renderData.put(SHOW_UPDATED_KEY, true);
                storeSettings(container);
                renderInput(resp, renderData);

            } else if (req.getParameter(VERIFY_BUTTON_PARAM) != null) {
                renderData.put(VERIFY_MESSAGE_KEY, verifySettings(container));
                renderInput(resp, renderData);

            } else if (req.getParameter(CLEAR_CACHE_BUTTON_PARAM) != null) {
                renderData.put(EXPIRE_KEYS_KEY, true);
                renderInput(resp, renderData);

            } else {
                // No known button parameter is present, so the reply is 400 with no page.
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        }, req, resp);
    }

    private void storeSettings(final ValueHandlerContainer container) {
        container.store();
    }

    /**
     * Works from the values received into the container rather than the stored ones, so unsaved
     * form input can be checked. Each store is verified only if its location is non-blank, and its
     * password array is cleared right after that store's check. The result is the joined HTML of
     * every VerificationStatus, or an empty string when neither location is set.
     */
    private String verifySettings(final IValueHandlerProvider provider) {
        final List<String> emails = getEmails();
        getLog().debug("Verifying settings with email(s): {}", emails);

        final List<VerificationStatus> statusList = new ArrayList<>();
        final String smimeKeyStoreLocation = (String) provider.getValue(SMIME_PRIVATE_KEYSTORE_LOCATION_ID);
        if (StringUtils.isNotBlank(smimeKeyStoreLocation)) {
            final char[] password = (char[]) provider.getValue(SMIME_PRIVATE_KEYSTORE_PASSWORD_ID);
            statusList.addAll(verifySmimePrivateKeystore(smimeKeyStoreLocation, password, emails));
            SecurityUtil.clearPassword(password);
        }

        final String pgpKeyStoreLocation = (String) provider.getValue(PGP_PRIVATE_KEYSTORE_LOCATION_ID);
        if (StringUtils.isNotBlank(pgpKeyStoreLocation)) {
            final char[] password = (char[]) provider.getValue(PGP_PRIVATE_KEY_PASSWORD_ID);
            statusList.addAll(verifyPgpPrivateKeystore(pgpKeyStoreLocation, password, emails));
            SecurityUtil.clearPassword(password);
        }

        // Reserves 512 chars per status as initial capacity; for example 3 statuses reserve 1536,
        // and zero statuses give an empty builder.
        final StringBuilder builder = new StringBuilder(512 * statusList.size());
        for (final VerificationStatus status : statusList) {
            builder.append(VerificationStatusDisplay.getHtml(status));
        }
        return builder.toString();
    }

    private List<VerificationStatus> verifySmimePrivateKeystore(final String keyStoreLocation, final char[] password,
            final List<String> emails) {
        getLog().info("Verifying S/MIME private key store at location: {}", keyStoreLocation);
        final ISnotifyI18n i18n = getI18n();
        // Opened as a PKCS12 store, and the same password serves for both the store and the
        // private key inside it.
        final SmimeKeyStoreVerification verification = new SmimeKeyStoreVerification(keyStoreLocation, "PKCS12", i18n);
        verification.getEmails().addAll(emails);
        verification.setKeyStorePassword(password);
        verification.setKeyPassword(password);
        verification.setEnablePrivateKeyCheck(true);
        return verification.verify();
    }

    private List<VerificationStatus> verifyPgpPrivateKeystore(final String keyStoreLocation, final char[] password,
            final List<String> emails) {
        getLog().info("Verifying PGP private key store at location: {}", keyStoreLocation);
        final ISnotifyI18n i18n = getI18n();
        final PgpPrivateKeyStoreVerification verification = new PgpPrivateKeyStoreVerification(keyStoreLocation, i18n);
        verification.getEmails().addAll(emails);
        verification.setPassword(password);
        return verification.verify();
    }

    private void clearCache() {
        // Clearing the cache here means recording the current time in milliseconds under
        // EXPIRE_KEYS_PRIVATE_TIMESTAMP; no other state changes.
        getAppProps().setLong(EProperty.EXPIRE_KEYS_PRIVATE_TIMESTAMP, System.currentTimeMillis());
    }

    private EEncryptionTypePriority getTypePriority() {
        return getAppProps().getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class);
    }

    /**
     * Returns at most one address, the outgoing mail server's; with none configured the list is
     * empty and verification still runs with no emails.
     */
    private List<String> getEmails() {
        final List<String> emails = new ArrayList<>();
        final String email = getMailServerEmail();
        if (email != null) {
            emails.add(email);
        }
        return emails;
    }

    private String getMailServerEmail() {
        final ApplicationPropertiesService service = ComponentLocator.getComponent(ApplicationPropertiesService.class);
        final String email = service.getServerEmailAddress();
        getLog().debug("Email address configured for outgoing mail server: <{}>", email);
        return email;
    }

    private ValueHandlerContainer createValueHandlerProvider() {
        final ValueHandlerContainer container = new ValueHandlerContainer();
        container.add(new InputHandler(SMIME_PRIVATE_KEYSTORE_LOCATION_ID, getAppProps(), EProperty.PRIVATE_SMIME_KEYSTORE_LOCATION));
        // The cast requires getAppProps() to return an ASnotifyAppProperties; any other
        // ISnotifyAppProperties implementation would throw ClassCastException here.
        container.add(new PasswordHandler(SMIME_PRIVATE_KEYSTORE_PASSWORD_ID, (ASnotifyAppProperties) getAppProps(),
                EProperty.PRIVATE_SMIME_KEY_PASSWORD));
        container.add(new InputHandler(PGP_PRIVATE_KEYSTORE_LOCATION_ID, getAppProps(), EProperty.PRIVATE_PGP_KEYSTORE_LOCATION));
        container.add(new PasswordHandler(PGP_PRIVATE_KEY_PASSWORD_ID, (ASnotifyAppProperties) getAppProps(), EProperty.PRIVATE_PGP_KEY_PASSWORD));
        return container;
    }

    /**
     * Public, so templates, which receive this servlet under the "action" key, can call it. An
     * explicit SMIME or PGP wins; null falls back to the priority, so for example PGP_PREFERRED
     * gives false.
     */
    public boolean isSmimeSelected(final ECryptographyType cryptoType) {
        if (cryptoType == ECryptographyType.SMIME) {
            return true;
        } else if (cryptoType == ECryptographyType.PGP) {
            return false;
        }

        // No explicit type given: fall back to the configured type priority.
        switch (getTypePriority()) {
        case SMIME_ONLY:
        case SMIME_PREFERRED:
            return true;
        case PGP_ONLY:
        case PGP_PREFERRED:
            return false;
        // A priority with no case here is logged and treated as not S/MIME.
        default:
            getLog().error("Type priority not yet implemented: {}", getTypePriority());
            return false;
        }
    }

    /**
     * Mirrors isSmimeSelected: null with SMIME_ONLY gives false, and null with PGP_ONLY gives
     * true.
     */
    public boolean isPgpSelected(final ECryptographyType cryptoType) {
        if (cryptoType == ECryptographyType.PGP) {
            return true;
        } else if (cryptoType == ECryptographyType.SMIME) {
            return false;
        }

        // No explicit type given: fall back to the configured type priority.
        switch (getTypePriority()) {
        case SMIME_ONLY:
        case SMIME_PREFERRED:
            return false;
        case PGP_ONLY:
        case PGP_PREFERRED:
            return true;
        default:
            getLog().error("Type priority not yet implemented: {}", getTypePriority());
            return false;
        }
    }

    /**
     * S/MIME is checked first, so it wins any tie; if the priority matches neither method, both
     * return false and the S/MIME tab is used after a warning.
     */
    private ECryptographyType getActiveTab(final ECryptographyType type) {
        if (isSmimeSelected(type)) {
            return ECryptographyType.SMIME;
        } else if (isPgpSelected(type)) {
            return ECryptographyType.PGP;
        }
        getLog().warn("Unknown tab selected. Defaulting to S/MIME tab.");
        return ECryptographyType.SMIME;
    }

    /**
     * Maps the activeTab parameter to a type: blank gives null and "PGP" gives PGP, while an
     * unrecognised name such as "pgp" makes valueOf throw, which is logged and gives SMIME.
     */
    private ECryptographyType getCryptoTypeSafe(final String type) {
        if (StringUtils.isBlank(type)) {
            return null;
        }

        try {
            return ECryptographyType.valueOf(type);
        } catch (final Exception e) {
            getLog().warn("Unknown cryptography type \"" + type + "\" encountered. Defaulting to S/MIME. Error message: " + e.getMessage(), e);
            return ECryptographyType.SMIME;
        }
    }
}
