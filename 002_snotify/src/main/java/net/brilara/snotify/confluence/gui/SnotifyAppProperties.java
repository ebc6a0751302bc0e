/*
 * Stores and reads application-wide snotify string settings in Confluence's global Bandana
 * context. The manager comes from injection, or is looked up through ComponentLocator on first use
 * if it is still null. getString returns null for missing or blank values, and it deletes any
 * stored entry that is not a String. setString first removes an old entry when the new value is
 * null or the old one is not a String, then writes a non-null value. At trace level it reads the
 * value back to confirm it was stored.
 */
package net.brilara.snotify.confluence.gui;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;

import javax.inject.Inject;

import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/** Holds snotify properties on application level. Saved in Confluence using a BandanaManager. */
@Component
public class SnotifyAppProperties extends ASnotifyAppProperties {

    /** Logger */
    private static final Logger log = LoggerFactory.getLogger(SnotifyAppProperties.class);

    /** Manager to get application properties from */
    @Inject
    @ComponentImport
    private BandanaManager manager;

    /** Get an application property */
    @Override
    public String getString(final String key) {
        final String value;
        try {
            // A stored object of another type makes this cast throw ClassCastException, which the
            // catch below handles.
            value = (String) this.getManager().getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
        } catch (ClassCastException e) {
            log.error("ClassCastException loading application property " + key + ".", e);
            // The unreadable entry is dropped so that later reads return null instead of failing
            // again.
            this.getManager().removeValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
            return null;
        }
        // Blank values such as "" or "   " come back as null, so callers can't tell an empty
        // setting from an unset one.
        if (StringUtils.isBlank(value)) {
            log.trace("App property \"{}\" is considered null.", key);
            return null;
        }
        log.trace("App property \"{}\" is: {}", key, value);
        return value;
    }

    /** Set an application property */
    @SuppressWarnings("null")
    @Override
    public void setString(final String key, final String value) {
        final Object oldValue = this.getManager().getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
        // Remove preference if invalid
        if (oldValue != null && (value == null || !(oldValue instanceof String))) {
            log.trace("Removing app property \"{}\".", key);
            this.getManager().removeValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
        }
        if (value != null) {
            log.trace("Setting app property \"{}\" to: {}", key, value);
            this.getManager().setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key, value);
        }

        // In trace mode, check if the value was actually stored
        if (log.isTraceEnabled()) {
            final Object newValue = this.getManager().getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
            // A null value counts as stored only if the entry is gone, and a non-null value only
            // if an equal String was read back.
            final boolean valueMismatch = value == null ? newValue != null : !value.equals(newValue);
            if (valueMismatch) {
                log.error("Setting of app property \"{}\" failed. Expected value: \"{}\". Actual value: \"{}\"", key,
                    value, newValue);
            }
        }
    }

    /** Get the bandana manager from Confluence */
    private BandanaManager getManager() {
        // Lazy lookup covers the case where field injection has not set the manager.
        if (this.manager == null) {
            this.manager = ComponentLocator.getComponent(BandanaManager.class);
        }
        return this.manager;
    }

}
