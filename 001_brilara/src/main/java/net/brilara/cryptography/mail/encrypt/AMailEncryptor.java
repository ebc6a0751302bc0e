package net.brilara.cryptography.mail.encrypt;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.mail.BaseCryptographyResult;
import net.brilara.cryptography.mail.BaseMailCryptography;
import net.brilara.cryptography.util.MessageUtil;

/**
 * Base for encryptors: checks the input, optionally adds the sender key and keeps the original
 * Message-ID across encryption.
 */
public abstract class AMailEncryptor<T extends IPublicCryptographyKey<?>, R extends BaseCryptographyResult & IEncryptionResult>
    extends BaseMailCryptography implements IMailEncryptor<T, R> {

  private static final String MAIL_HEADER_ENCRYPTED_PATTERN = "by {0} using {3} encryption";

  private static final String MAIL_HEADER_ENCRYPTED_DEBUG_PATTERN = "by {0} {1} at {2} using {3} encryption with {4}";

  private T senderKey;

  /**
   * Constructor.
   *
   * @param mailSession Mail session from JNDI e.g.
   * @param cryptography The cryptography type this encrypter uses.
   */
  protected AMailEncryptor(final Session mailSession, final ECryptographyType cryptography) {
    super(mailSession, cryptography);
  }

  @Override
  /**
   * {@inheritDoc}
   */
  public void encryptMessage(final MimeMessage msg, final T key) throws IOException, MessagingException {
    // A null message is silently ignored here, while the collection variant reports it in the
    // result.
    if (msg == null) {
      return;
    }
    if (key == null) {
      throw new MessagingException("Cannot encrypt message because no key was provided.");
    }
    if (!key.isValid()) {
      throw new MessagingException("Cannot encrypt message because of key having validity: " + key.getKeyValidity());
    }

    final R result = createResult(msg);
    // Encrypt for the sender as well, if a valid sender key is set
    final Collection<T> keys = getSenderKey().isPresent() && getSenderKey().get().isValid()
        ? Arrays.asList(key, getSenderKey().get())
        : Arrays.asList(key);
    encrypt(result, keys);
    // Failures are collected in the result by encrypt, so they are rethrown here to keep this
    // method's throwing contract.
    if (result.getException() != null) {
      final String errMsg = "Could not encrypt message with msg ID \""
          + MessageUtil.getMessageId(result.getMessage()) + "\". Error message: "
          + result.getException().getMessage();
      throw new MessagingException(errMsg, result.getException());
    }
  }

  @Override
  public R encryptMessage(final MimeMessage msg, final Collection<T> keys) {
    final R result = createResult(msg);
    if (msg == null) {
      result.setException(new IllegalArgumentException("Cannot encrypt message because no message was provided."));
      return result;
    }
    if (keys == null || keys.isEmpty()) {
      result.setException(new IllegalArgumentException("Cannot encrypt message because no keys were provided."));
      return result;
    }
    for (final T key : keys) {
      // One invalid key rejects the whole request, so the message is never encrypted for only some
      // of the recipients.
      if (!key.isValid()) {
        result.setException(
            new IllegalArgumentException("Cannot encrypt message because not all keys were valid. Not valid key: "
                + key));
        return result;
      }
    }

    return encrypt(result, keys);
  }

  private R encrypt(final R result, final Collection<T> validKeys) {
    final MimeMessage msg = result.getMessage();
    final String msgId = MessageUtil.getMessageId(msg);
    getLog().info("Encrypting message with ID \"{}\" with {}.", msgId, getCryptography());
    traceMessage(msg, "Original email:\n{}");
    try {
      final boolean hasMsgId = msg.getHeader("Message-ID") != null;
      encrypt(validKeys, result);
      // saveChanges may assign a new Message-ID, so the original one, if there was one, is put
      // back afterwards.
      msg.saveChanges();
      if (hasMsgId) {
        msg.setHeader("Message-ID", msgId);
      }
    } catch (Exception e) {
      result.setException(e);
    }

    getLog().info("Encryption result for message with ID \"{}\": {}", msgId, result);
    traceMessage(msg, "Final email:\n{}");
    return result;
  }

  /**
   * Creates the result to encrypt the mail into.
   *
   * @param msg Mime message to encrypt.
   * @return Result instance for encrypting into.
   */
  protected abstract R createResult(MimeMessage msg);

  /**
   * Performs the actual encryption step.
   *
   * @param validKeys List of keys (all are checked to be valid) to encrypt with.
   * @param result The result into which the encrypted message has to be set.
   * @throws Exception In case of an encryption problem with the implementation.
   */
  protected abstract void encrypt(final Collection<T> validKeys, final R result) throws Exception;

  /**
   * Adds an {@code X-Encrypted} header to an encrypted message.
   *
   * @param msg Encrypted message to add the header to.
   * @param encryptionAlgorithm The encryption algorithm name as string, like
   *          AES-128 e.g. (mind the dash!).
   * @throws MessagingException In case of problems with the mail.
   */
  protected void includeEncryptionHeader(final MimeMessage msg, final String encryptionAlgorithm)
      throws MessagingException {
    // The verbose pattern adds the placeholders {1}, {2} and {4} and is chosen only when debug
    // logging is on.
    final String headerPattern = isVerboseHeader() ? MAIL_HEADER_ENCRYPTED_DEBUG_PATTERN
        : MAIL_HEADER_ENCRYPTED_PATTERN;
    includeCryptographyHeader(msg, "X-Encrypted", headerPattern, getCryptography(), encryptionAlgorithm);
  }

  protected boolean isVerboseHeader() {
    return getLog().isDebugEnabled();
  }

  public Optional<T> getSenderKey() {
    return Optional.ofNullable(senderKey);
  }

  @Deprecated
  public void setSenderPublicKey(final T senderKey) {
    this.senderKey = senderKey;
  }

}
