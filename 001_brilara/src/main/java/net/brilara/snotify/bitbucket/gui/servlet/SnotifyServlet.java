/*
 * Base servlet that renders templates from one page folder and supplies shared services. Its
 * render data always carries the servlet itself under "action", the current user, and a
 * per-session XSRF token that templates submit back as atl_token and hasMatchingXsrfToken
 * compares. Template paths are built from the folder given to the constructor, and all rendering
 * goes through render, which sets the HTML content type before writing. Services are injected into
 * fields, so they can be used only after injection, not in the constructor.
 */
package net.brilara.snotify.bitbucket.gui.servlet;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.security.random.DefaultSecureTokenGenerator;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.bitbucket.common.BitbucketUser;
import net.brilara.snotify.bitbucket.common.SnotifyI18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Superclass of all snotify servlets.
 *
 */
public class SnotifyServlet extends HttpServlet {

    private static final long serialVersionUID = 4969772691968738843L;
    private static final String SERVLET_KEY = "action";
    private static final String USER_KEY = "user";
    private static final String XSRF_TOKEN_KEY = "xsrfToken";
    /**
     * Session attribute holding the token; XSRF_TOKEN_PARAM_NAME is the request parameter it is
     * compared against.
     */
    private static final String XSRF_TOKEN_SESSION_KEY = "atlassian.xsrf.token";
    private static final String XSRF_TOKEN_PARAM_NAME = "atl_token";
    protected static final String SHOW_UPDATED_KEY = "showUpdated";
    protected static final String ERROR_MSG_KEY = "errorMessageHtml";
    protected static final String VALUE_HANDLER_PROVIDER_KEY = "valueHandlerProvider";

    @Inject
    @ComponentImport
    private AuthenticationContext authContext;

    @Inject
    @ComponentImport
    private TemplateRenderer templateRenderer;

    @Inject
    @ComponentImport
    private I18nResolver i18nResolver;

    @Inject
    @ComponentImport
    private ApplicationPropertiesService appPropService;

    @Inject
    private ISnotifyAppProperties appProps;

    private final String templateFolder;
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The folder must also be non-empty, since createTemplatePath reads its first and last
     * characters.
     */
    public SnotifyServlet(final String templateFolder) {
        this.templateFolder = templateFolder;
        if (templateFolder == null) {
            throw new IllegalArgumentException("Template Folder must not be null.");
        }
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // Subclasses that override doGet without calling super, as the two settings servlets here
        // do, skip this login redirect.
        if (!isAuthenticated()) {
            redirectLogin(req, resp);
            return;
        }
        renderInput(resp, createRendererData(req));
    }

    protected void redirectLogin(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        // For context path "/ctx" and servlet path "/s" this gives "/ctx/login?next=/s". Only the
        // servlet path is kept, so path info and the query string are dropped.
        final String redirect = resp.encodeRedirectURL(req.getContextPath() + "/login?next=" + req.getServletPath());
        resp.sendRedirect(redirect);
    }

    protected Map<String, Object> createRendererData(final HttpServletRequest req) {
        return createBaseRendererData(req);
    }

    /**
     * Uses the base data rather than the overridable createRendererData, so subclass additions
     * such as group lookups are not run for the XSRF error page.
     */
    private Map<String, Object> createXsrfRendererData(final HttpServletRequest req) {
        return createBaseRendererData(req);
    }

    private Map<String, Object> createBaseRendererData(final HttpServletRequest req) {
        final Map<String, Object> map = new HashMap<>();
        map.put(SERVLET_KEY, this);
        map.put(USER_KEY, getUser());
        map.put(XSRF_TOKEN_KEY, getXsrfToken(req.getSession()));
        return map;
    }

    protected String getXsrfToken(final HttpSession session) {
        // Callers pass req.getSession(), which creates a session if none exists, so each visitor
        // gets a token on first render and keeps it for the session.
        String token = (String) session.getAttribute(XSRF_TOKEN_SESSION_KEY);
        if (token == null) {
            getLog().info("No XSRF token found in session. Creating new one.");
            token = DefaultSecureTokenGenerator.getInstance().generateToken();
            session.setAttribute(XSRF_TOKEN_SESSION_KEY, token);
        }
        return token;
    }

    /**
     * Joins "templates/servlets", the folder and the base, adding a slash only where the folder
     * lacks one, then "-suffix" and ".vm". For example folder "abc", base "error" and suffix
     * "xsrf" give "templates/servlets/abc/error-xsrf.vm", and folder "/abc/" gives the same.
     */
    protected String createTemplatePath(final String templateBase, final String templateSuffix) {
        final StringBuilder builder = new StringBuilder(100);
        builder.append("templates/servlets");
        if (templateFolder.charAt(0) != '/') {
            builder.append('/');
        }
        builder.append(templateFolder);
        if (templateFolder.charAt(templateFolder.length() - 1) != '/') {
            builder.append('/');
        }
        builder.append(templateBase);
        if (templateSuffix != null) {
            builder.append('-');
            builder.append(templateSuffix);
        }
        builder.append(".vm");
        return builder.toString();
    }

    protected void renderInput(final HttpServletResponse resp, final Map<String, Object> data) throws IOException, RenderingException {
        renderInput(resp, null, data);
    }

    protected void renderInput(final HttpServletResponse resp, final String templateSuffix, final Map<String, Object> data) throws IOException, RenderingException {
        render(resp, createTemplatePath("input", templateSuffix), data);
    }

    protected void renderError(final HttpServletResponse resp, final Map<String, Object> data) throws IOException, RenderingException {
        renderError(resp, null, data);
    }

    protected void renderError(final HttpServletResponse resp, final String templateSuffix, final Map<String, Object> data) throws IOException, RenderingException {
        render(resp, createTemplatePath("error", templateSuffix), data);
    }

    protected void renderXsrfError(final HttpServletRequest req, final HttpServletResponse resp) throws IOException, RenderingException {
        renderError(resp, "xsrf", createXsrfRendererData(req));
    }

    protected void render(final HttpServletResponse resp, final String templatePath, final Map<String, Object> data) throws IOException, RenderingException {
        // The content type with its charset is set before getWriter so the writer encodes in
        // UTF-8.
        resp.setContentType("text/html;charset=UTF-8");
        templateRenderer.render(templatePath, data, resp.getWriter());
    }

    /**
     * Returns null when no user is logged in; templates then receive that null under "user".
     */
    public BitbucketUser getUser() {
        final ApplicationUser authUser = authContext.getCurrentUser();
        if (authUser != null) {
            return new BitbucketUser(authUser);
        }
        return null;
    }

    public boolean isAuthenticated() {
        return authContext.isAuthenticated();
    }

    public boolean hasMatchingXsrfToken(final HttpServletRequest req) {
        // The session token is never null here, so a missing atl_token parameter simply compares
        // unequal and fails. If the session had no token yet, a new one is created and the check
        // fails.
        return getXsrfToken(req.getSession()).equals(req.getParameter(XSRF_TOKEN_PARAM_NAME));
    }

    public ISnotifyAppProperties getAppProps() {
        return appProps;
    }

    public ISnotifyI18n getI18n() {
        // Builds a new SnotifyI18n on every call using the application's locale, not the
        // request's.
        return new SnotifyI18n(i18nResolver, appPropService.getLocale());
    }

    protected Logger getLog() {
        return log;
    }
}
