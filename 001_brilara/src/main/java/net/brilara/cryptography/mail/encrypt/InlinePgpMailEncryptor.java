package net.brilara.cryptography.mail.encrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.mail.visitor.ManipulateMessageVisitor;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;

import org.apache.commons.io.IOUtils;

/**
 * Encrypts text/plain parts and attachments each on their own, keeping the MIME structure instead
 * of wrapping the whole message.
 */
public class InlinePgpMailEncryptor extends PgpMailEncryptor {

  private boolean binaryAttachment;

  public InlinePgpMailEncryptor(final Session mailSession) {
    super(mailSession);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void encrypt(final Collection<PgpEncryptionKey> keys, final PgpEncryptionResult result) throws Exception {
    // Store used symmetric key type
    result.setSymmetricKeyAlgorithm(getSymmetricKeyAlgorithm(keys));

    // Create datastructure to visit all content parts
    final ManipulateMessageVisitor visitor = new ManipulateMessageVisitor() {
      // The keys are copied once into an array, which every part then reuses.
      private final PGPPublicKey[] pgpKeys = keys.stream().map(PgpEncryptionKey::getKey).collect(
          Collectors.toList()).toArray(new PGPPublicKey[keys.size()]);

      @Override
      protected void handlePart(final MimePart part) throws Exception {
        // Only handle plain text parts
        if (part.isMimeType("text/plain")) {
          encryptText(part);
          setChanged(true);
        } else if ("attachment".equalsIgnoreCase(part.getDisposition())) {
          // or attachments
          if (InlinePgpMailEncryptor.this.isBinaryAttachment()) {
            encryptAttachmentBinary(part);
          } else {
            encryptAttachmentArmored(part);
          }
          setChanged(true);
        }
      }

      private void encryptText(final MimePart part) throws MessagingException, IOException, PGPException {
        getLog().debug("Found text/plain to encrypt.");
        final ContentType contentType = new ContentType(part.getContentType());
        final String text = (String) part.getContent();
        // Determine the character set of the plain text content
        String charset = contentType.getParameter("charset");
        // Without a charset parameter, US-ASCII is assumed, as MIME does for text.
        charset = charset == null ? "US-ASCII" : charset;
        final byte[] encrypted = PgpUtil.encrypt(text.getBytes(charset), pgpKeys, result.getSymmetricKeyAlgorithm(),
            true, true);
        // The armored output is ASCII, but the part keeps its original charset label.
        part.setText(new String(encrypted, Constants.ASCII_CHARSET), charset);
      }

      private void encryptAttachmentBinary(final MimePart part) throws MessagingException, IOException, PGPException {
        getLog().debug("Found attachment to encrypt. Binary style.");
        String filename = part.getFileName();
        if (filename != null) {
          // Example: "report.pdf" becomes "report.pdf.pgp"; a nameless attachment becomes
          // "attachment.pgp".
          filename = filename + ".pgp";
        } else {
          filename = "attachment.pgp";
        }
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (InputStream is = part.getInputStream()) {
          IOUtils.copy(is, os);
        }
        // MIME part can only be text or binary, but binary in the case of encryption
        // here, could still be ASCII armored
        final byte[] encrypted = PgpUtil.encrypt(os.toByteArray(), pgpKeys, result.getSymmetricKeyAlgorithm(), false,
            true);
        // In general, putting bytes into the DataHandler of the part results in a
        // conversion to Base64!
        final DataSource dsEncrypted = new ByteArrayDataSource(encrypted, "application/octet-stream");
        part.setDataHandler(new DataHandler(dsEncrypted));
        part.setFileName(filename);
      }

      private void encryptAttachmentArmored(final MimePart part)
          throws MessagingException, IOException, PGPException {
        getLog().debug("Found attachment to encrypt. Ascii armored style.");
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (InputStream is = part.getInputStream()) {
          IOUtils.copy(is, os);
        }
        // MIME part can only be text or binary, but binary in the case of encryption
        // here, could still be ASCII armored
        final byte[] encrypted = PgpUtil.encrypt(os.toByteArray(), pgpKeys, result.getSymmetricKeyAlgorithm(), true,
            true);
        // In general, putting bytes into the DataHandler of the part results in a
        // conversion to Base64!
        final DataSource dsEncrypted = new ByteArrayDataSource(encrypted, part.getContentType());
        part.setDataHandler(new DataHandler(dsEncrypted));
      }
    };

    // A visitor failure is stored in the result, but parts that were already changed stay
    // encrypted.
    try {
      // Visit all parts by calling the visitor mehtods for each part
      visitor.visit(result.getMessage());
    } catch (Exception e) {
      result.setException(e);
    }

    // The header is added whenever a part changed, even if a later part failed.
    if (visitor.isChanged()) {
      // Add some header to identify the message as being encrypted
      includeEncryptionHeader(result.getMessage(), PgpUtil.getSymmetricCipherName(result.getSymmetricKeyAlgorithm()));
    } else if (result.isSuccess()) {
      getLog().warn(
          "Found no text/plain content part, nor an attachment in message with ID {}. Nothing was encrypted.",
          result.getMsgId());
    }
  }

  /**
   * Indicated if attachments of a mail should be encrypted binary or ASCII
   * armored.
   *
   * @return {@code True} in case of binary encryption, {@code false} in case
   *         of ASCII armored attachments (the default).
   */
  public boolean isBinaryAttachment() {
    return binaryAttachment;
  }

  /**
   * Sets the kind of encryption for attachments: {@code true} to encrypt using
   * the binary format and {@code false} to encrypt using the ASCII armored
   * format.
   *
   * @param binaryAttachment {@code True} for binary, {@code false} for ASCII
   *          armored attachments.
   */
  public void setBinaryAttachment(final boolean binaryAttachment) {
    this.binaryAttachment = binaryAttachment;
  }

}
