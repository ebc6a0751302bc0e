/*
 * A Confluence profile action lets the signed-in user upload an X.509 email certificate, checks
 * it, stores it and shows details of the stored one as HTML table rows. doSubmit takes the first
 * uploaded file of the cert-file field and passes its bytes to setEmailCert. setEmailCert either
 * clears the stored value or checks the dates and subject email, then stores the bytes
 * Base64-encoded through Mailer. Each failure maps to its own result name and is kept in
 * lastException for getErrorMessage. getCertDetails reads the stored value back and formats it
 * through buildCertInfo and buildEntry.
 */
package net.brilara.snotify.confluence.gui.action;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;
import com.atlassian.core.AtlassianCoreException;
import com.atlassian.html.encode.HtmlEncoder;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import net.brilara.snotify.confluence.gui.Mailer;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnotifyUserSettingsAction extends AbstractUserProfileAction {

	private static final long serialVersionUID = -5462548019091147432L;

	private static final String ERROR_EMAIL_MISMATCH = "error-email";

	private static final String ERROR_EXPIRED = "error-expired";

	private static final String ERROR_NOTYETVALID = "error-notyetvalid";

	private static final String CERT_FILE_PARAM = "cert-file";

	/**
	 * Extends CertificateException so setEmailCert can declare a single checked type, while
	 * doSubmit can still single it out as an email mismatch.
	 */
	private static final class EmailException extends CertificateException {

		private static final long serialVersionUID = -5262905856665194L;

		private EmailException(String email, String user) {
			super("Email address of certificate (" + email
					+ ") does not match email of user: " + user);
		}

	}

	private static final Logger log = LoggerFactory
			.getLogger(SnotifyUserSettingsAction.class);

	/**
	 * Holds the failure from the last doSubmit on this action instance; it stays null when nothing
	 * has failed.
	 */
	private Exception lastException;

	public String doInput() {
		ConfluenceUser user = getAuthenticatedUser();
		// With no authenticated user, null is returned instead of a result name.
		if (user == null) {
			return null;
		}
		return "input";
	}

	public String doSubmit() {
		ConfluenceUser user = getAuthenticatedUser();
		if (user == null) {
			return null;
		}
		// The cast requires that the form was posted as multipart.
		final MultiPartRequestWrapper requestWrapper = (MultiPartRequestWrapper) ServletActionContext
				.getRequest();
		// Upload errors from the wrapper become action errors, and the generic "error" result is
		// returned before any file is read.
		if (requestWrapper.hasErrors()) {
			final Collection<String> errors = requestWrapper.getErrors();
			for (Iterator<String> i = errors.iterator(); i.hasNext();) {
				addActionError(i.next());
			}
			return "error";
		}
		File certFile = null;
		// Only the first file is used; a missing field or empty array leaves certFile null, which
		// setEmailCert treats as a request to clear.
		File[] files = requestWrapper.getFiles(CERT_FILE_PARAM);
		if (files != null && files.length > 0) {
			certFile = files[0];
		}
		// EmailException, CertificateExpiredException and CertificateNotYetValidException are all
		// subclasses of CertificateException, so Java needs their catches ahead of the general
		// one; each then gets its own result.
		try {
			byte[] cert = (certFile != null ? Files.readAllBytes(certFile
					.toPath()) : null);
			setEmailCert(cert, user);
			return "success";
		} catch (EmailException e) {
			lastException = e;
			log.info("Email address mismatch.", e);
			return ERROR_EMAIL_MISMATCH;
		} catch (CertificateExpiredException e) {
			lastException = e;
			log.info("Certificate expired.", e);
			return ERROR_EXPIRED;
		} catch (CertificateNotYetValidException e) {
			lastException = e;
			log.info("Certificate not yet valid.", e);
			return ERROR_NOTYETVALID;
		} catch (CertificateException e) {
			lastException = e;
			log.info("Certificate parsing failed.", e);
			return "error";
		} catch (IOException e) {
			lastException = e;
			log.info("Certificate upload failed.", e);
			return "error";
		} catch (AtlassianCoreException e) {
			lastException = e;
			log.info("Storing certificate in user preferences failed.", e);
			return "error";
		}
	}

	private void setEmailCert(byte[] cert, ConfluenceUser user)
			throws CertificateException, AtlassianCoreException {
		ConfluenceUserPreferences userPrefs = userAccessor
				.getConfluenceUserPreferences(user);
		// Both null and a zero-byte upload clear the stored certificate instead of failing.
		if (cert == null || cert.length == 0) {
			log.debug("Clearing certificate for user: " + user.getFullName());
			// clear the certificate
			Mailer.storeString(userPrefs.getWrappedPreferences(),
					Mailer.EMAIL_CERT_PROP, null);
		} else {
			// check if email address of certificate matches
			log.debug("Checking certificate for user: " + user.getFullName());
			CertificateFactory fact = CertificateFactory.getInstance(Mailer.X509_FACTORY_KEY);
			X509Certificate certificate = (X509Certificate) fact
					.generateCertificate(new ByteArrayInputStream(cert));
			// Checks the certificate against the current time; the expired and not-yet-valid
			// exceptions propagate to doSubmit.
			certificate.checkValidity();
			JcaX509CertificateHolder certHolder = new JcaX509CertificateHolder(
					certificate);
			String certEmail = getRDNValue(certHolder.getSubject(), BCStyle.E);
			if (certEmail == null
					|| !certEmail.equalsIgnoreCase(user.getEmail())) {
				throw new EmailException(certEmail, user.getFullName());
			}
			log.debug("Setting certificate for user: " + user.getFullName());
			// The uploaded bytes as received are what get encoded, not a re-encoding of the parsed
			// certificate.
			Mailer.storeString(userPrefs.getWrappedPreferences(),
					Mailer.EMAIL_CERT_PROP,
					new String(Base64.encodeBase64(cert)));
		}
	}

	/**
	 * Parses the certificate again without checkValidity, so a stored certificate that has since
	 * expired still renders its details.
	 */
	private String buildCertInfo(byte[] cert) throws CertificateException {
		CertificateFactory fact = CertificateFactory.getInstance(Mailer.X509_FACTORY_KEY);
		X509Certificate certificate = (X509Certificate) fact
				.generateCertificate(new ByteArrayInputStream(cert));
		JcaX509CertificateHolder certHolder = new JcaX509CertificateHolder(
				certificate);
		X500Name issuer = certHolder.getIssuer();
		X500Name subject = certHolder.getSubject();
		StringBuilder builder = new StringBuilder(500);
		buildEntry(builder, getDefaultResourceBundle().getString(
				"snotify-user-settings-item.input.cert.valid"),
				certificate.getNotBefore(), "cert-valid");
		buildEntry(builder, getDefaultResourceBundle().getString(
				"snotify-user-settings-item.input.cert.expires"),
				certificate.getNotAfter(), "cert-expires");
		// String concatenation turns a missing CN or E into the text "null", for example "X
		// (null)", so this row never falls back to N/A.
		buildEntry(builder, getDefaultResourceBundle().getString(
				"snotify-user-settings-item.input.cert.for"),
				getRDNValue(subject, BCStyle.CN) + " ("
						+ getRDNValue(subject, BCStyle.E) + ")", "cert-subject");
		buildEntry(builder, getDefaultResourceBundle().getString(
				"snotify-user-settings-item.input.cert.issuer"),
				getRDNValue(issuer, BCStyle.CN) + " ("
						+ getRDNValue(issuer, BCStyle.E) + ")", "cert-issuer");
		buildEntry(builder, getDefaultResourceBundle().getString(
				"snotify-user-settings-item.input.cert.algorithm"),
				certificate.getSigAlgName(), "cert-algorithm");
		return builder.toString();
	}

	/**
	 * Returns the value of the first attribute of the first RDN carrying this identifier, or null
	 * when the name has none.
	 */
	private String getRDNValue(X500Name name, ASN1ObjectIdentifier identifier) {
		RDN[] rdns = name.getRDNs(identifier);
		if (rdns.length == 0) {
			return null;
		}
		return rdns[0].getFirst().getValue().toString();
	}

	/**
	 * Builds one table row in which id, label and value are all HTML-encoded; a null id drops the
	 * id attribute, and a null value prints N/A.
	 */
	private void buildEntry(StringBuilder builder, String label, Object value,
			String id) {
		builder.append("<tr>");
		if (id == null) {
			builder.append("<th align=\"right\">");
		} else {
			builder.append("<th align=\"right\" id=\"");
			builder.append(HtmlEncoder.encode(id));
			builder.append("\">");
		}
		builder.append(HtmlEncoder.encode(label));
		builder.append(":</th><td>");
		if (value == null) {
			builder.append("N/A");
		} else {
			builder.append(HtmlEncoder.encode(value.toString()));
		}
		builder.append("</td></tr>\n");
	}

	public String getErrorMessage() {
		return (lastException == null ? null : lastException.getMessage());
	}

	/**
	 * Marked HtmlSafe so the template renders the markup built by buildEntry instead of escaping
	 * it again.
	 */
	@HtmlSafe
	public String getCertDetails() {
		// Reads the profile's user from getUser, not the authenticated user that doSubmit uses.
		final ConfluenceUser profileUser = getUser();
		final ConfluenceUserPreferences userPrefs = userAccessor
				.getConfluenceUserPreferences(profileUser);
		String certInfo = null;
		byte[] cert = null;
		try {
			String base64Cert = Mailer.loadString(userPrefs
					.getWrappedPreferences(), Mailer.EMAIL_CERT_PROP);
			if (base64Cert != null && !base64Cert.isEmpty()) {
				cert = Base64
						.decodeBase64(base64Cert.getBytes(Mailer.UTF8_CHARSET));
			}
		} catch (PropertyException e) {
			log.error("Could not load user property "
					+ Mailer.EMAIL_CERT_PROP + " for user "
					+ profileUser.getFullName() + ".", e);
			certInfo = getText("email-security.settings.error",
					new String[] { e.getLocalizedMessage() });
		}
		// There are three outcomes: a load failure leaves its error text, no stored value gives
		// the not-found text, and a decoded value gives either the details or a parse error text.
		if (cert == null && certInfo == null) {
			certInfo = getText("email-security.settings.notfound");
			log.debug("No certificate specified for user: {}", profileUser
					.getFullName());
		} else if (cert != null) {
			try {
				certInfo = buildCertInfo(cert);
				log.debug("Certificate information for user {}: {}",
						profileUser.getFullName(), certInfo);
			} catch (CertificateException e) {
				log.error("Could not load public certificate for user: "
						+ profileUser.getFullName(), e);
				certInfo = getText("email-security.settings.error",
						new String[] { e.getLocalizedMessage() });
			}
		}
		return certInfo;
	}

}
