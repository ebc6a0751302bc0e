/*
 * Tests BitbucketMailerVersion, which sends a marked mail to the server's own address and reads a
 * mailer version from any answer. Both tests end with no version found. The first also shows that
 * a probe without a mail host clears the version stored in the app properties. The second uses a
 * GreenMail SMTP server to inspect the mail that was sent.
 */
package net.brilara.snotify.bitbucket.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bitbucket.mail.MailHostConfiguration;
import com.atlassian.bitbucket.mail.MailService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.URI;

import javax.mail.internet.MimeMessage;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.bitbucket.common.BitbucketConstants;
import net.brilara.snotify.bitbucket.common.SnotifyAppProperties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BitbucketMailerVersionTest {

	private final ApplicationPropertiesService host = new ApplicationPropertiesService(
			URI.create("http://localhost:7990/bitbucket"), "bitbucket@localhost");
	private SnotifyAppProperties props;

	@BeforeEach
	void setUp() {
		ComponentLocator.register(PluginSettingsFactory.class, new PluginSettingsFactory());
		props = new SnotifyAppProperties();
		// A version stored beforehand lets the first test show that a probe which finds none also
		// removes it.
		props.setString(EProperty.MAILER_VERSION, "1.0.0 (old run)");
	}

	/**
	 * Builds a probe on a MailService bound to the host, with the server address as recipient and
	 * the base URL that the mail body must contain.
	 */
	private BitbucketMailerVersion probe() {
		final BitbucketMailerVersion probe = new BitbucketMailerVersion(new MailService(host),
				host.getServerEmailAddress(), props);
		probe.setAtlassianUrl(host.getBaseUrl().toString());
		probe.setProductInfo(BitbucketConstants.PRODUCT_INFORMATION);
		return probe;
	}

	@Test
	void withoutMailHostNoMailIsSentAndNoVersionFound() {
		assertNull(probe().getVersion());
		assertNull(props.getString(EProperty.MAILER_VERSION));
	}

	@Test
	void theMarkedMailReachesTheServerAddressAndNoMailerAnswers() throws Exception {
		// Port 0 lets GreenMail pick a free port, which is read back through getSmtp().getPort()
		// for the host's mail configuration.
		final GreenMail smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			host.setMailHostConfiguration(new MailHostConfiguration("localhost", smtp.getSmtp().getPort()));
			assertNull(probe().getVersion());

			final MimeMessage[] received = smtp.getReceivedMessages();
			assertEquals(1, received.length);
			assertEquals("bitbucket@localhost", received[0].getAllRecipients()[0].toString());
			// With a null delimiter, getHeader returns only the first value of the header.
			assertEquals("true", received[0].getHeader("X-Do-Not-Send", null));
			assertTrue(received[0].getContentType().startsWith("text/html"));
			assertTrue(((String) received[0].getContent()).contains("http://localhost:7990/bitbucket"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			smtp.stop();
		}
	}
}
