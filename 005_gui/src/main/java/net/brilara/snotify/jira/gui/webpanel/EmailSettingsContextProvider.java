/*
 * Builds the template context for a user-profile panel that shows a user's stored S/MIME
 * certificate and PGP public key. getContextMap copies the incoming context, then adds the S/MIME
 * and PGP entries as the app-wide encryption-type priority allows. Each section reads the profile
 * user's stored bytes, turns them into HTML through the matching info builder, and falls back to a
 * localized "not found" or error text. A flag from isEditAllowed, stored under the edit_hidden
 * key, ties editing to the viewer being the profile owner and to the overwrite settings.
 */
package net.brilara.snotify.jira.gui.webpanel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import net.brilara.snotify.jira.gui.Mailer;
import net.brilara.snotify.jira.gui.Mailer.EncryptionTypePriorityOption;
import net.brilara.snotify.jira.gui.PgpKeyInfoBuilder;
import net.brilara.snotify.jira.gui.PropertiesUtil;
import net.brilara.snotify.jira.gui.SmimeCertInfoBuilder;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailSettingsContextProvider implements ContextProvider {

	private static final String EMAIL_CERT_CONTEXT = "cert";
	private static final String EMAIL_CERT_INFO_CONTEXT = "cert_info_html";
	private static final String EMAIL_KEY_CONTEXT = "key";
	private static final String EMAIL_KEY_INFO_CONTEXT = "key_info_html";
	private static final String EDIT_HIDDEN_CONTEXT = "edit_hidden";

	private static final Logger log = LoggerFactory.getLogger(EmailSettingsContextProvider.class);

	@Override
	public void init(Map<String, String> params) throws PluginParseException {
	}

	@Override
	public Map<String, Object> getContextMap(Map<String, Object> context) {
		ApplicationUser currentUser = (ApplicationUser) context.get("currentUser");
		ApplicationUser profileUser = (ApplicationUser) context.get("profileUser");
		I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(currentUser);
		EncryptionTypePriorityOption typePriority = PropertiesUtil.getAppProps()
				.getEnum(Mailer.ENCRYPTION_TYPE_PRIORITY_PROP, EncryptionTypePriorityOption.class);

		// The copy keeps the incoming context intact, and the added keys override any entries of
		// the same name.
		Map<String, Object> contextMap = new HashMap<>(context);
		if (typePriority != EncryptionTypePriorityOption.PGP_ONLY) {
			contextMap.putAll(getSmimeCertContext(profileUser, i18n));
		}
		if (typePriority != EncryptionTypePriorityOption.SMIME_ONLY) {
			contextMap.putAll(getPgpCertContext(profileUser, i18n));
		}
		contextMap.put(EDIT_HIDDEN_CONTEXT, isEditAllowed(profileUser, currentUser, typePriority));
		return contextMap;
	}

	/**
	 * Editing needs the viewer and the profile owner to be the same user, compared by key. Both
	 * overwrite settings default to true when they are unset.
	 */
	private boolean isEditAllowed(ApplicationUser profileUser, ApplicationUser currentUser,
			EncryptionTypePriorityOption typePriority) {
		boolean allowed = currentUser.getKey().equals(profileUser.getKey());
		if (allowed) {
			if (typePriority == EncryptionTypePriorityOption.PGP_ONLY) {
				allowed = PropertiesUtil.getAppProps().getBoolean(Mailer.ALLOW_PGP_PUBLIC_KEY_OVERWRITE_PROP,
						true);
			} else if (typePriority == EncryptionTypePriorityOption.SMIME_ONLY) {
				allowed = PropertiesUtil.getAppProps().getBoolean(Mailer.ALLOW_SMIME_CERTIFICATE_OVERWRITE_PROP,
						true);
			} else {
				boolean smime = PropertiesUtil.getAppProps()
						.getBoolean(Mailer.ALLOW_SMIME_CERTIFICATE_OVERWRITE_PROP, true);
				boolean pgp = PropertiesUtil.getAppProps().getBoolean(Mailer.ALLOW_PGP_PUBLIC_KEY_OVERWRITE_PROP,
						true);
				// In mixed mode one permitted type is enough, so S/MIME overwrite false with PGP
				// overwrite true still yields true.
				allowed = smime || pgp;
			}
		}
		return allowed;
	}

	/**
	 * The returned map always holds both keys. The cert value stays null when nothing is stored,
	 * so the template can tell a missing certificate apart.
	 */
	private Map<String, Object> getSmimeCertContext(final ApplicationUser user, final I18nHelper i18n) {
		String displayName = user.getDisplayName();
		String certInfo = null;
		byte[] cert = PropertiesUtil.getUserProps().getBytes(Mailer.EMAIL_SMIME_CERT_PROP, user);
		if (cert == null) {
			certInfo = i18n.getText("email-security.settings.smime.notfound");
			log.debug("No certificate specified for user: {}", displayName);
		} else {
			try {
				certInfo = buildCertInfo(cert, i18n, user);
				log.debug("Certificate information for user {}: {}", displayName, certInfo);
			} catch (CertificateException e) {
				log.warn("Could not load public certificate for user: " + displayName, e);
				// A certificate that cannot be parsed is shown as a localized error with the
				// exception message, so the panel still renders.
				certInfo = i18n.getText("email-security.settings.smime.error", e.getLocalizedMessage());
			}
		}

		Map<String, Object> contextMap = new HashMap<>();
		contextMap.put(EMAIL_CERT_CONTEXT, cert);
		contextMap.put(EMAIL_CERT_INFO_CONTEXT, certInfo);
		return contextMap;
	}

	private Map<String, Object> getPgpCertContext(final ApplicationUser user, final I18nHelper i18n) {
		String displayName = user.getDisplayName();
		String keyInfo = null;
		byte[] key = PropertiesUtil.getUserProps().getBytes(Mailer.EMAIL_PGP_KEY_PROP, user);
		Long keyId = PropertiesUtil.getUserProps().getLong(Mailer.EMAIL_PGP_KEY_ID_PROP, user);
		// The key bytes and the key id are needed together, and either one missing counts as no
		// key. This check also makes the later unboxing of keyId to long safe.
		if (keyId == null || key == null) {
			keyInfo = i18n.getText("email-security.settings.pgp.notfound");
			log.debug("No public key specified for user: {}", displayName);
		} else {
			try {
				keyInfo = buildKeyInfo(key, keyId, i18n, user);
				log.debug("Key information for user {}: {}", displayName, keyInfo);
			} catch (IOException | PGPException e) {
				log.warn("Could not load PGP key for user: " + displayName, e);
				keyInfo = i18n.getText("email-security.settings.pgp.error", e.getLocalizedMessage());
			}
		}

		Map<String, Object> contextMap = new HashMap<>();
		contextMap.put(EMAIL_KEY_CONTEXT, key);
		contextMap.put(EMAIL_KEY_INFO_CONTEXT, keyInfo);
		return contextMap;
	}

	private String buildCertInfo(byte[] cert, I18nHelper i18n, ApplicationUser user) throws CertificateException {
		final SmimeCertInfoBuilder builder = new SmimeCertInfoBuilder(cert);
		builder.setI18n(i18n);
		builder.setUser(user);
		return builder.buildHtml();
	}

	/**
	 * The builder needs the i18n helper and user set before buildHtml is called. Parse failures
	 * are passed up to the caller as IOException or PGPException.
	 */
	private String buildKeyInfo(byte[] key, long keyId, I18nHelper i18n, ApplicationUser user)
			throws IOException, PGPException {
		final PgpKeyInfoBuilder builder = new PgpKeyInfoBuilder(key, keyId);
		builder.setI18n(i18n);
		builder.setUser(user);
		return builder.buildHtml();
	}
}
