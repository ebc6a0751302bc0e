/*
 * An S/MIME encryption result that also records the symmetric algorithm and key size chosen for
 * the message. Both are set through setters after construction and are added to the base toString.
 */
package net.brilara.cryptography.mail.encrypt;

import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.mail.BaseCryptographyResult;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * S/MIME result that also carries the symmetric algorithm and key size chosen for the message.
 */
public class SmimeEncryptionResult extends BaseCryptographyResult implements IEncryptionResult {

	private ASN1ObjectIdentifier symmetricKeyAlgorithm;
	/**
	 * Stays 0 until setSymmetricKeySize is called, so toString shows 0 for a result where it was
	 * never set.
	 */
	private int symmetricKeySize;

	public SmimeEncryptionResult(final MimeMessage msg) {
		super(msg, ECryptographyType.SMIME);
	}

	public ASN1ObjectIdentifier getSymmetricKeyAlgorithm() {
		return symmetricKeyAlgorithm;
	}

	public void setSymmetricKeyAlgorithm(final ASN1ObjectIdentifier symmetricKeyAlgorithm) {
		this.symmetricKeyAlgorithm = symmetricKeyAlgorithm;
	}

	public void setSymmetricKeySize(final int symmetricKeySize) {
		this.symmetricKeySize = symmetricKeySize;
	}

	@Override
	public String toString() {
		final String base = super.toString();
		// Removes the base string's closing bracket, appends the two fields and closes again, e.g.
		// "...exception=null]" becomes "...exception=null, symmetricKeyAlgorithm=...,
		// symmetricKeySize=128]". A null algorithm prints "null" without calling SmimeUtil.
		return base.substring(0, base.length() - 1) + ", symmetricKeyAlgorithm="
				+ (symmetricKeyAlgorithm == null ? null : SmimeUtil.getCmsName(symmetricKeyAlgorithm))
				+ ", symmetricKeySize=" + symmetricKeySize + "]";
	}
}
