/*
 * Checks the key an HKP server gives for one address: run passes the injected loader and the
 * address fixed at construction to the parent's checkKey, so nothing is loaded here and the
 * address can't change after creation.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification.pgp;

import net.brilara.cryptography.key.loader.pgp.PgpKeyServerLoader;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.gui.keysource.verification.AChainVerification;

/**
 * Looks the e-mail address up on an HKP key server as the mailer would.
 */
public class PgpKeyServerVerification extends AChainVerification {

    private final PgpKeyServerLoader loader;
    private final String email;

    public PgpKeyServerVerification(final PgpKeyServerLoader loader, final String email, final ISnotifyI18n i18n) {
        super(i18n);
        this.loader = loader;
        this.email = email;
    }

    @Override
    protected void run() {
        checkKey(loader, email);
    }
}
