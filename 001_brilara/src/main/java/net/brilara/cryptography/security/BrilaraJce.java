/*
 * Checks that the JAR this class was loaded from is signed by one particular code-signing
 * certificate. The public entry points resolve a JAR URL, load a certificate bundled as a
 * classpath resource, confirm its subject equals CODESIGNING_NAME, and pass it to the nested
 * JarVerifier. JarVerifier opens the JAR, reads every entry and requires each entry outside
 * META-INF to carry a chain that starts with that certificate. Any failure along the way yields
 * false rather than an exception.
 */
package net.brilara.cryptography.security;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.brilara.snotify.atlassian.common.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider just to check integrity of S/Notify jars.
 */
public final class BrilaraJce extends Provider {

	/**
	 * Distinguished name that the bundled certificate's subject must equal; both sides are
	 * compared as X500Name objects, not as raw strings.
	 */
	public static final String CODESIGNING_NAME = "O=Oracle Corporation,OU=Java Software Code Signing,CN=Acme Code Works";
	private static final long serialVersionUID = 4997058943902217240L;

	private static final Logger log = LoggerFactory.getLogger(BrilaraJce.class);

	public BrilaraJce() {
		super("S/NotifyJCE", 1.0, "Provider just to check integrity of S/Notify jars.");
	}

	/**
	 * Checks with "<b>Privileged Code</b>" if the <b>JAR</b> containing this class is signed with the expected signer.
	 * 
	 * @return true for a valid signature else false is returned
	 * @see #integrityChecking(URL)
	 */
	public static synchronized boolean selfIntegrityChecking() {
		log.debug("Starting 'Self Integrity Checking' of S/Notify.");

		// The code-source lookup runs as privileged code; the location it returns is the JAR or
		// directory this class was loaded from.
		final URL providerUrl = AccessController.doPrivileged(new PrivilegedAction<URL>() {
			@Override
			public URL run() {
				CodeSource cs = BrilaraJce.class.getProtectionDomain().getCodeSource();
				return cs.getLocation();
			}
		});

		log.debug("Provider URL for S/Notify Jar: {}", providerUrl);
		return integrityChecking(providerUrl);
	}

	/**
	 * Returns true only when the bundled certificate passes the subject check and every entry of
	 * the JAR at providerUrl is signed with it. A null URL, or any exception (I/O, certificate
	 * parsing, SecurityException), gives false, and the cause is logged only at debug level.
	 */
	public static boolean integrityChecking(URL providerUrl) {
		log.debug("Provider URL to check: {}", providerUrl);
		if (providerUrl == null) {
			return false;
		}

		JarVerifier jarVerifier = new JarVerifier(providerUrl);

		try {
			final X509Certificate providerCert = setupProviderCert();
			verifyCertificate(providerCert);
			jarVerifier.verify(providerCert);
		} catch (Exception e) {
			log.debug("Error during integrity checking. Error message: " + e.getMessage(), e);
			return false;
		}

		log.debug("Integrity checking successful.");
		return true;
	}

	private static X509Certificate setupProviderCert() throws IOException, CertificateException {
		// The certificate is read from a resource on this class's own classpath, and
		// try-with-resources closes the stream once it has been parsed.
		try (InputStream in = BrilaraJce.class.getResourceAsStream("/jce-codesign-brilara-sw.cer")) {
			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			final X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
			return cert;
		}
	}

	/**
	 * A mismatch throws SecurityException, which integrityChecking turns into false.
	 */
	private static void verifyCertificate(X509Certificate cert) {
		log.debug("Checking if provider certificate has correct values.");
		final X500Name subject = SmimeUtil.getSubject(cert);
		if (!new X500Name(CODESIGNING_NAME).equals(subject)) {
			throw new SecurityException("Provider certificate is not from Acme Code Works.");
		}
	}

	private static class JarVerifier {

		private URL jarURL = null;
		private JarFile jarFile = null;

		JarVerifier(URL jarURL) {
			this.jarURL = jarURL;
		}

		@SuppressWarnings("removal")
		private JarFile retrieveJarFileFromURL(URL url) throws PrivilegedActionException, MalformedURLException {
			log.debug("Retrieving JAR file from URL: {}", url);

			JarFile jf = null;

			// Ensuring URL is prefixed with "jar:"
			this.jarURL = url.getProtocol().equalsIgnoreCase("jar") ? url : new URL("jar:" + url.toString() + "!/");

			// jarURL has just been normalised to a jar: URL, for example file:/lib/a.jar becomes
			// jar:file:/lib/a.jar!/, so openConnection yields a JarURLConnection and the cast
			// holds. Caching is switched off so that a fresh JarFile is returned rather than one
			// shared through the URL cache.
			jf = AccessController.doPrivileged(new PrivilegedExceptionAction<JarFile>() {
				public JarFile run() throws Exception {
					JarURLConnection conn = (JarURLConnection) jarURL.openConnection();
					conn.setUseCaches(false);
					return (conn.getJarFile());
				}
			});

			return jf;
		}

		public void verify(X509Certificate targetCert) throws IOException {
			if (targetCert == null) {
				throw new SecurityException("Provider certificate is not present.");
			}

			// This will retrieve the JAR file if not already retrieved
			try {
				// The JarFile is opened once and kept in the field, so a second verify call reuses
				// it. Any failure to open it is rethrown as a SecurityException with the original
				// exception as its cause.
				if (jarFile == null) {
					jarFile = retrieveJarFileFromURL(jarURL);
				}
			} catch (Exception ex) {
				SecurityException se = new SecurityException();
				se.initCause(ex);
				throw se;
			}

			Manifest manifest = jarFile.getManifest();
			log.debug("Manifest file present: {}", manifest != null);

			// A JAR without a manifest carries no signature data, so it is rejected before any
			// entry is read.
			if (manifest == null) {
				throw new SecurityException("The provider is not signed. Manifest file not found.");
			}

			List<JarEntry> verifyEntries = new ArrayList<>();
			byte[] buffer = new byte[8192];

			Enumeration<JarEntry> entries = jarFile.entries();

			// An entry must be read to its end before JarEntry.getCertificates reports its
			// signers. So every entry is drained here first and checked in the second loop.
			while (entries.hasMoreElements()) {
				JarEntry je = entries.nextElement();

				if (je.isDirectory()) {
					continue;
				}

				verifyEntries.add(je);

				if (log.isTraceEnabled()) {
					log.trace("Reading jar entry: {}", je);
				}

				try (InputStream is = jarFile.getInputStream(je)) {
					while ((is.read(buffer, 0, buffer.length)) != -1) {
						// Reading the whole entry makes the JarFile verify its signature
					}
				}
			}

			// An entry without certificates passes only if it sits under META-INF, where the
			// manifest and signature files live; any other unsigned entry fails.
			for (JarEntry je : verifyEntries) {
				Certificate[] certs = je.getCertificates();
				if ((certs == null) || (certs.length == 0)) {
					if (log.isTraceEnabled()) {
						log.trace("No signature found for: {}", je);
					}
					if (!je.getName().startsWith("META-INF")) {
						log.error("Jar entry was not signed: {}", je);
						throw new SecurityException("The provider has unsigned class files.");
					}
				} else {
					if (log.isTraceEnabled()) {
						log.trace("Signature found for: {}", je);
					}

					boolean signedAsExpected = false;
					X509Certificate[] certChain;

					// getCertificates may hold several signers' chains back to back. The loop
					// walks them one chain at a time, advancing startIndex by each chain's length,
					// and accepts the entry when the first (signer) certificate of any chain
					// equals targetCert.
					for (int startIndex = 0; ((certChain = getAChain(certs, startIndex)) != null); startIndex += certChain.length) {
						if (certChain[0].equals(targetCert)) {
							signedAsExpected = true;
							break;
						}
					}

					if (!signedAsExpected) {
						log.error("Jar entry was not signed with the expected signer: {}", je);
						throw new SecurityException("The provider is not signed with the expected signer.");
					}
				}

			}

		}

		/**
		 * Cuts out the chain that begins at startIndex; the chain grows while the next
		 * certificate's subject equals the current one's issuer. Example: for [A, B, C] where B's
		 * subject is A's issuer but C's subject is not B's issuer, start 0 returns [A, B], start 2
		 * returns [C], and start 3 returns null, which ends the caller's loop.
		 */
		private static X509Certificate[] getAChain(Certificate[] certs, int startIndex) {

			if (startIndex > certs.length - 1) {
				return null;
			}

			int i;
			for (i = startIndex; i < certs.length - 1; i++) {
				if (!((X509Certificate) certs[i + 1]).getSubjectDN().equals(((X509Certificate) certs[i]).getIssuerDN())) {
					break;
				}
			}

			int certChainSize = (i - startIndex) + 1;

			X509Certificate[] ret = new X509Certificate[certChainSize];

			for (int j = 0; j < certChainSize; j++) {
				ret[j] = (X509Certificate) certs[startIndex + j];
			}

			return ret;
		}

		@SuppressWarnings("removal")
		@Override
		protected void finalize() throws Throwable {
			jarFile.close();
		}

	}

}
