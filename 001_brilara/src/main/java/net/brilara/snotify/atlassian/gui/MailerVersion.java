package net.brilara.snotify.atlassian.gui;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.SMTPMailServer;

import java.util.Arrays;
import java.util.Date;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;

import net.brilara.cryptography.version.IVersion;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version by use of internal {@link SMTPMailServer} instance.
 *
 * @see net.brilara.cryptography.version.IVersion
 */
public class MailerVersion implements IVersion {
    /** Logger instance. */
    private static final Logger log = LoggerFactory.getLogger(MailerVersion.class);

    /** Cached version. */
    private static String version;

    /** Internal SMTP server. */
    private final SMTPMailServer server;

    /** S/Notify Application Properties. */
    private final ISnotifyAppProperties appProps;

    /**
     * Default Constructor.
     *
     * @param server SMTP Server
     * @param appProps S/Notify's Application Properties
     */
    public MailerVersion(
            final SMTPMailServer server,
            final ISnotifyAppProperties appProps) {
        this.server = server;
        this.appProps = appProps;
        if (server == null) {
            throw new IllegalArgumentException("Server must not be null.");
        }
        if (appProps == null) {
            throw new IllegalArgumentException("Application Properties must not be null.");
        }
    }

    @Override
    public String getVersion() {
        // The cache is static and shared by all instances; a null result is not cached, so every
        // later call sends another test mail.
        if (version == null) {
            version = getMailerVersion();
        }
        return version;
    }

    /**
     * Clears the saved version, sends an internal test email and returns the version
     * saved as property afterwards.
     *
     * @return version or {@code null}, if no version was saved as property
     */
    private String getMailerVersion() {
        // The stored version is cleared first, so only a value recorded during this send is
        // returned, never one left from an earlier run.
        this.appProps.setString(EProperty.MAILER_VERSION, null);
        try {
            final Email email = this.createEmail();
            log.debug("Sending internal email to check S/Notify mailer library version. Email: {}", email);
            this.server.send(email);
        } catch (final MailException e) {
            log.error("Could not send internal email to check S/Notify mailer library version. Error message: "
                    +e.getMessage(),
                    e);
        }
        return this.appProps.getString(EProperty.MAILER_VERSION);
    }

    /**
     * Creates the mail to be sent (to somebody).
     *
     * @return email to be sent
     * @throws MailException in case of configuration errors related to default 'from' address
     */
    private Email createEmail() throws MailException {
        final String address = this.getAddress();

        // Sender and recipient are the same default 'from' address of the configured server.
        final Email email = new Email(address);
        email.setSubject("S/Notify test email");
        email.setFrom(address);
        email.setBody("This is a test email of S/Notify. "
                + "Should you have received this, S/Notify mailer library "
                + "is not properly configured or missing entirely.");
        email.addHeader("Date", new MailDateFormat().format(new Date()));
        // This header marks the mail as an internal check; the body explains the case where it is
        // actually delivered.
        email.addHeader("X-Do-Not-Send", Boolean.TRUE.toString());

        return email;
    }

    /**
     * Parses the {@code address} configured for SMTP server as default {@code from} address, or mail is send to
     * parsed {@code address}. Multiple configured addresses are not supported. If more than one address is found,
     * a warning is logged.
     *
     * @return {@code address} parsed
     * @throws MailException in case of any errors
     */
    private String getAddress() throws MailException {
        final String address = this.server.getDefaultFrom();
        // Without a default 'from' there is no address at all, so the check fails before any mail
        // is built.
        if (address == null) {
            throw new MailException("No 'form' address configured for SMPT server.");
        }

        final InternetAddress[] addresses;
        try {
            addresses = InternetAddress.parse(address);
        } catch (final AddressException e) {
            throw new MailException("Could not parse email address \""
                    +address
                    +". Error message: "+e.getMessage(), e);
        }
        // A blank address parses to an empty array, which is rejected here so that the index below
        // always exists.
        if (addresses == null || addresses.length == 0) {
            throw new MailException("Parsing failed for email address \""+address+"\". No address available.");
        } else if (addresses.length > 1) {
            log.warn("'From' address of configured SMTP server contains multiple addresses. "
                    + "Only first address will be used. Found addresses: {}",
                    Arrays.toString(addresses));
        }

        // Only the bare address of the first entry is used; any display name is dropped.
        return addresses[0].getAddress();
    }
}
