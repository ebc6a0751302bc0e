package net.brilara.cryptography.mail.validate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.key.ValidityKey;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.mail.visitor.ResultMessageVisitor;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.slf4j.LoggerFactory;

/**
 * A PGP signature validator.
 */
public class PgpMailValidator extends AMailValidator<PgpEncryptionKey> {

	/**
	 * A PGP signature validation visitor. All signatures found in an email will be
	 * validated.
	 */
	protected static final class ValidateVisitor extends ResultMessageVisitor<Set<EValidationType>> {
		private final PgpUtil.GetKeyFunction<PGPPublicKey> keyRetriever;
		private final boolean checkInline;
		private Function<Long, PGPPublicKeyRing> messageKeyRetriever;
		private PGPPublicKey usedKey;
		private boolean invalidSignature;

		/**
		 * Constructor.
		 * 
		 * @param externalKeyRetriever A {@link Function} to retrieve a key using its
		 *                             key ID.
		 * @param checkInline          {@code true} if inline signed messages shall also
		 *                             be validated.
		 */
		public ValidateVisitor(final Function<Long, ? extends ICryptographyKey<PGPPublicKey>> externalKeyRetriever,
					   final boolean checkInline) {
			super(EnumSet.noneOf(EValidationType.class));
			this.checkInline = checkInline;
			// Besides returning the key, each lookup records whether any key was found
			// (CAN_VALIDATE) and which key carries the user IDs for the sender check in visit.
			keyRetriever  = id -> {
				final PGPPublicKeyRing ring = messageKeyRetriever.apply(id);
				PGPPublicKey key = ring == null ? null : ring.getPublicKey(id.longValue());
				// The user IDs that the sender's address is checked against are on the ring's master
				// key, also when a subkey signed.
				PGPPublicKey userKey = ring == null ? null : ring.getPublicKey();
				// Keys attached to the message take precedence, and the external retriever is
				// asked only for IDs they don't contain.
				if (key == null) {
					// The signer's PgpEncryptionKey holds its encryption subkey; the signature needs
					// the key of that ID from the same ring.
					final ICryptographyKey<PGPPublicKey> external = externalKeyRetriever.apply(id);
					final boolean isRing = external instanceof PgpEncryptionKey;
					// A plain key serves both for verifying and for the user ID check.
					key = isRing ? ((PgpEncryptionKey) external).getKey(id.longValue()) : external.getKey();
					userKey = isRing ? ((PgpEncryptionKey) external).getMasterKey() : key;
				}
				if (key != null) {
					getResult().add(EValidationType.CAN_VALIDATE);
				}
				// Each lookup overwrites this, so the sender check uses the key of the last
				// lookup, and a failed lookup clears it.
				usedKey = key == null ? null : userKey;
				return key;
			};
		}

		@Override
		protected void reset() {
			// Per-visit state is cleared so that a reused visitor does not skip validation after
			// an earlier failure.
			super.reset();
			invalidSignature = false;
			usedKey = null;
		}

		@Override
		public void visit(final MimeMessage msg) throws Exception {
			getLog().debug("Validating message.");
			final ExtractVisitor extractVisitor = new ExtractVisitor();
			extractVisitor.visit(msg);
			final PGPPublicKeyRingCollection extractedKeys = extractVisitor.getResult();
			// Must be set before super.visit, because keyRetriever reads it on every lookup. Keys
			// attached to the message are found per visit, and when none were attached every ID
			// maps to null.
			messageKeyRetriever = extractedKeys == null ? id -> null : id -> extractedKeys.getPublicKeyRing(id.longValue());
			super.visit(msg);
			// EMAIL_ADDRESS needs a found key whose user IDs match the From address, and a message
			// without a From address never gets it.
			if (usedKey != null) {
				final Optional<String> from = MessageUtil.getFromEmail(msg);
				if (from.isPresent() && PgpUtil.isKeyForEmail(usedKey, from.get())) {
					getResult().add(EValidationType.EMAIL_ADDRESS);
				}
			}
		}

		@Override
		protected boolean isRelevant(final ContentType type) {
			// A missing protocol parameter yields null, which never matches.
			if (type.match("multipart/signed")
			    && "application/pgp-signature".equalsIgnoreCase(type.getParameter("protocol"))) {
				return true;
			}
			if (checkInline && type.match("text/plain")) {
				return true;
			}
			return false;
		}

		@Override
		protected void handleMultipart(final MimeMultipart mp) throws Exception {
			if (sanityCheck(mp)) {
				validate(mp);
			}
		}

		@Override
		protected void handlePart(final MimePart part) throws Exception {
			Object content = part.getContent();
			// Both armor markers are required, because getText and getSignature use their
			// positions as substring bounds.
			if (content instanceof String && content.toString().startsWith("-----BEGIN PGP SIGNED MESSAGE-----")
					&& content.toString().contains("-----BEGIN PGP SIGNATURE-----")) {
				validate(part);
			}
		}

		private boolean sanityCheck(final MimeMultipart mp) throws MessagingException {
			// A PGP multipart/signed holds exactly the content part and the signature part.
			// Anything else is skipped, and the result is left unchanged.
			if (mp.getCount() != 2) {
				getLog()
				    .warn(
					    "PGP signature does not have expected part count. Two expected, but found: {}",
					    mp.getCount());
				return false;
			}
			if (!mp.getBodyPart(1).isMimeType("application/pgp-signature")) {
				getLog()
				    .warn(
					    "PGP signature does not have expected content type. Found: {}",
					    mp.getBodyPart(1).getContentType());
				return false;
			}
			getLog().debug("Sanity check of PGP signature successful.");
			return true;
		}

		private void validate(final MimeMultipart mp) throws Exception {
			// After one failed signature, later signed parts are skipped, so the failed result
			// stays the final one.
			if (alreadyInvalidSignature()) {
				return;
			}
			// The set is replaced before verifying, because keyRetriever adds CAN_VALIDATE to it
			// during verify. The result therefore reflects only the last validated signature.
			setResult(EnumSet.noneOf(EValidationType.class));
			getLog().debug("Validating message.");
			final MimeBodyPart contentPart = (MimeBodyPart) mp.getBodyPart(0);
			final MimeBodyPart sigPart = (MimeBodyPart) mp.getBodyPart(1);

			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			// writeTo emits the part's headers and body, and these exact bytes are what get
			// verified. The buffer is reset and reused for the signature part.
			contentPart.writeTo(os);
			final byte[] contentBytes = os.toByteArray();
			os.reset();
			sigPart.writeTo(os);
			final byte[] sigBytes = os.toByteArray();

			if (PgpUtil.verify(contentBytes, sigBytes, keyRetriever)) {
				getResult().add(EValidationType.SIGNATURE);
			}
			invalidSignature = !getResult().contains(EValidationType.SIGNATURE);
		}

		private void validate(final MimePart part) throws Exception {
			if (alreadyInvalidSignature()) {
				return;
			}
			// Same order as in the multipart case: the result is reset before verifying so
			// CAN_VALIDATE lands in the new set.
			setResult(EnumSet.noneOf(EValidationType.class));
			getLog().debug("Validating inline message.");
			final String fullContent = (String) part.getContent();

			final String signature = getSignature(fullContent);

			// Test validation of the signed text parsed as a MIME text part
			final String text = getTextRemoveHeaders(fullContent);
			// The signer signs the text in the part's charset (UTF-8 when none is given).
			final String charset = new ContentType(part.getContentType()).getParameter("charset");
			// MimeUtility maps MIME charset names to Java names, and an unsupported name makes
			// Charset.forName throw.
			final Charset textCharset = charset == null ? Constants.UTF8_CHARSET : Charset.forName(MimeUtility.javaCharset(charset));

			if (PgpUtil.verify(text.getBytes(textCharset), signature.getBytes(Constants.UTF8_CHARSET), keyRetriever)) {
				getResult().add(EValidationType.SIGNATURE);
			} else {
				// Fall back to the raw text between the armor markers
				final String plainText = getText(fullContent);
				// Second attempt on the same text with the armor header lines left in.
				if (PgpUtil.verify(plainText.getBytes(textCharset), signature.getBytes(Constants.UTF8_CHARSET), keyRetriever)) {
					getResult().add(EValidationType.SIGNATURE);
				}
			}
			invalidSignature = !getResult().contains(EValidationType.SIGNATURE);
		}

		private boolean alreadyInvalidSignature() {
			return invalidSignature;
		}

		private String getText(final String fullContent) {
			// Valid only because handlePart checked that the content starts with this marker.
			final int startIndex = "-----BEGIN PGP SIGNED MESSAGE-----".length();
			final int endIndex = fullContent.indexOf("-----BEGIN PGP SIGNATURE-----");
			final String cropped = fullContent.substring(startIndex, endIndex);
			// Lines of the signed text that start with a dash are dash-escaped ("- ") in the message;
			// trailing whitespace on a line is not signed.
			return removeLinebreaks(cropped).replaceAll("(?m)^- ", "").replaceAll("(?m)[ \t]+$", "");
		}

		private String getTextRemoveHeaders(final String fullContent) throws MessagingException, IOException {
			final StringBuilder builder = new StringBuilder(fullContent.length());
			// The cropped text is parsed as a MIME part, so armor header lines become MIME headers
			// and are dropped. For example, "Content-Type: text/plain; charset=UTF-8\r\nHash:
			// SHA256\r\n\r\nabc" parses to the content "abc".
			final ContentType contentType = new ContentType("text/plain");
			// Encoded with UTF-8 below and declared UTF-8 here, so the text decodes back
			// unchanged.
			contentType.setParameter("charset", "UTF-8");
			builder.append("Content-Type");
			builder.append(": ");
			builder.append(contentType.toString());
			// append CRLF before text
			builder.append("\r\n");
			builder.append(getText(fullContent));
			final MimeBodyPart part =
			    new MimeBodyPart(new ByteArrayInputStream(builder.toString().getBytes(Constants.UTF8_CHARSET)));
			return ((String) part.getContent());
		}

		private String getSignature(final String fullContent) {
			// Runs from the signature marker to the end of the content, including anything after
			// it.
			final int startSig = fullContent.indexOf("-----BEGIN PGP SIGNATURE-----");
			return fullContent.substring(startSig);
		}

		/**
		 * Strips at most one line break at each end, where "\r\n" counts as one. For example,
		 * "\r\nabc\n" becomes "abc". Null and empty input are returned as given.
		 */
		private String removeLinebreaks(final String str) {
			if (str == null || str.length() == 0) {
				return str;
			}
			final int start;
			if (str.startsWith("\r\n")) {
				start = 2;
			} else if (str.charAt(0) == '\r' || str.charAt(0) == '\n') {
				start = 1;
			} else {
				start = 0;
			}
			final int end;
			if (str.endsWith("\r\n")) {
				end = str.length() - 2;
			} else if (str.charAt(str.length() - 1) == '\r' || str.charAt(str.length() - 1) == '\n') {
				end = str.length() - 1;
			} else {
				end = str.length();
			}
			return str.substring(start, end);
		}

	}

	/**
	 * Extracts available PGP keys from an email.
	 */
	protected static final class ExtractVisitor extends ResultMessageVisitor<PGPPublicKeyRingCollection> {

		@Override
		protected void handlePart(final MimePart part) throws Exception {
			final ContentType type = new ContentType(part.getContentType());
			getLog().trace("MIME type: {}", type);
			// Keys are taken from parts typed application/pgp-keys or from ".asc" attachments.
			if (type.match("application/pgp-keys") || isKeyAttachment(part)) {
				getLog().debug("Found PGP keys attached to message with ID: {}", getMsgId());
				final PGPPublicKeyRingCollection keys = PgpUtil.loadPublicKeys(part.getInputStream());
				// The first keys found become the collection, and rings from later parts are added
				// to it.
				if (getResult() == null) {
					setResult(keys);
				} else {
					for (final PGPPublicKeyRing ring : keys) {
						setResult(PGPPublicKeyRingCollection.addPublicKeyRing(getResult(), ring));
					}
				}
			}
		}

		private boolean isKeyAttachment(final MimePart part) throws MessagingException {
			final String disposition = part.getDisposition();
			if (disposition != null && disposition.equalsIgnoreCase(MimePart.ATTACHMENT)) {
				final String fileName = part.getFileName();
				// Signature and encrypted-data parts may also be named ".asc", so they are
				// excluded. The suffix check is case-sensitive.
				if (fileName != null && fileName.endsWith(".asc")) {
					if (!part.isMimeType("application/pgp-encrypted")
					    && !part.isMimeType("application/pgp-signature")) {
						return true;
					}
				}
			}
			return false;
		}

	}

	/**
	 * Checks whether a message is PGP signed. The signature might be corrupt.
	 * 
	 * @param msg A message.
	 * @return {@code true} if it is PGP signed.
	 */
	public static final boolean isMessageSigned(final Message msg) {
		if (!(msg instanceof MimeMessage)) {
			return false;
		}
		return isSigned((MimePart) msg);
	}

	private static final boolean isSigned(final MimePart part) {
		try {
			final ContentType type = new ContentType(part.getContentType());
			if (!type.match("multipart/signed")) {
				return false;
			}
			final String protocol = type.getParameter("protocol");
			return protocol != null && protocol.equalsIgnoreCase("application/pgp-signature");
		} catch (final MessagingException e) {
			LoggerFactory.getLogger(PgpMailValidator.class).error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Checks whether a message is inline PGP signed. The signature might be
	 * corrupt.
	 * 
	 * @param msg A message.
	 * @return {@code true} if it is PGP signed.
	 */
	public static final boolean isMessageSignedInline(final Message msg) {
		if (!(msg instanceof MimeMessage)) {
			return false;
		}
		final ResultMessageVisitor<Boolean> visitor = new ResultMessageVisitor<Boolean>(Boolean.valueOf(false)) {
			{
				setContentType("text/plain");
			}

			@Override
			protected void handlePart(final MimePart part) throws Exception {
				// Once a signed part is found, later unsigned text parts must not reset the result
				// to false.
				if (getResult().booleanValue()) {
					return;
				}
				final Object content = part.getContent();
				setResult(
				    content instanceof String && content.toString().startsWith("-----BEGIN PGP SIGNED MESSAGE-----"));
			}
		};
		// Any exception is logged, and whatever was found before it is returned.
		try {
			visitor.visit((MimeMessage) msg);
		} catch (final Exception e) {
			LoggerFactory.getLogger(PgpMailValidator.class).error(e.getMessage(), e);
		}
		return visitor.getResult().booleanValue();
	}

	/**
	 * Until a retriever is set, every lookup outside the message's own keys yields the not-found
	 * key.
	 */
	private Function<Long, ? extends IPublicCryptographyKey<PGPPublicKey>> publicKeyRetriever =
	    id -> ValidityKey.notFoundPgpKey();
	private boolean checkInline;

	/**
	 * Creates a PGP validator.
	 * 
	 * @param session The email session.
	 */
	public PgpMailValidator(final Session session) {
		super(session, ECryptographyType.PGP);
	}

	@Override
	public Set<EValidationType> getValidationCapability() {
		return EnumSet.of(
		    EValidationType.CAN_VALIDATE,
		    EValidationType.EMAIL_ADDRESS,
		    EValidationType.SIGNATURE);
	}

	@Override
	protected PgpEncryptionKey getValidityKey(final EKeyValidity validity) {
		return new PgpEncryptionKey(validity, EKeySource.EMAIL);
	}

	@Override
	public boolean isSigned(final MimeMessage msg) throws IOException, MessagingException {
		// Inline signing is only tested when enabled, because it requires visiting all text parts.
		return isMessageSigned(msg) || (isCheckInline() && isMessageSignedInline(msg));
	}

	@Override
	protected Set<EValidationType> doValidate(final MimeMessage msg) throws Exception {
		final ValidateVisitor visitor = new ValidateVisitor(getValidationKeyRetriever(), isCheckInline());
		visitor.visit(msg);
		return visitor.getResult();
	}

	@Override
	protected PgpEncryptionKey doExtract(final MimeMessage msg, final String email) throws Exception {
		final ExtractVisitor visitor = new ExtractVisitor();
		visitor.visit(msg);
		final PGPPublicKeyRing ring = PgpUtil.getKeysForEmail(visitor.getResult(), email);
		// Only a ring whose user IDs match the given address is returned. Otherwise the result is
		// a NOT_FOUND key.
		if (ring == null) {
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}
		final PgpEncryptionKey key = new PgpEncryptionKey(ring, email);
		key.setKeySource(EKeySource.EMAIL);
		return key;
	}

	/**
	 * Retrieve a {@link Function} for looking up PGP keys. This is often done using
	 * a key server. If the keys within an email already match a specified ID, the
	 * returned key is used, otherwise the function is applied. The keys retrieved
	 * by this function are used for PGP signature validation. It is strongly
	 * advised to check the validity of the email addresses, so the extracted keys
	 * can be trusted.
	 * 
	 * @return A {@link Function}. It is never {@code null}.
	 */
	public Function<Long, ? extends IPublicCryptographyKey<PGPPublicKey>> getValidationKeyRetriever() {
		return publicKeyRetriever;
	}

	/**
	 * Sets a {@link Function} for looking up PGP keys. This is often done using a
	 * key server. If the keys within an email already match a specified ID, the
	 * returned key is used, otherwise the function is applied. The keys retrieved
	 * by this function are used for PGP signature validation. It is strongly
	 * advised to check the validity of the email addresses, so the extracted keys
	 * can be trusted.
	 * 
	 * @param publicKeyRetriever A {@link Function} for retrieving PGP public keys.
	 */
	public void setValidationKeyRetriever(
		final Function<Long, ? extends IPublicCryptographyKey<PGPPublicKey>> publicKeyRetriever) {
		// Rejecting null keeps the getter's never-null guarantee.
		if (publicKeyRetriever == null) {
			throw new IllegalArgumentException("Function must not be null.");
		}
		this.publicKeyRetriever = publicKeyRetriever;
	}

	/**
	 * Checks whether inline signed messages shall also be checked.
	 * 
	 * @return {@code true} if inline signed messages shall also be checked,
	 *         {@code false} otherwise.
	 */
	public boolean isCheckInline() {
		return checkInline;
	}

	/**
	 * Specifies whether inline signed messages shall also be checked. Defaults to
	 * {@code false}.
	 * 
	 * @param checkInline {@code true} if inline signed messages shall also be
	 *                    checked, {@code false} otherwise.
	 */
	public void setCheckInline(final boolean checkInline) {
		this.checkInline = checkInline;
	}

}
