/*
 * Checks the certificate an LDAP loader finds for one address, with the user filter set on the
 * passed loader at construction. run hands loader and address to checkKey, and the report override
 * turns a user-not-found result into a status of its own whose type the caller can set.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification.smime;

import java.util.List;

import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.loader.ALdapLoader;
import net.brilara.cryptography.key.loader.smime.SmimeLdapLoader;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.gui.keysource.verification.AChainVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.EVerificationStatusType;

/**
 * Looks up the user of the filter in LDAP and checks the certificate found there.
 */
public class SmimeLdapVerification extends AChainVerification {

    private final SmimeLdapLoader loader;
    private String email;
    private EVerificationStatusType userNotFoundStatus = EVerificationStatusType.WARNING;

    public SmimeLdapVerification(final SmimeLdapLoader loader, final String userFilter, final ISnotifyI18n i18n) {
        super(i18n);
        this.loader = loader;
        // This changes the passed loader itself, so any other user of the same instance sees the
        // new filter.
        loader.setUserFilter(userFilter);
    }

    @Override
    protected void run() {
        checkKey(loader, email);
    }

    @Override
    protected void report(final ICryptographyKey<?> key, final String email, final String error, final List<InfoData> infos) {
        // When any info says the user wasn't found, only that status is added and the parent's
        // report is skipped; its type defaults to WARNING.
        if (infos.stream().anyMatch(i -> i.infoType == ALdapLoader.INFO_USER_NOT_FOUND)) {
            add(userNotFoundStatus, "userNotFound", email);
        } else {
            super.report(key, email, error, infos);
        }
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setUserNotFoundStatus(final EVerificationStatusType userNotFoundStatus) {
        this.userNotFoundStatus = userNotFoundStatus;
    }
}
