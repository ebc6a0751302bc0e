/*
 * Verifies a PKCS#7 file for a list of addresses: run parses the stream as CMS signed data and
 * keeps its certificate store, then checks each address against a fresh SmimeCertificateP7bLoader
 * over that store. Addresses are added through the list that getEmails returns.
 */
package net.brilara.snotify.atlassian.gui.keysource.verification.smime;

import java.util.ArrayList;
import java.util.List;

import net.brilara.cryptography.key.loader.smime.SmimeCertificateP7bLoader;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.gui.keysource.verification.AChainVerification;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cms.CMSSignedData;
import net.brilara.thirdparty.org.bouncycastle.util.Store;

/**
 * Checks a PKCS#7 certificate file: readable, loadable, and holding a certificate for each e-mail
 * address.
 */
public class SmimeP7bVerification extends AChainVerification {

    private final String location;
    private final List<String> emails = new ArrayList<>();

    public SmimeP7bVerification(final String location, final ISnotifyI18n i18n) {
        super(i18n);
        this.location = location;
    }

    @Override
    protected void run() {
        final Store<X509CertificateHolder> store = loadFile(location, in -> new CMSSignedData(in).getCertificates());
        // A null store ends the run; an empty address list only goes on when hasEmail(null) allows
        // it, and then the loop has nothing to do.
        if (store == null || (emails.isEmpty() && !hasEmail(null))) {
            return;
        }
        for (final String email : emails) {
            checkKey(new SmimeCertificateP7bLoader(store), email);
        }
    }

    public List<String> getEmails() {
        return emails;
    }
}
