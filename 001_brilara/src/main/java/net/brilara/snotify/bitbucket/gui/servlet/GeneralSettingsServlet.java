/*
 * Renders and saves a general settings admin page. GET and POST each build a fresh
 * ValueHandlerContainer of checkbox and enum handlers, and each handler ties a form id to an
 * EProperty in the shared app properties. GET reads the handlers for display. POST first checks
 * the XSRF token, then receives the request, stores the handlers and saves the whitelist group on
 * its own. Render data adds the context path, the list of Bitbucket groups and the currently
 * stored whitelist group.
 */
package net.brilara.snotify.bitbucket.gui.servlet;

import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.sal.api.component.ComponentLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.CheckBoxHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.EnumHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.provider.ValueHandlerContainer;

import org.apache.commons.lang3.StringUtils;

public class GeneralSettingsServlet extends AdminSettingsServlet {

    private static final long serialVersionUID = -7376138474662250131L;
    /**
     * A request parameter read directly in doPost, outside the handler container; the *_ID
     * constants below are handler ids given to the container instead.
     */
    private static final String WHITELIST_USER_GROUP_PARAM = "whitelistUserGroup";
    private static final String REQUEST_CONTEXT_PATH_KEY = "reqContextPath";
    private static final String WHITELIST_USER_GROUP_SELECTED_KEY = "whitelistSelectedUserGroup";
    private static final String USER_GROUPS_KEY = "userGroups";
    private static final String ENCRYPTION_FAILURE_ID = "encryptionFailure";
    private static final String ENCRYPTION_TYPE_PRIORITY_ID = "encryptionTypePriority";
    private static final String SUBJECT_REPLACEMENT_ID = "subjectReplacement";
    private static final String SIGNING_ENABLED_ID = "signingEnabled";
    private static final String SIGNING_SMIME_OPAQUE_ID = "signingSmimeOpaque";
    private static final String ALLOW_PASSWORD_RESET_MAIL_ID = "allowPasswordResetMail";

    public GeneralSettingsServlet() {
        super("general-settings");
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // read() is called on a new container for each request, so the page shows the properties
        // as they are stored at this moment.
        webSudoProceed(() -> {
            final ValueHandlerContainer container = createValueHandlerProvider();
            container.read();

            final Map<String, Object> renderData = createRendererData(req);
            renderData.put(VALUE_HANDLER_PROVIDER_KEY, container);
            renderInput(resp, renderData);
        }, req, resp);
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // The XSRF check runs before webSudoProceed, so a missing or mismatched atl_token renders
        // the XSRF error page and nothing is received or stored.
        if (!hasMatchingXsrfToken(req)) {
            renderXsrfError(req, resp);
            return;
        }

        webSudoProceed(() -> {
            final ValueHandlerContainer container = createValueHandlerProvider();
            container.receive(req);
            container.store();

            // stripToNull turns a missing, empty or whitespace-only value into null; for example "
            // dev " becomes "dev" and "   " becomes null.
            final String whitelistUserGroup = StringUtils.stripToNull(req.getParameter(WHITELIST_USER_GROUP_PARAM));
            getAppProps().setString(EProperty.WHITELIST_USER_GROUP, whitelistUserGroup);

            // Built after both saves, so the whitelist group that createRendererData reads back is
            // the one just submitted.
            final Map<String, Object> renderData = createRendererData(req);
            renderData.put(VALUE_HANDLER_PROVIDER_KEY, container);
            renderData.put(SHOW_UPDATED_KEY, true);
            renderInput(resp, renderData);
        }, req, resp);
    }

    @Override
    protected Map<String, Object> createRendererData(final HttpServletRequest req) {
        final Map<String, Object> renderData = super.createRendererData(req);
        renderData.put(REQUEST_CONTEXT_PATH_KEY, req.getContextPath());
        // Each call queries the user service, on GET and on POST alike.
        renderData.put(USER_GROUPS_KEY, getUserGroups());
        renderData.put(WHITELIST_USER_GROUP_SELECTED_KEY, getAppProps().getString(EProperty.WHITELIST_USER_GROUP));
        return renderData;
    }

    /**
     * A new container for each request means no received values carry over between requests; each
     * handler pairs a form id with the EProperty it reads and writes.
     */
    private ValueHandlerContainer createValueHandlerProvider() {
        final ValueHandlerContainer container = new ValueHandlerContainer();
        container.add(new CheckBoxHandler(SUBJECT_REPLACEMENT_ID, getAppProps(), EProperty.SUBJECT_PROTECTION));
        container.add(new CheckBoxHandler(SIGNING_ENABLED_ID, getAppProps(), EProperty.SIGNING_ENABLED));
        container.add(new CheckBoxHandler(SIGNING_SMIME_OPAQUE_ID, getAppProps(), EProperty.SIGNING_SMIME_OPAQUE));
        container.add(new EnumHandler<>(ENCRYPTION_TYPE_PRIORITY_ID, getAppProps(), EProperty.ENCRYPTION_TYPE_PRIORITY));
        container.add(new EnumHandler<>(ENCRYPTION_FAILURE_ID, getAppProps(), EProperty.ENCRYPTION_FAILURE_BEHAVIOR));
        container.add(new CheckBoxHandler(ALLOW_PASSWORD_RESET_MAIL_ID, getAppProps(), EProperty.ALLOW_PASSWORD_RESET_MAIL));
        return container;
    }

    private List<String> getUserGroups() {
        getLog().warn("Starting groups.");
        final List<String> userGroups = new ArrayList<>();
        final UserService service = ComponentLocator.getComponent(UserService.class);
        // Asks for one page starting at offset 0 with a limit of 1048576; only that first page is
        // collected, so any groups past that limit would not appear.
        final PageRequestImpl request = new PageRequestImpl(0, 1048576);
        final Page<String> page = service.findGroups(request);
        page.forEach(g -> userGroups.add(g));
        getLog().warn("All groups: {}", userGroups);
        return userGroups;
    }
}
