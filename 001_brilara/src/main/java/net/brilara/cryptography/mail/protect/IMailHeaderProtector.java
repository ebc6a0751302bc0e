/*
 * Contract for moving a MimeMessage's headers into a protected form, changing the message in
 * place.
 */
package net.brilara.cryptography.mail.protect;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public interface IMailHeaderProtector {
	void protectHeaders(MimeMessage msg) throws IOException, MessagingException;
}
