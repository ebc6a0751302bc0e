/*
 * Exercises each key loader against fixtures built once in setUp: a test CA, Alice's certificate
 * and key store, her PGP public ring, an in-memory LDAP directory and a local HTTP server
 * answering HKP lookups. Every loader test asks for Alice's address and for an unknown one, and
 * assertFound checks VALID and NOT_FOUND. Some tests also compare the returned certificate or key
 * ID. The directory and key server are static, shared by all tests and stopped in tearDown, so
 * tests that need another port or TLS change their own connector or start their own server.
 */
package net.brilara.cryptography.key.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.brilara.cryptography.TestKeys;
import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.pgp.PgpGlobalDirectoryLoader;
import net.brilara.cryptography.key.loader.pgp.PgpKeyBoxLoader;
import net.brilara.cryptography.key.loader.pgp.PgpKeyServerLoader;
import net.brilara.cryptography.key.loader.smime.SmimeCertificateKeyStoreLoader;
import net.brilara.cryptography.key.loader.smime.SmimeCertificateP7bLoader;
import net.brilara.cryptography.key.loader.smime.SmimeDecryptionKeyStoreLoader;
import net.brilara.cryptography.key.loader.smime.SmimeKeyBoxLoader;
import net.brilara.cryptography.key.loader.smime.SmimeLdapLoader;
import net.brilara.cryptography.key.loader.smime.SmimeSignKeyStoreLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaCertStore;
import net.brilara.thirdparty.org.bouncycastle.cms.KeyTransRecipientId;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * Each loader finds the key for an e-mail address and reports NOT_FOUND for an unknown one: key
 * stores, P7B, GnuPG keybox, LDAP (in-memory directory) and an HKP key server (local HTTP server).
 */
class KeyLoaderTest {

	static final String ALICE = "alice@example.com";
	static final String UNKNOWN = "nobody@example.com";
	/**
	 * Set once in setUp and read by every test. The directory entries and the key server embed
	 * aliceCert and aliceRing, so these must be built first.
	 */
	static X509Certificate aliceCert;
	static KeyStore aliceStore;
	static PGPPublicKeyRing aliceRing;
	static InMemoryDirectoryServer ldap;
	static HttpServer keyServer;

	@BeforeAll
	static void setUp() throws Exception {
		final KeyPair ca = TestKeys.rsa();
		final X509Certificate caCert = TestKeys.ca(ca);
		final KeyPair pair = TestKeys.rsa();
		// Alice's certificate is issued by the test CA. Her key store entry holds her private key
		// with her certificate and the CA certificate.
		aliceCert = TestKeys.user(ALICE, pair, caCert, ca.getPrivate());
		aliceStore = TestKeys.keyStore("alice", pair.getPrivate(), aliceCert, caCert);
		aliceRing = TestKeys.publicRing(TestKeys.pgp("Alice <" + ALICE + ">", false));
		// directory adds all entries and starts listening, and connector() later reads the port
		// the listener chose.
		ldap = directory(InMemoryListenerConfig.createLDAPConfig("ldap"));
		// The key server answers get requests with this armored form of Alice's ring.
		startKeyServer(armor(aliceRing.getEncoded()));
	}

	/**
	 * A directory holding Alice's certificate and PGP key (her key also under Bob's user ID), listening as configured.
	 */
	static InMemoryDirectoryServer directory(final InMemoryListenerConfig listener) throws Exception {
		final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// A null schema turns off schema checking in the in-memory server, so the PGP object
		// classes and attributes below need no schema definitions.
		config.setSchema(null);
		config.setListenerConfigs(listener);
		final InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		// The base entry must exist before any entry below it can be added.
		ldap.add(new Entry("dc=example,dc=com", new Attribute("objectClass", "domain"), new Attribute("dc", "example")));
		ldap.add(new Entry("uid=alice,dc=example,dc=com", new Attribute("objectClass", "inetOrgPerson"),
				new Attribute("mail", ALICE), new Attribute("userCertificate;binary", aliceCert.getEncoded())));
		// pgpBaseKeySpaceDN points at ou=keys, which is created next so the key entries can sit
		// beneath it.
		ldap.add(new Entry("cn=PGPServerInfo,dc=example,dc=com", new Attribute("objectClass", "pgpServerInfo"),
				new Attribute("pgpBaseKeySpaceDN", "ou=keys,dc=example,dc=com"), new Attribute("pgpSoftware", "test")));
		ldap.add(new Entry("ou=keys,dc=example,dc=com", new Attribute("objectClass", "organizationalUnit")));
		ldap.add(new Entry("pgpCertID=1,ou=keys,dc=example,dc=com", new Attribute("objectClass", "pgpKeyInfo"),
				new Attribute("pgpUserId", "Alice <" + ALICE + ">"), new Attribute("pgpKey", armor(aliceRing.getEncoded())),
				new Attribute("pgpDisabled", "0"), new Attribute("pgpRevoked", "0")));
		ldap.add(new Entry("pgpCertID=2,ou=keys,dc=example,dc=com", new Attribute("objectClass", "pgpKeyInfo"),
				new Attribute("pgpUserId", "Bob <bob@example.com>"), new Attribute("pgpKey", armor(aliceRing.getEncoded())),
				new Attribute("pgpDisabled", "0"), new Attribute("pgpRevoked", "0")));
		// The listener was configured without a fixed port, so a free one is chosen here and
		// getListenPort reports it.
		ldap.startListening();
		return ldap;
	}

	/**
	 * An HKP key server on this machine that knows Alice's key.
	 */
	static void startKeyServer(final String armored) throws Exception {
		// Port 0 lets the system pick a free port, which pgpKeyFromKeyServer reads back through
		// getAddress.
		keyServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		keyServer.createContext("/pks/lookup", exchange -> {
			final String query = exchange.getRequestURI().getQuery();
			// Long.toHexString gives lower case, so the ID is upper-cased to match the listing and
			// the get check below.
			final String keyId = Long.toHexString(aliceRing.getPublicKey().getKeyID()).toUpperCase();
			final String body;
			// An index request for Alice's address gets a machine-readable listing. It has an info
			// line, then a pub line with the key ID and a uid line with the percent-encoded user
			// ID, both dated now in epoch seconds. For Alice the uid field becomes
			// Alice%20%3Calice%40example.com%3E.
			if (query.contains("op=index") && query.contains(ALICE)) {
				body = "info:1:1\npub:" + keyId + ":1:2048:" + (System.currentTimeMillis() / 1000) + "::\nuid:"
						+ "Alice%20%3C" + ALICE.replace("@", "%40") + "%3E:" + (System.currentTimeMillis() / 1000) + "::\n";
			} else if (query.contains("op=get") && query.toUpperCase().contains(keyId)) {
				body = armored;
			} else {
				// Any other request, including an index for an unknown address, gets 404 with no
				// body.
				body = null;
			}
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			final byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no response body, so the write of the empty
			// array below sends nothing.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		});
		keyServer.start();
	}

	@AfterAll
	static void tearDown() {
		// shutDown(true) also closes open client connections. stop(0) does not wait for running
		// exchanges.
		ldap.shutDown(true);
		keyServer.stop(0);
	}

	/**
	 * Closing the armored stream writes the footer before the text is read. The same armor is used
	 * for the LDAP pgpKey values and the key server reply.
	 */
	static String armor(final byte[] encoded) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ArmoredOutputStream armored = new ArmoredOutputStream(out)) {
			armored.write(encoded);
		}
		return out.toString("US-ASCII");
	}

	/**
	 * Each call opens and reads the classpath resource again, so the S/MIME and PGP keybox loaders
	 * are each given a keybox of their own.
	 */
	static KeyBox keyBox() throws Exception {
		try (InputStream is = KeyLoaderTest.class.getResourceAsStream("/cryptography/pubring.kbx")) {
			return SmimeUtil.loadKeyBox(is);
		}
	}

	/**
	 * Each call builds a new connector to the shared directory, so tests that change its port or
	 * TLS settings leave other tests unaffected.
	 */
	static LdapConnector connector() {
		final LdapConnector connector = new LdapConnector();
		connector.setHost("localhost");
		connector.setPort(ldap.getListenPort());
		connector.setDn("dc=example,dc=com");
		return connector;
	}

	/**
	 * The supplier renders the key only when an assertion fails, so the failure message shows
	 * which key came back.
	 */
	static void assertFound(final ICryptographyKey<?> found, final ICryptographyKey<?> unknown) {
		assertEquals(EKeyValidity.VALID, found.getKeyValidity(), found::toString);
		assertEquals(EKeyValidity.NOT_FOUND, unknown.getKeyValidity(), unknown::toString);
	}

	@Test
	void signKeyFromKeyStoreAttachesItsChain() {
		final SmimeSignKeyStoreLoader loader = new SmimeSignKeyStoreLoader(aliceStore, TestKeys.PASSWORD);
		final SmimeSignKey key = loader.loadKey(ALICE);
		assertFound(key, loader.loadKey(UNKNOWN));
		// The sign key attaches only Alice's own certificate, not the CA certificate that is also
		// in her key store entry.
		assertEquals(Collections.singleton(aliceCert), key.getAttachedCerts());
	}

	@Test
	void decryptionKeyFromKeyStoreByRecipientId() {
		final SmimeDecryptionKeyStoreLoader loader = new SmimeDecryptionKeyStoreLoader(aliceStore, TestKeys.PASSWORD);
		// The key is looked up by issuer and serial number, as a CMS recipient names it.
		final SmimeDecryptionKey key = loader.loadKey(
				new KeyTransRecipientId(SmimeUtil.getIssuer(aliceCert), aliceCert.getSerialNumber()));
		assertEquals(aliceCert, key.getCertificate());
		// Serial number 1 with the same issuer serves as a recipient ID the store is expected not
		// to hold, so it must come back NOT_FOUND.
		assertFound(key, loader.loadKey(new KeyTransRecipientId(SmimeUtil.getIssuer(aliceCert), java.math.BigInteger.ONE)));
	}

	@Test
	void certificateFromKeyStoreAndP7b() throws Exception {
		final SmimeCertificateKeyStoreLoader loader = new SmimeCertificateKeyStoreLoader(aliceStore);
		assertFound(loader.loadKey(ALICE), loader.loadKey(UNKNOWN));
		// The address lookup ignores case: the upper-cased address finds the same certificate.
		assertEquals(aliceCert, loader.loadKey(ALICE.toUpperCase(Locale.ROOT)).getKey());
		// JcaCertStore wraps the certificate in a certificate store, which is the form the P7B
		// loader takes.
		final SmimeCertificateP7bLoader p7b = new SmimeCertificateP7bLoader(new JcaCertStore(Arrays.asList(aliceCert)));
		final SmimeEncryptionKey key = p7b.loadKey(ALICE);
		assertEquals(aliceCert, key.getKey());
		assertFound(key, p7b.loadKey(UNKNOWN));
	}

	@Test
	void expiredCertificateIsFoundButInvalid() throws Exception {
		final KeyPair pair = TestKeys.rsa();
		// No CA is passed, and the validity handed to TestKeys.user starts 30 days ago.
		final X509Certificate expired = TestKeys.user(ALICE, pair, null, null,
				new Date(System.currentTimeMillis() - 30 * TestKeys.DAY), 10);
		final KeyStore store = TestKeys.keyStore("old", pair.getPrivate(), expired);
		// For the same entry the certificate loader returns the certificate marked INVALID, while
		// the sign-key loader returns NOT_FOUND.
		assertEquals(EKeyValidity.INVALID, new SmimeCertificateKeyStoreLoader(store).loadKey(ALICE).getKeyValidity());
		assertEquals(EKeyValidity.NOT_FOUND,
				new SmimeSignKeyStoreLoader(store, TestKeys.PASSWORD).loadKey(ALICE).getKeyValidity());
	}

	@Test
	void keysFromGnuPgKeyBox() throws Exception {
		final SmimeKeyBoxLoader smime = new SmimeKeyBoxLoader(keyBox());
		assertFound(smime.loadKey(ALICE), smime.loadKey(UNKNOWN));
		final PgpKeyBoxLoader pgp = new PgpKeyBoxLoader(keyBox());
		final PgpEncryptionKey key = pgp.loadKey(ALICE);
		assertFound(key, pgp.loadKey(UNKNOWN));
		// Keys read from the keybox report KEYSTORE as their source.
		assertEquals(EKeySource.KEYSTORE, key.getKeySource());
		// Of Alice's three rings the valid newer one wins over the older one and over the newest, expired one.
		assertEquals(0x7369C647B290D1E8L, key.getMasterKey().getKeyID());
	}

	@Test
	void certificateFromLdap() {
		final SmimeLdapLoader loader = new SmimeLdapLoader(connector());
		final List<Integer> infos = new ArrayList<>();
		// Records each info type the loader reports, so the test can check that the lookup
		// announced finding the user.
		loader.getInfoDataManager().register(d -> infos.add(d.infoType));
		final SmimeEncryptionKey key = loader.loadKey(ALICE);
		assertEquals(aliceCert, key.getKey());
		assertTrue(infos.contains(ALdapLoader.INFO_USER_FOUND), infos::toString);
		assertFound(key, loader.loadKey(UNKNOWN));
	}

	@Test
	void ldapConnectionErrorGivesErrorKey() {
		final LdapConnector connector = connector();
		// Port 1 is expected to have no LDAP server behind it. The failed connection comes back as
		// a key with ERROR validity rather than as an exception.
		connector.setPort(1);
		assertEquals(EKeyValidity.ERROR, new SmimeLdapLoader(connector).loadKey(ALICE).getKeyValidity());
	}

	@Test
	void ldapsServerWithUntrustedCertificateOnlyWithoutTrustCheck() throws Exception {
		final KeyPair pair = TestKeys.rsa();
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The server certificate is made without a CA, so the client's default trust check is
		// expected to reject it.
		kmf.init(TestKeys.keyStore("server", pair.getPrivate(), TestKeys.user("ldap@example.com", pair, null, null)),
				TestKeys.PASSWORD);
		final SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source make the context use the defaults, and only
		// the key managers matter on the server side.
		context.init(kmf.getKeyManagers(), null, null);
		final InMemoryDirectoryServer ldaps = directory(
				InMemoryListenerConfig.createLDAPSConfig("ldaps", null, 0, context.getServerSocketFactory(), null));
		try {
			final LdapConnector connector = connector();
			connector.setPort(ldaps.getListenPort());
			connector.setSsl(true);
			// With trust checking on, the connection fails and the loader reports ERROR. After
			// setDisableTrustCheck(true), the same connector reaches the directory and returns
			// Alice's certificate.
			assertEquals(EKeyValidity.ERROR, new SmimeLdapLoader(connector).loadKey(ALICE).getKeyValidity());
			connector.setDisableTrustCheck(true);
			assertEquals(aliceCert, new SmimeLdapLoader(connector).loadKey(ALICE).getKey());
		} finally {
			ldaps.shutDown(true);
		}
	}

	@Test
	void pgpKeyFromGlobalDirectory() {
		final PgpGlobalDirectoryLoader loader = new PgpGlobalDirectoryLoader(connector());
		final PgpEncryptionKey key = loader.loadKey(ALICE);
		// The directory returns the ring stored for Alice, so its master key ID equals that of
		// aliceRing.
		assertEquals(aliceRing.getPublicKey().getKeyID(), key.getMasterKey().getKeyID());
		assertFound(key, loader.loadKey(UNKNOWN));
		// A key not for the address still ranks before no key.
		assertEquals(EKeyValidity.INVALID, loader.loadKey("bob@example.com").getKeyValidity());
	}

	@Test
	void pgpKeyFromKeyServer() {
		final PgpKeyServerLoader loader = new PgpKeyServerLoader(
				"http://localhost:" + keyServer.getAddress().getPort());
		final PgpEncryptionKey key = loader.loadKey(ALICE);
		assertEquals(aliceRing.getPublicKey().getKeyID(), key.getMasterKey().getKeyID());
		// For the unknown address the index request gets 404, which must come back as NOT_FOUND.
		assertFound(key, loader.loadKey(UNKNOWN));
	}
}
