/*
 * Serves a Bitbucket user settings page where a signed-in user uploads or removes their own S/MIME
 * certificate or PGP public key, and exposes getters the page template calls for stored key
 * details and for which tab and upload forms to show. A POST is parsed as multipart, gathered into
 * a Data holder with the response, template data and uploaded file, then dispatched by which
 * button parameter is present once the XSRF token matches. Uploads are parsed and validated before
 * any user property is written, and each delete nulls the same property set its upload writes. App
 * properties decide whether uploads and deletes are allowed, and lite mode enables both kinds.
 */
package net.brilara.snotify.bitbucket.gui.servlet;

import com.atlassian.bitbucket.ui.PluginFormFragmentsFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyPurpose;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.gui.key.info.PgpPublicKeyInfoBuilder;
import net.brilara.snotify.atlassian.gui.key.info.SmimeCertInfoBuilder;
import net.brilara.snotify.bitbucket.common.BitbucketUser;
import net.brilara.snotify.bitbucket.gui.key.info.HtmlKeyValueStyle;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKey;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

public class UserSettingsServlet extends SnotifyServlet {
	private static final long serialVersionUID = 2341674233863577455L;
	/**
	 * Key in the template data naming the crypto tab to open; handlers set it to SMIME or PGP only
	 * once their permission checks pass.
	 */
	private static final String DISPLAYED_TAB_KEY = "displayedTab";
	/**
	 * Dispatch tests only whether each button parameter is present, never its value.
	 */
	private static final String SUBMIT_SMIME_BUTTON_PARAM = "Submit-SMIME";
	private static final String DELETE_SMIME_BUTTON_PARAM = "Delete-SMIME";
	private static final String SUBMIT_PGP_BUTTON_PARAM = "Submit-PGP";
	private static final String DELETE_PGP_BUTTON_PARAM = "Delete-PGP";
	/**
	 * Multipart field holding the uploaded certificate or key file.
	 */
	private static final String FILE_PARAM = "file";

	@Inject
	@ComponentImport
	private PluginFormFragmentsFactory factory;
	/**
	 * Per-user store for the certificate or key bytes, PGP key ID, upload time stamp and key
	 * source.
	 */
	@Inject
	private ISnotifyUserProperties userProps;

	/**
	 * Subclass of CertificateException, so submitSmime must catch it before its general
	 * CertificateException clause; the message lists the certificate's addresses and the user's
	 * display name.
	 */
	private final static class EmailException extends CertificateException {
		private static final long serialVersionUID = 7315360494368546346L;

		private EmailException(final String email, final String user) {
			super("Email address(es) of certificate (" + email + ") do not match email of user: " + user);
		}
	}

	/**
	 * Per-request holder passed between the handlers; doPost fills resp, req, renderData and file
	 * in that order before dispatching.
	 */
	private final static class Data {
		public MultipartHttpServletRequest req;
		public HttpServletResponse resp;
		public Map<String, Object> renderData;
		public MultipartFile file;
	}

	public UserSettingsServlet() {
		super("user-settings");
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// Checked before the body is parsed, so an unauthenticated request gets 401 with no
		// multipart work done.
		if (!isAuthenticated()) {
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		final Data data = new Data();
		data.resp = resp;

		// Declared outside the try so the finally block can reach them; cleanup runs only if
		// resolution produced a request, which releases the resolver's temporary storage of
		// uploaded files.
		CommonsMultipartResolver resolver = null;
		MultipartHttpServletRequest multiReq = null;
		try {
			resolver = new CommonsMultipartResolver(req.getServletContext());
			multiReq = resolver.resolveMultipart(req);
			data.req = multiReq;
			// The template data is built once here and shared by every handler, which add the tab
			// and error entries to it.
			data.renderData = createRendererData(data.req);
			// Null when the request has no file part; the submit handlers treat that the same as
			// an empty file.
			data.file = data.req.getFile(FILE_PARAM);
			dispatchPost(data);
		} finally {
			if (resolver != null && multiReq != null)
				resolver.cleanupMultipart(multiReq);
		}
	}

	/**
	 * The XSRF check comes first; buttons are then tested in a fixed order, so a request carrying
	 * both Submit-SMIME and Delete-PGP runs only submitSmime, and one carrying none gets 400.
	 */
	private void dispatchPost(final Data data) throws IOException, ServletException {
		if (!hasMatchingXsrfToken(data.req))
			xsrfError(data);
		else if (data.req.getParameter(SUBMIT_SMIME_BUTTON_PARAM) != null)
			submitSmime(data);
		else if (data.req.getParameter(DELETE_SMIME_BUTTON_PARAM) != null)
			deleteSmime(data);
		else if (data.req.getParameter(SUBMIT_PGP_BUTTON_PARAM) != null)
			submitPgp(data);
		else if (data.req.getParameter(DELETE_PGP_BUTTON_PARAM) != null)
			deletePgp(data);
		else
			data.resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
	}

	private void xsrfError(final Data data) throws RenderingException, IOException {
		renderXsrfError(data.req, data.resp);
	}

	/**
	 * A missing or empty file is reported before the permission check; a denied upload logs a
	 * warning and re-renders the form with nothing stored.
	 */
	private void submitSmime(final Data data) throws IOException, ServletException {
		if (data.file == null || data.file.getSize() == 0) {
			renderError(data.resp, "nofile", data.renderData);
			return;
		} else if (!isAllowSmimeUpload()) {
			getLog().warn("Uploading of custom S/MIME certificate is not allowed. User: {}", getUser());
			renderInput(data.resp, data.renderData);
			return;
		}

		data.renderData.put(DISPLAYED_TAB_KEY, ECryptographyType.SMIME);
		try {
			setEmailCert(data.file.getBytes(), getUser());
			renderInput(data.resp, data.renderData);
		} catch (final EmailException e) {
			getLog().info("Email address mismatch.", e);
			data.renderData.put(ERROR_MSG_KEY, htmlMessage(e));
			renderError(data.resp, "email", data.renderData);
		} catch (final KeyException e) {
			getLog().info("Certificate not useable for encryption.", e);
			data.renderData.put(ERROR_MSG_KEY, htmlMessage(e));
			renderError(data.resp, "encryption", data.renderData);
		} catch (final CertificateExpiredException e) {
			getLog().info("Certificate expired.", e);
			data.renderData.put(ERROR_MSG_KEY, htmlMessage(e));
			renderError(data.resp, "expired", data.renderData);
		} catch (final CertificateNotYetValidException e) {
			getLog().info("Certificate not yet valid.", e);
			data.renderData.put(ERROR_MSG_KEY, htmlMessage(e));
			renderError(data.resp, "notyetvalid", data.renderData);
		} catch (CertificateException | IOException e) {
			getLog().info("Certificate parsing failed.", e);
			data.renderData.put(ERROR_MSG_KEY, htmlMessage(e));
			renderError(data.resp, "smime", data.renderData);
		} catch (Exception e) {
			if (e instanceof ServletException)
				throw e;
			throw new ServletException(e.getMessage(), e);
		}
	}

	private void submitPgp(final Data data) throws IOException, ServletException {
		if (data.file == null || data.file.getSize() == 0) {
			renderError(data.resp, "nofile", data.renderData);
			return;
		} else if (!isAllowPgpUpload()) {
			getLog().warn("Uploading of custom PGP key is not allowed. User: {}", getUser());
			renderInput(data.resp, data.renderData);
			return;
		}

		data.renderData.put(DISPLAYED_TAB_KEY, ECryptographyType.PGP);
		try {
			setEmailPgpKey(data.file.getBytes(), getUser());
			renderInput(data.resp, data.renderData);
		} catch (PGPException | IOException e) {
			getLog().info("Key parsing failed.", e);
			data.renderData.put(ERROR_MSG_KEY, htmlMessage(e));
			renderError(data.resp, "pgp", data.renderData);
		} catch (final KeyException e) {
			getLog().info("No valid key found.", e);
			data.renderData.put(ERROR_MSG_KEY, htmlMessage(e));
			renderError(data.resp, "keynotfound", data.renderData);
		} catch (Exception e) {
			if (e instanceof ServletException)
				throw e;
			throw new ServletException(e.getMessage(), e);
		}
	}

	/**
	 * Messages are escaped because they go into HTML; a message holding an address in angle
	 * brackets would otherwise be read as markup.
	 */
	private static String htmlMessage(final Exception e) {
		return StringEscapeUtils.escapeHtml4(e.getMessage());
	}

	/**
	 * Takes no file, but follows the same permission rule as the upload.
	 */
	private void deleteSmime(final Data data) throws IOException {
		if (!isAllowSmimeUpload()) {
			getLog().warn("Deleting of custom S/MIME certificate is not allowed. User: {}", getUser());
			renderInput(data.resp, data.renderData);
			return;
		}

		data.renderData.put(DISPLAYED_TAB_KEY, ECryptographyType.SMIME);
		clearEmailCert(getUser());
		renderInput(data.resp, data.renderData);
	}

	private void deletePgp(final Data data) throws IOException {
		if (!isAllowPgpUpload()) {
			getLog().warn("Deleting of custom PGP key is not allowed. User: {}", getUser());
			renderInput(data.resp, data.renderData);
			return;
		}

		data.renderData.put(DISPLAYED_TAB_KEY, ECryptographyType.PGP);
		clearEmailPgpKey(getUser());
		renderInput(data.resp, data.renderData);
	}

	/**
	 * All three S/MIME properties are nulled together so no time stamp or source is left behind
	 * without a certificate.
	 */
	private void clearEmailCert(final BitbucketUser user) {
		getLog().debug("Clearing certificate for user: " + user.getDisplayName());
		userProps.setBytes(EProperty.EMAIL_SMIME_CERT, null, user);
		userProps.setLong(EProperty.EMAIL_SMIME_TIME_STAMP, null, user);
		userProps.setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, null, user);
	}

	/**
	 * Validation runs before any write, so a rejected certificate leaves the stored properties
	 * unchanged; on success the raw uploaded bytes are stored with the current time and source
	 * USER.
	 */
	private void setEmailCert(final byte[] cert, final BitbucketUser user) throws CertificateException, KeyException {
		getLog().debug("Checking certificate for user: " + user.getDisplayName());
		checkSmimeCert(cert, user);

		getLog().info("Setting certificate for user: " + user.getDisplayName());
		userProps.setBytes(EProperty.EMAIL_SMIME_CERT, cert, user);
		userProps.setLong(EProperty.EMAIL_SMIME_TIME_STAMP, System.currentTimeMillis(), user);
		userProps.setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.USER, user);
	}

	private void checkSmimeCert(final byte[] cert, final BitbucketUser user) throws CertificateException, KeyException {
		final CertificateFactory fact = CertificateFactory.getInstance("X.509");

		final X509Certificate certificate = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(cert));
		certificate.checkValidity();

		final String certEmail = StringUtils.join(SmimeUtil.getEmails(certificate), ", ").toLowerCase();
		if (!certEmail.contains(user.getEmail().toLowerCase()))
			throw new EmailException(certEmail, user.getDisplayName());
		if (!SmimeUtil.isCertForPurpose(certificate, EKeyPurpose.ENCRYPTION))
			throw new InvalidKeyException("Certificate is not useable for encryption.");
	}

	/**
	 * Also nulls the stored key ID, which getPgpDetails needs to show any key.
	 */
	private void clearEmailPgpKey(final BitbucketUser user) {
		getLog().info("Clearing PGP key for user: {}", user.getDisplayName());
		userProps.setBytes(EProperty.EMAIL_PGP_KEY, null, user);
		userProps.setLong(EProperty.EMAIL_PGP_KEY_ID, null, user);
		userProps.setLong(EProperty.EMAIL_PGP_TIME_STAMP, null, user);
		userProps.setEnum(EProperty.EMAIL_PGP_KEY_SOURCE, null, user);
	}

	/**
	 * The upload may contain several key rings; the lowercased user address picks one, and
	 * PgpEncryptionKey picks the encryption key within it. A missing ring or key throws
	 * KeyException before anything is stored. The whole uploaded blob is kept, along with the
	 * chosen key's ID so it can be found again later.
	 */
	private void setEmailPgpKey(final byte[] key, final BitbucketUser user) throws IOException, PGPException, KeyException {
		getLog().debug("Checking PGP key for user: {}", user.getDisplayName());
		final String userEmailAddress = user.getEmail().toLowerCase();
		final PGPPublicKeyRingCollection keyRings = PgpUtil.loadPublicKeys(new ByteArrayInputStream(key));
		final PGPPublicKeyRing keyRing = PgpUtil.getKeysForEmail(keyRings, userEmailAddress);
		if (keyRing == null)
			throw new KeyException("Could not find a key ring for email address: " + userEmailAddress);
		final PgpEncryptionKey usedKey = new PgpEncryptionKey(keyRing, userEmailAddress);
		final PGPPublicKey encKey = usedKey.getKey();
		if (encKey == null)
			throw new KeyException("Could not find a valid encryption key.");

		getLog().info("Setting PGP key for user: {}", user.getDisplayName());
		userProps.setBytes(EProperty.EMAIL_PGP_KEY, key, user);
		userProps.setLong(EProperty.EMAIL_PGP_KEY_ID, encKey.getKeyID(), user);
		userProps.setLong(EProperty.EMAIL_PGP_TIME_STAMP, System.currentTimeMillis(), user);
		userProps.setEnum(EProperty.EMAIL_PGP_KEY_SOURCE, EKeySource.USER, user);
	}

	/**
	 * Renders the certificate description as HTML key/value text using the localized texts and the
	 * user's stored properties.
	 */
	private String buildCertInfo(final byte[] cert, final BitbucketUser user) throws CertificateException {
		final SmimeCertInfoBuilder builder = new SmimeCertInfoBuilder(cert, getI18n());
		builder.setUser(user);
		builder.setUserProps(userProps);
		return builder.build(new HtmlKeyValueStyle());
	}

	/**
	 * Same as buildCertInfo for a PGP key; keyId selects which key in the stored blob to describe.
	 */
	private String buildKeyInfo(final byte[] key, final long keyId, final BitbucketUser user) throws IOException, PGPException {
		final PgpPublicKeyInfoBuilder builder = new PgpPublicKeyInfoBuilder(key, keyId, getI18n());
		builder.setUser(user);
		builder.setUserProps(userProps);
		return builder.build(new HtmlKeyValueStyle());
	}

	/**
	 * The return value is marked HTML-safe, so the template does not escape it; any exception text
	 * is escaped here. In lite mode only a certificate with source USER is shown, and otherwise
	 * any stored certificate is shown. When none is available, the "not found" text is returned.
	 */
	@HtmlSafe
	public String getCertDetails() {
		final byte[] cert;
		if (getAppProps().getBoolean(EProperty.LITE_MODE) && userProps.getEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.class, getUser()) != EKeySource.USER)
			cert = null;
		else
			cert = userProps.getBytes(EProperty.EMAIL_SMIME_CERT, getUser());
		String info = null;
		if (cert == null) {
			info = getI18n().getText("snotify-user-settings-webwork.input.smime.notfound");
			getLog().debug("No S/MIME certificate specified for user: {}", getUser().getDisplayName());
		} else {
			try {
				info = buildCertInfo(cert, getUser());
				getLog().debug("Certificate information for user {}: {}", getUser().getDisplayName(), info);
			} catch (final CertificateException e) {
				getLog().warn("Could not load S/MIME certificate for user: " + getUser().getDisplayName(), e);
				info = getI18n().getText("snotify-user-settings-webwork.input.smime.error", StringEscapeUtils.escapeHtml4(e.getLocalizedMessage()));
			}
		}
		return info;
	}

	@HtmlSafe
	public String getPgpDetails() {
		// Both the key bytes and the key ID must be present, otherwise the "not found" text is
		// returned; the lite-mode and escaping rules match getCertDetails.
		final byte[] key;
		final Long keyId;
		if (getAppProps().getBoolean(EProperty.LITE_MODE) && userProps.getEnum(EProperty.EMAIL_PGP_KEY_SOURCE, EKeySource.class, getUser()) != EKeySource.USER) {
			key = null;
			keyId = null;
		} else {
			key = userProps.getBytes(EProperty.EMAIL_PGP_KEY, getUser());
			keyId = userProps.getLong(EProperty.EMAIL_PGP_KEY_ID, getUser());
		}
		String info = null;
		if (key == null || keyId == null) {
			info = getI18n().getText("snotify-user-settings-webwork.input.pgp.notfound");
			getLog().debug("No PGP key specified for user: {}", getUser().getDisplayName());
		} else {
			try {
				info = buildKeyInfo(key, keyId, getUser());
				getLog().debug("Key information for user {}: {}", getUser().getDisplayName(), info);
			} catch (IOException | PGPException e) {
				getLog().warn("Could not load PGP key for user: " + getUser().getDisplayName(), e);
				info = getI18n().getText("snotify-user-settings-webwork.input.pgp.error", StringEscapeUtils.escapeHtml4(e.getLocalizedMessage()));
			}
		}
		return info;
	}

	/**
	 * The user may choose between the two types only under a *_PREFERRED priority; an unrecognized
	 * value logs a warning and allows the choice.
	 */
	public boolean isChoiceEnabled() {
		switch (getTypePriority()) {
			case SMIME_PREFERRED:
			case PGP_PREFERRED:
				return true;

			case SMIME_ONLY:
			case PGP_ONLY:
				return false;

			default:
				getLog().warn("Unknwon value for 'Encryption Type Priority' found. Value found was '" + getTypePriority() + "'. It is not yet implemented,");
				return true;
		}
	}

	/**
	 * An explicit type decides at once; null falls back to the priority. Under SMIME_PREFERRED
	 * with only PGP uploads allowed this returns false, and under PGP_PREFERRED with only S/MIME
	 * uploads allowed it returns true.
	 */
	public boolean isSmimeSelected(final ECryptographyType cryptoType) {
		if (cryptoType == ECryptographyType.SMIME)
			return true;
		else if (cryptoType == ECryptographyType.PGP)
			return false;

		switch (getTypePriority()) {
			case SMIME_PREFERRED:
				return isAllowSmimeUpload() || !isAllowPgpUpload();

			case PGP_PREFERRED:
				return isAllowSmimeUpload() && !isAllowPgpUpload();

			case SMIME_ONLY:
				return true;

			case PGP_ONLY:
				return false;

			default:
				getLog().warn("Unknwon value for 'Encryption Type Priority' found. Value found was '" + getTypePriority() + "'. It is not yet implemented,");
				return true;
		}
	}

	/**
	 * Mirror of isSmimeSelected, except an unrecognized priority yields false here and true there,
	 * so S/MIME is then the default.
	 */
	public boolean isPgpSelected(final ECryptographyType cryptoType) {
		if (cryptoType == ECryptographyType.PGP)
			return true;
		else if (cryptoType == ECryptographyType.SMIME)
			return false;

		switch (getTypePriority()) {
			case SMIME_PREFERRED:
				return isAllowPgpUpload() && !isAllowSmimeUpload();

			case PGP_PREFERRED:
				return isAllowPgpUpload() || !isAllowSmimeUpload();

			case SMIME_ONLY:
				return false;

			case PGP_ONLY:
				return true;

			default:
				getLog().warn("Unknwon value for 'Encryption Type Priority' found. Value found was '" + getTypePriority() + "'. It is not yet implemented,");
				return false;
		}
	}

	/**
	 * Requires the admin permission plus either a free choice or S/MIME as the default; under
	 * PGP_ONLY, isChoiceEnabled and isSmimeSelected(null) are both false, so this returns false.
	 */
	public boolean isSmimeUploadAllowed() {
		return isAllowSmimeUpload() && (isChoiceEnabled() || isSmimeSelected(null));
	}

	public boolean isPgpUploadAllowed() {
		return isAllowPgpUpload() && (isChoiceEnabled() || isPgpSelected(null));
	}

	/**
	 * True when some upload is allowed and more than one user shares the current user's email
	 * address.
	 */
	public boolean showMultipleUsersError() {
		return (isAllowSmimeUpload() || isAllowPgpUpload()) && BitbucketUser.lookupUsers(getUser().getEmail()).size() > 1;
	}

	private EEncryptionTypePriority getTypePriority() {
		return getAppProps().getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class);
	}

	/**
	 * Lite mode enables S/MIME upload and delete even when the overwrite setting is off;
	 * isAllowPgpUpload follows the same rule for PGP.
	 */
	private boolean isAllowSmimeUpload() {
		return getAppProps().getBoolean(EProperty.ALLOW_SMIME_CERTIFICATE_OVERWRITE) || getAppProps().getBoolean(EProperty.LITE_MODE);
	}

	private boolean isAllowPgpUpload() {
		return getAppProps().getBoolean(EProperty.ALLOW_PGP_PUBLIC_KEY_OVERWRITE) || getAppProps().getBoolean(EProperty.LITE_MODE);
	}

}
