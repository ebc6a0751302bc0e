/*
 * Admin page on AdminSettingsServlet named "installation-guide", overriding getGetStartedLink to
 * return null.
 */
package net.brilara.snotify.bitbucket.gui.servlet;

/**
 * Servlet for the installation guide page.
 *
 */
public class InstallationGuideServlet extends AdminSettingsServlet {

    private static final long serialVersionUID = 5419907134516176247L;

    public InstallationGuideServlet() {
        super("installation-guide");
    }

    @Override
    public String getGetStartedLink() {
        return null;
    }
}
