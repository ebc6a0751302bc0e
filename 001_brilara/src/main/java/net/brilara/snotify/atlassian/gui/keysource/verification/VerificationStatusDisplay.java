package net.brilara.snotify.atlassian.gui.keysource.verification;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Renders a {@link VerificationStatus} as an AUI message box. Title and message are escaped, since
 * they may hold user input such as e-mail addresses or locations.
 */
public final class VerificationStatusDisplay {

  private VerificationStatusDisplay() {
  }

  public static String getHtml(final VerificationStatus status) {
    final StringBuilder builder = new StringBuilder(512);

    // The output has the form <div class="aui-message aui-message-error">, followed by the title
    // and message paragraphs.
    builder.append("<div class=\"aui-message ");
    // A missing status falls back to the neutral generic style; a null title or message is left
    // out.
    if (status.type == null) {
      builder.append("aui-message-generic");
    } else {
      builder.append(status.type.getHtmlMessageClass());
    }
    builder.append("\">\n");

    if (status.title != null) {
      builder.append("<p class=\"title\"><strong>");
      builder.append(StringEscapeUtils.escapeHtml4(status.title));
      builder.append("</strong></p>\n");
    }

    if (status.message != null) {
      builder.append("<p>");
      builder.append(StringEscapeUtils.escapeHtml4(status.message));
      builder.append("</p>\n");
    }

    builder.append("</div>");

    return builder.toString();
  }
}
