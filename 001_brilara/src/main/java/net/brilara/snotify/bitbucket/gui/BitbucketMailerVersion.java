/*
 * Sends a marker email through Bitbucket's MailService to the server's own address, then polls the
 * shared application properties until a MAILER_VERSION value appears. The constructor stores the
 * service and address, and rejects a null service. sendInternalMail needs both a configured SMTP
 * host and an address. It submits the message built by createMsg and then waits up to ten checks,
 * half a second apart. The properties object handed to the superclass is the same one polled here,
 * so the wait succeeds only once MAILER_VERSION is written into that store.
 */
package net.brilara.snotify.bitbucket.gui;

import com.atlassian.bitbucket.mail.MailMessage;
import com.atlassian.bitbucket.mail.MailService;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.gui.AMailerVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitbucketMailerVersion extends AMailerVersion {
    private static final Logger log = LoggerFactory.getLogger(BitbucketMailerVersion.class);

    private final MailService service;
    private final String serverEmail;

    public BitbucketMailerVersion(MailService service, String serverEmail, ISnotifyAppProperties appProps) {
        super(appProps);
        this.service = service;
        this.serverEmail = serverEmail;

        // The check runs after the fields are assigned, but a null service still aborts
        // construction, so sendInternalMail can call service without a null check.
        if (service == null) {
            throw new IllegalArgumentException("Mail Service must not be null.");
        }
    }

    @Override
    protected void sendInternalMail() {
        // If either the SMTP host or the address is missing, the method returns after the warning
        // without submitting anything or waiting.
        if (!service.isHostConfigured() || (serverEmail == null)) {
            log.warn("Cannot check if correct mailer library for S/Notify is installed. " +
                    "Please configure an outgoing SMTP mail server, so S/Notify can automatically check if the GUI " +
                    "plugin and Mailer library are compatible with each other.");
            return;
        }

        log.debug("Sending internal email to check S/Notify mailer library version. Email: {}", serverEmail);
        service.submit(createMsg());

        try {
            // With i starting at 0, the post-increment test passes for i = 0 to 9, giving ten
            // rounds and at most about 5 seconds in total; if the key never appears, the loop ends
            // and the method returns silently.
            int i = 0;
            while (i++ < 10) {
                log.debug("Sleeping for 500ms, waiting for S/Notify mailer library version detection to happen.");
                Thread.sleep(500L);
                // The key is checked only after each sleep, so the first check comes 500 ms after
                // submitting.
                if (getAppProps().hasKey(EProperty.MAILER_VERSION)) {
                    log.debug("S/Notify mailer library version detection successfully finished.");
                    return;
                }
            }
        } catch(InterruptedException e) {
            // Interruption ends the wait early; the interrupt flag is restored for the caller.
            log.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The body comes from the inherited createHtmlContent. The Content-Type header marks that text
     * as UTF-8 HTML, and the X-Do-Not-Send header carries the string "true".
     */
    private MailMessage createMsg() {
        MailMessage.Builder builder = new MailMessage.Builder();
        builder.to(serverEmail);
        builder.subject("S/Notify test email");
        builder.text(createHtmlContent());
        builder.header("Content-Type", "text/html; charset=UTF-8");
        builder.header("X-Do-Not-Send", Boolean.TRUE.toString());
        return builder.build();
    }
}
