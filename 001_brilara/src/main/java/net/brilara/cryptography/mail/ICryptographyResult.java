/*
 * Describes the outcome of a cryptography operation. An operation counts as successful exactly
 * when getException returns null.
 */
package net.brilara.cryptography.mail;

import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;

/**
 * Common interface for cryptography results
 * 
 */
public interface ICryptographyResult {

	default boolean isSuccess() {
		return !isError();
	}

	default boolean isError() {
		return getException() != null;
	}

	MimeMessage getMessage();

	Exception getException();

	ECryptographyType getCryptography();

}
