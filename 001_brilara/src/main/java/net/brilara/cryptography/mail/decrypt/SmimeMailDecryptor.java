/*
 * Detects S/MIME enveloped-data encryption on a MimeMessage and replaces the encrypted body with
 * its decrypted content. Detection reads the Content-Type and its smime-type parameter. Only if
 * that parameter is absent does it parse the body as a CMS ContentInfo. Decryption first rejects
 * unsupported content encryption algorithms. It then walks the recipient infos, asking the key
 * provider for a key for each key-transport recipient, and decrypts with the first valid one. If
 * none is valid, it throws an exception listing the recipients' serial and issuer IDs. The
 * original Message-ID is restored after saveChanges.
 */
package net.brilara.cryptography.mail.decrypt;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.mail.IKeyProvider;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1InputStream;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1Primitive;
import net.brilara.thirdparty.org.bouncycastle.asn1.DEROctetString;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.ContentInfo;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSException;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;
import net.brilara.thirdparty.org.bouncycastle.cms.Recipient;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientId;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientInformation;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientInformationStore;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEEnveloped;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEException;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeMailDecryptor extends AMailDecryptor<SmimeDecryptionKey, KeyTransRecipientId> {

  /**
   * Checks if a {@link MimeMessage} is encrypted with S/MIME.
   *
   * @param message Email message, which might be encrypted, but more realisitically not.
   * @return {@code True} if the message is S/MIME encrypted, {@code false} if not.
   */
  public static final boolean isMessageEncrypted(final Message message) {
    // The cast picks the private Part overload; without it, overload resolution would pick this
    // Message method again and recurse forever.
    return isMessageEncrypted((Part) message);
  }

  private static final boolean isMessageEncrypted(final Part part) {
    try {
      final ContentType contentType = new ContentType(part.getContentType());
      // Both the standard and the legacy x- media types are accepted. Any other type returns false
      // without reading the body.
      if (contentType.match("application/pkcs7-mime") || contentType.match("application/x-pkcs7-mime")) {
        final String smimeType = contentType.getParameter("smime-type");
        if (smimeType != null) {
          // When smime-type is present it alone decides. For example, "signed-data" returns false
          // even though the media type matched.
          return "enveloped-data".equalsIgnoreCase(smimeType);
        }
        // Without an smime-type parameter, the body itself must be read to tell enveloped data
        // from other CMS content.
        return checkAsn1Type(part);
      } else {
        return false;
      }
    } catch (Exception e) {
      // Any failure, such as an unparseable Content-Type or unreadable body, is logged and treated
      // as not encrypted. So detection reports false instead of throwing.
      LoggerFactory.getLogger(SmimeMailDecryptor.class).error(e.getMessage(), e);
      return false;
    }
  }

  private static final boolean checkAsn1Type(final Part part) throws IOException, MessagingException {
    try (ASN1InputStream is = new ASN1InputStream(part.getInputStream())) {
      // Only the first ASN.1 object of the body is read. Its content type OID is compared with
      // envelopedData as a dotted string.
      final ASN1Primitive asn1 = is.readObject();
      final ContentInfo info = ContentInfo.getInstance(asn1);
      if (info != null) {
        return CMSObjectIdentifiers.envelopedData.toString().equals(info.getContentType().toString());
      }
      return false;
    }
  }

  /**
   * Constructor.
   *
   * @param mailSession Mail session for creating data structures like
   * {@link MimeMessage}.
   */
  public SmimeMailDecryptor(final Session mailSession) {
    super(mailSession, ECryptographyType.SMIME);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEncrypted(final MimeMessage msg) throws IOException, MessagingException {
    return isMessageEncrypted(msg);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void decrypt(final MimeMessage msg, final IKeyProvider<KeyTransRecipientId, SmimeDecryptionKey> keyProvider)
      throws Exception {
    // Messages that are not encrypted are left unchanged and only logged.
    if (isEncrypted(msg)) {
      final String msgId = MessageUtil.getMessageId(msg);
      // Whether a Message-ID header existed is recorded before the message is modified. It decides
      // whether the ID is written back after saveChanges.
      final boolean hasMsgId = msg.getHeader("Message-ID") != null;
      final SMIMEEnveloped enveloped = new SMIMEEnveloped(msg);
      // Check for supported symmetric algorithm
      final ASN1ObjectIdentifier symAlgorithm = enveloped.getContentEncryptionAlgorithm().getAlgorithm();
      getLog().debug("Used symmetric encryption algorithm: {}", SmimeUtil.getCmsName(symAlgorithm));
      // An unsupported symmetric algorithm aborts before any key is looked up.
      if (!SmimeUtil.isSupportedSymmetricKeyAlgorithm(symAlgorithm)) {
        throw new MessagingException("Algorithm " + SmimeUtil.getCmsName(symAlgorithm)
            + " that was used to encrypt Email with ID " + msgId + " is not supported.");
      }

      RecipientInformation recipientInfo = null;
      // Get the certificate for the used private key and check its validity
      SmimeDecryptionKey decKey = new SmimeDecryptionKey(EKeyValidity.NOT_FOUND);
      final RecipientInformationStore recipientInfos = enveloped.getRecipientInfos();
      // The first recipient with a valid key wins, and later recipients are not queried.
      // recipientInfo is only set together with that valid key.
      for (final RecipientInformation info : recipientInfos.getRecipients()) {
        decKey = getDecryptionKey(info, keyProvider);
        if (decKey.isValid()) {
          // Found valid key to use
          getLog().debug("Used asymmetric encryption algorithm: {}",
              SmimeUtil.getCmsName(info.getKeyEncryptionAlgorithm().getAlgorithm()));
          recipientInfo = info;
          break;
        }
      }
      // throwRecipientCertificateNotFoundException always throws. The code below therefore runs
      // only with a valid key and a non-null recipientInfo.
      if (!decKey.isValid()) {
        // No valid certificate found, try to describe the certificates used in the
        // recipient infos as descriptive as possible
        throwRecipientCertificateNotFoundException(msgId, recipientInfos);
      }
      // Other key encryption algorithm types are currently not supported
      final Recipient recipient = new JceKeyTransEnvelopedRecipient(decKey.getKey());
      // Do decryption
      decrypt(msg, recipientInfo, recipient);
      // The decryption header is added before saveChanges so that it is part of the saved message.
      includeDecryptionHeader(msg);
      // saveChanges may assign a new Message-ID, so the original one, if there was one, is put
      // back afterwards.
      msg.saveChanges();
      if (hasMsgId) {
        msg.setHeader("Message-ID", msgId);
      }
    } else {
      getLog().debug("Message is not S/MIME encrypted. Content type encountered: {}", msg.getContentType());
    }
  }

  @Override
  protected IKeyProvider<KeyTransRecipientId, SmimeDecryptionKey> toProvider(final SmimeDecryptionKey key) {
    // Wraps a single key as a provider. It returns the key only when the certificate's serial
    // number and issuer both equal the recipient ID's; the subject key identifier is not compared.
    // Any mismatch, or a null certificate, yields a NOT_FOUND key.
    return id -> {
      final X509Certificate cert = key.getCertificate();
      if (cert != null && cert.getSerialNumber().equals(id.getSerialNumber())
          && SmimeUtil.getIssuer(cert).equals(id.getIssuer())) {
        return key;
      }
      return new SmimeDecryptionKey(EKeyValidity.NOT_FOUND);
    };
  }

  private SmimeDecryptionKey getDecryptionKey(final RecipientInformation info,
      final IKeyProvider<KeyTransRecipientId, SmimeDecryptionKey> keyProvider) throws GeneralSecurityException {
    final Logger log = getLog();
    // Only Key Transport (asymmetric) recipient information is supported
    final RecipientId rid = info.getRID();
    // Non key-transport recipients yield INVALID, and key-transport recipients with an unsupported
    // key encryption algorithm yield ERROR. Only a supported key-transport recipient reaches the
    // key provider.
    if (rid.getType() == RecipientId.keyTrans) {
      final KeyTransRecipientId recipientId = (KeyTransRecipientId) info.getRID();
      final String keyId = getKeyId(recipientId);
      // Check for supported asymmetric algorithm
      if (SmimeUtil.isSupportedAsymmetricKeyAlgorithm(info.getKeyEncryptionAlgorithm().getAlgorithm())) {
        return keyProvider.getKey(recipientId);
      }
      log.warn(
          "Key {} cannot be used for decryption, as the asymmetric algorith is not supported. Used algorithm: {}", keyId,
          SmimeUtil.getCmsName(info.getKeyEncryptionAlgorithm().getAlgorithm()));
      return new SmimeDecryptionKey(EKeyValidity.ERROR);
    }
    log.debug("Recipient Info {} is not of type Key Transport (0), but {}", rid, rid.getType());
    return new SmimeDecryptionKey(EKeyValidity.INVALID);
  }

  private void throwRecipientCertificateNotFoundException(final String msgId,
      final RecipientInformationStore recipientInfos) throws MessagingException {
    final Collection<RecipientInformation> recipients = recipientInfos.getRecipients();
    final List<String> keyIds = new ArrayList<>(recipients.size());
    for (final RecipientInformation info : recipients) {
      final RecipientId id = info.getRID();
      getLog().debug("Recipient Type encountered: {}", getRecipientType(id));
      // Only key-transport IDs contribute to the message. If there are none, the ID list reads
      // "<N/A>".
      if (id.getType() == RecipientId.keyTrans && id instanceof KeyTransRecipientId) {
        final String keyId = getKeyId((KeyTransRecipientId) id);
        getLog().debug("Key ID: {}", keyId);
        keyIds.add(keyId);
      }
    }
    final String keyIdsStr = keyIds.isEmpty() ? "<N/A>" : StringUtils.join(keyIds, ", ");
    throw new MessagingException("Found no valid private key in Key Store to decrypt Email with ID \"" + msgId
        + "\". Certificate(s) used to encrypt email have ID(s): " + keyIdsStr);
  }

  /**
   * Builds a readable ID: the serial number, then " issued by " and the issuer. The subject key
   * identifier is appended as an octet string only when the recipient ID carries one.
   */
  private String getKeyId(final KeyTransRecipientId id) {
    final StringBuilder builder = new StringBuilder(200);
    builder.append(SmimeUtil.getSerialNumber(id.getSerialNumber()));
    builder.append(" issued by ");
    builder.append(id.getIssuer());
    if (id.getSubjectKeyIdentifier() != null) {
      builder.append(" with Subject Key Identifier ");
      builder.append(new DEROctetString(id.getSubjectKeyIdentifier()));
    }
    return builder.toString();
  }

  private void decrypt(final MimeMessage msg, final RecipientInformation recipientInfo, final Recipient recipient)
      throws SMIMEException, CMSException, MessagingException, IOException {
    getLog().debug("Decrypting content.");
    // The recipient unwraps the content key and decrypts the enveloped content, which is then
    // parsed into a MIME body part.
    final MimeBodyPart decryptedPart = SMIMEUtil.toMimeBodyPart(recipientInfo.getContent(recipient));
    // The disposition and transfer encoding of the encrypted wrapper are dropped so they do not
    // describe the decrypted content.
    msg.setDisposition(null);
    msg.removeHeader("Content-Transfer-Encoding");
    // Make sure the data handler is changed
    final DataSource ds = new ByteArrayDataSource(decryptedPart.getInputStream(), decryptedPart.getContentType());
    msg.setDataHandler(new DataHandler(ds));
    // The decrypted part's headers are copied onto the message after the body is replaced.
    MessageUtil.copyAllHeaders(decryptedPart, msg);
  }

  private String getRecipientType(final RecipientId id) {
    // Used only to name the recipient type in debug logging. Unknown type values map to "<N/A>".
    switch (id.getType()) {
    case RecipientId.keyTrans:
      return "KeyTrans";
    case RecipientId.password:
      return "Password";
    case RecipientId.keyAgree:
      return "KeyAgree";
    case RecipientId.kek:
      return "Kek";
    default:
      return "<N/A>";
    }
  }

}
