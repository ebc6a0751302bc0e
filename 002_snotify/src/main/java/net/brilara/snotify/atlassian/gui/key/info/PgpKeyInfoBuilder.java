package net.brilara.snotify.atlassian.gui.key.info;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.brilara.snotify.atlassian.common.enums.EncryptionKeySource;
import net.brilara.snotify.atlassian.common.security.key.SnotifyPgpKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.snotify.atlassian.gui.ISnotifyI18n;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import net.brilara.thirdparty.org.bouncycastle.util.encoders.Hex;

import org.apache.commons.lang.StringUtils;

/**
 * The PGP key information builder.
 */
public class PgpKeyInfoBuilder extends AKeyInfoBuilder {

	/** The PGP key. */
	private final SnotifyPgpKey key;
	/** The PGP key ID. */
	private final Long keyId;

	/**
	 * Constructor.
	 * 
	 * @param key The PGP key.
	 * @param keyId The PGP key ID.
	 * @param i18n The I18n object.
	 * @throws IllegalArgumentException If the key is null.
	 */
	public PgpKeyInfoBuilder(final SnotifyPgpKey key, final Long keyId, final ISnotifyI18n i18n) {
		super(i18n);
		this.key = key;
		this.keyId = keyId;
		// The fields are assigned before this check, but the exception still stops construction,
		// so no builder with a null key escapes.
		if (key == null) {
			throw new IllegalArgumentException("Key must not be null.");
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param encodedKeys The PGP keys, binary or ASCII armored.
	 * @param keyId The PGP key ID.
	 * @param i18n The I18n object.
	 * @throws IOException If there is a problem reading the keys.
	 * @throws PGPException If there is a problem creating the PGP objects.
	 * @throws IllegalArgumentException If the key is null.
	 */
	public PgpKeyInfoBuilder(final byte[] encodedKeys, final long keyId, final ISnotifyI18n i18n)
			throws IOException, PGPException {
		super(i18n);
		if (encodedKeys == null) {
			throw new IllegalArgumentException("Key must not be null.");
		}
		this.keyId = keyId;

		// Read in the public key file
		final PGPPublicKeyRingCollection coll;
		// getDecoderStream accepts both binary and ASCII armored input, so callers may pass either
		// form unchanged.
		try (final InputStream input = PGPUtil.getDecoderStream(new ByteArrayInputStream(encodedKeys))) {
			coll = new PGPPublicKeyRingCollection(
					input,
					new BcKeyFingerprintCalculator()
					);
		}

		// Find the keys with the correct ID
		SnotifyPgpKey publicKey = null;
		final Iterator<PGPPublicKeyRing> iter = coll.getKeyRings();
		while (iter.hasNext()) {
			final PGPPublicKeyRing ring = iter.next();
			// getPublicKey matches subkey IDs as well as the master key ID. The whole ring is then
			// kept, not just the matching key.
			final PGPPublicKey key = ring.getPublicKey(keyId);
			if (key != null) {
				// This is a match for the correct key ID => store the key
				publicKey = new SnotifyPgpKey(ring);
				break;
			}
		}
		// If no ring holds the ID, construction fails here, so key is never null once a builder
		// exists.
		if (publicKey == null) {
			throw new PGPException(
					"No public key found for ID: " +
					Long.toHexString(keyId).toUpperCase()
			);
		}
		key = publicKey;
	}

	/**
	 * Generates the Confluence specific HTML to show the PGP key data.
	 * 
	 * @return The PGP key data as HTML string.
	 */
	public String buildConfluenceHtml() {
		return buildHtml(AtlassianStyle.CONFLUENCE);
	}

	/**
	 * Generates the JIRA specific HTML to show the PGP key data.
	 * 
	 * @return The PGP key data as HTML string.
	 */
	public String buildJiraHtml() {
		return buildHtml(AtlassianStyle.JIRA);
	}

	/**
	 * Generates the HTML to show the PGP key data.
	 * 
	 * @param style The Atlassian style to use.
	 * @return The PGP key data as HTML string.
	 */
	private String buildHtml(final AtlassianStyle style) {
		final StringBuilder builder = new StringBuilder(500);

		// Add the key type
		buildHtmlEntry(
				style,
				builder,
				getI18n().getText("info-builder.type"),
				getI18n().getText("info-builder.pgp.type"),
				"type-pgp"
		);

		// Only if we have a user and user properties, we will add the 2 upload entries
		if (getUser() != null && getUserProps() != null) {
			final Long timeStamp = getUserProps().getLong("net.brilara.snotify.email.pgp.timeStamp", getUser());
			buildHtmlEntry(
					style,
					builder,
					getI18n().getText("info-builder.uploadTime"),
					(timeStamp == null) ? "N/A" : new Date(timeStamp.longValue()),
							"key-uploadTime"
			);

			final EncryptionKeySource keySource = getUserProps().getEnum(
					"net.brilara.snotify.email.pgp.keySource", EncryptionKeySource.class, getUser()
			);
			buildHtmlEntry(
					style,
					builder,
					getI18n().getText("info-builder.uploadBy"),
					(keySource == null) ? "N/A" : getI18n().getText("encryption-key-source." + keySource.name()),
							"key-uploadBy"
			);
		}

		// Extract some general information
		final PGPPublicKey masterKey = key.getMasterKey();
		// A key ID that is null, or not found in the ring, falls back to the ring's encryption key
		// and then to the master key, so encKey is never null below.
		PGPPublicKey encKey = (keyId == null) ? null : key.getKey(keyId.longValue());
		if (encKey == null) {
			encKey = key.getEncryptionKey();
			if (encKey == null) {
				encKey = masterKey;
			}
		}

		// Show general information
		buildHtmlEntry(
				style,
				builder,
				getI18n().getText("info-builder.pgp.key.valid"),
				masterKey.getCreationTime(),
				"key-valid"
		);

		buildHtmlEntry(
				style,
				builder,
				getI18n().getText("info-builder.pgp.key.id"),
				PgpUtil.getPrettyId(masterKey),
				"key-id"
		);
		buildHtmlEntry(
				style,
				builder,
				getI18n().getText("info-builder.pgp.key.fingerprint"),
				getPrettyPrintFingerprint(masterKey.getFingerprint()),
				"key-fingerprint"
		);

		// Maybe we also want to print out the current encryption key
		if (encKey.getKeyID() != masterKey.getKeyID()) {
			buildHtmlEntry(
					style,
					builder,
					getI18n().getText("info-builder.pgp.key.encKeyId"),
					PgpUtil.getPrettyId(encKey),
					"key-encryption"
			);
		}

		// When does the key expire
		final Object expires = (encKey.getValidSeconds() == 0)
				? getI18n().getText("info-builder.pgp.key.expires.never")
						: new Date(encKey.getCreationTime().getTime() + encKey.getValidSeconds() * 1000);
				buildHtmlEntry(
						style,
						builder,
						getI18n().getText("info-builder.pgp.key.expires"),
						expires,
						"key-expires"
				);

				// Build list of users that are associated with the key
				final ArrayList<String> users = new ArrayList<>();
				final Iterator<String> iter = masterKey.getUserIDs();
				while (iter.hasNext()) {
					users.add(iter.next());
				}
				buildHtmlEntry(
						style,
						builder,
						getI18n().getText("info-builder.pgp.key.users"),
						StringUtils.join(users, ", "),
						"key-users"
				);

				return builder.toString();
	}

	/**
	 * Format the fingerprint in a readable way.
	 * 
	 * @param fingerprint The binary fingerprint to pretty print.
	 * @return The pretty printed fingerprint.
	 */
	private String getPrettyPrintFingerprint(final byte[] fingerprint) {
		// Groups the hex digits in blocks of four. A 20 byte fingerprint gives 40 digits, printed
		// as ten groups with nine spaces between them.
		final String full = Hex.toHexString(fingerprint).toUpperCase();
		// The capacity counts one extra character per four digits, which is one more than the
		// spaces actually needed.
		final StringBuilder builder = new StringBuilder(
				full.length() + full.length() / 4
		);
		// Starting at -1 means the first character never gets a leading space, and a space comes
		// before every fifth character.
		int space = -1;
		for (final char c : full.toCharArray()) {
			space++;
			if (space == 4) {
				builder.append(' ');
				space = 0;
			}
			builder.append(c);
		}
		return builder.toString();
	}

}
