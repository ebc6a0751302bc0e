package net.brilara.snotify.jira.gui.keysource.verification;

/**
 * Defines the possible outcomes of a verification step. The enum values have a reference to the
 * used HTML message class of JIRA.
 */
public enum EVerificationStatus {
    /**
     * Each constant carries the AUI class that VerificationStatus puts on its message div, so a
     * new value needs a matching AUI message class.
     */
    SUCCESS("aui-message-success"),
    INFO("aui-message-info"),
    WARNING("aui-message-warning"),
    ERROR("aui-message-error");

    private final String htmlMessageClass;

    /**
     * The class name is fixed per constant; getHtmlMessageClass never returns null.
     */
    private EVerificationStatus(final String htmlMessageClass) {
        this.htmlMessageClass = htmlMessageClass;
    }

    /**
     * Returns a name of a AUI HTML message CSS class for use as such as defined by JIRA. A call
     * returns one of the following class names:
     * <ul>
     * <li>aui-message-success</li>
     * <li>aui-message-info</li>
     * <li>aui-message-warning</li>
     * <li>aui-message-error</li>
     * </ul>
     *
     * @return Returns a name of a AUI HTML message class.
     *
     */
    public String getHtmlMessageClass() {
        return htmlMessageClass;
    }
}
