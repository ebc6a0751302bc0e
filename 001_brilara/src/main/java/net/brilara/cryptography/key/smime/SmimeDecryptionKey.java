package net.brilara.cryptography.key.smime;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ACryptographyKey;
import net.brilara.cryptography.key.ISecretCryptographyKey;
import net.brilara.cryptography.util.SmimeUtil;

/**
 * An S/MIME private key for decryption together with the certificate it belongs to. The
 * certificate's dates are not checked, so mail encrypted before it expired can still be read.
 */
public class SmimeDecryptionKey extends ACryptographyKey<PrivateKey> implements ISecretCryptographyKey<PrivateKey> {

	private PrivateKey privateKey;
	private X509Certificate certificate;

	/**
	 * @param privateKey the private key used for decryption
	 * @param certificate the certificate the recipient information refers to
	 */
	public SmimeDecryptionKey(final PrivateKey privateKey, final X509Certificate certificate) {
		super(EKeyPurpose.DECRYPTION, ECryptographyType.SMIME);
		this.privateKey = privateKey;
		this.certificate = certificate;
		// Fields are assigned before the null check, so the getters return whatever was passed
		// even when the key is INVALID. Otherwise the validity stays as the superclass set it.
		if (privateKey == null || certificate == null) {
			setKeyValidity(EKeyValidity.INVALID);
		}
	}

	public SmimeDecryptionKey(final EKeyValidity validity) {
		this(validity, EKeySource.UNKNOWN);
	}

	/**
	 * Creates a key without key material, carrying only a validity and source.
	 */
	public SmimeDecryptionKey(final EKeyValidity validity, final EKeySource keySource) {
		super(EKeyPurpose.DECRYPTION, ECryptographyType.SMIME);
		setKeyValidity(validity);
		setKeySource(keySource);
	}

	@Override
	public PrivateKey getKey() {
		return privateKey;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	@Override
	public void destroy() {
		setKeyValidity(EKeyValidity.INVALID);
		privateKey = null;
		certificate = null;
	}

	@Override
	public boolean isDestroyed() {
		// A placeholder built with INVALID also counts as destroyed, since its fields were never
		// set.
		return privateKey == null && certificate == null && getKeyValidity() == EKeyValidity.INVALID;
	}

	@Override
	public String toString() {
		// A missing certificate prints as null.
		return "S/MIME Decryption Key. Key Validity: " + getKeyValidity() + "; Key Purpose: " + getKeyPurpose()
				+ "; Key Source: " + getKeySource() + "; Certificate ID: "
				+ (certificate == null ? null : SmimeUtil.getSerialNumber(certificate));
	}
}
