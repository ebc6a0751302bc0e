/*
 * Admin page for editing free-form "tweak" properties and for downloading a support file. A GET
 * carrying the Support parameter streams a text file behind web sudo; other GETs render the page.
 * A POST checks the XSRF token first, then under web sudo dispatches on the Add, Update or Delete
 * parameter. Each tweak value is stored under the EProperty "tweak.<key>". The list of key names
 * is kept separately as a semicolon-joined string in TWEAK_OVERVIEW. getUsedTweaks parses that
 * list into a sorted map and setUsedTweaks writes it back, and every add, update and delete reads,
 * changes and rewrites it.
 */
package net.brilara.snotify.bitbucket.gui.servlet;

import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Supplier;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brilara.cryptography.Constants;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.gui.SupportBuilder;
import net.brilara.snotify.atlassian.gui.keysource.verification.VerificationStatusBuilder;
import net.brilara.snotify.atlassian.gui.keysource.verification.VerificationStatusDisplay;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ExtendedSettingsServlet extends AdminSettingsServlet {
    private static final long serialVersionUID = -4743695740528601285L;

    private static final String ADD_PARAM = "Add";
    private static final String UPDATE_PARAM = "Update";
    private static final String DELETE_PARAM = "Delete";
    private static final String SUPPORT_PARAM = "Support";
    private static final String KEY_PARAM = "key";
    private static final String VALUE_PARAM = "value";
    /**
     * These two are render-data keys that refill the add form, not request parameters, even though
     * they share the parameter strings.
     */
    private static final String ADD_KEY_KEY = "key";
    private static final String ADD_VALUE_KEY = "value";

    @Autowired
    @ComponentImport
    private PluginLicenseManager licenseManager;

    public ExtendedSettingsServlet() {
        super("extended-settings");
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Only the presence of the Support parameter matters; its value is ignored.
        if (req.getParameter(SUPPORT_PARAM) != null) {
            webSudoProceed(() -> support(resp), req, resp);
        } else {
            super.doGet(req, resp);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // The token is checked before web sudo, so a mismatched token renders an error without
        // running any settings change.
        if (!hasMatchingXsrfToken(req)) {
            renderXsrfError(req, resp);
            return;
        }

        webSudoProceed(() -> {
            // If several action parameters are sent, Add takes precedence over Update, and Update
            // over Delete.
            if (req.getParameter(ADD_PARAM) != null) {
                add(req, resp);
            } else if (req.getParameter(UPDATE_PARAM) != null) {
                update(req, resp);
            } else if (req.getParameter(DELETE_PARAM) != null) {
                delete(req, resp);
            } else {
                getLog().error("Unknonw post behaviour detected.");
                // A POST that names none of the three actions gets a 400 response.
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        }, req, resp);
    }

    @Override
    protected Map<String, Object> createRendererData(HttpServletRequest req) {
        Map<String, Object> renderData = super.createRendererData(req);
        // Empty defaults keep the add-form fields defined for the template; add and setProperty
        // overwrite them to refill the form after an error.
        renderData.put(ADD_KEY_KEY, "");
        renderData.put(ADD_VALUE_KEY, "");
        return renderData;
    }

    private void add(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, RenderingException {
        // stripToNull trims whitespace and turns blank input into null, so "  " becomes null and "
        // foo " becomes "foo".
        String key = StringUtils.stripToNull(req.getParameter(KEY_PARAM));
        String value = StringUtils.stripToNull(req.getParameter(VALUE_PARAM));
        Map<String, Object> renderData = createRendererData(req);

        // The error message is given the key even when it is null, and the form is refilled with
        // whichever of key and value was supplied.
        if ((key == null) || (value == null)) {
            getLog().debug("Key or Value is considered empty. Tweak will not be added.");

            VerificationStatusBuilder builder = new VerificationStatusBuilder(getI18n());
            builder.error();
            builder.title("snotify-tweak-webwork.input.error.missingKeyValue.title");
            builder.message("snotify-tweak-webwork.input.error.missingKeyValue.message", key);

            String errorMessage = VerificationStatusDisplay.getHtml(builder.build());
            renderData.put(ERROR_MSG_KEY, errorMessage);
            if (key != null) {
                renderData.put(ADD_KEY_KEY, key);
            }
            if (value != null) {
                renderData.put(ADD_VALUE_KEY, value);
            }
            renderInput(resp, renderData);
            return;
        }

        getLog().debug("Adding key/value pair to tweaks: {} = {}", key, value);
        setProperty(key, value, renderData);
        renderInput(resp, renderData);
    }

    private void update(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, RenderingException {
        String key = StringUtils.stripToNull(req.getParameter(KEY_PARAM));
        String value = StringUtils.stripToNull(req.getParameter(VALUE_PARAM));
        Map<String, Object> renderData = createRendererData(req);

        // Unlike add, a failed update does not refill the form fields.
        if ((key == null) || (value == null)) {
            getLog().debug("Key or Value is considered empty. Tweak will not be updated.");

            VerificationStatusBuilder builder = new VerificationStatusBuilder(getI18n());
            builder.error();
            builder.title("snotify-tweak-webwork.input.error.missingKeyValue.title");
            builder.message("snotify-tweak-webwork.input.error.missingKeyValue.message", key);

            String errorMessage = VerificationStatusDisplay.getHtml(builder.build());
            renderData.put(ERROR_MSG_KEY, errorMessage);
            renderInput(resp, renderData);
            return;
        }

        getLog().debug("Updating value of tweak: {} = {}", key, value);
        setProperty(key, value, renderData);
        renderInput(resp, renderData);
    }

    private void setProperty(String key, String value, Map<String, Object> renderData) {
        // Stored keys are entered without their prefix: the key "x" is looked up as "tweak.x". An
        // unknown key gets an error panel, refills the form, and stores nothing.
        Optional<EProperty> prop = EProperty.getProperty("tweak." + key);
        if (!prop.isPresent()) {
            getLog().debug("Key {} does not represent a tweak.", key);

            VerificationStatusBuilder builder = new VerificationStatusBuilder(getI18n());
            builder.error();
            builder.title("snotify-tweak-webwork.input.error.notAProperty.title");
            builder.message("snotify-tweak-webwork.input.error.notAProperty.message", key);

            String errorMessage = VerificationStatusDisplay.getHtml(builder.build());
            renderData.put(ERROR_MSG_KEY, errorMessage);
            renderData.put(ADD_KEY_KEY, key);
            renderData.put(ADD_VALUE_KEY, value);
            return;
        }

        ((ASnotifyAppProperties)getAppProps()).setAsString(prop.get(), value);
        // The value itself was stored just above; here the key joins the overview list. A TreeMap
        // put on an existing key only replaces its value, so an update never duplicates the name.
        Map<String, String> tweaks = getUsedTweaks();
        tweaks.put(key, value);
        setUsedTweaks(tweaks);
        renderData.put(SHOW_UPDATED_KEY, true);
    }

    private void delete(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, RenderingException {
        String key = StringUtils.stripToNull(req.getParameter(KEY_PARAM));
        Map<String, Object> renderData = createRendererData(req);

        // A blank key re-renders the page with no error message and no change.
        if (key == null) {
            getLog().debug("Key is considered empty. Tweak will not be removed.");
            renderInput(resp, renderData);
            return;
        }

        getLog().debug("Removing key from tweaks: {}", key);
        // Only known tweaks have their stored value cleared to null; an unknown key only leaves
        // the overview list, since getUsedTweaks already skips it.
        Optional<EProperty> prop = EProperty.getProperty("tweak." + key);
        if (prop.isPresent()) {
            ((ASnotifyAppProperties)getAppProps()).setAsString(prop.get(), null);
        } else {
            getLog().debug("Key {} does not represent a tweak.", key);
        }

        Map<String, String> tweaks = getUsedTweaks();
        tweaks.remove(key);
        setUsedTweaks(tweaks);
        // The updated banner is set even when the key was not in the list.
        renderData.put(SHOW_UPDATED_KEY, true);
        renderInput(resp, renderData);
    }

    private void support(HttpServletResponse resp) throws IOException, RenderingException {
        getLog().debug("Creating support file.");
        String data = createSupportData();
        // Content-Length is the UTF-8 byte count, which can exceed the character count; for
        // example "é" counts as 2 bytes.
        byte[] contents = data.getBytes(Constants.UTF8_CHARSET);

        resp.addHeader("Content-Type", "text/plain; charset=UTF-8");
        resp.addHeader("Content-Length", String.valueOf(contents.length));
        resp.addHeader("Cache-Control", "no-cache");
        resp.addHeader("Pragma", "no-cache");
        resp.addHeader("Expires", "-1");
        resp.addHeader("Content-Disposition", "attachment; filename=\"snotify-support.txt\"");

        resp.getWriter().append(data);
        resp.getWriter().flush();
    }

    private String createSupportData() {
        // The Bitbucket service lookup is deferred until the supplier is invoked; it yields
        // "Bitbucket " followed by the build version.
        Supplier<String> platform = () -> {
            ApplicationPropertiesService appService =
                    ComponentLocator.getComponent(ApplicationPropertiesService.class);
            return "Bitbucket " + appService.getBuildVersion();
        };

        return SupportBuilder.create()
                .includeLicenseId(licenseManager)
                .includePlatform(platform)
                .includeProperties(getAppProps())
                .build();
    }

    /**
     * Builds a fresh sorted map on every call, so the template always sees the current stored
     * list.
     */
    public Collection<Map.Entry<String, String>> getTweakEntries() {
        return getUsedTweaks().entrySet();
    }

    private Map<String, String> getUsedTweaks() {
        // The TreeMap sorts by key, so a stored list "b;a" is shown as a, b and written back as
        // "a;b".
        Map<String, String> tweaks = new TreeMap<>();
        String tweakString = getAppProps().getUnlimitedString(EProperty.TWEAK_OVERVIEW);

        if (tweakString != null) {
            // Names that do not map to a "tweak." property are logged and left out of the map, so
            // the next setUsedTweaks rewrite drops them from the stored list.
            for (String tweak : tweakString.split("\\;")) {
                Optional<EProperty> prop = EProperty.getProperty("tweak." + tweak);
                if (prop.isPresent()) {
                    // Values come from each tweak's own property, not from the overview string,
                    // which holds names only.
                    tweaks.put(tweak, ((ASnotifyAppProperties)getAppProps()).getAsString(prop.get()));
                } else {
                    getLog().info("Key {} is not considered a tweak. It will be skipped.", tweak);
                }
            }
        }

        return tweaks;
    }

    private void setUsedTweaks(Map<String, String> tweaks) {
        // An empty map stores null, so deleting the last tweak clears the overview entirely rather
        // than storing an empty string.
        if ((tweaks == null) || tweaks.isEmpty()) {
            getAppProps().setUnlimitedString(EProperty.TWEAK_OVERVIEW, null);
        } else {
            StringBuilder builder = new StringBuilder();

            for (Map.Entry<String, String> entry : tweaks.entrySet()) {
                builder.append(entry.getKey());
                builder.append(';');
            }

            // The map is non-empty here, so at least one trailing ';' exists to remove; for
            // example {a, b} builds "a;b;" and is stored as "a;b".
            builder.deleteCharAt(builder.length() - 1);
            getAppProps().setUnlimitedString(EProperty.TWEAK_OVERVIEW, builder.toString());
        }
    }
}
