/*
 * Each test signs in through ScreenHost as admin, as the plain user alice, or as nobody, then
 * requests a settings page by its servlet name. The returned HTML is checked by substring, so the
 * exact markup and messages are part of what is tested. Posts are form maps, and the button field
 * in the map picks the action.
 */
package net.brilara.examples.bitbucket.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The general and extended settings and the installation guide, as an administrator and a plain user use them. */
class AdminScreensTest {

	@Test
	void generalSettingsAreStoredAndShown() throws Exception {
		final ScreenClient admin = ScreenHost.client("admin");
		final String fresh = admin.get("general-settings").body();
		assertTrue(fresh.contains("<option value=\"administrators\">"));
		// The untouched page shows the administrators option and the status suffix of a host
		// without a licence.
		assertTrue(fresh.contains(", frozen: no valid licence, lite mode"));

		// subjectReplacement is left out of the form, so after the post it must not be shown
		// checked, while the four values that were sent are.
		admin.post("general-settings", Map.of("signingEnabled", "true", "encryptionTypePriority", "PGP_PREFERRED",
				"encryptionFailure", "BLOCK", "whitelistUserGroup", "users"));
		final String page = admin.get("general-settings").body();
		assertTrue(page.contains("name=\"signingEnabled\" value=\"true\" checked"));
		assertFalse(page.contains("name=\"subjectReplacement\" value=\"true\" checked"));
		assertTrue(page.contains("value=\"PGP_PREFERRED\" checked"));
		assertTrue(page.contains("value=\"BLOCK\" checked"));
		assertTrue(page.contains("<option value=\"users\" selected>"));
	}

	@Test
	void aPostWithAWrongTokenChangesNothing() throws Exception {
		final ScreenClient admin = ScreenHost.client("admin");
		// An explicit wrong atl_token makes the server refuse the post, and the following read
		// shows neither of the posted values.
		final HttpResponse<String> refused = admin.post("general-settings",
				Map.of("atl_token", "wrong", "subjectReplacement", "true", "encryptionTypePriority", "PGP_ONLY"));
		assertTrue(refused.body().contains("Request refused"));
		final String page = admin.get("general-settings").body();
		assertFalse(page.contains("name=\"subjectReplacement\" value=\"true\" checked"));
		assertFalse(page.contains("value=\"PGP_ONLY\" checked"));
	}

	@Test
	void plainUsersAreSentToTheLoginAndAnonymousAreAskedToLogIn() throws Exception {
		// Every admin page sends the signed-in non-admin to a login redirect whose next parameter
		// names the page; the page name doubles as the assertion message.
		for (final String page : new String[] { "general-settings", "extended-settings", "server-key-store-settings",
				"user-key-store-settings", "installation-guide" }) {
			final HttpResponse<String> response = ScreenHost.client("alice").get(page);
			assertEquals(302, response.statusCode(), page);
			assertTrue(response.headers().firstValue("Location").get().contains("next=/plugins/servlet/snotify/" + page), page);
		}
		// A client for nobody, built directly on the base address, gets 401 instead of a redirect.
		assertEquals(401, new ScreenClient(ScreenHost.base(), "nobody").get("general-settings").statusCode());
	}

	@Test
	void installationGuideOpensForAnAdministrator() throws Exception {
		final HttpResponse<String> response = ScreenHost.client("admin").get("installation-guide");
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("Installation guide"));
	}

	@Test
	void tweaksAreAddedUpdatedAndDeleted() throws Exception {
		final ScreenClient admin = ScreenHost.client("admin");
		// Add creates the tweak, Update changes it and Delete removes it; the support view lists
		// it under its full property name and shows (default) once it is deleted.
		admin.post("extended-settings", Map.of("key", "ldapContextReferral", "value", "follow", "Add", "Add"));
		assertTrue(admin.get("extended-settings").body().contains("ldapContextReferral = <input type=\"text\" name=\"value\" value=\"follow\">"));

		admin.post("extended-settings", Map.of("key", "ldapContextReferral", "value", "ignore", "Update", "Update"));
		assertTrue(admin.get("extended-settings?Support=1").body().contains("net.brilara.snotify.tweak.ldapContextReferral = ignore"));

		admin.post("extended-settings", Map.of("key", "ldapContextReferral", "Delete", "Delete"));
		assertFalse(admin.get("extended-settings").body().contains("ldapContextReferral ="));
		assertTrue(admin.get("extended-settings?Support=1").body().contains("net.brilara.snotify.tweak.ldapContextReferral = (default)"));
	}

	@Test
	void unknownOrIncompleteTweaksAreRefusedWithTheInputEscaped() throws Exception {
		final ScreenClient admin = ScreenHost.client("admin");
		// The unknown key contains markup, which must come back HTML-escaped both in the error
		// text and in the refilled input.
		final String unknown = admin.post("extended-settings", Map.of("key", "<b>x", "value", "1", "Add", "Add")).body();
		assertTrue(unknown.contains("'&lt;b&gt;x' is not a tweak of Security."));
		assertTrue(unknown.contains("name=\"key\" value=\"&lt;b&gt;x\""));
		// A value of only a space counts as missing.
		assertTrue(admin.post("extended-settings", Map.of("key", "expectP7bInLdap", "value", " ", "Update", "Update")).body()
				.contains("needs both a key and a value"));
		// A post that names no button is answered with 400.
		assertEquals(400, admin.post("extended-settings", Map.of("key", "x")).statusCode());
	}

	@Test
	void theSupportFileIsADownloadWithoutPasswords() throws Exception {
		final ScreenClient admin = ScreenHost.client("admin");
		// A password is stored first so the support file has something to hide: the file must
		// report the password as set without including its text.
		admin.post("server-key-store-settings", Map.of("smimePrivateKeystorePassword", "topsecret", "Update", "Update"));
		final HttpResponse<String> support = admin.get("extended-settings?Support=1");
		assertEquals("attachment; filename=\"snotify-support.txt\"", support.headers().firstValue("Content-Disposition").get());
		assertTrue(support.body().contains("License: none"));
		assertTrue(support.body().contains("net.brilara.snotify.smime.private.keyPassword = (set)"));
		assertFalse(support.body().contains("topsecret"));
	}
}
