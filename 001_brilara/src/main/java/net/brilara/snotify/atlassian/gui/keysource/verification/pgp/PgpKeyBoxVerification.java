/*
 * Verifies a key box file for one address: run reads the file at location through the parent's
 * loadFile with SmimeUtil.loadKeyBox, wraps a loaded box in a PgpKeyBoxLoader and hands it to the
 * parent's checkKey. The address comes from setEmail; if it was never called, checkKey gets null.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification.pgp;

import net.brilara.cryptography.key.loader.pgp.PgpKeyBoxLoader;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.gui.keysource.verification.AChainVerification;
import net.brilara.thirdparty.org.bouncycastle.gpg.keybox.KeyBox;

/**
 * Checks a key box (KBX) file: readable, loadable, and holding a key for the e-mail address.
 */
public class PgpKeyBoxVerification extends AChainVerification {

    private final String location;
    private String email;

    public PgpKeyBoxVerification(final String location, final ISnotifyI18n i18n) {
        super(i18n);
        this.location = location;
    }

    @Override
    protected void run() {
        final KeyBox keyBox = loadFile(location, SmimeUtil::loadKeyBox);
        // A null box means loading gave no result, so no key check follows.
        if (keyBox != null) {
            checkKey(new PgpKeyBoxLoader(keyBox), email);
        }
    }

    public void setEmail(final String email) {
        this.email = email;
    }
}
