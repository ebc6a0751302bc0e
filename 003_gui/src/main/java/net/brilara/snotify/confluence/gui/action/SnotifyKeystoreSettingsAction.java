/*
 * Admin page action for the keystore location and the certificate location priority. doInput fills
 * the form from the global settings, and doSubmit reads location and priority from the request.
 * doSubmit then verifies the keystore when the Verify button was pressed and stores the values
 * otherwise. Verification leaves a message and a flag that the view getters turn into visibility
 * values, and it always returns to the input view. Both entry points refuse with "error" unless
 * the current user is a system administrator.
 */
package net.brilara.snotify.confluence.gui.action;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import net.brilara.snotify.confluence.gui.Mailer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnotifyKeystoreSettingsAction extends ConfluenceActionSupport {

    private static final long serialVersionUID = -3672832928332627619L;

    private static final String HIDDEN = "hidden";

    private static final String CHECKBOX_CHECKED = "checked=\"checked\"";

    private static final String PRIORITY_PARAM = "priority";
    private static final String LOCATION_PARAM = "keystore";
    private static final String PASSWORD_PARAM = "password";

    private static final String UPDATE_PARAM = "update";
    private static final String VERIFY_BUTTON_PARAM = "Verify";

    private static final Logger log = LoggerFactory.getLogger(SnotifyKeystoreSettingsAction.class);

    /**
     * Looked up through ComponentLocator when the action is created, rather than injected.
     */
    private final BandanaManager settings = ComponentLocator.getComponent(BandanaManager.class);

    /**
     * Filled either from request parameters by readParams or from stored settings by readProps;
     * the getters map null to "".
     */
    private String location;
    private String password;
    private String priority;

    /**
     * Results of the last verification: a null message together with showVerified true means the
     * keystore loaded.
     */
    private String verifyErrorMessage;
    private boolean showVerified;

    public String doInput() {

        if (!ComponentLocator.getComponent(PermissionManager.class).isSystemAdministrator(getAuthenticatedUser())) {
            ConfluenceUser user = getAuthenticatedUser();
            log.warn("Unauthorized access to submit global S/Notify values from user: {}", user != null ? user.getFullName() : "<Unknown User>");
            return "error";
        }

        // Stored values are read only while location is still null, so a location already set on
        // the action is kept.
        if (location == null) {
            readProps();
        }

        return INPUT;
    }


    public String doSubmit() {

        if (!ComponentLocator.getComponent(PermissionManager.class).isSystemAdministrator(getAuthenticatedUser())) {
            ConfluenceUser user = getAuthenticatedUser();
            log.warn("Unauthorized access to submit global S/Notify values from user: {}", user != null ? user.getFullName() : "<Unknown User>");
            return "error";
        }

        readParams();

        // The mere presence of the Verify parameter, whatever its value, selects verification, and
        // verification never stores anything.
        if (getCurrentRequest().getParameter(VERIFY_BUTTON_PARAM) != null) {
            return verifySettings();
        } else {
            return storeSettings();
        }
    }

    private String storeSettings() {
        storeProps();

        return "success";
    }

    private String verifySettings() {
        I18NBean i18n = getI18n();

        String errorMessage = null;

        // A missing or empty location is reported before any file access is attempted.
        if (location == null || location.isEmpty()) {
            errorMessage = i18n.getText("snotify-keystore-settings-webwork.input.error.emptyLocation");
        } else {
            try {
                // Opens the file as a BKS keystore with a null password; only whether loading
                // throws matters, and the loaded keystore is discarded.
                loadKeyStore(location, null);
            } catch (KeyStoreException | NoSuchAlgorithmException e) {
                errorMessage = i18n.getText("snotify-keystore-settings-webwork.input.error.keystore", new Object[]{escape(e.getLocalizedMessage())});
                log.info("Error during verification of keystore. Error message: " + e.getMessage(), e);
            } catch (CertificateException e) {
                errorMessage = i18n.getText("snotify-keystore-settings-webwork.input.error.certificate", new Object[]{escape(e.getLocalizedMessage())});
                log.info("Error during verification of keystore. Error message: " + e.getMessage(), e);
            } catch (IOException e) {

                // An IOException can come from a missing file or from bad content: a readable
                // file, or an unrecoverable-key cause, gives the password message, while an
                // unreadable or missing path gives the location message with the escaped exception
                // text.
                boolean properLocation = false;

                try {
                    properLocation = new File(location).canRead();
                } catch (SecurityException ignore) {
                    log.info("Can not access keystore location: " + location, ignore);
                }

                if (properLocation || e.getCause() instanceof UnrecoverableKeyException) {
                    errorMessage = i18n.getText("snotify-keystore-settings-webwork.input.error.password");
                } else {
                    errorMessage = i18n.getText("snotify-keystore-settings-webwork.input.error.location", new Object[]{escape(e.getLocalizedMessage())});
                }

                log.info("Error during verification of keystore. Error message: " + e.getMessage(), e);
            }
        }

        // Deriving showVerified from the message means one verification shows either the success
        // notice or the error, never both.
        verifyErrorMessage = errorMessage;
        showVerified = verifyErrorMessage == null;

        return INPUT;
    }

    // exception messages may contain the submitted location and are rendered unescaped
    private static String escape(String text) {
        return text == null ? null : HtmlUtil.htmlEncode(text);
    }

    private KeyStore loadKeyStore(String location, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
            IOException {
        // Mailer.getProvider registers the Bouncy Castle provider if it is absent, so getInstance
        // can find the BKS type.
        Provider provider = Mailer.getProvider();
        KeyStore ks = KeyStore.getInstance(Mailer.BOUNCY_CASTLE_KEYSTORE_TYPE, provider);

        // try-with-resources closes the file stream even when load throws.
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(location))) {
            ks.load(in, password == null ? null : password.toCharArray());
        }

        return ks;
    }

    public String getHideUpdateInfo() {
        String updateParam = getCurrentRequest().getParameter(UPDATE_PARAM);
        boolean update = Boolean.parseBoolean(updateParam);

        return update ? "" : HIDDEN;
    }


    /**
     * Hidden until a verification has succeeded within this action instance.
     */
    public String getHideVerifyInfo() {
        return showVerified ? "" : HIDDEN;
    }


    public String getHideVerifyError() {
        // Relies on the getter's null-to-"" mapping, so no message means "hidden".
        return getVerificationErrorMessage().isEmpty() ? HIDDEN : "";
    }


    /**
     * The localized text is emitted as is; only the exception text placed into it has been
     * HTML-encoded.
     */
    @HtmlSafe
    public String getVerificationErrorMessage() {
        return verifyErrorMessage == null ? "" : verifyErrorMessage;
    }


    public String getKeystoreLocation() {
        return location == null ? "" : location;
    }

    public String getKeystorePassword() {
        return password == null ? "" : password;
    }

    /**
     * A non-empty stored or submitted priority is matched against id ignoring case, for example
     * "A" with "a"; a null or empty priority uses defaultChecked.
     */
    public String getChecked(String id, boolean defaultChecked) {

        boolean checked = priority != null && !priority.isEmpty() ? priority.equalsIgnoreCase(id) : defaultChecked;

        return checked ? CHECKBOX_CHECKED : "";
    }

    /**
     * Only location and priority come from the request; password keeps whatever value the action
     * already had.
     */
    private void readParams() {
        location = getCurrentRequest().getParameter(LOCATION_PARAM);
        priority = getCurrentRequest().getParameter(PRIORITY_PARAM);
    }

    /**
     * The values are written as read from the request, including null for a missing parameter.
     */
    private void storeProps() {
        settings.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, Mailer.KEYSTORE_LOCATION_PROP, location);
        settings.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, Mailer.CERTIFICATE_LOCATION_PRIORITY_PROP, priority);
    }

    /**
     * The casts require each stored value to be a String or null.
     */
    private void readProps() {
        location = (String) settings.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, Mailer.KEYSTORE_LOCATION_PROP);
        password = (String) settings.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, Mailer.KEYSTORE_PASSWORD_PROP);
        priority = (String) settings.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, Mailer.CERTIFICATE_LOCATION_PRIORITY_PROP);
    }

}
