/*
 * Verifies a Java key store file for a list of addresses: run loads it through the parent's
 * loadFile as a KeyStore of the configured type from SecurityUtil's provider, then hands each
 * address to checkKey with a loader chosen by the private key flag. Passwords, the flag and the
 * addresses must be set before run, since the load lambda and the loop read them only then.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification.smime;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.key.loader.smime.SmimeCertificateKeyStoreLoader;
import net.brilara.cryptography.key.loader.smime.SmimeSignKeyStoreLoader;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.gui.keysource.verification.AChainVerification;

/**
 * Checks an S/MIME key store: the file is readable, loads as the given type, and holds a
 * certificate for each e-mail address; with the private key check, also the private key.
 */
public class SmimeKeyStoreVerification extends AChainVerification {

    private final String location;
    private final String type;
    private final List<String> emails = new ArrayList<>();
    private char[] keyStorePassword;
    private char[] keyPassword;
    private boolean enablePrivateKeyCheck;

    public SmimeKeyStoreVerification(final String location, final String type, final ISnotifyI18n i18n) {
        super(i18n);
        this.location = location;
        this.type = type;
    }

    @Override
    protected void run() {
        // The store password is read when the lambda runs, so setKeyStorePassword has to come
        // first; a null password is passed as is to KeyStore.load.
        final KeyStore keyStore = loadFile(location, in -> {
            final KeyStore ks = KeyStore.getInstance(type, SecurityUtil.getProvider());
            ks.load(in, keyStorePassword);
            return ks;
        });
        if (keyStore == null || (emails.isEmpty() && !hasEmail(null))) {
            return;
        }
        for (final String email : emails) {
            // A new loader per address; with the flag on, SmimeSignKeyStoreLoader also gets the
            // key password, otherwise SmimeCertificateKeyStoreLoader gets only the store.
            checkKey(enablePrivateKeyCheck ? new SmimeSignKeyStoreLoader(keyStore, keyPassword)
                    : new SmimeCertificateKeyStoreLoader(keyStore), email);
        }
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setKeyStorePassword(final char[] keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public void setKeyPassword(final char[] keyPassword) {
        this.keyPassword = keyPassword;
    }

    public void setEnablePrivateKeyCheck(final boolean enablePrivateKeyCheck) {
        this.enablePrivateKeyCheck = enablePrivateKeyCheck;
    }
}
