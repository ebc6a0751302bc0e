package net.brilara.cryptography.mail.encrypt;

import net.brilara.cryptography.mail.ICryptographyResult;

/**
 * Marks the result of encrypting a message.
 */
public interface IEncryptionResult extends ICryptographyResult {
}
