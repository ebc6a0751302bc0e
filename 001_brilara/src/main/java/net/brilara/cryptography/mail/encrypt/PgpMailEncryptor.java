package net.brilara.cryptography.mail.encrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;

import org.slf4j.Logger;

/**
 * The {@link PgpMailEncryptor} is the main implementation of {@link AMailEncryptor} for
 * {@link PgpEncryptionKey PGP keys}.
 */
public class PgpMailEncryptor extends AMailEncryptor<PgpEncryptionKey, PgpEncryptionResult> {
  /**
   * -1 means no algorithm is forced. Any other value is used as is, without checking that it is
   * supported.
   */
  private int forceSymmetricKeyAlgorithm = -1;

  /**
   * Constructor for the PGP mail encryptor.
   *
   * @param session the {@link Session} to be used for retrieving the mail content
   */
  public PgpMailEncryptor(final Session session) {
    super(session, ECryptographyType.PGP);
  }

  @Override
  protected PgpEncryptionResult createResult(final MimeMessage msg) {
    return new PgpEncryptionResult(msg);
  }

  @Override
  protected void encrypt(
      final Collection<PgpEncryptionKey> keys, final PgpEncryptionResult result) throws Exception {
    final MimeMessage msg = result.getMessage();
    // The chosen tag is stored on the result first and read back from it, so the encryption and
    // the header always use the same value.
    result.setSymmetricKeyAlgorithm(getSymmetricKeyAlgorithm(keys));
    final byte[] encryptedBytes = encrypt(msg, toPgpKeys(keys), result.getSymmetricKeyAlgorithm());
    // This must run after the encrypt call above. That call serializes the original message, and
    // wrapping first would encrypt the multipart wrapper instead.
    this.wrapIntoMessage(msg, encryptedBytes);
    this.includeEncryptionHeader(msg, PgpUtil.getSymmetricCipherName(result.getSymmetricKeyAlgorithm()));
  }

  /**
   * Retrieves the OpenPGP symmetric key algorithm tag used to encrypt the message with.
   *
   * @param keys the keys to be used for encryption
   *
   * @return the forced algorithm, else the first supported algorithm shared by all keys
   *         with preferences, else AES 128
   */
  protected int getSymmetricKeyAlgorithm(final Collection<PgpEncryptionKey> keys) {
    final Logger log = this.getLog();

    // First we check whether an algo has been forced/overridden
    if (this.getForceSymmetricKeyAlgorithm() != -1) {
      log.debug("Forced symmetric key algorithm: {}",
          PgpUtil.getSymmetricCipherName(this.getForceSymmetricKeyAlgorithm()));
      return this.getForceSymmetricKeyAlgorithm();
    }

    final List<Integer> sharedAlgorithms = new ArrayList<>();
    // The first key with a non-empty preference list seeds the shared list. Keys without
    // preferences are skipped and do not narrow the choice.
    boolean first = true;
    for (final PgpEncryptionKey key : keys) {
      final int[] algos = PgpUtil.getPreferredSymmetricKeyAlgorithms(key.getKeyRing());
      if (algos.length == 0) {
        continue;
      }

      if (first) {
        // The first key's order is kept, so the algorithm picked later is that key's most
        // preferred one that all other keys also list.
        for (final int i : algos) {
          if (PgpUtil.isSupportedSymmetricKeyAlgorithm(i)) {
            sharedAlgorithms.add(i);
          } else {
            log.warn("Symmetric key algorithm {} for key {} is not supported.",
                PgpUtil.getSymmetricCipherName(i), PgpUtil.getPrettyId(key.getKey()));
          }
        }
        first = false;
      } else {
        // binarySearch needs a sorted array. Sorting later keys' arrays does not change the
        // result, because the order comes only from the first key.
        Arrays.sort(algos);
        final Iterator<Integer> iter = sharedAlgorithms.iterator();
        while (iter.hasNext()) {
          if (Arrays.binarySearch(algos, iter.next()) < 0) {
            iter.remove();
          }
        }
      }
      // Once nothing is shared, no later key can add an algorithm back, so the loop stops.
      // Example: first key [9, 8, 7], second key [7, 2], result [7].
      if (sharedAlgorithms.isEmpty()) {
        break;
      }
    }

    if (!sharedAlgorithms.isEmpty()) {
      final int algo = sharedAlgorithms.get(0);
      log.debug("Found shared algorithm: {} ({})", PgpUtil.getSymmetricCipherName(algo), algo);
      return algo;
    }

    // This is also reached when keys is empty, when no key has preferences, or when none of the
    // first key's preferences is supported.
    log.info(
        "No supported algorithm shared between recipient and sender key. Using fallback of AES 128.");
    return SymmetricKeyAlgorithmTags.AES_128;
  }

  private byte[] encrypt(
      final MimeMessage msg, final PGPPublicKey[] encryptionKeys, final int encryptionAlgorithm)
      throws IOException, MessagingException, PGPException {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    msg.writeTo(baos);
    return PgpUtil.encrypt(
        baos.toByteArray(), encryptionKeys, encryptionAlgorithm, true, true);
  }

  private PGPPublicKey[] toPgpKeys(final Collection<PgpEncryptionKey> keys) {
    // The array order follows the iteration order of keys.
    return keys.stream()
        .map(PgpEncryptionKey::getKey)
        .collect(Collectors.toList())
        .toArray(new PGPPublicKey[keys.size()]);
  }

  /**
   * Wraps the encrypted bytes into a PGP/MIME multipart/encrypted structure. This method builds
   * the two parts required: the version identification and the encrypted data.
   */
  private void wrapIntoMessage(final MimeMessage msg, final byte[] encryptedBytes)
      throws IOException, MessagingException {
    // Protocol identifier and PGP version
    final MimeBodyPart partVersion = new MimeBodyPart();
    // PGP/MIME expects this application/pgp-encrypted part with "Version: 1" first, followed by
    // the encrypted data part.
    final DataSource dsVersion =
        new ByteArrayDataSource("Version: 1\r\n", "application/pgp-encrypted");
    partVersion.setDataHandler(new DataHandler(dsVersion));
    partVersion.setDescription("PGP/MIME version identification");

    // Encrypted data
    final MimeBodyPart partEncrypted = new MimeBodyPart();
    final DataSource dsEncrypted = new ByteArrayDataSource(encryptedBytes, "application/octet-stream");
    partEncrypted.setDataHandler(new DataHandler(dsEncrypted));
    partEncrypted.setDisposition("inline; filename=\"encrypted.asc\"");
    partEncrypted.setDescription("OpenPGP encrypted message");

    // This produces a multipart/encrypted body whose protocol parameter names the version part's
    // type.
    final MimeMultipart multipart =
        new MimeMultipart("encrypted;\r\n\tprotocol=\"application/pgp-encrypted\"");
    multipart.addBodyPart(partVersion);
    multipart.addBodyPart(partEncrypted);

    // This replaces the message body; the message's own headers are left in place.
    msg.setContent(multipart);
  }

  /**
   * @return the forced symmetric key encryption algorithm tag, or -1 if none is forced
   */
  public int getForceSymmetricKeyAlgorithm() {
    return this.forceSymmetricKeyAlgorithm;
  }

  /**
   * Just in case the algorithm should be forced to a specific one instead of the one shared by
   * the keys.
   *
   * @param forceSymmetricKeyAlgorithm the OpenPGP symmetric key algorithm tag to set, or -1 to
   *        force none
   */
  public void setForceSymmetricKeyAlgorithm(final int forceSymmetricKeyAlgorithm) {
    this.forceSymmetricKeyAlgorithm = forceSymmetricKeyAlgorithm;
  }
}
