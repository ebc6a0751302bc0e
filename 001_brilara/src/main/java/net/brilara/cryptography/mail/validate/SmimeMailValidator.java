/*
 * Detects S/MIME signatures in MIME mail, both multipart/signed (transparent) and
 * application/pkcs7-mime signed-data (opaque). It either validates them into a set of
 * EValidationType flags or extracts a signer's encryption certificate for an address. The static
 * predicates classify a part by its content type and, when needed, by its ASN.1 content; the
 * private Visitor uses them in handlePart to turn each signed part into an SMIMESigned for handle.
 * ValidateVisitor runs a full PKIX check through SignedMailValidator when PKIX parameters were
 * given; otherwise it verifies each signed part against the certificates that part carries, with
 * no trust check. ExtractVisitor builds a key store from a part's certificates and picks one for
 * encryption to the address.
 */
package net.brilara.cryptography.mail.validate;

import java.io.IOException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import net.brilara.cryptography.LazyLog;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.enums.EValidationType;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.mail.visitor.ResultMessageVisitor;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1InputStream;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1Primitive;
import net.brilara.thirdparty.org.bouncycastle.asn1.DEROctetString;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import net.brilara.thirdparty.org.bouncycastle.asn1.cms.ContentInfo;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import net.brilara.thirdparty.org.bouncycastle.cms.SignerId;
import net.brilara.thirdparty.org.bouncycastle.cms.SignerInformation;
import net.brilara.thirdparty.org.bouncycastle.cms.SignerInformationVerifier;
import net.brilara.thirdparty.org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMESigned;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.validator.SignedMailValidator;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.validator.SignedMailValidatorException;
import net.brilara.thirdparty.org.bouncycastle.pkix.jcajce.PKIXCertPathReviewer;
import net.brilara.thirdparty.org.bouncycastle.pkix.util.ErrorBundle;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

import org.slf4j.LoggerFactory;

/**
 * <p>
 * An AMailValidator implementation to handle S/MIME messages.
 * </p>
 * 
 */
public class SmimeMailValidator extends AMailValidator<SmimeEncryptionKey> {
	static {
		// Sets the CRL distribution point property inside a privileged action, so it can be set
		// even where a security manager restricts system properties; it is process-wide and set
		// once, at class load.
		final PrivilegedAction<Void> enableCrlDpAction = new PrivilegedAction<Void>() {
			@Override
			public Void run() {
				System.setProperty("net.brilara.thirdparty.org.bouncycastle.x509.enableCRLDP", Boolean.TRUE.toString());
				return null;
			}
		};
		// A failure is only logged, so the class still loads and validation proceeds without that
		// setting.
		try {
			AccessController.doPrivileged(enableCrlDpAction);
		} catch (final Exception e) {
			LoggerFactory.getLogger(SmimeMailValidator.class).error(
					"Could not enable CRL chaching. Error message: " + e.getMessage(), e);
		}
	}

	/**
	 * Only MimeMessage instances are inspected; any other Message counts as unsigned. Transparent
	 * signing is tested first, and each check catches its own errors, so a malformed content type
	 * yields false rather than an exception.
	 */
	public static final boolean isMessageSigned(final Message msg) {
		if (!(msg instanceof MimeMessage)) {
			return false;
		}
		final MimePart part = (MimePart) msg;
		return isMessageTransparentSigned(part) || isMessageOpaqueSigned(part);
	}

	public static final boolean isMessageOpaqueSigned(final Message msg) {
		if (!(msg instanceof MimeMessage)) {
			return false;
		}
		return isMessageOpaqueSigned((MimePart) msg);
	}

	public static final boolean isMessageTransparentSigned(final Message msg) {
		if (!(msg instanceof MimeMessage)) {
			return false;
		}
		return isMessageTransparentSigned((MimePart) msg);
	}

	/**
	 * When the smime-type parameter is present it alone decides, compared without case; e.g.
	 * "enveloped-data" gives false even under application/pkcs7-mime. Only when it is absent is
	 * the body parsed as ASN.1. Any exception, including unparsable content, is logged and treated
	 * as not signed.
	 */
	private static final boolean isMessageOpaqueSigned(final MimePart part) {
		try {
			final ContentType mType = new ContentType(part.getContentType());
			if (mType.match("application/pkcs7-mime") || mType.match("application/x-pkcs7-mime")) {
				String smime = mType.getParameter("smime-type");
				if (smime != null) {
					return "signed-data".equalsIgnoreCase(smime);
				}
				return checkAsn1Type(part);
			}
			return false;
		} catch (final Exception e) {
			LoggerFactory.getLogger(SmimeMailValidator.class).error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Reads only the first ASN.1 object of the decoded body and checks that it is a CMS
	 * ContentInfo whose content type is signedData; the stream is closed before the check. A null
	 * ContentInfo gives false, and parse errors propagate to the caller.
	 */
	private static final boolean checkAsn1Type(final MimePart part) throws IOException, MessagingException {
		final ASN1Primitive primitive;
		try (final ASN1InputStream in = new ASN1InputStream(part.getInputStream())) {
			primitive = in.readObject();
		}
		final ContentInfo asn1 = ContentInfo.getInstance(primitive);
		return asn1 != null && CMSObjectIdentifiers.signedData.getId().equals(asn1.getContentType().toString());
	}

	/**
	 * Requires multipart/signed with a protocol parameter equal, case-sensitively, to one of the
	 * two PKCS#7 signature types; a multipart/signed with no protocol or another protocol is not
	 * counted.
	 */
	private static final boolean isMessageTransparentSigned(final MimePart part) {
		try {
			final ContentType mType = new ContentType(part.getContentType());
			if (!mType.match("multipart/signed")) {
				return false;
			}
			final String protocol = mType.getParameter("protocol");
			return (protocol != null)
					&& (protocol.equals("application/pkcs7-signature") || protocol.equals("application/x-pkcs7-signature"));
		} catch (final MessagingException e) {
			LoggerFactory.getLogger(SmimeMailValidator.class).error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Turns each signed MIME part into an SMIMESigned and passes it to handle; parts of neither
	 * form are ignored.
	 */
	private abstract static class Visitor<T> extends ResultMessageVisitor<T> {
		@Override
		protected void handlePart(final MimePart part) throws Exception {
			final ContentType mType = new ContentType(part.getContentType());
			this.getLog().trace("MIME type: {}", mType);
			if (isMessageTransparentSigned(part)) {
				this.getLog().debug("Found '{}' content.", mType);
				// The transfer encoding of the part is passed to SMIMESigned when set; otherwise
				// SMIMESigned's default applies.
				final MimeMultipart mp = (MimeMultipart) part.getContent();
				final String encoding = part.getEncoding();
				final SMIMESigned signed = encoding == null ? new SMIMESigned(mp) : new SMIMESigned(mp, encoding);
				this.handle(signed);
			} else if (isMessageOpaqueSigned(part)) {
				this.getLog().debug("Found '{}' content.", mType);
				// Opaque parts carry the signed content inside the PKCS#7 structure, so the whole
				// part is given to SMIMESigned.
				final SMIMESigned signed = new SMIMESigned(part);
				this.handle(signed);
			}
		}

		public abstract void handle(SMIMESigned signed) throws Exception;
	}

	/**
	 * The result accumulates flags: CAN_VALIDATE once signed content is seen, SIGNATURE and TRUST
	 * added up front and removed on the first failing signer, and EMAIL_ADDRESS when a signer
	 * certificate matches the sender address.
	 */
	private static final class ValidateVisitor extends Visitor<Set<EValidationType>> {
		private final PKIXParameters pkixParams;
		/**
		 * Taken from the message at the start of visit and read by both handle methods for the
		 * EMAIL_ADDRESS check.
		 */
		private Optional<String> fromEmail;

		public ValidateVisitor(final PKIXParameters pkixParams) {
			super();
			this.pkixParams = pkixParams;
		}

		@Override
		public void visit(final MimeMessage msg) throws Exception {
			// Must be read before any handle runs, since both compare signer certificates against
			// it.
			this.fromEmail = MessageUtil.getFromEmail(msg);
			if (this.pkixParams != null) {
				this.setResult(EnumSet.noneOf(EValidationType.class));
				// Path validation is done as of the sent date, so a certificate that expired after
				// sending still validates; PKIXParameters treats a null date as the current time.
				// The parameters object held by the validator is changed on each call.
				this.pkixParams.setDate(msg.getSentDate());
				this.handle(new SignedMailValidator(msg, this.pkixParams));
			} else {
				// Without PKIX parameters no trust can be checked, so the inherited walk is used
				// and signed parts reach handle(SMIMESigned) through handlePart.
				super.visit(msg);
			}
		}

		/**
		 * SIGNATURE and TRUST are granted only if there is at least one signer, and each is
		 * removed when a signer fails. The loop stops after the first failing signer, but that
		 * signer's e-mail check and log still run. Example: with two signers, where the first has
		 * a bad signature but a valid path, the result is CAN_VALIDATE and TRUST (plus
		 * EMAIL_ADDRESS on a match), and the second signer is never checked.
		 */
		private void handle(final SignedMailValidator validator) throws SignedMailValidatorException {
			this.getResult().add(EValidationType.CAN_VALIDATE);
			this.getLog().debug("Validating message.");
			final Iterator<SignerInformation> it = validator.getSignerInformationStore().getSigners().iterator();
			boolean valid = it.hasNext();
			if (valid) {
				this.getResult().add(EValidationType.SIGNATURE);
				this.getResult().add(EValidationType.TRUST);
			}
			while (valid && it.hasNext()) {
				final SignerInformation signerInfo = it.next();
				final SignerId signerId = signerInfo.getSID();
				this.getLog().debug("Checking signature for certificate: {}", new LazyLog(() -> getCertId(signerId)));
				final SignedMailValidator.ValidationResult result = validator.getValidationResult(signerInfo);
				if (!result.isVerifiedSignature()) {
					this.getResult().remove(EValidationType.SIGNATURE);
					valid = false;
				}
				// A missing review or an invalid path drops TRUST, except when every reported path
				// error is a missing CRL, which is tolerated.
				if (result.getCertPathReview() == null
						|| (!result.getCertPathReview().isValidCertPath() && !this.onlyCrlMissing(result))) {
					this.getResult().remove(EValidationType.TRUST);
					valid = false;
				}
				try {
					// Only the first certificate of the path, the signer's own, is compared with
					// the sender address; EMAIL_ADDRESS is added even when the signature or trust
					// check failed.
					if (this.fromEmail.isPresent() && result.getCertPath() != null && SmimeUtil.isCertForEmail(
							this.getCertForSigner(result.getCertPath()), this.fromEmail.get())) {
						this.getResult().add(EValidationType.EMAIL_ADDRESS);
					}
				} catch (final CertificateException e) {
					this.getLog().error("Could not get emails for certificate " + this.getCertId(signerId)
							+ ". Error message: " + e.getMessage(), e);
				}
				// Full details are logged at debug level, or at warn when this signer failed.
				if (this.getLog().isDebugEnabled() || !valid && this.getLog().isWarnEnabled()) {
					this.logValidationResult(result, signerInfo, !valid);
				}
			}
			this.getLog().debug("Validation finished.");
		}

		/**
		 * In an X.509 CertPath the first certificate is the target, here the signer's end-entity
		 * certificate.
		 */
		private X509Certificate getCertForSigner(final CertPath certPath) {
			return (X509Certificate) certPath.getCertificates().get(0);
		}

		/**
		 * Builds "serial issued by issuer", appending the subject key identifier as an octet
		 * string when the signer ID carries one.
		 */
		private String getCertId(final SignerId id) {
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

		/**
		 * True when every error in every list of the review is noValidCrlFound, including when
		 * there are no errors at all; a single other error id makes it false. Example:
		 * [[noValidCrlFound], [noValidCrlFound]] gives true, and adding any other id gives false.
		 */
		private boolean onlyCrlMissing(final SignedMailValidator.ValidationResult result) {
			final List<ErrorBundle>[] allErrors = result.getCertPathReview().getErrors();
			for (final List<ErrorBundle> errors : allErrors) {
				for (final ErrorBundle error : errors) {
					if (!"CertPathReviewer.noValidCrlFound".equals(error.getId())) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Assembles one multi-line message with the signer serial, signature and path status,
		 * notifications, errors, the path certificates and the errors per certificate, then writes
		 * it at warn or debug.
		 */
		private void logValidationResult(final SignedMailValidator.ValidationResult result,
				final SignerInformation signerInfo, final boolean warn) {
			final PKIXCertPathReviewer review = result.getCertPathReview();
			// Without a cert path review (no signer certificate or no path) there is no cert path either.
			final List<? extends Certificate> certPathCerts = review == null ? Collections.emptyList()
					: result.getCertPath().getCertificates();
			final StringBuilder builder = new StringBuilder(500);
			builder.append("Validation result for signer with certificate ID ");
			builder.append(SmimeUtil.getSerialNumber(signerInfo.getSID().getSerialNumber()));
			builder.append(". Verified signature: ");
			builder.append(result.isVerifiedSignature());
			builder.append(". Cert path valid: ");
			builder.append(review != null && review.isValidCertPath());
			builder.append("\n");
			builder.append("  Validation notifications: ");
			final List<ErrorBundle> notifications = result.getNotifications();
			this.logErrors(notifications, builder, 2);
			builder.append("  Validation errors: ");
			final List<ErrorBundle> errors = result.getErrors();
			this.logErrors(errors, builder, 2);
			builder.append("  Cert path (length ");
			builder.append(certPathCerts.size());
			builder.append("):\n");
			if (certPathCerts.size() != 0) {
				for (int i = 0; i < certPathCerts.size(); i++) {
					final X509Certificate cert = (X509Certificate) certPathCerts.get(i);
					builder.append("    Cert ");
					builder.append(i);
					builder.append(": ");
					builder.append(cert.getSubjectX500Principal());
					builder.append("\" with ID ");
					builder.append(SmimeUtil.getSerialNumber(cert));
					builder.append("\n");
				}
				// The issuer of the last certificate is shown as the authority the path needs to
				// chain to, which helps identify a missing trust root.
				final X509Certificate lastCert = (X509Certificate) certPathCerts.get(certPathCerts.size() - 1);
				builder.append("    Expected: ");
				builder.append(lastCert.getIssuerX500Principal());
				builder.append("\n");
			}
			builder.append("  Cert path validation errors:\n");
			// Index -1 stands for the review's global errors, and 0 to size-1 for each path
			// certificate in order; with no review only the global line is written, as "Nothing
			// reported.".
			for (int i = -1; i < certPathCerts.size(); i++) {
				if (i == -1) {
					builder.append("    Global errors: ");
				} else {
					final X509Certificate cert = (X509Certificate) certPathCerts.get(i);
					builder.append("    Errors for cert \"");
					builder.append(cert.getSubjectX500Principal());
					builder.append("\" with ID ");
					builder.append(SmimeUtil.getSerialNumber(cert));
					builder.append(": ");
				}
				this.logErrors(review == null ? Collections.emptyList() : review.getErrors(i), builder, 3);
			}
			final String output = builder.toString();
			if (warn) {
				this.getLog().warn(output);
			} else {
				this.getLog().debug(output);
			}
		}

		/**
		 * Starts with a newline, then writes each bundle as "id: summary" on its own line,
		 * indented by two spaces per depth level; e.g. depth 3 gives six spaces. An empty list
		 * yields the line "Nothing reported.".
		 */
		private void logErrors(final List<ErrorBundle> errors, final StringBuilder builder, final int indentationDepth) {
			builder.append("\n");
			switch (errors.size()) {
				case 0:
					this.indent(builder, indentationDepth);
					builder.append("Nothing reported.\n");
					break;
				case 1:
					this.indent(builder, indentationDepth);
					this.logErrorBundle(errors.get(0), builder);
					builder.append("\n");
					break;
				default:
					for (final ErrorBundle error : errors) {
						this.indent(builder, indentationDepth);
						this.logErrorBundle(error, builder);
						builder.append("\n");
					}
					break;
			}
		}

		private void indent(final StringBuilder builder, final int depth) {
			for (int i = 0; i < depth; i++) {
				builder.append("  ");
			}
		}

		private void logErrorBundle(final ErrorBundle error, final StringBuilder builder) {
			builder.append(error.getId());
			builder.append(": ");
			// Summaries are rendered in English regardless of the default locale, so the logs read
			// the same on every host.
			builder.append(error.getSummary(Locale.ENGLISH));
		}

		@Override
		protected void reset() {
			super.reset();
			this.setResult(EnumSet.noneOf(EValidationType.class));
		}

		/**
		 * Verifies each signer only against a certificate from the part's own store; no chain or
		 * trust is checked, so TRUST is never added here.
		 */
		@Override
		public void handle(final SMIMESigned signed) throws Exception {
			// A part signed after one that failed does not make the message validly signed.
			final boolean failedBefore = this.getResult().contains(EValidationType.CAN_VALIDATE)
					&& !this.getResult().contains(EValidationType.SIGNATURE);
			this.getResult().add(EValidationType.CAN_VALIDATE);
			this.getLog().debug("Validating signed part.");
			final Store<X509CertificateHolder> certificateHolders = signed.getCertificates();
			final Iterator<SignerInformation> signerInformations = signed.getSignerInfos().getSigners().iterator();
			final JcaX509CertificateConverter converter = new JcaX509CertificateConverter()
					.setProvider(SecurityUtil.getProvider());
			// Example: a first part that failed leaves CAN_VALIDATE without SIGNATURE, so a second
			// part starts with valid false and adds no SIGNATURE even if its signatures are good.
			// A part with no signers likewise counts as failed for later parts.
			boolean valid = !failedBefore && signerInformations.hasNext();
			if (valid) {
				this.getResult().add(EValidationType.SIGNATURE);
			}
			while (valid && signerInformations.hasNext()) {
				final SignerInformation signerInformation = signerInformations.next();
				final SignerId signerId = signerInformation.getSID();
				this.getLog().debug("Checking signer ID for certificate with serial number: {}",
						signerId.getSerialNumber());
				// Only the first matching certificate is used.
				final Iterator<?> holders = certificateHolders.getMatches(signerId).iterator();
				if (!holders.hasNext()) {
					// Without the signer's certificate in the part the signature cannot be verified.
					this.getResult().remove(EValidationType.SIGNATURE);
					valid = false;
					continue;
				}
				final X509CertificateHolder holder = (X509CertificateHolder) holders.next();
				final JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();
				builder.setProvider(SecurityUtil.getProvider());
				final SignerInformationVerifier verifier = builder.build(holder);
				// Checks the signature with that certificate's public key. A failure drops
				// SIGNATURE and ends the loop, though the e-mail check below still runs for this
				// signer.
				valid = signerInformation.verify(verifier);
				if (!valid) {
					this.getResult().remove(EValidationType.SIGNATURE);
				}
				try {
					if (this.fromEmail.isPresent()
							&& SmimeUtil.isCertForEmail(converter.getCertificate(holder), this.fromEmail.get())) {
						this.getResult().add(EValidationType.EMAIL_ADDRESS);
					}
				} catch (final CertificateException e) {
					this.getLog().error("Could not get emails for certificate " + this.getCertId(signerId)
							+ ". Error message: " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * The result is the certificate SmimeUtil selects for the address and the encryption purpose.
	 */
	private static final class ExtractVisitor extends Visitor<X509Certificate> {
		private final String email;

		public ExtractVisitor(final String email) {
			super();
			this.email = email;
		}

		@Override
		public void handle(final SMIMESigned signed) throws Exception {
			this.getLog().debug("Extracting public key for email: {}", this.email);
			final Store<X509CertificateHolder> certificateHolders = signed.getCertificates();
			// The part's certificates go into a PKCS12 key store so the key store lookup can
			// select one for encryption to the address. Each signed part found sets the result
			// again, so with several parts the last one decides.
			final KeyStore keyStore = SmimeUtil.convertToKeyStore(certificateHolders, "PKCS12", null);
			this.setResult(SmimeUtil.getValidCertForEmail(keyStore, this.email, EKeyPurpose.ENCRYPTION));
		}
	}

	/**
	 * Null disables the trust check; it is the same object every ValidateVisitor of this validator
	 * receives.
	 */
	private final PKIXParameters pkixParams;

	public SmimeMailValidator(final Session session, final PKIXParameters pkixParams) {
		super(session, ECryptographyType.SMIME);
		this.pkixParams = pkixParams;
		// The PKIX path of BouncyCastle looks its provider up by name, so it is registered here.
		SecurityUtil.getProvider();
	}

	/**
	 * TRUST is only advertised when PKIX parameters were given, matching what ValidateVisitor can
	 * report.
	 */
	@Override
	public Set<EValidationType> getValidationCapability() {
		if (this.pkixParams != null) {
			return EnumSet.of(EValidationType.CAN_VALIDATE, EValidationType.SIGNATURE, EValidationType.EMAIL_ADDRESS,
					EValidationType.TRUST);
		}
		return EnumSet.of(EValidationType.CAN_VALIDATE, EValidationType.SIGNATURE, EValidationType.EMAIL_ADDRESS);
	}

	@Override
	protected SmimeEncryptionKey getValidityKey(final EKeyValidity validity) {
		return new SmimeEncryptionKey(validity, EKeySource.EMAIL);
	}

	@Override
	public boolean isSigned(final MimeMessage msg) throws IOException, MessagingException {
		return isMessageSigned(msg);
	}

	@Override
	protected Set<EValidationType> doValidate(final MimeMessage msg) throws Exception {
		final ValidateVisitor visitor = new ValidateVisitor(this.pkixParams);
		visitor.visit(msg);
		return visitor.getResult();
	}

	@Override
	protected SmimeEncryptionKey doExtract(final MimeMessage msg, final String email) throws Exception {
		final ExtractVisitor visitor = new ExtractVisitor(email);
		visitor.visit(msg);
		final X509Certificate cert = visitor.getResult();
		if (cert == null) {
			return this.getValidityKey(EKeyValidity.NOT_FOUND);
		}
		final SmimeEncryptionKey key = new SmimeEncryptionKey(cert, email);
		key.setKeySource(EKeySource.EMAIL);
		return key;
	}
}
