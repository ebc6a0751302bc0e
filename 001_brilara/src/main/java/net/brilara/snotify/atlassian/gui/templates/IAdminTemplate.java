package net.brilara.snotify.atlassian.gui.templates;

import net.brilara.cryptography.version.FullVersion;

/**
 * What every admin page shows about the plugin's state.
 */
public interface IAdminTemplate {

    String getGetStartedLink();

    boolean isMailerLibPresent();

    /**
     * @return true when the GUI runs with the mailer of the same version
     */
    default boolean isVersionMatch() {
        // Both versions are parsed again on every call; what counts as a match is decided by
        // FullVersion.match.
        return new FullVersion(getGuiVersion()).match(new FullVersion(getMailerVersion()));
    }

    boolean isMailServerPresent();

    String getGuiVersion();

    String getMailerVersion();

    boolean isDisabled();

    boolean isFrozen();
}
