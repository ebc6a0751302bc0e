/*
 * Severity levels for verification messages, each tied to the CSS class of the matching styled
 * message box shown on the page.
 */
package net.brilara.snotify.confluence.gui.keysource.verification;

public enum EVerificationStatus {
  SUCCESS("aui-message-success"),
  INFO("aui-message-info"),
  WARNING("aui-message-warning"),
  ERROR("aui-message-error");

  private final String htmlMessageClass;

  EVerificationStatus(String htmlMessageClass) {
    this.htmlMessageClass = htmlMessageClass;
  }

  public String getHtmlMessageClass() {
    return this.htmlMessageClass;
  }
}
