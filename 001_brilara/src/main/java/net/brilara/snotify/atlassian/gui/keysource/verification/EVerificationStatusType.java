package net.brilara.snotify.atlassian.gui.keysource.verification;

/**
 * Status of a verification.
 */
public enum EVerificationStatusType {
    /** Success. */
    SUCCESS("aui-message-success"),
    /** Information. */
    INFO("aui-message-info"),
    /** Warning. */
    WARNING("aui-message-warning"),
    /** Error. */
    ERROR("aui-message-error");

    /** HTML message class for rendering. */
    private final String htmlMessageClass;

    /**
     * Default Constructor.
     *
     * @param htmlMessageClass HTML message class for rendering
     */
    EVerificationStatusType(final String htmlMessageClass) {
        // Each status carries one fixed CSS message class, returned unchanged for rendering.
        this.htmlMessageClass = htmlMessageClass;
    }

    /**
     * @return {@link #htmlMessageClass}
     */
    public String getHtmlMessageClass() {
        // VerificationStatusDisplay appends this unescaped after "aui-message ", so it must stay a
        // fixed AUI class name.
        return this.htmlMessageClass;
    }
}
