package net.brilara.snotify.atlassian.gui.keysource.verification;

import java.util.List;

/**
 * Contract for checking a configured key source; implementations return messages instead of
 * throwing.
 */
public interface IKeySourceVerification {

  /**
   * Verifies the selected PGP or S/MIME key source.
   *
   * @return Messages to present on the configuration webpage immediately below the
   *         location field.
   */
  public abstract List<VerificationStatus> verify();
}
