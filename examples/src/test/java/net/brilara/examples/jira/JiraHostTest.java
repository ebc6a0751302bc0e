/*
 * Starts one JiraHost and GreenMail for the whole class, then drives the plugin's /secure/ actions
 * over HTTP as admin, alice or bob. Mails are triggered with host.sendNotification. The order of
 * the tests is not fixed and all of them share the host's settings, uploads and licence, so each
 * test first sets the settings and keys it depends on. Licence state changes through the host's
 * licence manager followed by a licence event. Tests that grant a licence or disable the plugin
 * restore the earlier state in finally, so the following tests see an unlicensed, enabled plugin.
 */
package net.brilara.examples.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseEvent;
import com.atlassian.upm.api.util.Option;
import com.icegreen.greenmail.util.GreenMail;

import net.brilara.examples.host.HostServer;
import net.brilara.examples.host.TestKeys;

/** The Jira plugin's screens, its profile panel and its mailer, through the running Jira host example. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JiraHostTest {

	private static final String TEXT = "The issue DEMO-1 was updated.";

	/**
	 * The client has no cookie handler, so each request is authenticated with Basic credentials
	 * only.
	 */
	private final HttpClient http = HttpClient.newHttpClient();
	private GreenMail smtp;
	private JiraHost host;
	private Server server;
	private String base;

	@BeforeAll
	void start() throws Exception {
		// GreenMail starts before the host, so mail.smtp.port is set first.
		smtp = TestKeys.smtp();
		System.setProperty("host.port", "0");
		host = new JiraHost();
		server = host.start();
		// base ends in /secure/, so action paths are given relative to it.
		base = "http://localhost:" + HostServer.localPort(server) + "/secure/";
	}

	@AfterAll
	void stop() throws Exception {
		server.stop();
		smtp.stop();
		System.clearProperty("host.port");
		// Both properties set for this class are cleared, leaving none for later classes.
		System.clearProperty("mail.smtp.port");
	}

	private HttpResponse<String> send(final String user, final String path, final String contentType, final byte[] body)
			throws Exception {
		final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
		// A null body gives a GET; anything else is posted with the given content type.
		return http.send(body == null ? request.build() : request.header("Content-Type", contentType)
				.POST(BodyPublishers.ofByteArray(body)).build(), BodyHandlers.ofString());
	}

	private HttpResponse<String> settings(final String user, final String failure, final String priority) throws Exception {
		// The values go into the form without encoding. For example, ("admin", "BLOCK",
		// "PGP_ONLY") sends "encryptionFailure=BLOCK&encryptionTypePriority=PGP_ONLY".
		return send(user, "SnotifyGlobalSettings!submit.jspa", "application/x-www-form-urlencoded",
				("encryptionFailure=" + failure + "&encryptionTypePriority=" + priority).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The command selects the action, so "submitSmime" posts to
	 * EmailSecurityEdit!submitSmime.jspa. The body has a single part named "file", and an empty
	 * array sends an empty part.
	 */
	private HttpResponse<String> upload(final String user, final String command, final byte[] file) throws Exception {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"key\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		body.write(file);
		body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.US_ASCII));
		return send(user, "EmailSecurityEdit!" + command + ".jspa", "multipart/form-data; boundary=b0undary", body.toByteArray());
	}

	/** Installs a valid licence (or none) and tells the plugin, as the licence manager would. */
	private void licence(final boolean valid) {
		// The licence is valid, active, not an evaluation and has no error; null removes any
		// licence.
		host.licenseManager().setLicense(valid ? new PluginLicense() {
			public boolean isValid() { return true; }
			public boolean isEvaluation() { return false; }
			public boolean isActive() { return true; }
			public Option<LicenseError> getError() { return Option.none(); }
			public String getRawLicense() { return "test"; }
		} : null);
		// The event carries the manager's own plugin key, so the plugin learns of the new licence
		// state.
		host.licenseEvents().publish(new PluginLicenseEvent(host.licenseManager().getPluginKey()));
	}

	private MimeMessage[] notify(final String user) throws Exception {
		// Clears the mailboxes first, and reads them straight after sending without waiting, so
		// the array holds only this notification's mails.
		smtp.purgeEmailFromAllMailboxes();
		host.sendNotification("Issue updated", TEXT, user);
		return smtp.getReceivedMessages();
	}

	@Test
	void adminSavesSettingsAndOthersAreRefused() throws Exception {
		final String saved = settings("admin", "BLOCK", "PGP_ONLY").body();
		// Both options come back checked in the page answering the save.
		assertTrue(saved.contains("value=\"BLOCK\" checked") && saved.contains("value=\"PGP_ONLY\" checked"), saved);
		assertTrue(send("admin", "SnotifyGlobalSettings.jspa", null, null).body().contains("value=\"BLOCK\" checked"));
		// alice is refused both when she saves and when she views; the last check for admin shows
		// that her attempt changed nothing.
		assertTrue(settings("alice", "ALLOW", "SMIME_ONLY").body().contains("Not permitted"));
		assertTrue(send("alice", "SnotifyGlobalSettings.jspa", null, null).body().contains("Not permitted"));
		assertTrue(send("admin", "SnotifyGlobalSettings.jspa", null, null).body().contains("value=\"PGP_ONLY\" checked"));
		// bob is not an administrator, and the installation guide is still shown to him.
		assertTrue(send("bob", "SnotifyInstallationGuide.jspa", null, null).body().contains("installation guide"));
	}

	@Test
	void smimeUploadChecksDatesAndAddress() throws Exception {
		settings("admin", "ALLOW", "SMIME_PREFERED");
		// Certificates valid from -10 to -1 days and from +1 to +10 days are refused as expired
		// and as not valid yet.
		assertTrue(upload("bob", "submitSmime", TestKeys.cert("bob@example.com", -10, -1).getEncoded()).body().contains("has expired"));
		assertTrue(upload("bob", "submitSmime", TestKeys.cert("bob@example.com", 1, 10).getEncoded()).body().contains("not valid yet"));
		assertTrue(upload("bob", "submitSmime", TestKeys.cert("alice@example.com").getEncoded()).body()
				.contains("alice@example.com) do not match your e-mail address (bob@example.com)"));
		assertTrue(upload("bob", "submitSmime", "no certificate".getBytes(StandardCharsets.US_ASCII)).body().contains("no valid X.509"));
		assertTrue(send("bob", "EmailSecurityEdit.jspa", null, null).body().contains("No S/MIME certificate uploaded."));
		// The address in the certificate differs from bob's only in case, and the upload is
		// accepted.
		final HttpResponse<String> accepted = upload("bob", "submitSmime", TestKeys.cert("Bob@Example.com").getEncoded());
		assertEquals(302, accepted.statusCode());
		// An accepted upload redirects to the profile page.
		assertTrue(accepted.headers().firstValue("Location").orElseThrow().endsWith("/secure/ViewProfile.jspa"));
		assertTrue(send("bob", "EmailSecurityEdit.jspa", null, null).body().contains("id=\"cert-subject\">Bob@Example.com (Bob@Example.com)"));
		// An empty file removes the certificate again, so the page goes back to the none-uploaded
		// text.
		assertEquals(302, upload("bob", "submitSmime", new byte[0]).statusCode());
		assertTrue(send("bob", "EmailSecurityEdit.jspa", null, null).body().contains("No S/MIME certificate uploaded."));
	}

	@Test
	void pgpUploadNeedsAKeyForTheUser() throws Exception {
		settings("admin", "ALLOW", "PGP_PREFERED");
		// A PEM certificate block is refused as a PGP key.
		assertTrue(upload("bob", "submitPgp", "-----BEGIN CERTIFICATE-----\nno key\n-----END CERTIFICATE-----\n".getBytes(StandardCharsets.US_ASCII))
				.body().contains("no valid PGP public key"));
		assertTrue(upload("bob", "submitPgp", TestKeys.pgpPublic("alice@example.com")).body().contains("No usable encryption key"));
		assertTrue(upload("bob", "submitPgp", TestKeys.pgpPublic("jimbob@example.com")).body().contains("No usable encryption key"));
		assertEquals(302, upload("bob", "submitPgp", TestKeys.pgpPublic("bob@example.com")).statusCode());
		// The user ID of the stored key appears HTML-escaped on the edit page.
		assertTrue(send("bob", "EmailSecurityEdit.jspa", null, null).body().contains("Test &lt;bob@example.com&gt;"));
	}

	@Test
	void profilePanelShowsBothKeysAndEditOnlyToTheOwner() throws Exception {
		settings("admin", "ALLOW", "SMIME_PREFERED");
		upload("alice", "submitSmime", TestKeys.cert("alice@example.com").getEncoded());
		upload("alice", "submitPgp", TestKeys.pgpPublic("alice@example.com"));
		final String own = send("alice", "ViewProfile.jspa", null, null).body();
		// On her own profile alice sees both key types and the link to edit them.
		assertTrue(own.contains("id=\"type-smime\"") && own.contains("id=\"type-pgp\"") && own.contains("EmailSecurityEdit.jspa"), own);
		final String other = send("bob", "ViewProfile.jspa?name=alice", null, null).body();
		// bob sees both of alice's types on her profile but not the edit link.
		assertTrue(other.contains("id=\"type-smime\"") && other.contains("id=\"type-pgp\"") && !other.contains("EmailSecurityEdit.jspa"), other);
		settings("admin", "ALLOW", "SMIME_ONLY");
		// With SMIME_ONLY the profile no longer shows the PGP type.
		assertTrue(!send("alice", "ViewProfile.jspa", null, null).body().contains("type-pgp"));
	}

	@Test
	void mailerEncryptsForUploadedCertificateAndAppliesTheFailureOption() throws Exception {
		upload("alice", "submitSmime", TestKeys.cert("alice@example.com").getEncoded());
		// bob's certificate is removed first, so he has no key for the failure option checks
		// below.
		upload("bob", "submitSmime", new byte[0]);
		// The mailer encrypts only with a valid licence; finally removes the licence again even
		// when an assertion fails.
		licence(true);
		try {
			settings("admin", "REPORT", "SMIME_PREFERED");
			final MimeMessage encrypted = notify("alice")[0];
			assertTrue(encrypted.getHeader("X-Encrypted", null).startsWith("by S/Notify at "));
			final RecipientInformation recipient = new SMIMEEnveloped(encrypted).getRecipientInfos().getRecipients().iterator().next();
			// The recipient's content is parsed as a MIME part, and its content must be the
			// original text.
			final MimeBodyPart decrypted = SMIMEUtil.toMimeBodyPart(recipient.getContent(new JceKeyTransEnvelopedRecipient(TestKeys.KEYS.getPrivate())));
			assertEquals(TEXT, decrypted.getContent());

			// The failure option for bob, who has no key, runs in turn: REPORT sends a report,
			// BLOCK sends nothing, ALLOW sends the plain text.
			assertTrue(((String) notify("bob")[0].getContent()).startsWith("Message could not be encrypted."));
			settings("admin", "BLOCK", "SMIME_PREFERED");
			assertEquals(0, notify("bob").length);
			settings("admin", "ALLOW", "SMIME_PREFERED");
			assertEquals(TEXT, notify("bob")[0].getContent());
		} finally {
			licence(false);
		}
	}

	@Test
	void withoutLicenceTheMailerIsFrozen() throws Exception {
		upload("alice", "submitSmime", TestKeys.cert("alice@example.com").getEncoded());
		// alice has a certificate and the licence is removed, yet the mail arrives as a report
		// instead of being encrypted.
		licence(false);
		settings("admin", "REPORT", "SMIME_PREFERED");
		final MimeMessage[] received = notify("alice");
		assertEquals(1, received.length);
		assertTrue(((String) received[0].getContent()).startsWith("Message could not be encrypted."));
	}

	@Test
	void disabledPluginLeavesMailsAsTheyAre() throws Exception {
		settings("admin", "BLOCK", "SMIME_PREFERED");
		// The plugin is built with the licence manager's key, so the events refer to this plugin.
		final Plugin plugin = new Plugin(host.licenseManager().getPluginKey(), "2.1.0");
		host.events().publish(new PluginDisablingEvent(plugin));
		try {
			// While the plugin is disabled, BLOCK is not applied and bob gets the plain text.
			assertEquals(TEXT, notify("bob")[0].getContent());
		} finally {
			// Re-enabling in finally keeps the plugin active for the tests that follow.
			host.events().publish(new PluginEnabledEvent(plugin));
		}
		// Once the plugin is enabled again, the BLOCK setting takes effect and bob gets no mail.
		assertEquals(0, notify("bob").length);
	}
}
