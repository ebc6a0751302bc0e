/*
 * Renders a read-only HTML summary of a PGP public key as a sequence of definition-list entries:
 * type, upload time and source when a user is set, creation time, key ID, fingerprint, a separate
 * encryption key ID, expiry and user IDs. The key comes either as an already wrapped SnotifyPgpKey
 * or as raw key bytes, from which the ring holding the requested key ID is chosen. setI18n must be
 * called before buildHtml, which reads every label and the locale from it; setUser is optional.
 */
package net.brilara.snotify.jira.gui;

import com.atlassian.html.encode.HtmlEncoder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import net.brilara.thirdparty.org.bouncycastle.util.encoders.Hex;

import org.apache.commons.lang.StringUtils;

public class PgpKeyInfoBuilder {
	
	private final SnotifyPgpKey key;
	/**
	 * The preferred key for the encryption ID and expiry rows. It can be null only through the
	 * first constructor, and then buildHtml falls back to the key's encryption key.
	 */
	private final Long keyId;
	private ApplicationUser user;
	private I18nHelper i18n;

	public PgpKeyInfoBuilder(SnotifyPgpKey key, Long keyId) {
		this.key = key;
		this.keyId = keyId;
		if (key == null) {
			throw new IllegalArgumentException("Key must not be null.");
		}
	}

	public PgpKeyInfoBuilder(byte[] key, long keyId) throws IOException, PGPException {
		if (key == null) {
			throw new IllegalArgumentException("Key must not be null.");
		}
		this.keyId = keyId;
		SnotifyPgpKey publicKey = null;
		// getDecoderStream accepts both ASCII-armored and binary input, and try-with-resources
		// closes the stream once the rings have been scanned.
		try (InputStream decoderStream = PGPUtil.getDecoderStream(new ByteArrayInputStream(key));) {
			PGPPublicKeyRingCollection coll = new PGPPublicKeyRingCollection(decoderStream, new BcKeyFingerprintCalculator());
			Iterator<PGPPublicKeyRing> iter = coll.getKeyRings();
			while(iter.hasNext()) {
				PGPPublicKeyRing ring = iter.next();
				// The first ring that contains keyId, as master key or subkey, is used; any later
				// rings in the collection are ignored.
				if (ring.getPublicKey(keyId) != null) {
					publicKey = new SnotifyPgpKey(ring);
					break;
				}
			}
		}
		if (publicKey == null) {
			// The message shows the ID in upper-case hex, so 255 appears as FF.
			throw new PGPException("No public key found for ID: " + Long.toHexString(keyId).toUpperCase());
		}
		this.key = publicKey;
	}
	
	public String buildHtml() {
		StringBuilder builder = new StringBuilder(500);
		
		buildHtmlEntry(builder, i18n.getText("info-builder.type"), i18n.getText("info-builder.pgp.type"), "type-pgp");
		
		// Upload time and source come from per-user properties and are shown only when a user is
		// set; a missing value renders as N/A.
		if (user != null) {
			Long timeStamp = PropertiesUtil.getUserProps().getLong(Mailer.EMAIL_PGP_TIME_STAMP_PROP, user);
			buildHtmlEntry(builder, i18n.getText("info-builder.uploadTime"), timeStamp == null ? "N/A" : new Date(timeStamp), "key-uploadTime");

			Mailer.EncryptionKeySource uploadBy = PropertiesUtil.getUserProps().getEnum(Mailer.EMAIL_PGP_KEY_SOURCE_PROP, Mailer.EncryptionKeySource.class, user);
			buildHtmlEntry(builder, i18n.getText("info-builder.uploadBy"), uploadBy == null ? "N/A" : i18n.getText("encryption-key-source." + uploadBy.name()), "key-uploadBy");
		}
		
		PGPPublicKey masterKey = key.getMasterKey();
		// Chooses the key to report in this order: the one matching keyId, then the key's
		// designated encryption key, then the master key.
		PGPPublicKey encKey = keyId == null ? null : key.getKey(keyId);
		if (encKey == null) {
			encKey = key.getEncryptionKey();
			if (encKey == null) {
				encKey = masterKey;
			}
		}
		
		buildHtmlEntry(builder, i18n.getText("info-builder.pgp.key.valid"), masterKey.getCreationTime(), "key-valid");
		
		buildHtmlEntry(builder, i18n.getText("info-builder.pgp.key.id"), getPrettyPrintId(masterKey.getKeyID(), i18n.getLocale()), "key-id");
		buildHtmlEntry(builder, i18n.getText("info-builder.pgp.key.fingerprint"), getPrettyPrintFingerprint(masterKey.getFingerprint(), i18n.getLocale()), "key-fingerprint");
		// The encryption key ID row appears only when the chosen key differs from the master key,
		// that is, when a subkey is used.
		if (encKey.getKeyID() != masterKey.getKeyID()) {
			buildHtmlEntry(builder, i18n.getText("info-builder.pgp.key.encKeyId"), getPrettyPrintId(encKey.getKeyID(), i18n.getLocale()), "key-encryption");
		}
		
		// Zero valid seconds means the key never expires. Otherwise expiry is creation time plus
		// validity, so 86400 seconds adds one day; the product is computed in long because
		// getValidSeconds returns long.
		Object expires = encKey.getValidSeconds() == 0 ? i18n.getText("info-builder.pgp.key.expires.never") : new Date(encKey.getCreationTime().getTime() + (encKey.getValidSeconds() * 1000));
		buildHtmlEntry(builder, i18n.getText("info-builder.pgp.key.expires"), expires, "key-expires");

		ArrayList<String> users = new ArrayList<>();
		Iterator<String> iter = masterKey.getUserIDs();
		while(iter.hasNext()) {
			users.add(iter.next());
		}
		buildHtmlEntry(builder, i18n.getText("info-builder.pgp.key.users"), StringUtils.join(users, ", "), "key-users");
		
		return builder.toString();
	}
	
	/**
	 * Produces the 8-digit short key ID from the low 32 bits in hex, zero-padded on the left. For
	 * example, 0x1234ABCD5678EF01 gives 5678EF01 and 0xABC gives 00000ABC.
	 */
	private String getPrettyPrintId(final long id, final Locale locale) {
		String prettyId = Long.toHexString(id);
		if (prettyId.length() > 8) {
			prettyId = prettyId.substring(prettyId.length() - 8);
		} else if (prettyId.length() < 8) {
			prettyId = StringUtils.leftPad(prettyId, 8, '0');
		}
		prettyId = locale == null ? 
				prettyId.toUpperCase() : prettyId.toUpperCase(locale);
		return prettyId;
	}

	/**
	 * Groups the hex fingerprint into blocks of four characters, so the bytes 12 34 56 78 9A BC
	 * render as 1234 5678 9ABC.
	 */
	private String getPrettyPrintFingerprint(final byte[] fingerprint, final Locale locale) {
		String full = Hex.toHexString(fingerprint).toUpperCase();
		full = locale == null ? 
				full.toUpperCase() : full.toUpperCase(locale);
		StringBuilder builder = new StringBuilder(full.length() + full.length() / 4);
		// space starts at -1, so the first character raises it to 0 and no leading space is
		// written. After that a space goes before the 5th, 9th, 13th character and so on.
		int space = -1;
		for (char c : full.toCharArray()) {
			if (++space == 4) {
				builder.append(' '); // Add a space every 4 characters.
				space = 0;
			}
			builder.append(c);
		}
		return builder.toString();
	}

	/**
	 * Label, id and value are all HTML-encoded before insertion, and non-string values such as
	 * Date are shown through toString. A null value renders as N/A, a null id omits the id
	 * attribute, and each entry is wrapped in its own dl element.
	 */
	private void buildHtmlEntry(StringBuilder builder, String label, Object value, String id) {
		builder.append("<dl>");
		
		builder.append("<dt>");
		builder.append(HtmlEncoder.encode(label));
		builder.append(":</dt>");
		
		if (id == null) {
			builder.append("<dd>");
		} else {
			builder.append("<dd id=\"");
			builder.append(HtmlEncoder.encode(id));
			builder.append("\">");
		}
		
		if (value == null) {
			builder.append("N/A");
		} else {
			builder.append(HtmlEncoder.encode(value.toString()));
		}
		builder.append("</dd>");
		
		builder.append("</dl>");
	}

	public ApplicationUser getUser() {
		return user;
	}

	public void setUser(final ApplicationUser user) {
		this.user = user;
	}

	public I18nHelper getI18n() {
		return i18n;
	}

	public void setI18n(final I18nHelper i18n) {
		this.i18n = i18n;
	}

}
