/*
 * Shared template for decryptors. A key passed in is checked and then wrapped in a provider by the
 * subclass through toProvider. The provider path skips a null message, logs and traces the message
 * before and after, and calls the subclass's decrypt. Any failure inside decrypt is rethrown as a
 * MessagingException that carries the message ID. Subclasses may call includeDecryptionHeader to
 * add an X-Decrypted header.
 */
package net.brilara.cryptography.mail.decrypt;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.mail.BaseMailCryptography;
import net.brilara.cryptography.mail.IKeyProvider;
import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.Logger;

/**
 * Base class for mail decrypt classes
 * 
 */
public abstract class AMailDecryptor<T extends ISecretCryptographyKey<?>, U> extends BaseMailCryptography
    implements IMailDecryptor<T, U> {

  /**
   * In these patterns, {0} is the product, {1} the version, {2} the host and {3} the cryptography
   * type, following the order set by includeCryptographyHeader.
   */
  private static final String MAIL_HEADER_DECRYPTED_PATTERN = "{3} by {0}";
  private static final String MAIL_HEADER_DECRYPTED_DEBUG_PATTERN = "{3} by {0} {1} at {2}";

  /**
   * Base class for mail decrypt classes
   * 
   * @param session
   *          the mail session
   * @param cryptography
   *          the cryptography
   */
  protected AMailDecryptor(final Session session, final ECryptographyType cryptography) {
    super(session, cryptography);
  }

  @Override
  public void decryptMessage(final MimeMessage msg, final T key) throws IOException, MessagingException {
    // A missing key and an invalid key both throw, and the invalid case names the key's validity
    // in the message.
    if (key == null) {
      throw new MessagingException("Cannot decrypt message because no key was provided.");
    } else if (!key.isValid()) {
      throw new MessagingException("Cannot decrypt message because of key having validity: " + key.getKeyValidity());
    }
    decryptMessage(msg, toProvider(key));
  }

  @Override
  public void decryptMessage(final MimeMessage msg, final IKeyProvider<U, T> provider)
      throws IOException, MessagingException {
    // A null message is a no-op, while a null provider throws.
    if (msg == null) {
      return;
    } else if (provider == null) {
      throw new MessagingException("Cannot decrypt message because no provider was given.");
    }
    final Logger log = getLog();
    final String msgId = MessageUtil.getMessageId(msg);
    log.info("Decrypting message for {} with msg ID: {}", getCryptography(), msgId);
    traceMessage(msg, "Original email:\n{}");
    try {
      decrypt(msg, provider);
    } catch (final Exception e) {
      final String errMsg = "Could not decrypt message with msg ID " + msgId + ". Error message: " + e.getMessage();
      throw new MessagingException(errMsg, e);
    }
    log.info("Successfully decrypted message for {} with msg ID: {}", getCryptography(), msgId);
    traceMessage(msg, "Final email:\n{}");
  }

  protected abstract void decrypt(MimeMessage msg, IKeyProvider<U, T> provider) throws Exception;

  protected abstract IKeyProvider<U, T> toProvider(T key);

  protected void includeDecryptionHeader(final MimeMessage msg) throws MessagingException {
    final String headerPattern = isVerboseHeader() ? MAIL_HEADER_DECRYPTED_DEBUG_PATTERN
        : MAIL_HEADER_DECRYPTED_PATTERN;
    includeCryptographyHeader(msg, "X-Decrypted", headerPattern, getCryptography());
  }

  /**
   * The longer header with version and host is used only when debug logging is enabled.
   */
  protected boolean isVerboseHeader() {
    return getLog().isDebugEnabled();
  }

}
