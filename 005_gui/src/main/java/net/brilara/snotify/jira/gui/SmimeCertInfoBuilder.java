/*
 * Renders an X.509 certificate as a series of localized HTML definition-list entries: type,
 * optional upload time and source, validity dates, subject, issuer and signature algorithm. Build
 * it from a certificate or its encoded bytes, call setI18n before buildHtml, because every label
 * is read through the helper and it is never checked for null, and optionally call setUser to add
 * the upload entries from that user's stored properties. Subject and issuer details are read
 * through BouncyCastle's X500Name view of the certificate, and values that are missing print as
 * "N/A".
 */
package net.brilara.snotify.jira.gui;

import com.atlassian.html.encode.HtmlEncoder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.brilara.thirdparty.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.RDN;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.X500Name;
import net.brilara.thirdparty.org.bouncycastle.asn1.x500.style.BCStyle;
import net.brilara.thirdparty.org.bouncycastle.asn1.x509.GeneralName;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

import org.apache.commons.lang.StringUtils;

public class SmimeCertInfoBuilder {
	private final X509Certificate certificate;
	/**
	 * Optional; when it is null, buildHtml leaves out the upload time and upload source entries.
	 */
	private ApplicationUser user;
	private I18nHelper i18n;
	
	public SmimeCertInfoBuilder(final X509Certificate certificate) {
		super();
		this.certificate = certificate;
		if (certificate == null) {
			throw new IllegalArgumentException("Certificate must not be null.");
		}
	}

	/**
	 * Parses the bytes with the CertificateFactory type named by Mailer.X509_FACTORY_KEY and casts
	 * the result, so input that is not a certificate fails with a CertificateException before the
	 * null check in the other constructor runs.
	 */
	public SmimeCertInfoBuilder(final byte[] certificate) throws CertificateException {
		this((X509Certificate) CertificateFactory.getInstance(Mailer.X509_FACTORY_KEY)
                .generateCertificate(new ByteArrayInputStream(certificate)));
	}
	
	/**
	 * Entries are appended in a fixed order, and each value element gets a stable id such as
	 * "cert-valid" or "key-uploadBy".
	 */
	public String buildHtml() throws CertificateException {
        final X509CertificateHolder certHolder = new JcaX509CertificateHolder(certificate);
        final X500Name issuer = certHolder.getIssuer();
        final X500Name subject = certHolder.getSubject();
        
        final StringBuilder builder = new StringBuilder(500);

        buildHtmlEntry(builder, i18n.getText("info-builder.type"), i18n.getText("info-builder.smime.type"), "type-smime"); //$NON-NLS-1$//$NON-NLS-2$
        
        if (user != null) {
        	// The stored Long is read as epoch milliseconds, and the resulting Date is printed
        	// through its toString, so the format is not localized.
        	final Long timeStamp = PropertiesUtil.getUserProps().getLong(Mailer.EMAIL_SMIME_TIME_STAMP_PROP, user);
        	
        	buildHtmlEntry(builder, i18n.getText("info-builder.uploadTime"), timeStamp == null 
        			? "N/A" : new Date(timeStamp), "key-uploadTime"); //$NON-NLS-1$ //$NON-NLS-2$
        	// The key source name is localized by appending the enum constant name to
        	// "encryption-key-source.", so each constant needs a matching message key.
        	final Mailer.EncryptionKeySource keySource = PropertiesUtil.getUserProps().getEnum(Mailer.EMAIL_SMIME_KEY_SOURCE_PROP, Mailer.EncryptionKeySource.class, user);
        	buildHtmlEntry(builder, i18n.getText("info-builder.uploadBy"), keySource == null 
        			? "N/A" : i18n.getText("encryption-key-source." + keySource.name()), "key-uploadBy"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        buildHtmlEntry(builder, i18n.getText("info-builder.smime.cert.valid"), certificate.getNotBefore(), "cert-valid"); //$NON-NLS-1$ //$NON-NLS-2$
        buildHtmlEntry(builder, i18n.getText("info-builder.smime.cert.expires"), certificate.getNotAfter(), "cert-expires"); //$NON-NLS-1$ //$NON-NLS-2$
        buildHtmlEntry(builder, i18n.getText("info-builder.smime.cert.for"), getRDNValue(subject, BCStyle.CN) //$NON-NLS-1$
                + " (" + getSubjectEmails(subject) + ")", "cert-subject"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        buildHtmlEntry(builder, i18n.getText("info-builder.smime.cert.issuer"), getRDNValue(issuer, BCStyle.CN) //$NON-NLS-1$ 
                + " (" + getIssuerEmail(issuer) + ")", "cert-issuer"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        buildHtmlEntry(builder, i18n.getText("info-builder.smime.cert.algorithm"), certificate.getSigAlgName(), "cert-algorithm"); //$NON-NLS-1$ //$NON-NLS-2$

        return builder.toString();
	}

	private String getIssuerEmail(final X500Name issuer) {
		final String email = getRDNValue(issuer, BCStyle.E);
		if (email != null) {
			return email;
		}
		else {
			return "N/A"; //$NON-NLS-1$
		}
	}

	/**
	 * The DN email comes first, followed by every rfc822Name alternative name in certificate
	 * order; the LinkedHashSet drops repeats, so E=a@x plus SANs a@x and b@x gives "a@x, b@x".
	 */
	private String getSubjectEmails(final X500Name subject) throws CertificateParsingException {
		final Set<String> emails = new LinkedHashSet<>(); // keep ordering
        final String email = getRDNValue(subject, BCStyle.E);
        if (email != null) {
            emails.add(email);
        }
        final Collection<List<?>> names = certificate.getSubjectAlternativeNames();
        if (names != null) {
	        for (final List<?> item : names) {
	            // Each alternative-name entry is a two-element list holding the Integer name type
	            // followed by the name value.
	            final int type = (Integer) item.get(0);
	            final Object value = item.get(1);
	            if (type == GeneralName.rfc822Name && value != null) {
	                emails.add(value.toString());
	            }
	        }
        }
        
        if (emails.isEmpty()) {
        	return "N/A"; //$NON-NLS-1$
        }
        else {
        	return StringUtils.join(emails, ", "); //$NON-NLS-1$
        }
	}
	
    /**
     * Returns only the first attribute of the first RDN of the requested type; later values are
     * ignored, and null means no RDN of that type exists.
     */
    private String getRDNValue(final X500Name name, final ASN1ObjectIdentifier identifier) {
        final RDN[] rdns = name.getRDNs(identifier);
        if (rdns.length == 0) {
            return null;
        }
        return rdns[0].getFirst().getValue().toString();
    }
    
    /**
     * Each entry is its own dl element; the label, id and value are HTML-encoded, and a null value
     * prints as "N/A".
     */
    private void buildHtmlEntry(final StringBuilder builder, final String label, final Object value, final String id) {
    	builder.append("<dl>"); //$NON-NLS-1$
    	
    	builder.append("<dt>"); //$NON-NLS-1$
    	builder.append(HtmlEncoder.encode(label));
    	builder.append(":</dt>"); //$NON-NLS-1$
    	
    	if (id == null) {
    		builder.append("<dd>"); //$NON-NLS-1$
    	}
    	else {
    		builder.append("<dd id=\""); //$NON-NLS-1$
    		builder.append(HtmlEncoder.encode(id));
    		builder.append("\">"); //$NON-NLS-1$
    	}
    	
    	if (value == null)  {
        	builder.append("N/A"); //$NON-NLS-1$
    	}
    	else {
        	builder.append(HtmlEncoder.encode(value.toString()));
    	}
    	
    	builder.append("</dd>"); //$NON-NLS-1$
    	
    	builder.append("</dl>"); //$NON-NLS-1$
    }

	public ApplicationUser getUser() {
		return user;
	}

	public void setUser(ApplicationUser user) {
		this.user = user;
	}

	public I18nHelper getI18n() {
		return i18n;
	}

	public void setI18n(I18nHelper i18n) {
		this.i18n = i18n;
	}
}
