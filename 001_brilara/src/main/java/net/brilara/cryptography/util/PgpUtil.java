package net.brilara.cryptography.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import net.brilara.cryptography.Constants;

import net.brilara.cryptography.util.PgpKeyRingSplitter.EPgpKeyRingSplitterType;
import net.brilara.thirdparty.org.bouncycastle.bcpg.ArmoredOutputStream;
import net.brilara.thirdparty.org.bouncycastle.bcpg.BCPGOutputStream;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPCompressedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPEncryptedDataList;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPLiteralData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPObjectFactory;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPOnePassSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPOnePassSignatureList;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPrivateKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignature;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureList;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers around the Bouncy Castle OpenPGP API: loading key rings, encrypting, decrypting,
 * signing, verifying, lookup by email and readable algorithm names.
 */
public class PgpUtil {

    /**
     * Looks up a key by its key ID; returns null if there is none.
     */
    @FunctionalInterface
    public interface GetKeyFunction<K> {
	K getKey(Long keyId) throws PGPException;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Constants
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////
    // Static Constants
    /**
     * Static constant for a checksum mismatch message caused by an invalid password.
     */
    public static final String ERROR_MESSAGE_FOR_WRONG_PASSWORD = "checksum mismatch at in checksum of 20 bytes"; //$NON-NLS-1$

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Static Fields
    ////////////////////
    // Private Static Fields
    private static final Logger log = LoggerFactory.getLogger(PgpUtil.class);

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Static Methods
    ////////////////////
    // Static Operations
    /**
     * Extracts a private key from a secret key with a given password.
     */
    public static final PGPPrivateKey extractPrivateKey(PGPSecretKey key, char[] password) throws PGPException {
	// The password decrypts the stored secret key; a wrong password surfaces as a PGPException
	// from the library.
	return key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(password));
    }

    /////////////////
    // Static Helpers
    public static final PGPPublicKeyRing loadPublicKey(InputStream is) throws IOException {
	// Armored input is filtered to public key blocks first, so secret blocks in the same file are
	// skipped.
	return new PGPPublicKeyRing(getPgpStream(is, EPgpKeyRingSplitterType.PUBLIC), new BcKeyFingerprintCalculator());
    }

    public static final PGPPublicKeyRingCollection loadPublicKeys(InputStream is) throws IOException, PGPException {
	return new PGPPublicKeyRingCollection(getPgpStream(is, EPgpKeyRingSplitterType.PUBLIC), new BcKeyFingerprintCalculator());
    }

    public static final PGPSecretKeyRing loadSecretKey(InputStream is) throws IOException, PGPException {
	// Armored input is filtered to private key blocks, so public blocks in the same file are
	// skipped.
	return new PGPSecretKeyRing(getPgpStream(is, EPgpKeyRingSplitterType.PRIVATE), new BcKeyFingerprintCalculator());
    }

    public static final PGPSecretKeyRingCollection loadSecretKeys(InputStream is) throws IOException, PGPException {
	return new PGPSecretKeyRingCollection(getPgpStream(is, EPgpKeyRingSplitterType.PRIVATE), new BcKeyFingerprintCalculator());
    }

    /**
     * Checks if an input stream is armored. If it is, it wrappes it using the {@link PgpKeyRingSplitter}.
     * 
     * @param is
     *            The input stream to check.
     * @param type
     *            The {@link EPgpKeyRingSplitterType} to use, if message seems to be armored.
     * @return The input stream, wrappend inside another {@link InputStream}, if required.
     * @throws IOException
     *             Thrown in case of any I/O error.
     */
    private static final InputStream getPgpStream(InputStream is, EPgpKeyRingSplitterType type) throws IOException {
	InputStream stream = is;

	// mark and reset need mark support; BufferedInputStream provides it.
	if (!stream.markSupported()) {
	    stream = new BufferedInputStream(stream);
	}

	final String lookFor = "-----BEGIN PGP"; //$NON-NLS-1$

	// Detecting will be disturbed by wrapping the stream.
	stream.mark(lookFor.length());
	// Reads at most lookFor.length bytes: 14 for "-----BEGIN PGP", all ASCII, so chars equal
	// bytes. This stays within the mark limit, so the reset below returns to the start.
	final boolean armored = isPgpArmored(stream, lookFor);

	// Rewinds in both cases, so binary input is decoded from its first byte too.
	stream.reset();

	// Only blocks of the asked type pass through, so a file holding both public and secret blocks
	// yields one kind. The text is decoded and re-encoded as UTF-8 on the way.
	if (armored) {
	    final Reader reader = new InputStreamReader(stream, Constants.UTF8_CHARSET);
	    stream = new ReaderInputStream(new PgpKeyRingSplitter(reader, type), Constants.UTF8_CHARSET);
	}

	// getDecoderStream removes any remaining armor; binary input passes through.
	return PGPUtil.getDecoderStream(stream);
    }

    /**
     * Checks whether a stream starts with the given armor line, such as "-----BEGIN PGP MESSAGE-----". Reads as many
     * bytes as the line is long.
     */
    public static final boolean isPgpArmored(InputStream is, String armorStart) throws IOException {
	final byte[] lookFor = armorStart.getBytes(Constants.UTF8_CHARSET);
	final byte[] buffer = new byte[lookFor.length];
	int read = 0;
	int count;
	// A single read may return fewer bytes than asked, so this loops until the buffer is full or
	// read returns 0 or -1.
	while (read < buffer.length && (count = is.read(buffer, read, buffer.length - read)) > 0) {
	    read += count;
	}
	// A stream shorter than the prefix never counts as armored.
	return read == buffer.length && Arrays.equals(lookFor, buffer);
    }

    /**
     * Checks whether a symmetric key algorithm (mode) for PGP is supported by this integration.
     * 
     * @param algorithm
     *            The algorithm to check.
     * @return <code>true</code> if it's supported, <code>false</code> otherwise.
     */
    public static final boolean isSupportedSymmetricKeyAlgorithm(int algorithm) {
	// Accepts IDs above NULL and below 14, except SAFER and DES, so NULL (no cipher) is never
	// allowed.
	return algorithm > PGPEncryptedData.NULL && algorithm < 14 && algorithm != PGPEncryptedData.SAFER && algorithm != PGPEncryptedData.DES;
    }

    /**
     * Encrypts bytes for a PGP public key.
     * 
     * @param bytes
     *            The bytes to encrypt.
     * @param publicKey
     *            The {@link PGPPublicKey} to use, to encrypt the bytes.
     * @param algorithm
     *            The algorithm to use for encrypt.
     * @param asciiArmored
     *            <code>true</code> if the bytes should be ASCII Armored, <code>false</code> otherwise.
     * @param zip
     *            <code>true</code> if the bytes should be zipped, <code>false</code> otherwise.
     * @return The encrypted bytes.
     * @throws PGPException
     *             In case of any PGP error.
     * @throws IOException
     *             In case of any I/O error.
     */
    public static final byte[] encrypt(byte[] bytes, PGPPublicKey publicKey, int algorithm, boolean asciiArmored, boolean zip) throws IOException, PGPException {
	// Null bytes give null rather than an exception; a null key does throw.
	if (bytes == null) {
	    return null;
	}
	if (publicKey == null) {
	    throw new PGPException("No public key given to encrypt bytes."); //$NON-NLS-1$
	}
	if (!isSupportedSymmetricKeyAlgorithm(algorithm)) {
	    throw new PGPException("Unsupported symmetric key algorithm for PGP encryption: " //$NON-NLS-1$
		    + getSymmetricCipherName(algorithm) + " (" + algorithm + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	if (log.isDebugEnabled()) {
	    log.debug("Encrypting for PGP key ID: {}", getPrettyId(publicKey)); //$NON-NLS-1$
	    log.debug("Symmetric key algorithm used: {} ({})", getSymmetricCipherName(algorithm), algorithm); //$NON-NLS-1$
	    log.debug("ASCII Armored: {} / Zip: {}", asciiArmored, zip); //$NON-NLS-1$
	}

	return encrypt(bytes, algorithm, asciiArmored, zip, publicKey);
    }

    /**
     * Encrypts bytes for a PGP public keys.
     * 
     * @param bytes
     *            The bytes to encrypt.
     * @param publicKeys
     *            An array of {@link PGPPublicKey} to use, to encrypt the bytes.
     * @param algorithm
     *            The algorithm to use for encrypt.
     * @param asciiArmored
     *            <code>true</code> if the bytes should be ASCII Armored, <code>false</code> otherwise.
     * @param zip
     *            <code>true</code> if the bytes should be zipped, <code>false</code> otherwise.
     * @return The encrypted bytes.
     * @throws PGPException
     *             In case of any PGP error.
     * @throws IOException
     *             In case of any I/O error.
     */
    public static final byte[] encrypt(byte[] bytes, PGPPublicKey[] publicKeys, int algorithm, boolean asciiArmored, boolean zip)
	    throws IOException, PGPException {
	if (bytes == null) {
	    return null;
	}
	// An empty key array is rejected as well as null.
	if (publicKeys == null || publicKeys.length == 0) {
	    throw new PGPException("No public key(s) given to encrypt bytes."); //$NON-NLS-1$
	}
	if (!isSupportedSymmetricKeyAlgorithm(algorithm)) {
	    throw new PGPException("Unsupported symmetric key algorithm for PGP encryption: " //$NON-NLS-1$
		    + getSymmetricCipherName(algorithm) + " (" + algorithm + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	if (log.isDebugEnabled()) {
	    // The ID strings are built only when debug logging is on.
	    final String[] ids = new String[publicKeys.length];

	    for (int i = 0; i < ids.length; i++) {
		ids[i] = getPrettyId(publicKeys[i]);
	    }

	    log.debug("Encrypting for PGP key ID(s): {}", StringUtils.join(ids, ";")); //$NON-NLS-1$ //$NON-NLS-2$
	    log.debug("Symmetric key algorithm used: {} ({})", getSymmetricCipherName(algorithm), algorithm); //$NON-NLS-1$
	    log.debug("ASCII Armored: {} / Zip: {}", asciiArmored, zip); //$NON-NLS-1$
	}

	return encrypt(bytes, algorithm, asciiArmored, zip, publicKeys);
    }

    /**
     * Encrypts bytes using one or more PGP public keys.
     * 
     * @param bytes
     *            The bytes to encrypt.
     * @param algorithm
     *            The algorithm to use for encrypt.
     * @param asciiArmored
     *            <code>true</code> if the bytes should be ASCII Armored, <code>false</code> otherwise.
     * @param zip
     *            <code>true</code> if the bytes should be zipped, <code>false</code> otherwise.
     * @param publicKeys
     *            The {@link PGPPublicKey}s to use, to encrypt the bytes.
     * @return The encrypted bytes.
     * @throws PGPException
     *             In case of any PGP error.
     * @throws IOException
     *             In case of any I/O error.
     */
    private static final byte[] encrypt(byte[] bytes, int algorithm, boolean asciiArmored, boolean zip, PGPPublicKey... publicKeys)
	    throws IOException, PGPException {
	final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

	// Nested try-with-resources close the literal, compressed and encrypted streams first; the
	// armored stream then writes its footer, and only then does toByteArray run at the end.
	try (OutputStream out = asciiArmored ? new ArmoredOutputStream(byteOut) : byteOut) {
	    final BcPGPDataEncryptorBuilder encBuilder = new BcPGPDataEncryptorBuilder(algorithm);

	    // Adds the integrity packet that decryptStream checks with isIntegrityProtected and
	    // verify.
	    encBuilder.setWithIntegrityPacket(true);

	    final PGPEncryptedDataGenerator encDataGen = new PGPEncryptedDataGenerator(encBuilder);

	    // One method per key: the same session key is encrypted for each recipient, so any one of
	    // their secret keys can decrypt.
	    for (PGPPublicKey publicKey : publicKeys) {
		final BcPublicKeyKeyEncryptionMethodGenerator encMethodGen = new BcPublicKeyKeyEncryptionMethodGenerator(publicKey);

		encDataGen.addMethod(encMethodGen);
	    }

	    // Because a buffer is passed, the generator writes partial-length packets in chunks of
	    // that size, so the total length need not be known in advance.
	    try (OutputStream encDataGenOut = encDataGen.open(out, new byte[65536])) {
		if (zip) {
		    // The nesting order is encrypted, then compressed, then literal; decryptStream unwraps
		    // the layers in that same order.
		    final PGPCompressedDataGenerator comDataGen = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
		    final OutputStream comDataOut = comDataGen.open(encDataGenOut);
		    final PGPLiteralDataGenerator lDataGen = new PGPLiteralDataGenerator();

		    try (OutputStream lDataOut = lDataGen.open(comDataOut, PGPLiteralData.BINARY, PGPLiteralData.CONSOLE, PGPLiteralData.NOW,
			    new byte[1024])) {
			// That's the content
			lDataOut.write(bytes);
		    }

		    // Must come after the literal stream is closed and before encDataGenOut closes, or the
		    // compressed packet is cut short.
		    comDataGen.close();
		} else {
		    final PGPLiteralDataGenerator lDataGen = new PGPLiteralDataGenerator();

		    try (OutputStream lDataOut = lDataGen.open(encDataGenOut, PGPLiteralData.BINARY, PGPLiteralData.CONSOLE, PGPLiteralData.NOW,
			    new byte[1024])) {
			// That's the content
			lDataOut.write(bytes);
		    }
		}
	    }
	}

	return byteOut.toByteArray();
    }

    /**
     * Decrypts PGP encrypted bytes using a {@link PGPPrivateKey} and an {@link InputStream}.
     * 
     * @param encrypted
     *            The PGP encrypted stream from which data is taken.
     * @param pgpSecretKeyRingCollection
     *            The PGP secret keys to use for decrypt.
     * @param keyPassword
     *            The password of the saved private key.
     * @param enforcePreferredSymmetricKey
     *            <code>true</code> if it should be enforced that the only allowed cipher is a preferred cipher of the public key.
     * @return The decrypted bytes.
     * @throws PGPException
     *             In case of any PGP error.
     * @throws IOException
     *             In case of any I/O error.
     */
    public static final byte[] decrypt(InputStream encrypted, PGPSecretKeyRingCollection pgpSecretKeyRingCollection, char[] keyPassword, boolean enforcePreferredSymmetricKey)
	    throws IOException, PGPException {
	// A null stream gives null; an empty or null key collection throws before anything is parsed.
	if (encrypted == null) {
	    return null;
	}

	if (pgpSecretKeyRingCollection == null || pgpSecretKeyRingCollection.size() == 0) {
	    throw new PGPException("No secret key(s) given to decrypt bytes."); //$NON-NLS-1$
	}

	if (log.isDebugEnabled()) {
	    log.debug("Decrypting PGP message"); //$NON-NLS-1$
	}

	return decryptStream(encrypted, pgpSecretKeyRingCollection, keyPassword, enforcePreferredSymmetricKey);
    }

    /////////////////
    // Static Helpers
    /**
     * Decrypts PGP encrypted bytes using a {@link PGPPrivateKey} and an {@link InputStream}.
     * 
     * @param encrypted
     *            The PGP encrypted stream from which data is taken.
     * @param pgpSecretKeyRingCollection
     *            The PGP secret keys to use for decrypt.
     * @param keyPassword
     *            The password of the saved private key.
     * @param enforcePreferredSymmetricKey
     *            <code>true</code> if it should be enforced that the only allowed cipher is a preferred cipher of the public key.
     * @return The decrypted bytes.
     * @throws PGPException
     *             In case of any PGP error.
     * @throws IOException
     *             In case of any I/O error.
     */
    private static final byte[] decryptStream(InputStream encrypted, PGPSecretKeyRingCollection pgpSecretKeyRingCollection, char[] keyPassword, boolean enforcePreferredSymmetricKey)
	    throws IOException, PGPException {
	try (InputStream encIn = PGPUtil.getDecoderStream(encrypted)) {
	    final BcKeyFingerprintCalculator fingerPrintCalculator = new BcKeyFingerprintCalculator();
	    PGPObjectFactory factory = new PGPObjectFactory(encIn, fingerPrintCalculator);
	    Object obj = factory.nextObject();
	    final PGPEncryptedDataList encDataList;

	    // Exactly one leading object is skipped, such as a marker packet; if the next object is
	    // not a list either, the cast throws ClassCastException.
	    if (obj instanceof PGPEncryptedDataList) {
		encDataList = (PGPEncryptedDataList) obj;
	    } else {
		encDataList = (PGPEncryptedDataList) factory.nextObject();
	    }

	    PGPPrivateKey privateKey = null;
	    PGPPublicKeyEncryptedData publicEncData = null;
	    final Iterator<PGPEncryptedData> encDataIter = encDataList.getEncryptedDataObjects();

	    // Iterate over all available encryption data objects.
	    // The first that can be decrypted by a secret key wins.
	    while (privateKey == null && encDataIter.hasNext()) {
		final PGPEncryptedData encData = encDataIter.next();

		if (encData instanceof PGPPublicKeyEncryptedData) {
		    publicEncData = (PGPPublicKeyEncryptedData) encData;

		    if (log.isDebugEnabled()) {
			log.debug("Looking up secret key for ID: {}", getPrettyId(publicEncData.getKeyID())); //$NON-NLS-1$
		    }

		    // A secret key not in the collection just moves on to the next packet, but a wrong
		    // password makes extractPrivateKey throw, and no further packet is tried.
		    final PGPSecretKey secretKey = pgpSecretKeyRingCollection.getSecretKey(publicEncData.getKeyID());

		    if (secretKey != null) {
			if (log.isDebugEnabled()) {
			    log.debug("Found secret key with ID: {}", getPrettyId(secretKey.getKeyID())); //$NON-NLS-1$
			}

			privateKey = extractPrivateKey(secretKey, keyPassword);
		    }
		} else {
		    if (log.isDebugEnabled()) {
			log.debug("Encountered unsupported encryption data: {}", encData); //$NON-NLS-1$
		    }
		}
	    }

	    // publicEncData is set for every public-key packet seen, so privateKey is the real test;
	    // when it is set, the loop stopped right after the packet it was found for, so the two
	    // belong together.
	    if (privateKey == null || publicEncData == null) {
		throw new PGPException("Found no private key to decrypt message."); //$NON-NLS-1$
	    }

	    final BcPublicKeyDataDecryptorFactory decFactory = new BcPublicKeyDataDecryptorFactory(privateKey);
	    // This decrypts the session key only to learn the cipher; both checks below run before any
	    // message data is read.
	    final int symmetricKeyAlgorithm = publicEncData.getSymmetricAlgorithm(decFactory);

	    if (!isSupportedSymmetricKeyAlgorithm(symmetricKeyAlgorithm)) {
		throw new PGPException(
			"Unsupported symmetric key algorithm for PGP decryption: " + getSymmetricCipherName(symmetricKeyAlgorithm) + " (" + symmetricKeyAlgorithm + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    }

	    if (enforcePreferredSymmetricKey) {
		// Preferences come from the ring's master key, even when the message was encrypted to a
		// subkey. A key with no preferences yields an empty array, so every message is rejected.
		PGPPublicKey key = pgpSecretKeyRingCollection.getSecretKeyRing(privateKey.getKeyID()).getPublicKey();
		final int[] algorithms = getPreferredSymmetricKeyAlgorithms(key);
		boolean match = false;

		for (int algorithm : algorithms) {
		    if (algorithm == symmetricKeyAlgorithm) {
			match = true;

			break;
		    }
		}

		if (!match) {
		    throw new PGPException("Message was not encrypted with a preferred cipher of key " //$NON-NLS-1$
			    + getPrettyId(privateKey.getKeyID())
			    + ". To prevent downgrade attackes, message decryption was not done. Used cipher in message was " //$NON-NLS-1$
			    + getSymmetricCipherName(symmetricKeyAlgorithm) + " (" + symmetricKeyAlgorithm + ")."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	    }

	    // The layers are unwrapped as encrypt builds them: optional compressed data, an optional
	    // one-pass signature list (logged only), then the literal data.
	    try (InputStream encDataIn = publicEncData.getDataStream(decFactory)) {
		PGPObjectFactory objFact = new PGPObjectFactory(encDataIn, fingerPrintCalculator);
		Object message = objFact.nextObject();

		if (message instanceof PGPCompressedData) {
		    if (log.isDebugEnabled()) {
			log.debug("Found compressed data. Decompressing."); //$NON-NLS-1$
		    }

		    final PGPCompressedData compressedData = (PGPCompressedData) message;
		    objFact = new PGPObjectFactory(compressedData.getDataStream(), fingerPrintCalculator);

		    // Unpack the compressed data
		    message = objFact.nextObject();
		}

		if (message instanceof PGPOnePassSignatureList) {
		    final PGPOnePassSignatureList sigList = (PGPOnePassSignatureList) message;

		    if (log.isDebugEnabled()) {
			log.debug("One pass signature list encountered. Contained number of signatures: {}", sigList.size()); //$NON-NLS-1$

			for (PGPOnePassSignature sig : sigList) {
			    log.debug("Found signature for key ID: {}", getPrettyId(sig.getKeyID())); //$NON-NLS-1$
			}
		    }

		    message = objFact.nextObject();
		}

		if (message instanceof PGPLiteralData) {
		    if (log.isDebugEnabled()) {
			log.debug("Decrypting message."); //$NON-NLS-1$
		    }

		    final PGPLiteralData literalData = (PGPLiteralData) message;
		    final byte[] decryptedBytes;

		    try (InputStream literalDataIn = literalData.getInputStream()) {
			int ch;
			final ByteArrayOutputStream decOut = new ByteArrayOutputStream();

			// The whole plaintext is held in memory.
			while ((ch = literalDataIn.read()) >= 0) {
			    decOut.write(ch);
			}

			decryptedBytes = decOut.toByteArray();
		    }

		    // The integrity packet can only be checked after the literal data has been read to its
		    // end, so verify comes after the copy loop. Messages without integrity protection are
		    // returned unchecked.
		    if (publicEncData.isIntegrityProtected()) {
			if (log.isDebugEnabled()) {
			    log.debug("Checking integrity of message."); //$NON-NLS-1$
			}

			if (publicEncData.verify()) {
			    if (log.isDebugEnabled()) {
				log.debug("Integrity check of message successful."); //$NON-NLS-1$
			    }
			} else {
			    if (log.isWarnEnabled()) {
				log.warn("Integrity check"); //$NON-NLS-1$
			    }

			    throw new PGPException("Integrity check of message failed."); //$NON-NLS-1$
			}
		    }

		    return decryptedBytes;
		} else {
		    throw new PGPException("Message is not a simple encrypted file - type unknown: " + message); //$NON-NLS-1$
		}
	    }
	}
    }

    public static final byte[] sign(byte[] bytes, PGPSecretKey key, char[] password, int algorithm, boolean asciiArmored) throws IOException, PGPException {
	// A key with no separate master key reads the user ID from itself.
	return sign(bytes, key, key, password, algorithm, asciiArmored);
    }

    /**
     * Signs with the key; the signer's user ID is read from the master key, since a signing subkey has none.
     */
    public static final byte[] sign(byte[] bytes, PGPSecretKey key, PGPSecretKey masterKey, char[] password, int algorithm, boolean asciiArmored) throws IOException, PGPException {
	if (log.isDebugEnabled()) {
	    log.debug("Signing with PGP key ID: {}", getPrettyId(key)); //$NON-NLS-1$
	    log.debug("ASCII Armored: {}", asciiArmored); //$NON-NLS-1$
	}

	final PGPPublicKey publicKey = key.getPublicKey();
	final PGPPrivateKey privateKey = extractPrivateKey(key, password);
	final BcPGPContentSignerBuilder builder = new BcPGPContentSignerBuilder(publicKey.getAlgorithm(), algorithm);
	final PGPSignatureGenerator signatureGenerator = new PGPSignatureGenerator(builder);

	// Signs as a canonical text document; verification must be fed exactly the same content bytes.
	signatureGenerator.init(PGPSignature.CANONICAL_TEXT_DOCUMENT, privateKey);

	// Takes the master key's first user ID; a master key without one makes next() throw
	// NoSuchElementException.
	final String userId = (String) masterKey.getPublicKey().getUserIDs().next();
	final PGPSignatureSubpacketGenerator subGenerator = new PGPSignatureSubpacketGenerator();

	// false marks the subpacket as not critical.
	subGenerator.addSignerUserID(false, userId);
	signatureGenerator.setHashedSubpackets(subGenerator.generate());

	// bytes must not be null.
	for (byte b : bytes) {
	    signatureGenerator.update(b);
	}

	final ByteArrayOutputStream bOut = new ByteArrayOutputStream();

	// Writes a detached signature only; the content is not included. Closing the BCPGOutputStream
	// also closes the armor stream, so the footer is in bOut before toByteArray.
	try (OutputStream sigOut = new BCPGOutputStream(asciiArmored ? new ArmoredOutputStream(bOut) : bOut)) {
	    signatureGenerator.generate().encode(sigOut);
	}

	return bOut.toByteArray();
    }

    public static final boolean verify(byte[] contentBytes, byte[] signatureBytes, PGPPublicKey publicKey) throws IOException, PGPException {
	if (log.isDebugEnabled()) {
	    log.debug("Verifying signature with key ID: {}", getPrettyId(publicKey)); //$NON-NLS-1$
	}
	// The given key is used whatever key ID the signature names; only the algorithms are compared.
	return verify(contentBytes, readSignature(signatureBytes), publicKey);
    }

    /**
     * Verifies a signature with the key that the function returns for the signature's key ID; false if it returns
     * none.
     */
    public static final boolean verify(byte[] contentBytes, byte[] signatureBytes, GetKeyFunction<PGPPublicKey> getKey) throws IOException, PGPException {
	final PGPSignature sig = readSignature(signatureBytes);
	// The key ID comes from the signature itself; the function may return null for an unknown key.
	final PGPPublicKey publicKey = getKey.getKey(sig.getKeyID());
	if (publicKey == null) {
	    log.info("No key found to verify signature of key ID: {}", getPrettyId(sig.getKeyID())); //$NON-NLS-1$
	    return false;
	}
	return verify(contentBytes, sig, publicKey);
    }

    private static PGPSignature readSignature(byte[] signatureBytes) throws IOException {
	try (InputStream is = PGPUtil.getDecoderStream(new ByteArrayInputStream(signatureBytes))) {
	    final BcPGPObjectFactory factory = new BcPGPObjectFactory(is);
	    // The input must start with a signature list; only its first signature is used.
	    PGPSignatureList sigList = (PGPSignatureList) factory.nextObject();
	    return sigList.get(0);
	}
    }

    private static boolean verify(byte[] contentBytes, PGPSignature sig, PGPPublicKey publicKey) throws PGPException {
	// A mismatch returns false instead of reaching init with an unfitting key.
	if (sig.getKeyAlgorithm() != publicKey.getAlgorithm()) {
	    if (log.isInfoEnabled()) {
		log.info("Verifying signature failed, as public key's algorithm is not the same as algorithm of signature. Signature / Key: {} / {}", //$NON-NLS-1$
			sig.getKeyAlgorithm(), publicKey.getAlgorithm());
	    }

	    return false;
	}

	sig.init(new BcPGPContentVerifierBuilderProvider(), publicKey);

	for (byte b : contentBytes) {
	    sig.update(b);
	}

	return sig.verify();
    }

    /**
     * Returns a comparator that puts the key ring with the newest master key first.
     */
    public static final Comparator<PGPPublicKeyRing> getKeyRingComparator() {
	// Newest master key creation time first; null rings sort last.
	return Comparator.nullsLast(Comparator.comparing((PGPPublicKeyRing ring) -> ring.getPublicKey().getCreationTime()).reversed());
    }

    /**
     * Tries to retrieve a list of preferred symmetric algorithms from a key.
     * 
     * @param ring
     *            The ring to get algorithms from.
     * @return The found list of algorithms.<br/>
     *         If nothing could be found, an empty array will be returned.
     */
    public static final int[] getPreferredSymmetricKeyAlgorithms(PGPPublicKeyRing ring) {
	if (ring == null) {
	    return new int[0];
	}

	return getPreferredSymmetricKeyAlgorithms(ring.getPublicKey());
    }

    /**
     * Tries to retrieve a list of preferred symmetric algorithms from a key.
     * 
     * @param key
     *            The key to get algorithms from.
     * @return The found list of algorithms.<br/>
     *         If nothing could be found, an empty array will be returned.
     */
    public static final int[] getPreferredSymmetricKeyAlgorithms(PGPPublicKey key) {
	if (key == null) {
	    return new int[0];
	}

	final PGPSignature signature = getMatchingSignature(key);

	if (signature != null) {
	    final PGPSignatureSubpacketVector subPacket = signature.getHashedSubPackets();

	    if (subPacket != null) {
		// Preferences are read from hashed subpackets only.
		int[] preferredSymmetricAlgorithms = subPacket.getPreferredSymmetricAlgorithms();

		if (preferredSymmetricAlgorithms != null) {
		    if (log.isDebugEnabled()) {
			log.debug("Preferred symmetric algorithms: {}", Arrays.toString(preferredSymmetricAlgorithms)); //$NON-NLS-1$
		    }

		    return preferredSymmetricAlgorithms;
		} else {
		    if (log.isDebugEnabled()) {
			log.debug("No preferred symmetric algorithms encountered."); //$NON-NLS-1$
		    }
		}
	    } else {
		if (log.isDebugEnabled()) {
		    log.debug("No hashed sup packet encountered."); //$NON-NLS-1$
		}
	    }
	}

	log.warn("No preferred symmetric key algorithms found for key with ID: {}", getPrettyId(key)); //$NON-NLS-1$

	return new int[0];
    }

    /**
     * Returns the signature of a {@link PGPPublicKey} which matches the key id.
     * 
     * @param key
     *            The key to get signature from.
     * @return The signature with the matching key id, if found, <code>null</code> otherwise.
     */
    private static PGPSignature getMatchingSignature(PGPPublicKey key) {
	final long keyId = key.getKeyID();

	// Try High -> Low
	for (int certType : new int[] { PGPSignature.POSITIVE_CERTIFICATION, PGPSignature.CASUAL_CERTIFICATION, PGPSignature.NO_CERTIFICATION, PGPSignature.DEFAULT_CERTIFICATION }) {
	    @SuppressWarnings("unchecked")
	    final Iterator<PGPSignature> signatures = key.getSignaturesOfType(certType);

	    while (signatures.hasNext()) {
		final PGPSignature signature = signatures.next();

		// Only self-signatures count, where the issuer is the key itself; the first match in the
		// type order above is returned.
		if (keyId == signature.getKeyID()) {
		    return signature;
		}
	    }
	}

	return null;
    }

    public static final PGPPublicKeyRing getKeysForEmail(PGPPublicKeyRingCollection coll, String email) {
	if (log.isDebugEnabled()) {
	    log.debug("Looking up key ring for email <{}>.", email); //$NON-NLS-1$
	}

	if (coll == null || email == null) {
	    return null;
	}

	final Iterator<PGPPublicKeyRing> iterRing = coll.iterator();

	while (iterRing.hasNext()) {
	    final PGPPublicKeyRing ring = iterRing.next();
	    final PGPPublicKey key = ring.getPublicKey();

	    // Rings whose first key is missing or not a master key are logged and skipped. The first
	    // matching ring in collection order is returned.
	    if (key == null || !key.isMasterKey()) {
		log.warn("Passed key ring collection contains a ring without a corresponding master key. Maybe key ring is corrupt."); //$NON-NLS-1$
	    } else if (isKeyForEmail(key, email)) {
		if (log.isDebugEnabled()) {
		    log.debug("Key with ID {} matches email.", getPrettyId(key)); //$NON-NLS-1$
		}

		return ring;
	    }
	}

	if (log.isDebugEnabled()) {
	    log.debug("Key ring for email <{}> was not found.", email); //$NON-NLS-1$
	}

	return null;
    }

    public static final PGPSecretKeyRing getKeysForEmail(PGPSecretKeyRingCollection coll, String email) {
	if (log.isDebugEnabled()) {
	    log.debug("Looking up key ring for email <{}>.", email); //$NON-NLS-1$
	}

	if (coll == null || email == null) {
	    return null;
	}

	final Iterator<PGPSecretKeyRing> iterRing = coll.iterator();

	while (iterRing.hasNext()) {
	    final PGPSecretKeyRing ring = iterRing.next();
	    final PGPSecretKey key = ring.getSecretKey();

	    if (key == null || !key.isMasterKey()) {
		log.warn("Passed key ring collection contains a ring without a corresponding master key. Maybe key ring is corrupt."); //$NON-NLS-1$
	    } else if (isKeyForEmail(key, email)) {
		if (log.isDebugEnabled()) {
		    log.debug("Key with ID {} matches email.", getPrettyId(key)); //$NON-NLS-1$
		}

		return ring;
	    }
	}

	if (log.isDebugEnabled()) {
	    log.debug("Key ring for email <{}> was not found.", email); //$NON-NLS-1$
	}

	return null;
    }

    public static final boolean isKeyForEmail(PGPPublicKey key, String email) {
	if (log.isDebugEnabled()) {
	    log.debug("Checking whether key with ID {} is valid for email <{}>.", getPrettyId(key), email); //$NON-NLS-1$
	}

	if (key == null || email == null) {
	    if (log.isDebugEnabled()) {
		log.debug("Key is not valid."); //$NON-NLS-1$
	    }

	    return false;
	}

	@SuppressWarnings("unchecked")
	final Iterator<String> iter = key.getUserIDs();

	return isKeyForEmail(iter, email);
    }

    public static final boolean isKeyForEmail(PGPSecretKey key, String email) {
	if (log.isDebugEnabled()) {
	    log.debug("Checking whether key with ID {} is valid for email <{}>.", getPrettyId(key), email); //$NON-NLS-1$
	}

	if (key == null || email == null) {
	    if (log.isDebugEnabled()) {
		log.debug("Key is not valid."); //$NON-NLS-1$
	    }

	    return false;
	}

	@SuppressWarnings("unchecked")
	final Iterator<String> iter = key.getUserIDs();

	return isKeyForEmail(iter, email);
    }

    private static final boolean isKeyForEmail(Iterator<String> iter, String email) {
	// Case-insensitive comparison
	final String lcEmail = email.toLowerCase(Locale.ROOT);

	while (iter.hasNext()) {
	    final String userId = iter.next().toLowerCase(Locale.ROOT);

	    if (log.isTraceEnabled()) {
		log.trace("Checking user ID: {}", userId); //$NON-NLS-1$
	    }

	    // The user ID is the address itself or holds it in angle brackets, e.g. "Name <address>".
	    if (userId.equals(lcEmail) || userId.contains("<" + lcEmail + ">")) {
		if (log.isDebugEnabled()) {
		    log.debug("Key is valid."); //$NON-NLS-1$
		}

		return true;
	    }
	}

	if (log.isDebugEnabled()) {
	    log.debug("Key is not valid."); //$NON-NLS-1$
	}

	return false;
    }

    /**
     * Returns pretty representation of a public key's ID.
     * 
     * @param key
     *            The key to get ID from.
     * @return The uppercase hex ID.<br/>
     *         <code>null</code> if key is <code>null</code>.
     */
    public static final String getPrettyId(PGPPublicKey key) {
	if (key == null) {
	    return null;
	}

	return getPrettyId(key.getKeyID());
    }

    /**
     * Returns pretty representation of a secret key's ID.
     * 
     * @param key
     *            The key to get ID from.
     * @return The hex ID.<br/>
     *         <code>null</code> if key is <code>null</code>.
     */
    public static final String getPrettyId(PGPSecretKey key) {
	if (key == null) {
	    return null;
	}

	return getPrettyId(key.getKeyID());
    }

    /**
     * Returns pretty representation of a key ID.
     * 
     * @param id
     *            The hex ID as long value.
     * @return the uppercase hex value of this long.
     */
    public static final String getPrettyId(long id) {
	// No leading zeros, and negative IDs become 16 digits: 0xAB gives "AB", -1 gives
	// "FFFFFFFFFFFFFFFF".
	return Long.toHexString(id).toUpperCase(Locale.ROOT);
    }

    /**
     * Returns a human readable representation of a given symmetric cipher algorithm.
     * 
     * @param algorithm
     *            The algorithm to resolve.
     * @return A human readable name or "Unknown" for unknown algorithms.
     */
    public static final String getSymmetricCipherName(int algorithm) {
	switch (algorithm) {
	case PGPEncryptedData.AES_128:
	    return "AES 128"; //$NON-NLS-1$
	case PGPEncryptedData.AES_192:
	    return "AES 192"; //$NON-NLS-1$
	case PGPEncryptedData.AES_256:
	    return "AES 256"; //$NON-NLS-1$
	case PGPEncryptedData.BLOWFISH:
	    return "Blowfish"; //$NON-NLS-1$
	case PGPEncryptedData.CAMELLIA_128:
	    return "Camellia 128"; //$NON-NLS-1$
	case PGPEncryptedData.CAMELLIA_192:
	    return "Camellia 192"; //$NON-NLS-1$
	case PGPEncryptedData.CAMELLIA_256:
	    return "Camellia 256"; //$NON-NLS-1$
	case PGPEncryptedData.CAST5:
	    return "CAST5"; //$NON-NLS-1$
	case PGPEncryptedData.DES:
	    return "DES"; //$NON-NLS-1$
	case PGPEncryptedData.IDEA:
	    return "IDEA"; //$NON-NLS-1$
	case PGPEncryptedData.NULL:
	    return "No Cipher"; //$NON-NLS-1$
	case PGPEncryptedData.SAFER:
	    return "SAFER"; //$NON-NLS-1$
	case PGPEncryptedData.TRIPLE_DES:
	    return "Triple DES"; //$NON-NLS-1$
	case PGPEncryptedData.TWOFISH:
	    return "Twofish"; //$NON-NLS-1$
	default:
	    // Unknown values keep their number in the name, e.g. "Unknown (99)".
	    return "Unknown (" + algorithm + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
    }

    public static String getHashName(int algorithm) {
	switch (algorithm) {
	case net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil.MD2:
	    return "MD2"; //$NON-NLS-1$
	case net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil.MD5:
	    return "MD5"; //$NON-NLS-1$
	case net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil.RIPEMD160:
	    return "RIPEMD160"; //$NON-NLS-1$
	case net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil.SHA1:
	    return "SHA1"; //$NON-NLS-1$
	case net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil.SHA224:
	    return "SHA224"; //$NON-NLS-1$
	case net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil.SHA256:
	    return "SHA256"; //$NON-NLS-1$
	case net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil.SHA384:
	    return "SHA384"; //$NON-NLS-1$
	case net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil.SHA512:
	    return "SHA512"; //$NON-NLS-1$
	case net.brilara.thirdparty.org.bouncycastle.bcpg.HashAlgorithmTags.TIGER_192:
	    return "TIGER"; //$NON-NLS-1$
	default:
	    return "Unknown (" + algorithm + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
    }

    public static String getCompressionName(int algorithm) {
	switch (algorithm) {
	case net.brilara.thirdparty.org.bouncycastle.bcpg.CompressionAlgorithmTags.BZIP2:
	    return "BZIP2"; //$NON-NLS-1$
	case net.brilara.thirdparty.org.bouncycastle.bcpg.CompressionAlgorithmTags.UNCOMPRESSED:
	    return "Uncompressed"; //$NON-NLS-1$
	case net.brilara.thirdparty.org.bouncycastle.bcpg.CompressionAlgorithmTags.ZIP:
	    return "ZIP"; //$NON-NLS-1$
	case net.brilara.thirdparty.org.bouncycastle.bcpg.CompressionAlgorithmTags.ZLIB:
	    return "ZLIB"; //$NON-NLS-1$
	default:
	    return "Unknown (" + algorithm + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
    }
}
