/*
 * Marks a message as carrying protected headers by adding the protected-headers=v1 parameter to
 * its Content-Type. It also offers static checks for that parameter on a part, a raw content-type
 * string or a parsed ContentType. The part and string variants both end in the ContentType check,
 * which the exposer and the signers use to detect protected header parts.
 */
package net.brilara.cryptography.mail.protect;

import java.io.IOException;
import java.util.Objects;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

import net.brilara.cryptography.util.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtectedHeadersMailHeaderProtector implements IMailHeaderProtector {
	private static final Logger log = LoggerFactory.getLogger(ProtectedHeadersMailHeaderProtector.class);

	public static final boolean isProtectedHeaders(Part part) throws MessagingException {
		return isProtectedHeaders(part.getContentType());
	}

	public static final boolean isProtectedHeaders(String type) throws ParseException {
		return isProtectedHeaders(new ContentType(type));
	}

	public static final boolean isProtectedHeaders(ContentType type) {
		String parameter = type.getParameter("protected-headers");
		// The comparison is exact: a missing parameter gives false, and so does "V1", although
		// protectHeaders accepts that spelling as already present.
		return Objects.equals(parameter, "v1");
	}

	@Override
	public void protectHeaders(MimeMessage msg) throws IOException, MessagingException {
		log.info("Protecting headers of message with ID {} with protected-headers method.", MessageUtil.getMessageId(msg));
		ContentType type = new ContentType(msg.getContentType());
		log.trace("Content type: {}", type);
		String parameter = type.getParameter("protected-headers");

		// There are three cases. No parameter adds v1 and saves. v1 in any letter case leaves the
		// message unchanged. Any other value, such as v2, stops with an exception rather than
		// overwriting it.
		if (parameter == null) {
			type.setParameter("protected-headers", "v1");
			msg.setHeader("Content-Type", type.toString());
			msg.saveChanges();
		} else if (!parameter.equalsIgnoreCase("v1")) {
			throw new MessagingException("protected-headers parameter already present in content type with an unknown value. Cannot protect headers. Value: " + parameter);
		} else {
			log.debug("Protected headers parameter already present.");
		}
	}
}
