/*
 * Drives the user settings page of the shared Bitbucket host as alice, and uses admin clients to
 * change the host's settings first. All tests in the class reach the same host through ScreenHost,
 * so keys stored by one test are still there in the next. For that reason the first test deletes
 * what it uploads, and the token test deletes the PGP key before it checks that none is stored.
 * Each check looks for fixed HTML fragments or messages in the page the host returns.
 */
package net.brilara.examples.bitbucket.screens;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.brilara.examples.host.TestKeys;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.KeyUsage;

import org.junit.jupiter.api.Test;

/** A plain user of the lite-mode host uploads, sees and deletes the own certificate and PGP key; wrong uploads are refused. */
class UserSettingsScreenTest {

	private static final String PAGE = "user-settings";
	private static final String ALICE = "alice@example.com";

	@Test
	void aCertificateAndAPgpKeyAreUploadedShownAndDeleted() throws Exception {
		// The encryption type priority is set to prefer S/MIME before anything is uploaded.
		ScreenHost.client("admin").post("general-settings", Map.of("encryptionTypePriority", "SMIME_PREFERRED"));
		// Users may not upload; the host runs in lite mode, which allows the upload anyway.
		ScreenHost.client("admin").post("user-key-store-settings", Map.of("Update", "Update"));
		final ScreenClient alice = ScreenHost.client("alice");

		// An upload answers with the settings page, which already shows the stored certificate's
		// subject, in the form "address (address)".
		assertTrue(alice.upload(PAGE, "Submit-SMIME", TestKeys.cert(ALICE).getEncoded()).body()
				.contains("<td id=\"cert-subject-value\">alice@example.com (alice@example.com)</td>"));
		assertTrue(alice.upload(PAGE, "Submit-PGP", TestKeys.pgpPublic(ALICE)).body()
				.contains("<td id=\"key-users-value\">Test &lt;alice@example.com&gt;</td>"));
		final String page = alice.get(PAGE).body();
		assertTrue(page.contains("<td id=\"key-uploadBy-value\">upload by the user</td>"));
		assertTrue(page.contains("id=\"cert-expires-value\""));
		assertTrue(page.contains("id=\"key-fingerprint-value\""));

		// verificationEmail makes the admin page report on the keys that alice uploaded. The two
		// overwrite options are switched on in the same post.
		final String verified = ScreenHost.client("admin").post("user-key-store-settings", Map.of("allowPublicSmimeCertOverwrite", "true",
				"allowPublicPgpKeyOverwrite", "true", "verificationEmail", ALICE, "Verify settings", "1")).body();
		assertTrue(verified.contains("The SMIME key that the user of alice@example.com uploaded is valid."));
		assertTrue(verified.contains("The PGP key that the user of alice@example.com uploaded is valid."));

		// A delete is sent as an upload with the delete button and an empty file part.
		alice.upload(PAGE, "Delete-SMIME", null);
		alice.upload(PAGE, "Delete-PGP", null);
		final String deleted = alice.get(PAGE).body();
		assertTrue(deleted.contains("No S/MIME certificate is stored for you."));
		assertTrue(deleted.contains("No PGP key is stored for you."));
	}

	@Test
	void wrongUploadsAreRefusedWithTheirErrorPage() throws Exception {
		final ScreenClient alice = ScreenHost.client("alice");
		// Each row holds the button, the file bytes (null sends an empty part) and a text the
		// answer must contain. For example, the third row allows digitalSignature only, valid from
		// one day ago to nine days ahead, so it is refused for encryption. The expired row runs
		// from -9 to -1 days and the not-yet-valid row from +1 to +9.
		final Object[][] cases = {
				{ "Submit-SMIME", null, "No file was uploaded" },
				{ "Submit-SMIME", TestKeys.cert("bob@example.com").getEncoded(), "not for your e-mail address" },
				{ "Submit-SMIME", TestKeys.cert(ALICE, KeyUsage.digitalSignature, -1, 9).getEncoded(), "cannot be used for encryption" },
				{ "Submit-SMIME", TestKeys.cert(ALICE, -9, -1).getEncoded(), "The certificate has expired" },
				{ "Submit-SMIME", TestKeys.cert(ALICE, 1, 9).getEncoded(), "The certificate is not valid yet" },
				{ "Submit-SMIME", "no certificate".getBytes(StandardCharsets.US_ASCII), "The certificate could not be read" },
				{ "Submit-PGP", "-----BEGIN PGP PUBLIC KEY BLOCK-----\n\n!!!\n-----END PGP PUBLIC KEY BLOCK-----\n"
						.getBytes(StandardCharsets.US_ASCII), "The PGP key could not be read" },
				{ "Submit-PGP", TestKeys.pgpPublic("bob@example.com"), "No PGP key for your e-mail address" } };
		for (final Object[] c : cases) {
			// The expected text also serves as the assertion message, so a failure names the row.
			assertTrue(alice.upload(PAGE, (String) c[0], (byte[]) c[1]).body().contains((String) c[2]), (String) c[2]);
		}
		// After all the refused uploads, nothing may have been stored.
		final String after = alice.get(PAGE).body();
		assertTrue(after.contains("No S/MIME certificate is stored for you."));
		assertFalse(after.contains("key-users-value"));
	}

	@Test
	void anUploadWithAWrongTokenIsRefused() throws Exception {
		final ScreenClient alice = ScreenHost.client("alice");
		// Any PGP key left from another test is cleared, so the final check sees only what this
		// test does.
		alice.upload(PAGE, "Delete-PGP", null);
		// The four-argument upload sends "wrong" instead of the page's token; the host must refuse
		// it and store nothing.
		assertTrue(alice.upload(PAGE, "Submit-PGP", TestKeys.pgpPublic(ALICE), "wrong").body().contains("Request refused"));
		assertTrue(alice.get(PAGE).body().contains("No PGP key is stored for you."));
	}
}
