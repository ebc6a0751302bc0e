package net.brilara.cryptography.mail.encrypt;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.LazyLog;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSAlgorithm;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSException;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientInfoGenerator;
import net.brilara.thirdparty.org.bouncycastle.cms.bc.BcCMSContentEncryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.cms.bc.BcRSAKeyTransRecipientInfoGenerator;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEException;
import net.brilara.thirdparty.org.bouncycastle.operator.OutputEncryptor;

import org.slf4j.Logger;

/**
 * The {@link SmimeMailEncryptor} is the main implementation of {@link AMailEncryptor} for
 * {@link SmimeEncryptionKey S/MIME keys}.
 */
public class SmimeMailEncryptor extends
AMailEncryptor<SmimeEncryptionKey, SmimeEncryptionResult> {
  /**
   * null means no algorithm is forced, and AES-256 CBC is used.
   */
  private ASN1ObjectIdentifier forceSymmetricKeyAlgorithm;
  /**
   * 0 means the algorithm's default key size. This is ignored whenever no algorithm is forced.
   */
  private int forceSymmetricKeySize;

  /**
   * Constructor for the S/MIME mail encryptor.
   *
   * @param session    the {@link Session} to be used for retrieving the mail content
   */
  public SmimeMailEncryptor(final Session session) {
    super(session, ECryptographyType.SMIME);
  }

  @Override
  protected SmimeEncryptionResult createResult(final MimeMessage msg) {
    return new SmimeEncryptionResult(msg);
  }

  @Override
  protected void encrypt(
      final Collection<SmimeEncryptionKey> keys,
      final SmimeEncryptionResult result) throws Exception {
    final SMIMEEnvelopedGenerator gen = this.createEnvelope(keys);
    final OutputEncryptor encryptor = this.createOutputEncryptor(result);
    this.encryptMsg(result.getMessage(), gen, encryptor);
    // The header name comes from the encryptor's actual algorithm, so it shows AES-128 CBC after
    // the fallback.
    this.includeEncryptionHeader(
        result.getMessage(),
        SmimeUtil.getCmsName(encryptor.getAlgorithmIdentifier().getAlgorithm()));
  }

  private SMIMEEnvelopedGenerator createEnvelope(final Collection<SmimeEncryptionKey> keys)
      throws IOException, CertificateEncodingException {
    final SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
    for (final SmimeEncryptionKey key : keys) {
      final X509Certificate cert = key.getKey();
      this.getLog().debug(
          "Using certificate {} for: {}",
          new LazyLog(() -> SmimeUtil.getSerialNumber(cert)),
          new LazyLog(() -> SmimeUtil.getSubject(cert)));

      // Each certificate is added as an RSA key-transport recipient, so any one recipient's key
      // can open the content key.
      final KeyTransRecipientInfoGenerator infoGenerator =
          new BcRSAKeyTransRecipientInfoGenerator(new JcaX509CertificateHolder(cert));
      gen.addRecipientInfoGenerator(infoGenerator);
    }
    return gen;
  }

  private OutputEncryptor createOutputEncryptor(final SmimeEncryptionResult result)
      throws CMSException {
    final Logger log = this.getLog();
    ASN1ObjectIdentifier symAlg = this.getForceSymmetricKeyAlgorithm();
    int keySize = this.getForceSymmetricKeySize();
    if (symAlg == null) {
      symAlg = CMSAlgorithm.AES256_CBC;
      // The default path discards any forced key size, so setting a size without an algorithm has
      // no effect.
      keySize = 0;
    }
    log.debug("Used symmetric encryption algorithm: {}", SmimeUtil.getCmsName(symAlg));
    if (keySize != 0) {
      log.debug("Variable key size used: {}", keySize);
    }
    // This records the requested algorithm and size before the build; the AES-128 fallback below
    // records its own.
    result.setSymmetricKeyAlgorithm(symAlg);
    result.setSymmetricKeySize(keySize);

    OutputEncryptor encryptor;
    try {
      encryptor =
          (keySize == 0)
          ? new BcCMSContentEncryptorBuilder(symAlg).build()
          : new BcCMSContentEncryptorBuilder(symAlg, keySize).build();
    } catch (final CMSException e) {
      // Only the key-size restriction is recovered from, and it is detected by the library's
      // message text. Every other CMSException propagates.
      if (!e.getMessage().contains("Illegal key size")) {
        throw e;
      }
      log.debug(e.getMessage(), e);
      log.warn("\"Java Cryptography Extension (JCE) Unlimited Strength\" is not installed on this "
          + "machine. {} encryption cannot be used. Using fallback AES128_CBC encryption algorithm.",
          SmimeUtil.getCmsName(symAlg));
      try {
        // The fallback ignores any forced key size and uses AES-128's default.
        encryptor = new BcCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build();
        result.setSymmetricKeyAlgorithm(CMSAlgorithm.AES128_CBC);
        result.setSymmetricKeySize(0);
      } catch (final CMSException e1) {
        final String errMsg =
            "Could not create fallback content encryptor. Error message: " + e1.getMessage();
        // The original key-size failure is kept as the cause; the fallback error appears only in
        // the message text.
        throw new CMSException(errMsg, e);
      }
    }
    return encryptor;
  }

  private void encryptMsg(
      final MimeMessage msg,
      final SMIMEEnvelopedGenerator gen,
      final OutputEncryptor encryptor) throws IOException, MessagingException, SMIMEException {
    this.getLog().debug("Encrypting content.");
    // The body is moved into a standalone part so it can be enveloped, and the enveloped part then
    // replaces the body of the same msg object the caller holds.
    final MimeBodyPart tempPart = new MimeBodyPart();
    MessageUtil.movePart(msg, tempPart);
    MessageUtil.copyAllHeaders(msg, tempPart);
    final MimeBodyPart encryptedBody = gen.generate(tempPart, encryptor);
    MessageUtil.movePart(encryptedBody, msg);
  }

  /**
   * @return the cryptographic object identifier to force symmetric encryption
   */
  public ASN1ObjectIdentifier getForceSymmetricKeyAlgorithm() {
    return this.forceSymmetricKeyAlgorithm;
  }

  /**
   * Optional encryption algorithm to be forced.
   *
   * @param forceSymmetricKeyAlgorithm the cryptographic object identifier to be set or null if no
   *                                   algorithm should be forced
   */
  public void setForceSymmetricKeyAlgorithm(
      final ASN1ObjectIdentifier forceSymmetricKeyAlgorithm) {
    this.forceSymmetricKeyAlgorithm = forceSymmetricKeyAlgorithm;
  }

  /**
   * @return the key size to be forced for {@link #getForceSymmetricKeyAlgorithm()
   *         forced symmetric algorithm}. If 0 and {@link #getForceSymmetricKeyAlgorithm()
   *         algorithm} is set, the default for that algo is used.
   */
  public int getForceSymmetricKeySize() {
    return this.forceSymmetricKeySize;
  }

  /**
   * Optional key size to be forced. Only works in context of
   * {@link #setForceSymmetricKeyAlgorithm(ASN1ObjectIdentifier)}.
   *
   * @param forceSymmetricKeySize the key size to enforce for the symmetric algorithm
   */
  public void setForceSymmetricKeySize(final int forceSymmetricKeySize) {
    this.forceSymmetricKeySize = forceSymmetricKeySize;
  }
}
