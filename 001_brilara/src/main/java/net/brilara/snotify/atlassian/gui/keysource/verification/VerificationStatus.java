package net.brilara.snotify.atlassian.gui.keysource.verification;

/**
 * This class contains all information needed to present the result of the
 * automated PGP or S/MIME key source configuration validator. Title and message are plain text;
 * {@link VerificationStatusDisplay} renders them as HTML.
 */
public class VerificationStatus {
  public EVerificationStatusType type;
  public String title;
  public String message;
}
