/*
 * Reads and writes per-user snotify string settings in the Confluence user preferences of a
 * ConfluenceUser. The UserAccessor comes from injection, or is looked up through ComponentLocator
 * when it is still null. getPrefs rejects null or non-Confluence users with a PropertyException,
 * which both accessors catch and log. getString maps blank values to null and removes entries
 * whose read fails with a ClassCastException. setString reads the existing entry first and removes
 * it if that read throws. It then removes the entry or writes the new value, and at trace level
 * reads it back to confirm.
 */
package net.brilara.snotify.confluence.gui;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.AtlassianCoreException;
import com.atlassian.core.user.preferences.UserPreferences;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.opensymphony.module.propertyset.PropertyException;

import javax.inject.Inject;

import net.brilara.snotify.atlassian.common.ASnotifyUserProperties;
import net.brilara.snotify.atlassian.common.IUser;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/** Holds snotify properties on user level. Saved in Confluence user preferences. */
@Component
public class SnotifyUserProperties extends ASnotifyUserProperties {

    /** Logger */
    private static final Logger log = LoggerFactory.getLogger(SnotifyUserProperties.class);

    /** Accessor to get user preferences from */
    @Inject
    @ComponentImport
    private UserAccessor accessor;

    /** Get an user property */
    @SuppressWarnings("null")
    @Override
    public String getString(final String key, final IUser user) {
        final String value;
        try {
            // For a null or non-Confluence user, getPrefs throws PropertyException here, so the
            // result is a logged null.
            value = this.getPrefs(user).getString(key);
        } catch (PropertyException e) {
            log.error("Exception loading property " + key + " for " + user + ".", e);
            return null;
        } catch (ClassCastException e) {
            log.error("Exception loading property " + key + " for " + user + ".", e);
            try {
                // The unreadable entry is removed so the next read returns null instead of
                // throwing again.
                this.getPrefs(user).remove(key);
            } catch (AtlassianCoreException ex) {
                log.error("Exception removing property " + key + " for " + user + ".", ex);
            }
            return null;
        }
        // Blank values such as "  " are treated the same as unset ones.
        if (StringUtils.isBlank(value)) {
            log.trace("User property \"{}\" for {} is considered null.", key, user);
            return null;
        }
        log.trace("User property \"{}\" for {} is: {}", key, user, value);
        return value;
    }

    /** Set an user property */
    @Override
    public void setString(final String key, final String value, final IUser user) {
        boolean stringExists = false;
        try {
            final UserPreferences prefs = this.getPrefs(user);

            // Any read failure, for example a stored value of another type, removes the entry;
            // stringExists then stays false, so the null-value removal below is skipped.
            try {
                // Test if an value exists but the get method fails on a type cast
                stringExists = prefs.getString(key) != null;
            } catch (Exception e) {
                log.debug("Exception getting string property " + key + " for " + user + ".", e);
                prefs.remove(key);
            }

            // Remove old value
            if (value == null && stringExists) {
                log.trace("Removing user property \"{}\" for {}.", key, user);
                prefs.remove(key);
            }

            // Set new or updated value
            if (value != null) {
                log.trace("Setting user property \"{}\" for {}: {}", key, user, value);
                // A non-null value replaces whatever entry is left after the steps above.
                prefs.setString(key, value);
            }

            // In trace mode, check if the value was actually stored
            if (log.isTraceEnabled()) {
                final Object newValue = prefs.getString(key);
                // A null value counts as stored only when nothing is read back, and a non-null
                // value only when an equal String is read back.
                final boolean valueMismatch = value == null ? newValue != null : !value.equals(newValue);
                if (valueMismatch) {
                    log.error("Setting of user property \"{}\" for {} failed. Expected value: \"{}\". Actual value: "
                        + "\"{}\"", key, user, value, newValue);
                }
            }
        } catch (PropertyException | AtlassianCoreException e) {
            log.error("Exception setting property " + key + " for " + user + ".", e);
        }
    }

    /** Get the user preferences for the given user */
    private UserPreferences getPrefs(final IUser user) {
        // Both getString and setString catch this PropertyException and only log it.
        if (user == null) {
            throw new PropertyException("Can't get user preferences for 'null' user.");
        }
        if (!(user instanceof ConfluenceUser)) {
            throw new PropertyException("User is not a ConfluenceUser. Found instead: " + user);
        }
        // The preferences are fetched again on every call rather than cached in this component.
        return this.getAccessor().getConfluenceUserPreferences(((ConfluenceUser) user).getActualUser())
            .getWrappedPreferences();
    }

    /** Get the user accessor from Confluence */
    private UserAccessor getAccessor() {
        // Lazy lookup covers the case where field injection has not set the accessor.
        if (this.accessor == null) {
            this.accessor = ComponentLocator.getComponent(UserAccessor.class);
        }
        return this.accessor;
    }

}
