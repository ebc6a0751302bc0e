/*
 * Writes key stores, key rings and a PKCS#7 bundle into a per-test temporary folder, posts their
 * locations to the server and user key store pages, and checks the messages Verify prints for an
 * address. Two tests also start local services, an in-memory LDAP directory and an HTTP key server
 * answering HKP lookups. Both are stopped in finally blocks, so a failed assertion does not leave
 * them listening. Pages are checked by substring, so the wording of the verification messages is
 * part of what is tested.
 */
package net.brilara.examples.bitbucket.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.component.ComponentLocator;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.brilara.examples.host.TestKeys;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaCertStore;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSProcessableByteArray;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSSignedDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server and user key store pages: Update stores, Verify checks the sources for an e-mail address. */
class KeyStoreScreensTest {

	/**
	 * Servlet names of the two pages under test.
	 */
	private static final String SERVER = "server-key-store-settings";
	private static final String USER = "user-key-store-settings";

	/**
	 * JUnit creates a new folder for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	@Test
	void serverKeyStoresAreStoredAndVerifiedForTheServerAddress() throws Exception {
		final ScreenClient admin = ScreenHost.client("admin");
		// The server identity's S/MIME key sits in a PKCS12 store protected by "pw", and its PGP
		// secret ring is protected by "pgppw".
		final Path smime = TestKeys.keyStore(dir.resolve("server.p12"), "PKCS12", "bitbucket@localhost", "pw".toCharArray());
		final Path pgp = dir.resolve("secring.gpg");
		try (OutputStream out = Files.newOutputStream(pgp)) {
			// The secret ring is written in binary form, not armored.
			TestKeys.pgp("bitbucket@localhost", "pgppw".toCharArray()).generateSecretKeyRing().encode(out);
		}
		admin.post(SERVER, Map.of("smimePrivateKeystoreLocation", smime.toString(), "smimePrivateKeystorePassword", "pw",
				"pgpPrivateKeystoreLocation", pgp.toString(), "pgpPrivateKeyPassword", "pgppw", "activeTab", "PGP", "Update", "Update"));
		final String page = admin.get(SERVER).body();
		assertTrue(page.contains("value=\"" + smime + "\""));
		// The stored PGP password must not be echoed into the page.
		assertFalse(page.contains("pgppw"));

		// A blank password keeps the stored one, so Verify opens both keys.
		final String verified = admin.post(SERVER, Map.of("smimePrivateKeystoreLocation", smime.toString(),
				"pgpPrivateKeystoreLocation", pgp.toString(), "Verify settings", "1")).body();
		assertTrue(verified.contains("A valid key was found for bitbucket@localhost."));
		assertTrue(verified.contains("The private key for bitbucket@localhost opens with the password."));

		// A single Verify reports both failures: a store file that does not exist and a PGP
		// password that does not open the key.
		final String wrong = admin.post(SERVER, Map.of("smimePrivateKeystoreLocation", dir.resolve("none.p12").toString(),
				"pgpPrivateKeystoreLocation", pgp.toString(), "pgpPrivateKeyPassword", "bad", "Verify settings", "1")).body();
		assertTrue(wrong.contains("none.p12 does not exist or cannot be read."));
		assertTrue(wrong.contains("The private key for bitbucket@localhost cannot be opened"));
		// A post with form fields but no button is rejected with 400.
		assertEquals(400, admin.post(SERVER, Map.of("activeTab", "PGP")).statusCode());
	}

	@Test
	void userKeyStoresAreVerifiedForTheGivenAddress() throws Exception {
		final ScreenClient admin = ScreenHost.client("admin");
		// A BKS public store for alice, created without a password.
		final Path bks = TestKeys.keyStore(dir.resolve("public.bks"), "BKS", "alice@example.com", null);
		final Path keyring = dir.resolve("pubring.gpg");
		Files.write(keyring, TestKeys.pgpPublic("alice@example.com"));
		// The same source fields are reused with different addresses through with, because maps
		// from Map.of cannot be changed.
		final Map<String, String> sources = Map.of("smimePublicKeystoreLocation", bks.toString(), "smimePublicKeystoreType", "BKS",
				"pgpPublicKeystoreLocation", keyring.toString(), "pgpPublicKeystoreType", "KEYRING", "Verify settings", "1");

		final String alice = admin.post(USER, with(sources, "verificationEmail", "alice@example.com")).body();
		assertTrue(alice.contains("The key store " + bks + " was loaded."));
		assertTrue(alice.contains("The key store " + keyring + " was loaded."));
		// Counts occurrences by splitting: a body with the message twice and text after it splits
		// into three pieces, giving 2, one for each of the two loaded sources.
		assertEquals(2, alice.split("A valid key was found for alice@example.com.").length - 1);

		final String bob = admin.post(USER, with(sources, "verificationEmail", "bob@example.com")).body();
		assertTrue(bob.contains("No key was found for bob@example.com."));
		assertFalse(bob.contains("A valid key was found"));

		final Path p7b = dir.resolve("public.p7b");
		// A certificates-only PKCS#7 file: SignedData with no signers and empty content, carrying
		// alice's certificate.
		final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addCertificates(new JcaCertStore(List.of(TestKeys.cert("alice@example.com"))));
		Files.write(p7b, generator.generate(new CMSProcessableByteArray(new byte[0])).getEncoded());
		assertTrue(admin.post(USER, Map.of("smimePublicKeystoreLocation", p7b.toString(), "smimePublicKeystoreType", "PKCS7",
				"verificationEmail", "alice@example.com", "Verify settings", "1")).body().contains("A valid key was found for alice@example.com."));
		// JKS is refused as an S/MIME public store type.
		assertTrue(admin.post(USER, Map.of("smimePublicKeystoreLocation", p7b.toString(), "smimePublicKeystoreType", "JKS",
				"Verify settings", "1")).body().contains("The S/MIME key store type 'JKS' is not supported."));

		// Update comes first of the buttons, so the sources are stored.
		admin.post(USER, with(sources, "Update", "Update"));
		// After Update, the stored PGP type is shown checked.
		assertTrue(admin.get(USER).body().contains("value=\"KEYRING\" checked"));
	}

	@Test
	void ldapSourcesAreVerifiedAgainstTheServer() throws Exception {
		final ScreenClient admin = ScreenHost.client("admin");
		final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Without a schema, the in-memory server accepts the entries below without checking object
		// classes or attributes.
		config.setSchema(null);
		final InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		ldap.startListening();
		try {
			ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
			// Alice's entry holds her mail address and her DER certificate in
			// userCertificate;binary.
			ldap.add(new com.unboundid.ldap.sdk.Entry("uid=alice,dc=example,dc=com", new com.unboundid.ldap.sdk.Attribute[] {
					new com.unboundid.ldap.sdk.Attribute("uid", "alice"), new com.unboundid.ldap.sdk.Attribute("mail", "alice@example.com"),
					new com.unboundid.ldap.sdk.Attribute("userCertificate;binary", TestKeys.cert("alice@example.com").getEncoded()) }));
			final String url = "ldap://localhost:" + ldap.getListenPort();
			// Registers an LDAP directory named Corporate with the host's directory manager and
			// moves alice into it, so the user directory source can reach the same server through
			// her account.
			ComponentLocator.getComponent(DirectoryManager.class).addDirectory(new Directory("Corporate",
					Map.of("ldap.url", url, "ldap.basedn", "dc=example,dc=com", "ldap.user.username", "uid")));
			ComponentLocator.getComponent(UserAdminService.class).setDirectory("alice", "Corporate");

			final String page = admin.post(USER, Map.of("smimePublicLdapHost", "localhost",
					"smimePublicLdapPort", String.valueOf(ldap.getListenPort()), "smimePublicLdapBaseDn", "dc=example,dc=com",
					"smimePublicLdapMailAttr", "mail", "smimePublicUserDirectory", "true", "verificationEmail", "alice@example.com",
					"Verify settings", "1")).body();
			// Two hits are expected: one through the configured LDAP host and one through alice's
			// user directory.
			assertEquals(2, page.split("A valid key was found for alice@example.com.").length - 1);

			final String bob = admin.post(USER, Map.of("smimePublicLdapHost", "localhost",
					"smimePublicLdapPort", "no", "smimePublicLdapBaseDn", "dc=example,dc=com", "smimePublicLdapMailAttr", "mail",
					"smimePublicUserDirectory", "true", "verificationEmail", "bob@example.com", "Verify settings", "1")).body();
			// The non-numeric port "no" makes the LDAP settings invalid, and bob, who stays in the
			// internal directory, gives no LDAP source either.
			assertTrue(bob.contains("The LDAP settings are not complete or not valid"));
			assertTrue(bob.contains("The user directory Bitbucket Internal Directory of the user bob is no LDAP directory."));
		} finally {
			// Closes open client connections as the server stops.
			ldap.shutDown(true);
		}
	}

	@Test
	void pgpKeyServersAreVerified() throws Exception {
		final ByteArrayOutputStream armored = new ByteArrayOutputStream();
		// The public ring is served armored, as a key server returns keys for op=get.
		final PGPPublicKeyRing ring = TestKeys.pgp("alice@example.com", "x".toCharArray()).generatePublicKeyRing();
		try (ArmoredOutputStream out = new ArmoredOutputStream(armored)) {
			ring.encode(out);
		}
		// Port 0 picks a free port, which is read back below to build the server address.
		final HttpServer keyServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		keyServer.createContext("/pks/lookup", exchange -> {
			final String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			// op=get returns the armored key; any other query gets a machine-readable index with
			// an info line, the key ID in hex and alice's user ID.
			final byte[] body = query.contains("op=get") ? armored.toByteArray() : ("info:1:1\npub:"
					+ Long.toHexString(ring.getPublicKey().getKeyID()) + ":1:2048:1::\nuid:Test <alice@example.com>:1::\n").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", query.contains("op=get") ? "application/pgp-keys" : "text/plain");
			// As an HKP server does, an address without key is answered with 404.
			exchange.sendResponseHeaders(query.contains("op=get") || query.contains("alice@example.com") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			// close ends the exchange, so the client sees the complete response.
			exchange.close();
		});
		keyServer.start();
		try {
			final String server = "http://localhost:" + keyServer.getAddress().getPort();
			final ScreenClient admin = ScreenHost.client("admin");
			assertTrue(admin.post(USER, Map.of("pgpPublicKeyserverLocation", server, "verificationEmail", "alice@example.com",
					"Verify settings", "1")).body().contains("A valid key was found for alice@example.com."));
			assertTrue(admin.post(USER, Map.of("pgpPublicKeyserverLocation", server, "verificationEmail", "bob@example.com",
					"Verify settings", "1")).body().contains("No key was found for bob@example.com."));
			// An address containing a space is refused as an invalid URL.
			assertTrue(admin.post(USER, Map.of("pgpPublicKeyserverLocation", "http://local host", "Verify settings", "1")).body()
					.contains("The key server address 'http://local host' is not a valid URL."));
		} finally {
			// Stops the key server without waiting for open exchanges.
			keyServer.stop(0);
		}
	}

	/**
	 * Copies the fields into a mutable map and adds or replaces one entry; the map passed in is
	 * left unchanged.
	 */
	private static Map<String, String> with(final Map<String, String> fields, final String key, final String value) {
		final java.util.HashMap<String, String> all = new java.util.HashMap<>(fields);
		all.put(key, value);
		return all;
	}
}
