/*
 * Fills one VerificationStatus in place through chained calls. build returns that same instance
 * each time, so calls made after build still change the status already returned.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;

/**
 * Builds a {@link VerificationStatus} from i18n keys and their parameters.
 */
public class VerificationStatusBuilder {

  private final ISnotifyI18n i18n;
  private final VerificationStatus status = new VerificationStatus();

  public VerificationStatusBuilder(final ISnotifyI18n i18n) {
    this.i18n = i18n;
  }

  public VerificationStatusBuilder success() {
    return type(EVerificationStatusType.SUCCESS);
  }

  public VerificationStatusBuilder info() {
    return type(EVerificationStatusType.INFO);
  }

  public VerificationStatusBuilder warning() {
    return type(EVerificationStatusType.WARNING);
  }

  public VerificationStatusBuilder error() {
    return type(EVerificationStatusType.ERROR);
  }

  /**
   * Each type call overwrites the previous one, so the last call wins.
   */
  private VerificationStatusBuilder type(final EVerificationStatusType type) {
    status.type = type;
    return this;
  }

  public VerificationStatusBuilder title(final String key, final Object... parameters) {
    // The text is resolved at once with the given parameters, and a later title call replaces it.
    status.title = i18n.getText(key, parameters);
    return this;
  }

  public VerificationStatusBuilder message(final String key, final Object... parameters) {
    status.message = i18n.getText(key, parameters);
    return this;
  }

  public VerificationStatus build() {
    return status;
  }
}
