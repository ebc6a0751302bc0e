package net.brilara.snotify.atlassian.gui.keysource.verification.pgp;

import net.brilara.cryptography.key.loader.pgp.PgpGlobalDirectoryLoader;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.gui.keysource.verification.AChainVerification;

/**
 * Looks the e-mail address up on an LDAP key server (global directory) as the mailer would.
 */
public class PgpGlobalDirectoryVerification extends AChainVerification {

    private final PgpGlobalDirectoryLoader loader;
    /**
     * Stays null until setEmail is called; run hands it to checkKey as it is, with no check of its
     * own.
     */
    private String email;

    public PgpGlobalDirectoryVerification(final PgpGlobalDirectoryLoader loader, final ISnotifyI18n i18n) {
        super(i18n);
        this.loader = loader;
    }

    @Override
    protected void run() {
        // The loader comes from the constructor and is shared across runs.
        checkKey(loader, email);
    }

    public void setEmail(final String email) {
        this.email = email;
    }
}
