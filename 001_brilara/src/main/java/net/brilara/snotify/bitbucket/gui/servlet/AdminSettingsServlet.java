/*
 * Base servlet for admin pages. It puts each request behind Bitbucket web sudo and a system-admin
 * permission check, and exposes install-state data to the admin template. Callers wrap their work
 * in a WebSudoRunnable. webSudo first registers the request with WebSudoManager, then redirects
 * non-admins to login, and otherwise runs the code. A WebSudoSessionException becomes either
 * web-sudo enforcement (webSudoProceed) or a 403 (webSudoForbidden). The remaining getters read
 * flags and version strings from the shared app properties.
 */
package net.brilara.snotify.bitbucket.gui.servlet;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brilara.cryptography.version.NormalizedVersion;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.gui.templates.IAdminTemplate;

/**
 * Base for all servlets, which are used by admins for configuration
 * purposes
 */
public class AdminSettingsServlet extends SnotifyServlet implements IAdminTemplate {
    private static final long serialVersionUID = 5110928046349591724L;

    @Inject
    @ComponentImport
    private ApplicationPropertiesService appPropService;

    @Inject
    @ComponentImport
    private PermissionService permissionService;

    @Inject
    @ComponentImport
    private WebSudoManager webSudoManager;

    /**
     * Basic constructor to provide base information to super class
     *
     * @param templateFolder folder containing plugin templates
     */
    public AdminSettingsServlet(String templateFolder) {
        super(templateFolder);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // super.doGet inside the lambda is the parent servlet's rendering, so the page is produced
        // only after the web-sudo and admin checks pass.
        webSudoProceed(() -> super.doGet(req, resp), req, resp);
    }

    /**
     * A dedicated interface is needed because Runnable cannot throw the checked IOException and
     * ServletException that servlet work raises.
     */
    @FunctionalInterface
    public interface WebSudoRunnable {
        void run() throws IOException, ServletException;
    }

    protected void webSudoProceed(WebSudoRunnable code, HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {
        try {
            webSudo(code, req, resp);
        } catch (WebSudoSessionException e) {
            // Without an active web-sudo session, the code is not run and WebSudoManager takes
            // over the response to demand re-authentication.
            webSudoManager.enforceWebSudoProtection(req, resp);
        }
    }

    protected void webSudoForbidden(WebSudoRunnable code, HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {
        try {
            webSudo(code, req, resp);
        } catch (WebSudoSessionException e) {
            // Same checks as webSudoProceed, but a missing web-sudo session ends with a plain 403
            // and no re-authentication prompt.
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    private void webSudo(WebSudoRunnable code, HttpServletRequest req, HttpServletResponse resp)
            throws WebSudoSessionException, IOException, ServletException {
        // This must come before code.run: it is the call that throws WebSudoSessionException,
        // which stops the code before anything executes.
        webSudoManager.willExecuteWebSudoRequest(req);

        // A non-admin gets a redirect rather than an exception, so neither the 403 path nor the
        // enforcement path is taken.
        if (!hasAdminRights()) {
            redirectLogin(req, resp);
            return;
        }

        code.run();
    }

    @Override
    protected void redirectLogin(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // Only the servlet path goes into next, not path info or the query string. For context
        // "/bb" and servlet path "/plugins/servlet/x", the result is
        // "/bb/login?next=/plugins/servlet/x&permission=admin", possibly with a session id added
        // by encodeRedirectURL.
        String redirect = resp.encodeRedirectURL(req.getContextPath() + "/login?next=" + req.getServletPath()
                + "&permission=admin");
        resp.sendRedirect(redirect);
    }

    /**
     * @return true if the current user has administrator rights
     */
    public boolean hasAdminRights() {
        // Checks SYS_ADMIN, the global system-admin permission, through PermissionService for the
        // current request's user.
        return permissionService.hasGlobalPermission(Permission.SYS_ADMIN);
    }

    @Override
    public String getGetStartedLink() {
        String baseUrl = appPropService.getBaseUrl().toString();
        return baseUrl + "/plugins/servlet/snotify/installation-guide";
    }

    @Override
    public boolean isMailerLibPresent() {
        // This reads the same MAILER_VERSION key that BitbucketMailerVersion waits for, so the
        // mailer counts as present only after that detection has stored a value.
        return getMailerVersion() != null;
    }

    @Override
    public boolean isVersionMatch() {
        // Outside dev mode the interface's default comparison decides; in dev mode the GUI and
        // mailer version strings are normalized and must be equal.
        if (!getAppProps().getBoolean(EProperty.DEV_MODE)) {
            return IAdminTemplate.super.isVersionMatch();
        }

        NormalizedVersion guiVersion = new NormalizedVersion(getGuiVersion());
        NormalizedVersion mailerVersion = new NormalizedVersion(getMailerVersion());
        return guiVersion.equals(mailerVersion);
    }

    @Override
    public boolean isMailServerPresent() {
        // A mail server counts as present exactly when Bitbucket returns a non-null mail host
        // configuration.
        return appPropService.getMailHostConfiguration() != null;
    }

    @Override
    public String getGuiVersion() {
        return getAppProps().getString(EProperty.GUI_VERSION);
    }

    @Override
    public String getMailerVersion() {
        return getAppProps().getString(EProperty.MAILER_VERSION);
    }

    @Override
    public boolean isDisabled() {
        return getAppProps().getBoolean(EProperty.DISABLE_SNOTIFY);
    }

    @Override
    public boolean isFrozen() {
        return getAppProps().getBoolean(EProperty.FREEZE_SNOTIFY);
    }

    public boolean isLiteMode() {
        return getAppProps().getBoolean(EProperty.LITE_MODE);
    }
}
