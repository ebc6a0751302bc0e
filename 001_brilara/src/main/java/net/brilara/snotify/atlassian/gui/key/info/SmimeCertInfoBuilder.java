/*
 * Parses the certificate bytes once in the constructor, so bad data fails there with
 * CertificateException. build then writes the shared header, followed by validity, subject, issuer
 * and signature algorithm rows in that fixed order, reading the names afresh on each call.
 */
package net.brilara.snotify.atlassian.gui.key.info;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;

import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.RDN;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.BCStyle;

import org.apache.commons.lang3.StringUtils;

/**
 * The details of an X.509 certificate: validity, subject, issuer and signature algorithm.
 */
public class SmimeCertInfoBuilder extends AKeyInfoBuilder {

    private final X509Certificate certificate;

    public SmimeCertInfoBuilder(final byte[] certificate, final ISnotifyI18n i18n) throws CertificateException {
        super(i18n);
        this.certificate = SmimeUtil.createCertificate(certificate);
    }

    @Override
    public String build(final IKeyValueStyle style) {
        // Issuer and subject are read as X500Name so that single attributes such as CN and E can
        // be picked out by getRDNValue.
        final X500Name issuer = SmimeUtil.getIssuer(certificate);
        final X500Name subject = SmimeUtil.getSubject(certificate);
        final StringBuilder builder = new StringBuilder(500);

        buildHeader(builder, style, "info-builder.smime.type", EProperty.EMAIL_SMIME_TIME_STAMP,
                EProperty.EMAIL_SMIME_KEY_SOURCE);
        builder.append(style.build(getI18n().getText("info-builder.smime.cert.valid"), certificate.getNotBefore(), "cert-valid"));
        builder.append(style.build(getI18n().getText("info-builder.smime.cert.expires"), certificate.getNotAfter(), "cert-expires"));
        builder.append(style.build(getI18n().getText("info-builder.smime.cert.for"),
                getRDNValue(subject, BCStyle.CN) + " (" + getSubjectEmails() + ")", "cert-subject"));
        // The issuer row is its common name and, in parentheses, its E attribute, or N/A when the
        // issuer has none.
        builder.append(style.build(getI18n().getText("info-builder.smime.cert.issuer"),
                getRDNValue(issuer, BCStyle.CN) + " (" + StringUtils.defaultString(getRDNValue(issuer, BCStyle.E), "N/A") + ")",
                "cert-issuer"));
        builder.append(style.build(getI18n().getText("info-builder.smime.cert.algorithm"), certificate.getSigAlgName(), "cert-algorithm"));
        return builder.toString();
    }

    /**
     * The subject's E attribute first, then the rfc822Name entries of the alternative names,
     * without repeats.
     */
    private String getSubjectEmails() {
        // A LinkedHashSet keeps the addresses in the order getEmails returns them.
        final Set<String> emails = new LinkedHashSet<>();
        try {
            for (final String email : SmimeUtil.getEmails(certificate)) {
                emails.add(email);
            }
        } catch (final CertificateException e) {
            return "N/A";
        }
        // No address at all also gives N/A; otherwise the addresses are joined with a comma and a
        // space.
        return emails.isEmpty() ? "N/A" : StringUtils.join(emails, ", ");
    }

    private static String getRDNValue(final X500Name name, final ASN1ObjectIdentifier identifier) {
        // getRDNs returns every RDN carrying the attribute. Only the first is used, and only its
        // first value, so a name with two CN entries shows the first. An absent attribute gives
        // null.
        final RDN[] rdns = name.getRDNs(identifier);
        return rdns.length == 0 ? null : rdns[0].getFirst().getValue().toString();
    }
}
