/*
 * Verifies a PGP public key ring file for one address: the file is loaded through the parent's
 * loadFile, the ring for the address is looked up, and a PgpEncryptionKey built from it decides
 * between valid and invalid. Exactly one status is added per run that passes the early checks.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification.pgp;

import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.gui.keysource.verification.AChainVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.EVerificationStatusType;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

/**
 * Checks a PGP public key ring file: readable, loadable, and holding an encryption key for the
 * e-mail address.
 */
public class PgpPublicKeyStoreVerification extends AChainVerification {

    private final String location;
    private String email;

    public PgpPublicKeyStoreVerification(final String location, final ISnotifyI18n i18n) {
        super(i18n);
        this.location = location;
    }

    @Override
    protected void run() {
        final PGPPublicKeyRingCollection keyRings = loadFile(location, PgpUtil::loadPublicKeys);
        // Stops without a status of its own when loading yields null or hasEmail rejects the
        // address.
        if (keyRings == null || !hasEmail(email)) {
            return;
        }
        final PGPPublicKeyRing keyRing = PgpUtil.getKeysForEmail(keyRings, email);
        // Three outcomes: no ring gives key.notFound, a ring whose key isn't valid gives
        // key.invalid, anything else key.valid.
        if (keyRing == null) {
            add(EVerificationStatusType.WARNING, "key.notFound", email);
        } else if (!new PgpEncryptionKey(keyRing, email).isValid()) {
            add(EVerificationStatusType.WARNING, "key.invalid", email);
        } else {
            add(EVerificationStatusType.SUCCESS, "key.valid", email);
        }
    }

    public void setEmail(final String email) {
        this.email = email;
    }
}
