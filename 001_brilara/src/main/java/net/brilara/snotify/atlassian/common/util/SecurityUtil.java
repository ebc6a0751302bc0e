/*
 * Static helpers used elsewhere in the code: a cached integrity self-check, lookup or registration
 * of a Bouncy Castle JCE provider, lazy loading of the enclosing archive's MANIFEST.MF, and an
 * in-memory copy of the JVM's default trusted certificates. It also turns secrets into Base64 text
 * and back with AES-CBC under a fixed built-in key. encode writes Base64 of the IV followed by the
 * cipher text, and the decode methods read exactly that layout, so both sides must change
 * together. The integrity result, manifest and trust store sit in static fields that are filled on
 * first successful use and then reused. clearPassword, clearKeyStore and the zero-fills after each
 * conversion wipe sensitive buffers in place.
 */
package net.brilara.snotify.atlassian.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;
import java.util.jar.Manifest;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.security.BrilaraJce;
import net.brilara.thirdparty.org.bouncycastle.crypto.BufferedBlockCipher;
import net.brilara.thirdparty.org.bouncycastle.crypto.CipherParameters;
import net.brilara.thirdparty.org.bouncycastle.crypto.engines.AESEngine;
import net.brilara.thirdparty.org.bouncycastle.crypto.modes.CBCBlockCipher;
import net.brilara.thirdparty.org.bouncycastle.crypto.paddings.BlockCipherPadding;
import net.brilara.thirdparty.org.bouncycastle.crypto.paddings.PKCS7Padding;
import net.brilara.thirdparty.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import net.brilara.thirdparty.org.bouncycastle.crypto.params.KeyParameter;
import net.brilara.thirdparty.org.bouncycastle.crypto.params.ParametersWithIV;
import net.brilara.thirdparty.org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityUtil {

  private static final Logger log = LoggerFactory.getLogger(SecurityUtil.class);

  /**
   * Its UTF-8 bytes are the AES key for both encode and decode. Changing it leaves text encoded
   * earlier undecodable. Its byte length must be one AES accepts, or cipher init fails and
   * surfaces as GeneralSecurityException.
   */
  private static final String OBFUSCATION_STRING = "CHANGE_ME_KEY_16";

  /**
   * IV size in bits, equal to the AES block size. Divided by 8 it gives the 16 IV bytes written in
   * front of the cipher text and read back off it when decoding.
   */
  private static final int AES_NIVBITS = 128;

  /**
   * Null until the first checkSnotifyIntegrity call, then the cached outcome; the boxed type lets
   * "not yet checked" be told apart from false.
   */
  private static Boolean integrityIntact;
  /**
   * Set by getJavaTrustStore and returned from then on; stays null if no X509TrustManager was
   * found, so the next call rebuilds it.
   */
  private static KeyStore trustStore;
  /**
   * Cached only after a successful load; a failed or unsupported lookup leaves it null, so later
   * calls try again.
   */
  private static Manifest manifest;

  /**
   * Runs the self-check once for the life of this class; later calls return the cached answer
   * without logging again.
   */
  public static final boolean checkSnotifyIntegrity() {
    if (integrityIntact == null) {
      log.info("Checking integrity of S/Notify.");
      integrityIntact = BrilaraJce.selfIntegrityChecking();
      if (integrityIntact) {
        log.info("Integrity of S/Notify is intact.");
      } else {
        log.error("Integrity of S/Notify has been compromised. Jar files have been modified.");
      }
    }
    return integrityIntact;
  }

  /**
   * Looks the provider up by the name BRILARA-BC and only creates and registers a
   * BouncyCastleProvider when none is installed under that name; Security.addProvider appends at
   * the lowest priority.
   */
  public static final Provider getProvider() {
    Provider provider = Security.getProvider("BRILARA-BC");
    if (provider == null) {
      log.debug("Initializing Bouncy Castle Provider.");
      provider = new BouncyCastleProvider();
      Security.addProvider(provider);
    }
    log.trace("Bouncy Castle Provider: " + provider);
    return provider;
  }

  public static final String getManifestValue(String key) {
    // getManifest also assigns the static field read on the next line, so null here means the
    // manifest could not be located or read.
    if ((manifest == null) && (getManifest() == null)) {
      return null;
    }
    return manifest.getMainAttributes().getValue(key);
  }

  public static final Manifest getManifest() {
    if (manifest != null) {
      return manifest;
    }
    // This class file's own URL shows whether the code runs from a jar or a bundle, which decides
    // where the manifest is.
    String className = SecurityUtil.class.getSimpleName() + ".class";
    String resourcePath = SecurityUtil.class.getResource(className).toString();

    log.debug("Resource for {}: {}", SecurityUtil.class, resourcePath);
    String manifestPath = null;
    // A path of the form jar:<archive>!/net/.../SecurityUtil.class keeps everything through the
    // last '!' and becomes jar:<archive>!/META-INF/MANIFEST.MF.
    if (resourcePath.startsWith("jar")) {
      manifestPath = resourcePath.substring(0, resourcePath.lastIndexOf("!") + 1)
          + "/META-INF/MANIFEST.MF";
    } else if (resourcePath.startsWith("bundle")) {
      // The package root is found at the last "net", so bundle:<root>/net/.../SecurityUtil.class
      // becomes bundle:<root>/META-INF/MANIFEST.MF. Any other scheme, such as a class directory,
      // leaves the path null and loads nothing.
      manifestPath = resourcePath.substring(0, resourcePath.lastIndexOf("net")) + "META-INF/MANIFEST.MF";
    }
    log.debug("Loading MANIFEST.MF from: {}", manifestPath);
    if (manifestPath != null) {
      try {
        // The stream is closed whether or not parsing succeeds; an IOException is only logged and
        // null is returned.
        try (InputStream is = new URL(manifestPath).openStream()) {
          manifest = new Manifest(is);
        }
      } catch (IOException e) {
        log.error(
            "Could not load S/Notify MANIFEST.MF from \"" + manifestPath + "\". Error message: " + e.getMessage(),
            e);
      }
    }
    return manifest;
  }

  public static final KeyStore getJavaTrustStore() throws KeyStoreException, IOException,
      CertificateException, NoSuchAlgorithmException {
    if (trustStore != null) {
      return trustStore;
    }
    log.debug("Initializing trust store.");
    TrustManagerFactory trustFactory =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // trustStore is still null here, and init with a null key store makes the factory use the
    // JVM's default trust material.
    trustFactory.init(trustStore);
    TrustManager[] trustManagers = trustFactory.getTrustManagers();
    for (TrustManager trustManager : trustManagers) {
      if (trustManager instanceof X509TrustManager) {
        log.debug("X509TrustManager found.");
        X509Certificate[] issuers = ((X509TrustManager) trustManager).getAcceptedIssuers();
        log.debug("Found {} certificates in trust store.", issuers.length);
        // A new store is built for each X509TrustManager, so if the factory returns several, only
        // the last one's issuers remain.
        trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initialises an empty store; setCertificateEntry throws
        // KeyStoreException on a store that was never loaded.
        trustStore.load(null, null);
        for (X509Certificate cert : issuers) {
          String certName = cert.getSubjectX500Principal().toString();
          log.trace("Trusting: {}", certName);
          // The subject DN is the alias, so issuers with the same subject name share one entry and
          // the later replaces the earlier. The size logged below can therefore be smaller than
          // the issuer count.
          trustStore.setCertificateEntry(certName, cert);
        }
      } else {
        log.trace("TrustManager: {}", trustManager.getClass());
      }
    }
    if (trustStore == null) {
      log.warn("TrustManagerFactory did not provide a trust store with X509Certificates. "
          + "No trust store available.");
    } else {
      log.info("Trust store initialized with {} certificates.", trustStore.size());
    }
    return trustStore;
  }

  public static final void clearPassword(char[] password) {
    if (password != null) {
      Arrays.fill(password, (char) 0);
    }
  }

  public static final void clearKeyStore(KeyStore keyStore) throws KeyStoreException {
    if (keyStore != null) {
      Enumeration<String> aliases = keyStore.aliases();
      while (aliases.hasMoreElements()) {
        keyStore.deleteEntry(aliases.nextElement());
      }
    }
  }

  public static final String encode(String string) throws GeneralSecurityException {
    if (string == null) {
      return null;
    }
    return encode(string.toCharArray());
  }

  public static final String encode(char[] chars) throws GeneralSecurityException {
    if (chars == null) {
      return null;
    }
    CharBuffer charBuffer = CharBuffer.wrap(chars);
    ByteBuffer byteBuffer = Constants.UTF8_CHARSET.encode(charBuffer);
    // Charset.encode may return a buffer whose backing array is larger than the content, so only
    // position to limit is copied.
    byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
    byte[] encBytes;
    try {
      encBytes = encode(bytes);
    } finally {
      // Both plaintext byte copies are zeroed even when encryption throws; the caller's char array
      // is left as it is.
      Arrays.fill(byteBuffer.array(), (byte) 0);
      Arrays.fill(bytes, (byte) 0);
    }
    // Example: five ASCII characters give 5 bytes, which pad to one 16-byte block; with the
    // 16-byte IV that is 32 bytes, or 44 Base64 characters.
    return new String(Base64.encodeBase64(encBytes), Constants.UTF8_CHARSET);
  }

  // AES/CBC with PKCS7 padding; the random IV is prepended to the cipher text.
  private static final byte[] encode(byte[] bytes) throws GeneralSecurityException {
    // Every failure, including the size check below, is rethrown as GeneralSecurityException with
    // the cause attached.
    try {
      byte[] ivData = new byte[AES_NIVBITS / 8];
      Random r = new SecureRandom();
      // A fresh random IV per call makes two encodings of the same text differ; decoding still
      // works because the IV travels with the data.
      r.nextBytes(ivData);
      BlockCipherPadding padding = new PKCS7Padding();
      BufferedBlockCipher cipher =
          new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), padding);

      KeyParameter keyParam = getAesKey();
      CipherParameters params = new ParametersWithIV(keyParam, ivData);
      cipher.reset();
      cipher.init(true, params);
      // PKCS7 rounds up to the next whole block and adds a full block when the input is already
      // aligned: 5 bytes give 16, 16 give 32, empty input gives 16.
      int buflen = cipher.getOutputSize(bytes.length);
      byte[] bytesEnc = new byte[buflen];
      int nBytesEnc = cipher.processBytes(bytes, 0, bytes.length, bytesEnc, 0);
      nBytesEnc += cipher.doFinal(bytesEnc, nBytesEnc);
      if (nBytesEnc != bytesEnc.length) {
        throw new IllegalStateException("Unexpected behaviour : getOutputSize value incorrect.");
      }
      byte[] bytesAll = new byte[ivData.length + bytesEnc.length];
      System.arraycopy(ivData, 0, bytesAll, 0, ivData.length);
      System.arraycopy(bytesEnc, 0, bytesAll, ivData.length, bytesEnc.length);
      return bytesAll;
    } catch (Exception e) {
      throw new GeneralSecurityException("Encryption failed.", e);
    }
  }

  public static final String decodeStringBase64Aes(String string) throws GeneralSecurityException {
    if (string == null) {
      return null;
    }
    byte[] bytesDec = decodeBase64Aes(string);
    return new String(bytesDec, Constants.UTF8_CHARSET);
  }

  /**
   * Returns characters rather than a String, so the caller can later wipe the result with
   * clearPassword.
   */
  public static final char[] decodeCharsBase64Aes(String string) throws GeneralSecurityException {
    if (string == null) {
      return null;
    }
    byte[] bytesDec = decodeBase64Aes(string);
    ByteBuffer bb = ByteBuffer.wrap(bytesDec);
    CharBuffer cb = Constants.UTF8_CHARSET.decode(bb);
    // The decoder's CharBuffer can have spare capacity, so only position to limit is copied before
    // the intermediate arrays are zeroed.
    char[] chars = Arrays.copyOfRange(cb.array(), cb.position(), cb.limit());
    Arrays.fill(bytesDec, (byte) 0);
    Arrays.fill(bb.array(), (byte) 0);
    Arrays.fill(cb.array(), (char) 0);
    return chars;
  }

  private static byte[] decodeBase64Aes(String string) throws GeneralSecurityException {
    try {
      // Input shorter than the 16 IV bytes makes arraycopy throw, and a wrong key or damaged data
      // fails on the padding in doFinal; both arrive as GeneralSecurityException.
      byte[] bytesEnc = Base64.decodeBase64(string.getBytes(Constants.UTF8_CHARSET));
      int nIvBytes = AES_NIVBITS / 8;
      byte[] ivBytes = new byte[nIvBytes];
      System.arraycopy(bytesEnc, 0, ivBytes, 0, nIvBytes);
      KeyParameter keyParam = getAesKey();
      CipherParameters params = new ParametersWithIV(keyParam, ivBytes);

      BlockCipherPadding padding = new PKCS7Padding();
      BufferedBlockCipher cipher =
          new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), padding);
      cipher.reset();
      cipher.init(false, params);

      // For decryption this is an upper bound that padding removal reduces. Example: 32 decoded
      // bytes leave 16 of cipher text, buflen is 16, and a five-character plaintext ends with len
      // 5, hence the trimmed copy below.
      int buflen = cipher.getOutputSize(bytesEnc.length - nIvBytes);
      byte[] workingBuffer = new byte[buflen];
      int len = cipher.processBytes(bytesEnc, nIvBytes, bytesEnc.length - nIvBytes, workingBuffer,
          0);
      len += cipher.doFinal(workingBuffer, len);

      byte[] bytesDec = new byte[len];
      System.arraycopy(workingBuffer, 0, bytesDec, 0, len);
      return bytesDec;
    } catch (Exception e) {
      throw new GeneralSecurityException("Decoding failed. Error message: " + e.getMessage(), e);
    }
  }

  /**
   * The key is rebuilt from the same constant on each call, so encode and decode always use
   * identical key bytes.
   */
  private static final KeyParameter getAesKey() {
    byte[] rawKeyData = OBFUSCATION_STRING.getBytes(Constants.UTF8_CHARSET);
    return new KeyParameter(rawKeyData);
  }

}
