/*
 * Runs as one chain of AChainVerification. useEmail must be called before verify, because run
 * reads the address and the lookup set there. Each run adds exactly one status: either the reason
 * it stopped early or the outcome of checking the uploaded key.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification;

import java.io.ByteArrayInputStream;
import java.util.function.Function;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

/**
 * Checks the certificate or PGP key that the user of an e-mail address uploaded.
 */
public class UserKeySourceVerification extends AChainVerification {

    private final ECryptographyType type;
    private final ISnotifyUserProperties userProps;
    private String email;
    private Function<String, ? extends IUser<?>> userLookup;

    public UserKeySourceVerification(final ECryptographyType type, final ISnotifyUserProperties userProps,
            final ISnotifyI18n i18n) {
        super(i18n);
        this.type = type;
        this.userProps = userProps;
    }

    /**
     * @param userLookup finds the user of an e-mail address, or gives null
     */
    public void useEmail(final String email, final Function<String, ? extends IUser<?>> userLookup) {
        this.email = email;
        this.userLookup = userLookup;
    }

    @Override
    protected void run() {
        if (!hasEmail(email)) {
            return;
        }
        final IUser<?> user = userLookup.apply(email);
        if (user == null) {
            add(EVerificationStatusType.WARNING, "user.unknown", email);
            return;
        }
        // SMIME selects the stored certificate; every other type selects the stored PGP key.
        final byte[] key = userProps.getBytes(type == ECryptographyType.SMIME ? EProperty.EMAIL_SMIME_CERT : EProperty.EMAIL_PGP_KEY, user);
        if (key == null) {
            // A user without an upload is only an information, not a failure; the type goes into
            // the message as a parameter.
            add(EVerificationStatusType.INFO, "user.noUpload", user.getDisplayName(), type);
            return;
        }
        try {
            final boolean valid;
            if (type == ECryptographyType.SMIME) {
                // checkValidity throws when the certificate is expired or not yet valid, so this
                // branch reaches valid = true only for a certificate valid now. The throw is
                // reported by the catch below.
                SmimeUtil.createCertificate(key).checkValidity();
                valid = true;
            } else {
                final PGPPublicKeyRing keyRing = PgpUtil.getKeysForEmail(PgpUtil.loadPublicKeys(new ByteArrayInputStream(key)), email);
                // A missing key ring for the address counts as invalid, and isValid is called only
                // when a ring was found.
                valid = keyRing != null && new PgpEncryptionKey(keyRing, email).isValid();
            }
            add(valid ? EVerificationStatusType.SUCCESS : EVerificationStatusType.WARNING, valid ? "user.valid" : "user.invalid", email, type);
        } catch (final Exception e) {
            // Any exception, including a parse failure, is logged and reported as an error under
            // key.unreadable.
            failed("key.unreadable", email, e);
        }
    }
}
