/*
 * Wraps an X.509 certificate as a key for encrypting mail. The certificate constructor checks, in
 * order, for null, for the encryption purpose, for an email match and for the current date, and
 * sets INVALID or ERROR along the way. The validity-only constructors build a placeholder with no
 * certificate that reports the given validity and source. getKey, getEncoded and toString all
 * handle the missing certificate.
 */
package net.brilara.cryptography.key.smime;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.IPublicCryptographyKey;
import net.brilara.cryptography.util.SmimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmimeEncryptionKey extends ACryptographyKey<X509Certificate>
		implements IPublicCryptographyKey<X509Certificate> {

	private static final Logger log = LoggerFactory.getLogger(SmimeEncryptionKey.class);

	private final X509Certificate certificate;

	public SmimeEncryptionKey(final X509Certificate certificate) {
		this(certificate, null);
	}

	/**
	 * Only a null certificate stops the checks early. A purpose mismatch sets INVALID, but the
	 * checks go on, and a later catch can change the result to ERROR. If an email is given and
	 * does not match, the date check is skipped.
	 */
	public SmimeEncryptionKey(final X509Certificate certificate, final String email) {
		super(EKeyPurpose.ENCRYPTION, ECryptographyType.SMIME);
		this.certificate = certificate;

		if (certificate == null) {
			SmimeEncryptionKey.log.warn("Certificate key was <null>.");
			this.setKeyValidity(EKeyValidity.INVALID);
			return;
		} else if (!SmimeUtil.isCertForPurpose(certificate, this.getKeyPurpose())) {
			SmimeEncryptionKey.log.debug("Certificate cannot be used for encryption.");
			this.setKeyValidity(EKeyValidity.INVALID);
		}

		// The expired and not-yet-valid catches must come before the general CertificateException
		// catch because both are its subclasses.
		try {
			if (email != null && !SmimeUtil.isCertForEmail(certificate, email)) {
				SmimeEncryptionKey.log.debug("Email <{}> does not match emails for certificate.", email);
				this.setKeyValidity(EKeyValidity.INVALID);
			} else {
				certificate.checkValidity();
			}
		} catch (final CertificateExpiredException exc) {
			SmimeEncryptionKey.log.warn("Certificate with serial number {} is invalid because it expired at: {}",
					SmimeUtil.getSerialNumber(certificate), certificate.getNotAfter());
			this.setKeyValidity(EKeyValidity.INVALID);
		} catch (final CertificateNotYetValidException exc) {
			SmimeEncryptionKey.log.warn("Certificate with serial number {} is invalid because it only becomes valid at: {}",
					SmimeUtil.getSerialNumber(certificate), certificate.getNotBefore());
			this.setKeyValidity(EKeyValidity.INVALID);
		} catch (final CertificateException exc) {
			SmimeEncryptionKey.log.error("Could not check that email <" + email + "> matches certificate with serial number "
					+ SmimeUtil.getSerialNumber(certificate) + ".", exc);
			this.setKeyValidity(EKeyValidity.ERROR);
		}
	}

	public SmimeEncryptionKey(final EKeyValidity validity) {
		this(validity, EKeySource.UNKNOWN);
	}

	/**
	 * Placeholder with no certificate; getKey and getEncoded return null for it.
	 */
	public SmimeEncryptionKey(final EKeyValidity validity, final EKeySource keySource) {
		super(EKeyPurpose.ENCRYPTION, ECryptographyType.SMIME);
		this.certificate = null;
		this.setKeyValidity(validity);
		this.setKeySource(keySource);
	}

	@Deprecated
	public byte[] getEncoded() throws IOException {
		if (this.certificate == null) {
			return null;
		}

		try {
			return this.certificate.getEncoded();
		} catch (final CertificateEncodingException exc) {
			throw new IOException(exc.getMessage(), exc);
		}
	}

	@Override
	public X509Certificate getKey() {
		return this.certificate;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder(200);
		builder.append("S/MIME Public Key. ");
		builder.append("Key Validity: ");
		builder.append(this.getKeyValidity());
		builder.append("; Key Purpose: ");
		builder.append(this.getKeyPurpose());
		builder.append("; Key Source: ");
		builder.append(this.getKeySource());
		builder.append("; Certificate ID: ");
		// Placeholders have no certificate, so the ID is printed as null.
		builder.append(this.getKey() == null ? null : SmimeUtil.getSerialNumber(this.getKey()));
		return builder.toString();
	}

}
