/*
 * Collects a plain text report in one StringBuilder: create() starts it with a heading, and each
 * include call appends its section at the end and returns the same builder. Sections therefore
 * appear in the order the calls are chained, and build() returns the text gathered so far without
 * resetting it.
 */
package net.brilara.snotify.atlassian.gui;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.function.Supplier;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

/**
 * Builds the plain text support file: the platform, the licence state and the global settings.
 * Passwords are never written, only whether one is set.
 */
public final class SupportBuilder {

    private final StringBuilder builder = new StringBuilder(2048);

    private SupportBuilder() {
        builder.append("Security support information\n\n");
    }

    public static SupportBuilder create() {
        return new SupportBuilder();
    }

    public SupportBuilder includeLicenseId(final PluginLicenseManager licenseManager) {
        final Option<PluginLicense> license = licenseManager.getLicense();
        // The plugin line is written before the licence check, so it appears even when no licence
        // is installed and the next line reads License: none.
        builder.append("Plugin: ").append(licenseManager.getPluginKey()).append('\n');
        if (license.isDefined()) {
            final PluginLicense pluginLicense = license.get();
            builder.append("License: valid=").append(pluginLicense.isValid())
                    .append(", evaluation=").append(pluginLicense.isEvaluation())
                    .append(", active=").append(pluginLicense.isActive());
            // A licence error, when one is reported, goes on the same line after the three flags.
            if (pluginLicense.getError().isDefined()) {
                builder.append(", error=").append(pluginLicense.getError().get());
            }
            builder.append('\n');
        } else {
            builder.append("License: none\n");
        }
        return this;
    }

    public SupportBuilder includePlatform(final Supplier<String> platform) {
        builder.append("Platform: ").append(platform.get()).append('\n');
        return this;
    }

    public SupportBuilder includeProperties(final ISnotifyAppProperties appProps) {
        builder.append("\nSettings:\n");
        for (final EProperty prop : EProperty.values()) {
            // Any property whose type is not GLOBAL is skipped.
            if (prop.getPropType() != EProperty.EPropertyType.GLOBAL) {
                continue;
            }
            final String value;
            if (prop.getType() == char[].class) {
                value = appProps.hasKey(prop) ? "(set)" : "(not set)";
            } else if (prop == EProperty.TWEAK_OVERVIEW) {
                // This setting is read through getUnlimitedString, which reads values longer than
                // one stored entry.
                value = appProps.getUnlimitedString(prop);
            } else {
                // Every other setting is read as its stored string through ASnotifyAppProperties,
                // so appProps must be that class or the cast throws ClassCastException.
                value = ((ASnotifyAppProperties) appProps).getAsString(prop);
            }
            // A null value is written as the marker (default), e.g. the line reads "key =
            // (default)".
            builder.append(prop.getKey()).append(" = ").append(value != null ? value : "(default)").append('\n');
        }
        return this;
    }

    public String build() {
        return builder.toString();
    }
}
