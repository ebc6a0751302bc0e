/*
 * Starts one Confluence host example and a GreenMail server for the whole class; the per-class
 * lifecycle lets the BeforeAll and AfterAll methods use instance fields. Requests go over plain
 * HTTP with Basic credentials whose password equals the user name, to the plugin's actions as
 * admin, alice or no user at all. The tests share the host's state, so settings and uploads made
 * in one test remain for the others. The mail test therefore uploads alice's certificate and sets
 * the failure option itself before it sends.
 */
package net.brilara.examples.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.mail.internet.MimeMessage;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;

import net.brilara.examples.host.HostServer;
import net.brilara.examples.host.TestKeys;

/** The four screens and a notification mail, through the running Confluence host example. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConfluenceHostTest {

	/**
	 * The client has no cookie handler, so each request is authenticated on its own.
	 */
	private final HttpClient http = HttpClient.newHttpClient();
	private GreenMail smtp;
	private Server server;
	private String base;

	@BeforeAll
	void start() throws Exception {
		// GreenMail starts first, so mail.smtp.port is already set when the host starts.
		smtp = TestKeys.smtp();
		// Port 0 lets the server pick a free port; localPort then reads the port it actually
		// bound.
		System.setProperty("host.port", "0");
		server = new ConfluenceHost().start();
		base = "http://localhost:" + HostServer.localPort(server);
	}

	@AfterAll
	void stop() throws Exception {
		server.stop();
		smtp.stop();
		System.clearProperty("host.port");
	}

	private HttpResponse<String> call(final String user, final String path, final String contentType, final BodyPublisher body)
			throws Exception {
		final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
		// A null body gives a GET without a content type; any other body gives a POST with the
		// given type.
		return http.send(body == null ? request.build() : request.header("Content-Type", contentType).POST(body).build(), BodyHandlers.ofString());
	}

	private HttpResponse<String> get(final String user, final String action) throws Exception {
		return call(user, "/plugins/snotify/" + action, null, null);
	}

	private HttpResponse<String> post(final String user, final String action, final String form) throws Exception {
		return call(user, "/plugins/snotify/" + action, "application/x-www-form-urlencoded", BodyPublishers.ofString(form));
	}

	/**
	 * Builds a multipart body with the fixed boundary "b0undary" and a single part named
	 * "cert-file", with no token and no button field. An empty array sends an empty part.
	 */
	private HttpResponse<String> upload(final String user, final byte[] file) throws Exception {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"cert-file\"; filename=\"my.cer\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		body.write(file);
		body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.US_ASCII));
		return call(user, "/plugins/snotify/snotify-user-settings-save.action", "multipart/form-data; boundary=b0undary",
				BodyPublishers.ofByteArray(body.toByteArray()));
	}

	@Test
	void globalSettingsAreStoredAndShownToAdministratorsOnly() throws Exception {
		// A successful save answers with a redirect (302), not with a page.
		final HttpResponse<String> saved = post("admin", "snotify-global-settings-save.action", "encryptionFailure=BLOCK");
		assertEquals(302, saved.statusCode());
		// With update=true the page shows the update-info element with an empty class.
		final String page = get("admin", "snotify-global-settings.action?update=true").body();
		assertTrue(page.contains("value=\"BLOCK\" checked=\"checked\""), page);
		assertTrue(page.contains("id=\"update-info\" class=\"\""), page);

		// alice gets the not-permitted page both when she views and when she saves; the saved
		// value is left unchanged.
		assertTrue(get("alice", "snotify-global-settings.action").body().contains("not-permitted"));
		assertTrue(post("alice", "snotify-global-settings-save.action", "encryptionFailure=ALLOW").body().contains("not-permitted"));
		// A request without an Authorization header is answered with 401.
		assertEquals(401, http.send(HttpRequest.newBuilder(URI.create(base + "/plugins/snotify/snotify-global-settings.action")).build(),
				BodyHandlers.ofString()).statusCode());
	}

	@Test
	void keyStoreIsVerifiedAndStored(@TempDir final Path dir) throws Exception {
		// The store is saved with an empty password and holds only bob's certificate, with no
		// private key, because the password is null.
		final Path store = TestKeys.keyStore(dir.resolve("store.bks"), "BKS", "bob@example.com", null);
		// The file exists but does not hold a key store, which is a different error from a missing
		// file.
		final Path broken = Files.writeString(dir.resolve("broken.bks"), "no key store");

		// With Verify the answer is the page itself rather than a redirect, showing the
		// verify-info element and the chosen priority.
		String page = post("admin", "snotify-keystore-settings-save.action", "Verify=Verify&priority=USERSETTINGS&keystore=" + store).body();
		assertTrue(page.contains("id=\"verify-info\" class=\"\""), page);
		assertTrue(page.contains("value=\"USERSETTINGS\" checked=\"checked\""), page);
		// The three failing checks cover a missing file, an unreadable file and an empty location,
		// each with its own message.
		page = post("admin", "snotify-keystore-settings-save.action", "Verify=Verify&keystore=" + dir.resolve("missing.bks")).body();
		assertTrue(page.contains("The key store location cannot be read"), page);
		page = post("admin", "snotify-keystore-settings-save.action", "Verify=Verify&keystore=" + broken).body();
		assertTrue(page.contains("could not be read with the stored password"), page);
		page = post("admin", "snotify-keystore-settings-save.action", "Verify=Verify&keystore=").body();
		assertTrue(page.contains("Please enter the location"), page);

		// Without Verify the same action saves and redirects; the form then shows the stored path
		// and priority.
		assertEquals(302, post("admin", "snotify-keystore-settings-save.action", "priority=USERSETTINGS&keystore=" + store).statusCode());
		page = get("admin", "snotify-keystore-settings.action").body();
		assertTrue(page.contains("value=\"" + store + "\""), page);
		assertTrue(page.contains("value=\"USERSETTINGS\" checked=\"checked\""), page);
	}

	@Test
	void userCertificateIsStoredOnlyWhenValidAndHisOwn() throws Exception {
		// The default certificate is valid from one day ago to 365 days ahead, so it is stored and
		// answered with a redirect.
		assertEquals(302, upload("alice", TestKeys.cert("alice@example.com").getEncoded()).statusCode());
		String page = get("alice", "snotify-user-settings.action").body();
		assertTrue(page.contains("alice@example.com (alice@example.com)"), page);

		// A certificate valid from -30 to -1 days has expired, and one valid from +1 to +30 days
		// is not valid yet.
		assertTrue(upload("alice", TestKeys.cert("alice@example.com", -30, -1).getEncoded()).body().contains("id=\"error-expired\""));
		assertTrue(upload("alice", TestKeys.cert("alice@example.com", 1, 30).getEncoded()).body().contains("id=\"error-notyetvalid\""));
		assertTrue(upload("alice", TestKeys.cert("bob@example.com").getEncoded()).body().contains("id=\"error-email\""));
		assertTrue(upload("alice", "no certificate".getBytes(StandardCharsets.US_ASCII)).body().contains("id=\"error-message\""));
		page = get("alice", "snotify-user-settings.action").body();
		// None of the refused uploads replaced the certificate stored before them.
		assertTrue(page.contains("alice@example.com (alice@example.com)"), page);

		// An empty file removes the stored certificate and also redirects.
		assertEquals(302, upload("alice", new byte[0]).statusCode());
		assertTrue(get("alice", "snotify-user-settings.action").body().contains("No S/MIME certificate is stored."));
		assertTrue(get("admin", "snotify-installation-guide.action").body().contains("installation guide"));
	}

	@Test
	void unlicensedHostHandlesEveryMailAsTheFailureOptionSays() throws Exception {
		// alice has a valid certificate and REPORT is set, yet both mails come back as reports,
		// because the host runs without a licence.
		assertEquals(302, upload("alice", TestKeys.cert("alice@example.com").getEncoded()).statusCode());
		post("admin", "snotify-global-settings-save.action", "encryptionFailure=REPORT");
		assertEquals(200, call("admin", "/host/notify?to=alice,bob", null, null).statusCode());
		// Waits up to 3000 ms for two mails, then checks that exactly two arrived.
		smtp.waitForIncomingEmail(3000, 2);
		final MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals(2, received.length);
		for (final MimeMessage message : received) {
			assertTrue(((String) message.getContent()).startsWith("Message could not be encrypted."));
		}
	}
}
