/*
 * Holds the signed message from S/MIME signing, tagged with the SMIME cryptography type.
 */
package net.brilara.cryptography.mail.sign;

import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.mail.BaseCryptographyResult;

public class SmimeSigningResult extends BaseCryptographyResult implements ISigningResult {
	public SmimeSigningResult(final MimeMessage msg) {
		super(msg, ECryptographyType.SMIME);
	}
}
