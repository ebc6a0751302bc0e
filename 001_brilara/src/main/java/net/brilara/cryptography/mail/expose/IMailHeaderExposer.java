/*
 * Contract for restoring protected headers of a MimeMessage in place.
 */
package net.brilara.cryptography.mail.expose;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public interface IMailHeaderExposer {
	void exposeHeaders(MimeMessage msg) throws MessagingException;
}
