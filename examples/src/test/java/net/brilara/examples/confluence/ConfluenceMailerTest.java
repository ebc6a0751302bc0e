/*
 * Tests the mailer without HTTP by calling ConfluenceHost.sendNotification directly. Before each
 * test, the test's own BandanaManager and UserAccessor are registered with ComponentLocator, so
 * the mailer reads the settings and preferences the test writes. JUnit's default lifecycle creates
 * a new test instance for each test, so every test starts with empty settings and the same three
 * users, and gets its own GreenMail server. Every certificate made by TestKeys uses TestKeys.KEYS,
 * so decrypt can open any recipient's copy with the same private key.
 */
package net.brilara.examples.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.icegreen.greenmail.util.GreenMail;

import net.brilara.examples.host.HostContext;
import net.brilara.examples.host.TestKeys;
import net.brilara.snotify.confluence.gui.LicenseListener;
import net.brilara.snotify.confluence.mailer.Mailer;

/** The mailer 004 run with the test's own settings store, which the plugin has not frozen. */
class ConfluenceMailerTest {

	private static final String ALICE = "Alice Example <alice@example.com>";
	private static final String BOB = "Bob Example <bob@example.com>";
	private static final String ADMIN = "Administrator <admin@example.com>";

	private final BandanaManager settings = new BandanaManager();
	/**
	 * The users' addresses must match the addresses used in the mails and certificates below.
	 */
	private final UserAccessor users = new UserAccessor(List.of(new ConfluenceUserImpl("alice", "Alice Example", "alice@example.com"),
			new ConfluenceUserImpl("bob", "Bob Example", "bob@example.com"), new ConfluenceUserImpl("admin", "Administrator", "admin@example.com")));
	private GreenMail smtp;

	@BeforeEach
	void setUp() {
		// The test's instances are registered before each test, so lookups during sending find
		// them rather than those of another test.
		ComponentLocator.register(BandanaManager.class, settings);
		ComponentLocator.register(UserAccessor.class, users);
		smtp = TestKeys.smtp();
	}

	@AfterEach
	void tearDown() {
		smtp.stop();
	}

	private void set(final String key, final Object value) {
		settings.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key, value);
	}

	private void storeUserCert(final String name) throws Exception {
		final ConfluenceUser user = users.getUserByName(name);
		// The class is named in full because Mailer already refers to the mailer class. The DER
		// certificate is stored Base64-encoded under EMAIL_CERT_PROP in the user's preferences.
		net.brilara.snotify.confluence.gui.Mailer.storeString(users.getConfluenceUserPreferences(user).getWrappedPreferences(),
				Mailer.EMAIL_CERT_PROP, Base64.encodeBase64String(TestKeys.cert(user.getEmail()).getEncoded()));
	}

	private MimeMessage[] send(final int expected, final String... to) throws Exception {
		ConfluenceHost.sendNotification("Page updated", "The secret text.", to);
		// Returns whatever has arrived once the wait ends; the caller checks the count, so a
		// missing or extra mail fails there.
		smtp.waitForIncomingEmail(3000, expected);
		return smtp.getReceivedMessages();
	}

	/** The plugin's licence listener as the host creates it, without a licence; returns the host's event publisher. */
	private EventPublisher listener() {
		final EventPublisher events = new EventPublisher();
		// The licence manager holds the plugin key "key" and no licence; the key matches the
		// plugin used in the disabling event below.
		HostContext.of(List.of(settings, events, new PluginLicenseEventRegistry(), new PluginLicenseManager("key")), LicenseListener.class);
		return events;
	}

	private static String decrypt(final MimeMessage message) throws Exception {
		// Only the first recipient is used, which is enough because every certificate shares the
		// same key pair.
		final RecipientInformation recipient = new SMIMEEnveloped(message).getRecipientInfos().getRecipients().iterator().next();
		return new String(recipient.getContent(new JceKeyTransEnvelopedRecipient(TestKeys.KEYS.getPrivate())
				.setProvider(new BouncyCastleProvider())));
	}

	@Test
	void encryptsForCertificateFromUserSettingsAndFromKeyStore(@TempDir final Path dir) throws Exception {
		// alice's certificate comes from her preferences, and bob's from a key store file that
		// holds only the certificate. With BLOCK, a recipient without a certificate would get no
		// mail, so two encrypted mails show that both sources were used.
		storeUserCert("alice");
		set(Mailer.KEYSTORE_LOCATION_PROP, TestKeys.keyStore(dir.resolve("store.bks"), "BKS", "bob@example.com", null).toString());
		set(Mailer.EMAIL_ENCRYPTION_FAILURE_PROP, "BLOCK");

		final MimeMessage[] received = send(2, ALICE, BOB);

		assertEquals(2, received.length);
		for (final MimeMessage message : received) {
			assertTrue(message.getContentType().startsWith("application/pkcs7-mime"), message.getContentType());
			// The mailer marks each encrypted mail with this header.
			assertTrue(message.getHeader("X-Encrypted")[0].startsWith("by S/Notify at "));
			assertTrue(decrypt(message).contains("The secret text."));
		}
	}

	@Test
	void failureOptionDecidesForRecipientWithoutCertificate() throws Exception {
		storeUserCert("alice");
		set(Mailer.EMAIL_ENCRYPTION_FAILURE_PROP, "REPORT");
		// admin has no certificate, so REPORT gives one report mail.
		MimeMessage[] received = send(1, ADMIN);
		assertEquals(1, received.length);
		assertTrue(((String) received[0].getContent()).startsWith("Message could not be encrypted."));

		// Clears the mailboxes so the next count includes only the new mails.
		smtp.purgeEmailFromAllMailboxes();
		set(Mailer.EMAIL_ENCRYPTION_FAILURE_PROP, "BLOCK");
		// With BLOCK, admin's copy is dropped and only alice's encrypted copy arrives.
		received = send(1, ADMIN, ALICE);
		assertEquals(1, received.length);
		assertTrue(received[0].getContentType().startsWith("application/pkcs7-mime"));

		smtp.purgeEmailFromAllMailboxes();
		set(Mailer.EMAIL_ENCRYPTION_FAILURE_PROP, "ALLOW");
		received = send(1, ADMIN);
		// With ALLOW, admin gets the plain text; trim removes any line break added around the
		// body.
		assertEquals("The secret text.", ((String) received[0].getContent()).trim());
	}

	@Test
	void disabledPluginPassesTheOriginal() throws Exception {
		storeUserCert("alice");
		set(Mailer.EMAIL_ENCRYPTION_FAILURE_PROP, "BLOCK");
		// Once the plugin is being disabled, alice's mail goes out unencrypted even though she has
		// a certificate and BLOCK is set.
		listener().publish(new PluginDisablingEvent(new Plugin("key", "2.1.0")));

		final MimeMessage[] received = send(1, ALICE);

		assertEquals(1, received.length);
		assertEquals("The secret text.", ((String) received[0].getContent()).trim());
	}}
