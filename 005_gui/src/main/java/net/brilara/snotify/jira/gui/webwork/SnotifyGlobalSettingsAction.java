package net.brilara.snotify.jira.gui.webwork;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;

import net.brilara.snotify.jira.gui.Mailer;
import net.brilara.snotify.jira.gui.PropertiesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnotifyGlobalSettingsAction extends JiraWebActionSupport {

  /**
   * Serial Id.
   */
  private static final long serialVersionUID = -3639412912780907286L;

  /**
   * Used to hide elements from displaying
   */
  private static final String HIDDEN = "hidden";

  /**
   * Used check a checkbox
   */
  private static final String CHECKBOX_CHECKED = "checked=\"checked\"";

  /**
   * The parameter for the property controlling the behavior on encryption failures.
   */
  private static final String ENCRYPTION_FAILURE_PARAM = "encryptionFailure";

  /**
   * The parameter for the property controlling the type priority.
   */
  private static final String ENCRYPTION_TYPE_PRIORITY_PARAM = "encryptionTypePriority";

  /**
   * Slf4j Logger
   */
  private static final Logger log = LoggerFactory.getLogger(SnotifyGlobalSettingsAction.class);

  /**
   * Flag if the page is showing notifying the user, that the values were updated
   */
  private boolean showUpdated;

  /**
   * Called to show input form
   */
  public String doInput() {
    // Only global administrators may view these settings. Anyone else, including anonymous users
    // (logged as "<Unknown User>"), gets the error view.
    if (!ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser())) {
      ApplicationUser user = getLoggedInUser();
      log.warn("Unauthorized access to view global S/Notify values from user: {}", user != null ? user.getDisplayName() : "<Unknown User>");
      return"error";
    }
    return "input";
  }

  /**
   * Stores the failure behavior and type priority from the request. Only POST by an administrator
   * gets past the checks.
   */
  public String doSubmit() {
    // do checks
    if (!"POST".equals(getHttpRequest().getMethod())) {
      // redirect back to form, if not called via POST 
      log.debug("Access to submit method redirected to input method, as request method wasn't 'POST'. Used method: " 
          + getHttpRequest().getMethod());
      // Non-POST requests go through doInput, so the admin check there still applies.
      return doInput();
    }
    
    if (!ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, getLoggedInUser())) {
      ApplicationUser user = getLoggedInUser();
      log.warn("Unauthorized access to submit global S/Notify values from user: {}", user != null ? user.getDisplayName() : "<Unknown User>");
      return"error";
    }

    // process data
    // Failure Behavior
    String encryptionFailure = getHttpRequest().getParameter(ENCRYPTION_FAILURE_PARAM);
    // The value is stored exactly as sent, with no check against the known options. A missing
    // parameter passes null on to setString.
    setSetting(Mailer.ENCRYPTION_FAILURE_BEHAVIOR_PROP, encryptionFailure);

    // Type Priority
    String encryptionTypePriority = getHttpRequest().getParameter(ENCRYPTION_TYPE_PRIORITY_PARAM);
    setSetting(Mailer.ENCRYPTION_TYPE_PRIORITY_PROP, encryptionTypePriority);
    
    // Marks the "values updated" notice for display on the re-shown form.
    showUpdated = true;
    return "input";
  }

  /**
   * Gets the HTML String for the Priority option.
   * 
   * @param id The identifier
   * @param defaultChecked The default checked state
   * @return The checked="checked" string, if the priority is set.
   */
  public String getCheckedPriority(String id, boolean defaultChecked) {
    String prop = getSetting(Mailer.ENCRYPTION_TYPE_PRIORITY_PROP);
    
    // If the setting was never stored, the template's default is used. Otherwise the id is matched
    // ignoring case, so at most one stored value checks a radio.
    boolean checked = prop == null ? defaultChecked : prop.equalsIgnoreCase(id);
    return checked ? CHECKBOX_CHECKED : "";
  }

  /**
   * Gets the HTML String for the Failure option.
   * 
   * @param id The identifier
   * @param defaultChecked The default checked state
   * @return The checked="checked" string, if the failure behavior is set.
   */
  public String getCheckedFailure(String id, boolean defaultChecked) {
    String prop = getSetting(Mailer.ENCRYPTION_FAILURE_BEHAVIOR_PROP);
    
    boolean checked = prop == null ? defaultChecked : prop.equalsIgnoreCase(id);
    return checked ? CHECKBOX_CHECKED : "";
  }

  /**
   * Gets the status string to display, if the values were updated.
   * 
   * @return "hidden" if not updated, else empty String
   */
  public String getHideUpdateInfo() {
    return showUpdated ? "" : HIDDEN;
  }

  /**
   * Sets the value for a property.
   * 
   * @param property The property
   * @param value The value
   */
  private void setSetting(String property, String value) {
    PropertiesUtil.getAppProps().setString(property, value);
  }

  /**
   * Gets a String setting.
   * 
   * @param property The property
   * @return The value
   */
  private String getSetting(String property) {
    return PropertiesUtil.getAppProps().getString(property);
  }
}
