/*
 * Signing result for the PGP signers; the base result holds the message and the PGP cryptography
 * type.
 */
package net.brilara.cryptography.mail.sign;

import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.mail.BaseCryptographyResult;

public class PgpSigningResult extends BaseCryptographyResult implements ISigningResult {

	public PgpSigningResult(MimeMessage msg) {
		super(msg, ECryptographyType.PGP);
	}
}
