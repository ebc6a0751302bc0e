/*
 * Admin page action that stores how S/Notify handles encryption failures. doInput and doSubmit
 * each refuse with "error" unless the current user is a system administrator. doSubmit copies the
 * encryptionFailure request parameter into the global settings under Mailer's key. The view
 * getters then read that value back to check the right box and decide whether the update notice is
 * shown.
 */
package net.brilara.snotify.confluence.gui.action;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.component.ComponentLocator;

import net.brilara.snotify.confluence.gui.Mailer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnotifyGlobalSettingsAction extends ConfluenceActionSupport {

    private static final long serialVersionUID = -3639412912780907286L;

    private static final String HIDDEN = "hidden";

    private static final String CHECKBOX_CHECKED = "checked=\"checked\"";

    private static final String ENCRYPTION_FAILURE_PARAM = "encryptionFailure";
    private static final String UPDATE_PARAM = "update";

    private static final Logger log = LoggerFactory.getLogger(SnotifyGlobalSettingsAction.class);

    /**
     * The settings store is looked up through ComponentLocator when the action is created, rather
     * than being injected.
     */
    private final BandanaManager settings = ComponentLocator.getComponent(BandanaManager.class);

    public String doInput() {

        // Each entry point checks permission on its own, because either can be requested directly.
        if (!ComponentLocator.getComponent(PermissionManager.class).isSystemAdministrator(getAuthenticatedUser())) {
            ConfluenceUser user = getAuthenticatedUser();
            log.warn("Unauthorized access to submit global S/Notify values from user: {}", user != null ? user.getFullName() : "<Unknown User>");
            return "error";
        }

        return INPUT;
    }


    public String doSubmit() {

        if (!ComponentLocator.getComponent(PermissionManager.class).isSystemAdministrator(getAuthenticatedUser())) {
            ConfluenceUser user = getAuthenticatedUser();
            log.warn("Unauthorized access to submit global S/Notify values from user: {}", user != null ? user.getFullName() : "<Unknown User>");
            return "error";
        }

        // The parameter is stored exactly as received, which is null when the request lacks it.
        String encryptionFailure = getCurrentRequest().getParameter(ENCRYPTION_FAILURE_PARAM);

        setStringValue(Mailer.EMAIL_ENCRYPTION_FAILURE_PROP, encryptionFailure);


        return SUCCESS;
    }

    /**
     * Returns the checked attribute when the stored value equals id ignoring case, for example
     * stored "X" with id "x"; when nothing is stored, defaultChecked decides.
     */
    public String getChecked(String id, boolean defaultChecked) {

        String prop = this.getStringValue(Mailer.EMAIL_ENCRYPTION_FAILURE_PROP);

        boolean checked = prop == null ? defaultChecked : prop.equalsIgnoreCase(id);

        return checked ? CHECKBOX_CHECKED : "";
    }

    /**
     * Only a parameter reading "true", in any case, shows the update notice; a missing or other
     * value returns "hidden".
     */
    public String getHideUpdateInfo() {
        String updateParam = getCurrentRequest().getParameter(UPDATE_PARAM);
        boolean update = Boolean.parseBoolean(updateParam);

        return update ? "" : HIDDEN;
    }

    private void setStringValue(String key, String value) {
        settings.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key, value);
    }

    private String getStringValue(String key) {
        return (String) settings.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
    }

}
