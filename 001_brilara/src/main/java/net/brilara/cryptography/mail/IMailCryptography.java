package net.brilara.cryptography.mail;

import net.brilara.cryptography.enums.ECryptographyType;

/**
 * Common interface of the classes that sign, encrypt, decrypt or validate mail.
 */
public interface IMailCryptography {

	/**
	 * The cryptography type, such as SMIME, that the implementation handles.
	 */
	ECryptographyType getCryptography();
}
