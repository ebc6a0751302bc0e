/*
 * Holds one check's outcome for display and renders it as an AUI message div. A null status falls
 * back to the generic message class, and a null title or message leaves out its paragraph.
 */
package net.brilara.snotify.jira.gui.keysource.verification;

import com.atlassian.velocity.htmlsafe.HtmlSafe;

public class VerificationStatus {
    public EVerificationStatus status;
    public String title;
    public String message;

    @HtmlSafe
    public String getHtmlStatus() {
        final StringBuilder builder = new StringBuilder(512);
        builder.append("<div class=\"aui-message ");
        if (status == null) {
            builder.append("aui-message-generic");
        } else {
            builder.append(status.getHtmlMessageClass());
        }
        builder.append("\">\n");
        // Title and message are inserted without escaping, which is why the verification classes
        // escape user-supplied values before building them.
        if (title != null) {
            builder.append("<p class=\"title\"><strong>");
            builder.append(title);
            builder.append("</strong></p>\n");
        }
        if (message != null) {
            builder.append("<p>");
            builder.append(message);
            builder.append("</p>\n");
        }
        builder.append("</div>");

        return builder.toString();
    }
}
