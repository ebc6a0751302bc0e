/*
 * A Jira web action for the installation guide page, whose default and success commands both
 * render the "success" view.
 */
package net.brilara.snotify.jira.gui.webwork;

import com.atlassian.jira.web.action.JiraWebActionSupport;

public class SnotifyInstallationGuideAction extends JiraWebActionSupport {

  private static final long serialVersionUID = 7236836430568902477L;

  public String doSuccess() {
    return "success";
  }

  /**
   * Delegates so the default entry point shares the success command's result.
   */
  public String doDefault() throws Exception {
    return doSuccess();
  }
  
}
