/*
 * Callbacks a visitor implements to receive each multipart and each MIME part.
 */
package net.brilara.cryptography.mail.visitor;

import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

public interface IMessageVisitor {
	
	void visit(MimeMultipart mimeMultipart) throws Exception;
	
	void visit(MimePart mimePart) throws Exception;
	
}
