package net.brilara.snotify.confluence.gui.keysource.verification;

import com.atlassian.velocity.htmlsafe.HtmlSafe;

/**
 * This class contains all information needed to present the result of the
 * automated PGP or S/MIME key source configuration validator.
 */
public class VerificationStatus {
  public EVerificationStatus status;
  public String title;
  public String message;

  /**
   * Marked HTML-safe so Velocity does not escape it; title and message are inserted raw, so
   * callers must escape any user data in them beforehand.
   */
  @HtmlSafe
  public String getHtmlStatus() {
    final StringBuilder builder = new StringBuilder(512);

    builder.append("<div class=\"aui-message ");
    // A missing status falls back to the neutral generic style; a null title or message is left
    // out.
    if (this.status == null) {
      builder.append("aui-message-generic");
    } else {
      builder.append(this.status.getHtmlMessageClass());
    }
    builder.append("\">\n");

    if (this.title != null) {
      builder.append("<p class=\"title\"><strong>");
      builder.append(this.title);
      builder.append("</strong></p>\n");
    }

    if (this.message != null) {
      builder.append("<p>");
      builder.append(this.message);
      builder.append("</p>\n");
    }

    builder.append("</div>");

    return builder.toString();
  }

}
