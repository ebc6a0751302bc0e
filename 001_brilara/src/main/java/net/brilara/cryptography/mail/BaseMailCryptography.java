/*
 * Holds what all mail cryptography classes share: a required mail session and cryptography type,
 * both checked for null at construction, and an optional product information object. Subclasses
 * use it to stamp messages with a product header and to dump whole messages at trace level.
 */
package net.brilara.cryptography.mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.version.ProductInformation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class for mail cryptography
 */
public class BaseMailCryptography implements IMailCryptography, ISessionProvider {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final Session session;
    private final ECryptographyType cryptography;

    /**
     * Optional and settable at any time. While it is null, includeCryptographyHeader adds no
     * header.
     */
    private ProductInformation productInfo;

    /**
     * The base class for mail cryptography
     * @param session the mail session
     * @param cryptography the cryptography
     */
    protected BaseMailCryptography(final Session session, final ECryptographyType cryptography) {
	super();
	if (session == null) {
	    throw new IllegalArgumentException("Session must not be null.");
	} else if (cryptography == null) {
	    throw new IllegalArgumentException("Cryptography must not be null.");
	}
	this.session = session;
	this.cryptography = cryptography;
    }

    /**
     * Builds the format values with product, version and host at indices 0 to 2, followed by any
     * extra values from index 3. For example, a single extra value ends up at index 3, and the
     * pattern can refer to it as {3}.
     */
    protected void includeCryptographyHeader(final MimeMessage msg, final String headerName, final String valuePattern,
            final Object... additionalValues) throws MessagingException {
        final ProductInformation info = getProductInfo();
        if (info == null) {
            return;
        }
        final Object[] values = new Object[additionalValues.length + 3];
        values[0] = info.getProduct();
        values[1] = info.getVersion();
        values[2] = info.getHost();
        if (additionalValues.length != 0) {
            System.arraycopy(additionalValues, 0, values, 3, additionalValues.length);
        }
        MessageUtil.setHeader(msg, headerName, valuePattern, values);
    }

    /**
     * Writes the entire message into memory only when trace logging is on, because that is costly
     * for large messages. A null pattern logs the raw text. Write errors are logged and not
     * thrown, so tracing never stops processing.
     */
    protected void traceMessage(final MimeMessage msg, final String displayPattern) {
        if (getLog().isTraceEnabled()) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                msg.writeTo(baos);
                final String msgStr = baos.toString();
                if (displayPattern == null) {
                    getLog().trace(msgStr);
                } else {
                    getLog().trace(displayPattern, msgStr);
                }
            } catch (IOException | MessagingException e) {
                getLog().error(
                        "Could not trace message with msg ID \"" + MessageUtil.getMessageId(msg)
                                + "\". Error message: " + e.getMessage(),
                        e);
            }
        }
    }

    protected Logger getLog() {
        return log;
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public ECryptographyType getCryptography() {
        return cryptography;
    }

    public ProductInformation getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(final ProductInformation productInfo) {
        this.productInfo = productInfo;
    }
}
