package net.brilara.snotify.atlassian.gui.key.info;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.util.encoders.Hex;

import org.apache.commons.lang3.StringUtils;

/**
 * The details of a PGP public key: creation, IDs, fingerprint, expiry and user IDs.
 */
public class PgpPublicKeyInfoBuilder extends AKeyInfoBuilder {

    private final PGPPublicKeyRing keyRing;
    private final long keyId;

    /**
     * Keeps the first key ring of the data that holds the key with this ID.
     *
     * @throws PGPException when no key ring holds it
     */
    public PgpPublicKeyInfoBuilder(final byte[] key, final long keyId, final ISnotifyI18n i18n)
            throws IOException, PGPException {
        super(i18n);
        this.keyId = keyId;
        // getPublicKeyRing returns null when no ring holds the ID, which is turned into the
        // exception below.
        final PGPPublicKeyRing found = PgpUtil.loadPublicKeys(new ByteArrayInputStream(key)).getPublicKeyRing(keyId);
        if (found == null) {
            // This message shows the full 64-bit ID without leading zeros, e.g. 0xABC gives "ABC",
            // unlike the 8-digit short ID in the details.
            throw new PGPException("No public key found for ID: " + Long.toHexString(keyId).toUpperCase(Locale.ROOT));
        }
        this.keyRing = found;
    }

    @Override
    public String build(final IKeyValueStyle style) {
        final StringBuilder builder = new StringBuilder(500);
        buildHeader(builder, style, "info-builder.pgp.type", EProperty.EMAIL_PGP_TIME_STAMP,
                EProperty.EMAIL_PGP_KEY_SOURCE);

        // Key choice order: the requested key, then the ring's encryption key, then the master key.
        final PGPPublicKey masterKey = keyRing.getPublicKey();
        PGPPublicKey encKey = keyRing.getPublicKey(keyId);
        if (encKey == null) {
            encKey = new PgpEncryptionKey(keyRing).getKey();
        }
        if (encKey == null) {
            encKey = masterKey;
        }

        // The creation time, ID and fingerprint rows always describe the master key, whichever key
        // was chosen for encryption.
        builder.append(style.build(getI18n().getText("info-builder.pgp.key.valid"), masterKey.getCreationTime(), "key-valid"));
        builder.append(style.build(getI18n().getText("info-builder.pgp.key.id"), getPrettyPrintId(masterKey.getKeyID()), "key-id"));
        builder.append(style.build(getI18n().getText("info-builder.pgp.key.fingerprint"),
                getPrettyPrintFingerprint(masterKey.getFingerprint()), "key-fingerprint"));
        // The encryption key ID is listed only when it differs from the master key ID.
        if (encKey.getKeyID() != masterKey.getKeyID()) {
            builder.append(style.build(getI18n().getText("info-builder.pgp.key.encKeyId"),
                    getPrettyPrintId(encKey.getKeyID()), "key-encryption"));
        }
        // A validity of 0 seconds means the key never expires.
        final Object expires = encKey.getValidSeconds() == 0 ? getI18n().getText("info-builder.pgp.key.expires.never")
                : new Date(encKey.getCreationTime().getTime() + encKey.getValidSeconds() * 1000);
        builder.append(style.build(getI18n().getText("info-builder.pgp.key.expires"), expires, "key-expires"));

        final List<String> users = new ArrayList<>();
        // User IDs are read from the master key only. With none, the row holds an empty string.
        masterKey.getUserIDs().forEachRemaining(users::add);
        builder.append(style.build(getI18n().getText("info-builder.pgp.key.users"), StringUtils.join(users, ", "), "key-users"));
        return builder.toString();
    }

    /**
     * The short ID: the low 32 bits as 8 upper-case hex digits, e.g. 0xABC gives "00000ABC".
     */
    private static String getPrettyPrintId(final long id) {
        // The long mask keeps the value non-negative before formatting, so an ID of -1 gives
        // "FFFFFFFF" and not 16 digits.
        return String.format("%08X", id & 0xFFFFFFFFL);
    }

    /**
     * Upper-case hex in blocks of four, e.g. "0123 4567 89AB".
     */
    private static String getPrettyPrintFingerprint(final byte[] fingerprint) {
        // The lookahead adds a space only where more digits follow, so there is no trailing space.
        // A 20-byte fingerprint gives 40 digits in 10 blocks.
        return Hex.toHexString(fingerprint).toUpperCase(Locale.ROOT).replaceAll("(.{4})(?=.)", "$1 ");
    }
}
