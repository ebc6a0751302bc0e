/*
 * Carries the outcome of a PGP encryption together with the numeric PGP symmetric algorithm ID
 * that was used. The inline PGP encryptor sets this ID before visiting parts and reads it back for
 * encryption and the header.
 */
package net.brilara.cryptography.mail.encrypt;

import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.mail.BaseCryptographyResult;
import net.brilara.cryptography.util.PgpUtil;

public class PgpEncryptionResult extends BaseCryptographyResult implements IEncryptionResult {

  /**
   * Stays 0 until setSymmetricKeyAlgorithm is called.
   */
  private int symmetricKeyAlgorithm;

  public PgpEncryptionResult(final MimeMessage msg) {
    super(msg, ECryptographyType.PGP);
  }

  public int getSymmetricKeyAlgorithm() {
    return symmetricKeyAlgorithm;
  }

  public void setSymmetricKeyAlgorithm(final int symmetricKeyAlgorithm) {
    this.symmetricKeyAlgorithm = symmetricKeyAlgorithm;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder(super.toString());
    // Drops the last character of the superclass text and re-adds "]" after the new field. So text
    // ending in "]", like "R[msg=x]", becomes "R[msg=x, symmetricKeyAlgorithm=name]".
    builder.deleteCharAt(builder.length() - 1);
    builder.append(", symmetricKeyAlgorithm=");
    builder.append(PgpUtil.getSymmetricCipherName(symmetricKeyAlgorithm));
    builder.append("]");
    return builder.toString();
  }

}
