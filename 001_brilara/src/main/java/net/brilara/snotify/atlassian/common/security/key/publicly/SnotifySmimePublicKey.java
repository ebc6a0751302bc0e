/*
 * Wraps an X.509 certificate as an S/MIME encryption key and sets its validity during
 * construction. A null certificate, one not fit for encryption, an email mismatch, or a date
 * outside the validity range yields INVALID. A general CertificateException raised during these
 * checks yields ERROR. getEncoded and getKey expose the certificate, while the validity-only
 * constructors create placeholders that hold none.
 */
package net.brilara.snotify.atlassian.common.security.key.publicly;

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
import net.brilara.snotify.atlassian.common.security.key.ASnotifyKey;
import net.brilara.snotify.atlassian.common.util.SmimeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnotifySmimePublicKey extends ASnotifyKey<X509Certificate> implements ISnotifyPublicKey<X509Certificate> {

	private static final Logger log = LoggerFactory.getLogger(SnotifySmimePublicKey.class);

	private final X509Certificate certificate;

	public SnotifySmimePublicKey(final X509Certificate certificate) {
		this(certificate, null);
	}

	/**
	 * The purpose check does not return early, so the email and date checks still run and can
	 * replace INVALID with ERROR.
	 */
	public SnotifySmimePublicKey(final X509Certificate certificate, final String email) {
		super(EKeyPurpose.ENCRYPTION, ECryptographyType.SMIME);
		this.certificate = certificate;
		if (certificate == null) {
			log.warn("Certificate key was <null>.");
			setKeyValidity(EKeyValidity.INVALID);
			return;
		} else if (!SmimeUtil.isCertForPurpose(certificate, getKeyPurpose())) {
			log.debug("Certificate cannot be used for encryption.");
			setKeyValidity(EKeyValidity.INVALID);
		}
		try {
			// If an email is given and does not match, the date check is skipped; with a null
			// email, only the date range is checked against the current time.
			if ((email != null) && !SmimeUtil.isCertForEmail(certificate, email)) {
				log.debug("Email <{}> does not match emails for certificate.", email);
				setKeyValidity(EKeyValidity.INVALID);
			} else {
				certificate.checkValidity();
			}
		} catch (final CertificateExpiredException e) {
			log.warn("Certificate with serial number {} is invalid because it expired at: {}", SmimeUtil.getSerialNumber(certificate),
					certificate.getNotAfter());
			setKeyValidity(EKeyValidity.INVALID);
		} catch (final CertificateNotYetValidException e) {
			log.warn("Certificate with serial number {} is invalid because it only becomes valid at: {}", SmimeUtil.getSerialNumber(certificate),
					certificate.getNotBefore());
			setKeyValidity(EKeyValidity.INVALID);
		} catch (final CertificateException e) {
			log.error("Could not check that email <" + email + "> matches certificate with serial number " + SmimeUtil.getSerialNumber(certificate) + ".",
					e);
			setKeyValidity(EKeyValidity.ERROR);
		}
	}

	public SnotifySmimePublicKey(final EKeyValidity validity) {
		this(validity, EKeySource.UNKNOWN);
	}

	/**
	 * Placeholder carrying only a validity and key source.
	 */
	public SnotifySmimePublicKey(final EKeyValidity validity, final EKeySource keySource) {
		super(EKeyPurpose.ENCRYPTION, ECryptographyType.SMIME);
		this.certificate = null;
		setKeyValidity(validity);
		setKeySource(keySource);
	}

	@Override
	public byte[] getEncoded() throws IOException {
		if (this.certificate == null) {
			return null;
		}
		try {
			return this.certificate.getEncoded();
		} catch (final CertificateEncodingException e) {
			throw new IOException(e.getMessage(), e);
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
		builder.append(getKeyValidity());
		builder.append("; Key Purpose: ");
		builder.append(getKeyPurpose());
		builder.append("; Key Source: ");
		builder.append(getKeySource());
		builder.append("; Certificate ID: ");
		// Placeholders print "null" instead of a serial number.
		builder.append(getKey() == null ? null : SmimeUtil.getSerialNumber(getKey()));
		return builder.toString();
	}
}
