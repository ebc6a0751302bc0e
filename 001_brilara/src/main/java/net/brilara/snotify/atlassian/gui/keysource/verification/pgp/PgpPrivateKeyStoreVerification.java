/*
 * Verifies a PGP secret key ring file for a list of addresses: run loads the file through the
 * parent's loadFile, then for each address in emails looks up a key ring and tries to open its
 * secret key with the password, adding one status per address. Callers fill the list through
 * getEmails and set the password before run.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification.pgp;

import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.util.PgpUtil;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.gui.keysource.verification.AChainVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.EVerificationStatusType;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

/**
 * Checks a PGP secret key ring file: readable, loadable, and holding for each e-mail address a
 * key that the password opens.
 */
public class PgpPrivateKeyStoreVerification extends AChainVerification {

    private final String location;
    private final List<String> emails = new ArrayList<>();
    private char[] password;

    public PgpPrivateKeyStoreVerification(final String location, final ISnotifyI18n i18n) {
        super(i18n);
        this.location = location;
    }

    @Override
    protected void run() {
        final PGPSecretKeyRingCollection keyRings = loadFile(location, PgpUtil::loadSecretKeys);
        // A load with no result stops here; with no addresses, hasEmail(null) is consulted and the
        // run also stops when it returns false.
        if (keyRings == null || (emails.isEmpty() && !hasEmail(null))) {
            return;
        }
        for (final String email : emails) {
            final PGPSecretKeyRing keyRing = PgpUtil.getKeysForEmail(keyRings, email);
            if (keyRing == null) {
                add(EVerificationStatusType.WARNING, "key.notFound", email);
                // A missing ring only warns, and the loop goes on to the next address.
                continue;
            }
            try {
                // A null password is replaced by an empty array before the key is opened.
                PgpUtil.extractPrivateKey(keyRing.getSecretKey(), password != null ? password : new char[0]);
                add(EVerificationStatusType.SUCCESS, "privateKey.success", email);
            } catch (final PGPException e) {
                failed("privateKey.failure", email, e);
            }
        }
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setPassword(final char[] password) {
        this.password = password;
    }
}
