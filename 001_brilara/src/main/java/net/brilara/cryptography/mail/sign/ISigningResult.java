package net.brilara.cryptography.mail.sign;

import net.brilara.cryptography.mail.ICryptographyResult;

/**
 * Marks the result of signing a message.
 */
public interface ISigningResult extends ICryptographyResult {
}
