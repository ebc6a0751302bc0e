package net.brilara.snotify.bitbucket.gui.servlet;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.component.ComponentLocator;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.loader.pgp.PgpGlobalDirectoryLoader;
import net.brilara.cryptography.key.loader.pgp.PgpKeyServerLoader;
import net.brilara.cryptography.key.loader.smime.SmimeLdapLoader;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.common.KeySourceComperator;
import net.brilara.snotify.atlassian.common.connector.AtlassianLdapConnector;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.gui.keysource.verification.EVerificationStatusType;
import net.brilara.snotify.atlassian.gui.keysource.verification.IKeySourceVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.UserKeySourceVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.VerificationStatus;
import net.brilara.snotify.atlassian.gui.keysource.verification.VerificationStatusDisplay;
import net.brilara.snotify.atlassian.gui.keysource.verification.pgp.PgpGlobalDirectoryVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.pgp.PgpKeyBoxVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.pgp.PgpKeyServerVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.pgp.PgpPublicKeyStoreVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.smime.SmimeKeyStoreVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.smime.SmimeLdapVerification;
import net.brilara.snotify.atlassian.gui.keysource.verification.smime.SmimeP7bVerification;
import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandlerProvider;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.CheckBoxHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.InputHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.RadioHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.provider.BaseValueHandlerProvider;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.provider.ExternalLdapHandlerProvider;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.provider.ValueHandlerContainer;
import net.brilara.snotify.bitbucket.common.BitbucketUser;
import net.brilara.snotify.bitbucket.common.SnotifyUserProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for displaying the user key settings form servlet.
 */
public class UserKeyStoreSettingsServlet extends AdminSettingsServlet {

	/** Serial version UID */
	private static final long serialVersionUID = 1759074362621562478L;

	/** Setting for the URL or path of the S/MIME public key store. */
	private static final String SMIME_PUBLIC_KEYSTORE_LOCATION_ID = "smimePublicKeystoreLocation";

	/** Setting for the type of the S/MIME public key store. */
	private static final String SMIME_PUBLIC_KEYSTORE_TYPE_ID = "smimePublicKeystoreType";

	/** Setting for the URL or path of the PGP public key store. */
	private static final String PGP_PUBLIC_KEYSTORE_LOCATION_ID = "pgpPublicKeystoreLocation";

	/** Setting for the type of the PGP public key store. */
	private static final String PGP_PUBLIC_KEYSTORE_TYPE_ID = "pgpPublicKeystoreType";

	/** Setting for the URL of the PGP key server for accessing public keys. */
	private static final String PGP_PUBLIC_KEYSERVER_LOCATION_ID = "pgpPublicKeyserverLocation";

	/** Setting to allow public PGP key overwriting by users. */
	private static final String ALLOW_PGP_PUBLIC_KEY_OVERWRITE_ID = "allowPublicPgpKeyOverwrite";

	/** Setting to allow S/MIME public certificate overwriting by users. */
	private static final String ALLOW_SMIME_CERTIFICATE_OVERWRITE_ID = "allowPublicSmimeCertOverwrite";

	/** Setting to allow S/MIME public certificate fetching from user directory. */
	private static final String USE_SMIME_PUBLIC_USER_DIRECTORY_ID = "smimePublicUserDirectory";

	/** Parameter for providing the email address to the verification. */
	private static final String VERIFICATION_EMAIL_PARAM = "verificationEmail";

	/** Parameter for active/currently displayed tab in the settings GUI. */
	private static final String ACTIVE_TAB_PARAM = "activeTab";

	/** Parameter for triggering the GUI verification of the values. */
	private static final String VERIFY_BUTTON_PARAM = "Verify settings";

	/** Parameter for triggering the clearing of the key cache. */
	private static final String CLEAR_CACHE_BUTTON_PARAM = "Clear-Cache";

	/** Parameter for triggering the storing of the values. */
	private static final String SUBMIT_BUTTON_PARAM = "Update";

	/** Key name of the email address which was used for the verification. */
	private static final String VERIFICATION_EMAIL_KEY = "verificationEmail";

	/** Key name of the tab which is currently displayed. */
	private static final String DISPLAYED_TAB_KEY = "displayedTab";

	/** Key name of the verification message which may be provided. */
	private static final String VERIFY_MESSAGE_KEY = "verifyMessageHtml";

	/** Key name which defines that the key cache should be expired/cleared. */
	private static final String EXPIRE_KEYS_KEY = "expireKeys";

	/** Key name for the LDAP configuration provider. */
	private static final String LDAP_PROVIDER_KEY = "ldapProvider";

	/**
	 * Constructor.
	 */
	public UserKeyStoreSettingsServlet() {
		super("user-key-store-settings");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		webSudoProceed(() -> {
			Map<String, Object> renderData = createRendererData(req);

			ValueHandlerContainer container = createValueHandlerProvider();
			// GET shows the stored values. POST, below, shows what was submitted.
			container.read(); // Reads in persisted properties
			renderData.put(VALUE_HANDLER_PROVIDER_KEY, container);

			ExternalLdapHandlerProvider ldapProvider = createLdapProvider();
			ldapProvider.read(); // Reads in persisted properties
			renderData.put(LDAP_PROVIDER_KEY, ldapProvider);

			// Determine verification email
			renderData.put(VERIFICATION_EMAIL_KEY, getUser().getEmail());

			// Indicate the tab to activate
			renderData.put(DISPLAYED_TAB_KEY, getActiveTab(null));

			renderInput(resp, renderData);
		}, req, resp);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// Check XSRF token
		if (!hasMatchingXsrfToken(req)) {
			renderXsrfError(req, resp);
			return;
		}

		webSudoProceed(() -> {
			Map<String, Object> renderData = createRendererData(req);

			// Read configurations from request
			ValueHandlerContainer container = createValueHandlerProvider();
			// The values come from the request and are not read from storage. This way Verify
			// tests what was just typed in without saving it.
			container.receive(req);
			renderData.put(VALUE_HANDLER_PROVIDER_KEY, container);
			ExternalLdapHandlerProvider ldapProvider = createLdapProvider();
			ldapProvider.receive(req);
			renderData.put(LDAP_PROVIDER_KEY, ldapProvider);

			// Determine verification email
			String paramValue = req.getParameter(VERIFICATION_EMAIL_PARAM);
			// A blank or missing parameter falls back to the email of the user who is logged in.
			String verificationEmail = StringUtils.isBlank(paramValue) ? getUser().getEmail() : paramValue;
			renderData.put(VERIFICATION_EMAIL_KEY, verificationEmail);

			// Indicate the tab to activate
			renderData.put(DISPLAYED_TAB_KEY, getActiveTab(getCryptoTypeSafe(req.getParameter(ACTIVE_TAB_PARAM))));

			// The cache timestamp is bumped on every POST that passes the token and web sudo, not
			// only on Clear-Cache. This includes Update, Verify and requests with no known button.
			clearCache(); // Clear cache

			// Buttons are tested in the order Update, Verify, Clear-Cache, so if a request has
			// more than one, the first match wins. A request with none of them gets 400, but the
			// cache has already been cleared.
			if (req.getParameter(SUBMIT_BUTTON_PARAM) != null) {
				// Process the store request
				renderData.put(SHOW_UPDATED_KEY, true);
				storeSettings(container);
				storeSettings(ldapProvider);
				renderInput(resp, renderData);
			} else if (req.getParameter(VERIFY_BUTTON_PARAM) != null) {
				// Process the verify request
				renderData.put(VERIFY_MESSAGE_KEY, verifySettings(container, ldapProvider, verificationEmail));
				renderInput(resp, renderData);
			} else if (req.getParameter(CLEAR_CACHE_BUTTON_PARAM) != null) {
				// Process the cache clearance request
				renderData.put(EXPIRE_KEYS_KEY, true);
				renderInput(resp, renderData);
			} else {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}
		}, req, resp);
	}

	/**
	 * Store the settings in the given container.
	 *
	 * @param valueHandlerProvider the value handler provider
	 */
	private void storeSettings(final BaseValueHandlerProvider valueHandlerProvider) {
		valueHandlerProvider.store();
	}

	/**
	 * Verify the settings in the given container.
	 *
	 * @param provider the provider for S/MIME and PGP settings
	 * @param ldapProvider the provider for LDAP settings
	 * @param email the email address of the user being verified
	 * @return the HTML containing the verification status messages
	 */
	private String verifySettings(final IValueHandlerProvider provider, final ExternalLdapHandlerProvider ldapProvider, final String email) {
		List<VerificationStatus> statusList = new ArrayList<>();
		// Results are listed with all S/MIME first, then all PGP. Within each, the order comes
		// from KeySourceComperator, not from the order the checks were added.
		for (List<VerificationStatus> smimeStatus : createSmimeVerifications(provider, ldapProvider, email).values()) {
			statusList.addAll(smimeStatus);
		}
		for (List<VerificationStatus> pgpStatus : createPgpVerifications(provider, email).values()) {
			statusList.addAll(pgpStatus);
		}
		// 512 chars per status is only a starting size for the builder. With no statuses the
		// result is an empty string.
		StringBuilder builder = new StringBuilder(512 * statusList.size());
		for (VerificationStatus status : statusList) {
			builder.append(VerificationStatusDisplay.getHtml(status));
		}
		return builder.toString();
	}

	/**
	 * Create all required S/MIME verifications.
	 *
	 * @param provider the provider of S/MIME properties
	 * @param ldapProvider the provider of the LDAP connections
	 * @param email the user email address
	 * @return the sorted verification status map with the key source as the key
	 */
	private SortedMap<EKeySource, List<VerificationStatus>> createSmimeVerifications(final IValueHandlerProvider provider, final ExternalLdapHandlerProvider ldapProvider, final String email) {
		// A source appears only when it is configured. If none are configured, the map is empty
		// and nothing is shown for S/MIME.
		TreeMap<EKeySource, List<VerificationStatus>> statusMap = new TreeMap<>(new KeySourceComperator());

		// Public S/MIME key store verification
		String smimeKeyStoreLocation = (String) provider.getValue(SMIME_PUBLIC_KEYSTORE_LOCATION_ID);
		if (StringUtils.isNotBlank(smimeKeyStoreLocation)) {
			String keyStoreType = (String) provider.getValue(SMIME_PUBLIC_KEYSTORE_TYPE_ID);
			statusMap.put(EKeySource.KEYSTORE, verifySmimePublicKeystore(smimeKeyStoreLocation, keyStoreType, email));
		}

		// Public S/MIME key LDAP verification
		if (ldapProvider.isValid()) {
			statusMap.put(EKeySource.STANDARD_LDAP, verifySmimePublicLdap(ldapProvider, email));
		}

		// Public S/MIME certificates from directory
		if ((Boolean) provider.getValue(USE_SMIME_PUBLIC_USER_DIRECTORY_ID)) {
			statusMap.put(EKeySource.ATLASSIAN_DIRECTORY, verifySmimePublicUserDirectory(email));
		}

		// S/MIME User signing certificate upload
		if ((Boolean) provider.getValue(ALLOW_SMIME_CERTIFICATE_OVERWRITE_ID)) {
			statusMap.put(EKeySource.USER, verifySmimeUserUpload(email));
		}

		return statusMap;
	}

	/**
	 * Create all required PGP verifications.
	 *
	 * @param provider the provider of PGP properties
	 * @param email the user email address
	 * @return the sorted verification status map with the key source as the key
	 */
	private SortedMap<EKeySource, List<VerificationStatus>> createPgpVerifications(final IValueHandlerProvider provider, final String email) {
		TreeMap<EKeySource, List<VerificationStatus>> statusMap = new TreeMap<>(new KeySourceComperator());

		// Public PGP key store verification
		String pgpKeyStoreLocation = (String) provider.getValue(PGP_PUBLIC_KEYSTORE_LOCATION_ID);
		if (StringUtils.isNotBlank(pgpKeyStoreLocation)) {
			String keyStoreType = (String) provider.getValue(PGP_PUBLIC_KEYSTORE_TYPE_ID);
			statusMap.put(EKeySource.KEYSTORE, verifyPgpPublicKeystore(pgpKeyStoreLocation, keyStoreType, email));
		}

		// Public PGP key server verification
		String pgpKeyServerLocation = (String) provider.getValue(PGP_PUBLIC_KEYSERVER_LOCATION_ID);
		if (StringUtils.isNotBlank(pgpKeyServerLocation)) {
			statusMap.put(EKeySource.KEYSERVER, verifyPgpPublicKeyserver(pgpKeyServerLocation, email));
		}

		// PGP User key upload verification
		if ((Boolean) provider.getValue(ALLOW_PGP_PUBLIC_KEY_OVERWRITE_ID)) {
			statusMap.put(EKeySource.USER, verifyPgpUserUpload(email));
		}

		return statusMap;
	}

	/**
	 * Verify the S/MIME certificate which is uploaded by the user.
	 *
	 * @param email the user email address
	 * @return the verification statuses
	 */
	private List<VerificationStatus> verifySmimeUserUpload(final String email) {
		getLog().info("Verifying S/MIME key upload for user.");
		ISnotifyUserProperties userProps = new SnotifyUserProperties();
		UserKeySourceVerification verification = new UserKeySourceVerification(ECryptographyType.SMIME, userProps, getI18n());
		verification.useEmail(email, BitbucketUser::lookupUser);
		return verification.verify();
	}

	/**
	 * Verify the given key store location and type.
	 *
	 * @param keyStoreLocation the URL or path to the key store
	 * @param keyStoreType the type of the key store
	 * @param email the address of the user to be verified
	 * @return the list of verification statuses
	 */
	private List<VerificationStatus> verifySmimePublicKeystore(final String keyStoreLocation, final String keyStoreType, final String email) {
		getLog().info("Verifying S/MIME public key store at location: {}", keyStoreLocation);

		ISnotifyI18n i18n = getI18n();
		// Switching on a null type throws a NullPointerException. Only "BKS" and "PKCS7" are
		// known; any other value gives a single error status.
		switch (keyStoreType) {
		case "BKS":
			// Attempt to verify the key store
			SmimeKeyStoreVerification ksVerification = new SmimeKeyStoreVerification(keyStoreLocation, keyStoreType, i18n);
			// With no email, the store is checked without any address to look up.
			if (email != null) {
				ksVerification.getEmails().add(email);
			}
			return ksVerification.verify();
		case "PKCS7":
			SmimeP7bVerification p7bVerification = new SmimeP7bVerification(keyStoreLocation, i18n);
			if (email != null) {
				p7bVerification.getEmails().add(email);
			}
			return p7bVerification.verify();
		default:
			getLog().error("Unknown key store type encountered: {}", keyStoreType);

			// Provide error message
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.ERROR;
			status.title = i18n.getText("snotify-keystore-settings-webwork.input.smime.public.keystore.verification.typeError.title");
			status.message = i18n.getText("snotify-keystore-settings-webwork.input.smime.public.keystore.verification.typeError.message", keyStoreType);
			return Collections.singletonList(status);
		}
	}

	/**
	 * Verify the PGP key which is uploaded by the user.
	 *
	 * @param email the user email address
	 * @return the verification statuses
	 */
	private List<VerificationStatus> verifyPgpUserUpload(final String email) {
		getLog().info("Verifying PGP key upload for user.");
		ISnotifyUserProperties userProps = new SnotifyUserProperties();
		UserKeySourceVerification verification = new UserKeySourceVerification(ECryptographyType.PGP, userProps, getI18n());
		verification.useEmail(email, BitbucketUser::lookupUser);
		return verification.verify();
	}

	/**
	 * Verify the given key store location and type.
	 *
	 * @param keyStoreLocation the URL or path to the key store
	 * @param keystoreType the type of the key store
	 * @param email the address of the user to be verified
	 * @return the list of verification statuses
	 */
	private List<VerificationStatus> verifyPgpPublicKeystore(final String keyStoreLocation, final String keystoreType, final String email) {
		getLog().info("Verifying PGP public key store at location: {}", keyStoreLocation);

		ISnotifyI18n i18n = getI18n();
		// Only "KEYRING" and "KBX" are known. A null type throws a NullPointerException.
		switch (keystoreType) {
		case "KEYRING":
			PgpPublicKeyStoreVerification keyringVerification = new PgpPublicKeyStoreVerification(keyStoreLocation, i18n);
			keyringVerification.setEmail(email);
			return keyringVerification.verify();
		case "KBX":
			PgpKeyBoxVerification kbxVerification = new PgpKeyBoxVerification(keyStoreLocation, i18n);
			kbxVerification.setEmail(email);
			return kbxVerification.verify();
		default:
			getLog().error("Unknown key store type encountered: {}", keystoreType);

			// Provide error message
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.ERROR;
			status.title = i18n.getText("snotify-keystore-settings-webwork.input.pgp.public.keystore.verification.typeError.title");
			status.message = i18n.getText("snotify-keystore-settings-webwork.input.pgp.public.keystore.verification.typeError.message", keystoreType);
			return Collections.singletonList(status);
		}
	}

	/**
	 * Verify the PGP key server configuration.
	 *
	 * @param keyServerLocation the PGP key server URL
	 * @param email the email address of the user
	 * @return the verification statuses
	 */
	private List<VerificationStatus> verifyPgpPublicKeyserver(final String keyServerLocation, final String email) {
		getLog().info("Verifying PGP public key server at location: {}", keyServerLocation);
		ISnotifyI18n i18n = getI18n();

		// Check URL
		URI uri;
		try {
			// Only URI syntax is checked here. A relative or scheme-less value still passes and
			// goes to the key server loader below.
			uri = new URI(keyServerLocation);
		} catch (URISyntaxException e) {
			getLog().debug("Given url was not valid: {}", keyServerLocation);
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.ERROR;
			// This uses the smime message keys, even though this path checks the PGP key server.
			status.title = i18n.getText("snotify-keystore-settings-webwork.input.smime.public.keyserver.verification.invalidUrl.title");
			status.message = i18n.getText("snotify-keystore-settings-webwork.input.smime.public.keyserver.verification.invalidUrl.message", keyServerLocation);
			return Collections.singletonList(status);
		}

		IKeySourceVerification verification;
		// Any scheme that starts with "ldap", such as "ldap" or "ldaps", goes to the global
		// directory loader. Only "ldaps" turns SSL on. A URI with no port gives -1 from getPort,
		// and that is passed on as it is.
		if (uri.getScheme() != null && uri.getScheme().startsWith("ldap")) {
			LdapConnector connector = new LdapConnector();
			connector.setHost(uri.getHost());
			connector.setPort(uri.getPort());
			connector.setSsl(uri.getScheme().equals("ldaps"));
			PgpGlobalDirectoryLoader loader = new PgpGlobalDirectoryLoader(connector);
			PgpGlobalDirectoryVerification pgdVerification = new PgpGlobalDirectoryVerification(loader, i18n);
			pgdVerification.setEmail(email);
			verification = pgdVerification;
		} else {
			PgpKeyServerLoader loader = new PgpKeyServerLoader(keyServerLocation);
			verification = new PgpKeyServerVerification(loader, email, i18n);
		}

		return verification.verify();
	}

	/**
	 * Verify Atlassian user directory S/MIME configuration.
	 *
	 * @param email the email address of the user
	 * @return the verification messages
	 */
	private List<VerificationStatus> verifySmimePublicUserDirectory(final String email) {
		getLog().info("Verifying user directory for S/MIME public certificates.");
		ISnotifyI18n i18n = getI18n();

		// Check user
		BitbucketUser userFromEmail = BitbucketUser.lookupUser(email);
		if (userFromEmail == null) {
			getLog().debug("Could not find user with email <{}>.", email);
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.WARNING;
			status.title = i18n.getText("snotify-keystore-settings-webwork.input.smime.public.directory.verification.unknownUser.title");
			status.message = i18n.getText("snotify-keystore-settings-webwork.input.smime.public.directory.verification.unknownUser.message", email);
			return Collections.singletonList(status);
		}

		// Fetch detailed user - to find the directory in which the user is defined
		DetailedUser user = getDetailedUser(userFromEmail.getActualUser());
		// Both an unknown email and a missing detailed user give a warning, not an error. A
		// directory that cannot be found or built gives an error.
		if (user == null) {
			getLog().debug("Could not find a detailed user for user: {}", userFromEmail.getActualUser());
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.WARNING;
			status.title = i18n.getText("snotify-keystore-settings-webwork.input.smime.public.directory.verification.dirUserNotFound.title");
			status.message = i18n.getText("snotify-keystore-settings-webwork.input.smime.public.directory.verification.dirUserNotFound.message", userFromEmail.getDisplayName());
			return Collections.singletonList(status);
		}

		// Find the user's directory
		String directoryName = user.getDirectoryName();
		String userName = user.getName();
		DirectoryManager manager = ComponentLocator.getComponent(DirectoryManager.class);
		Directory directory;
		try {
			directory = manager.findDirectoryByName(directoryName);
		} catch (DirectoryNotFoundException e) {
			getLog().error("Could not find directory with name " + directoryName + ". Error message: " + e.getMessage(), e);
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.ERROR;
			status.title = i18n.getText("snotify-keystore-settings-webwork.input.smime.public.directory.verification.dirNotFound.title");
			status.message = i18n.getText("snotify-keystore-settings-webwork.input.smime.public.directory.verification.dirNotFound.message", directoryName, e.getMessage());
			return Collections.singletonList(status);
		}

		// Check if the directory is an LDAP directory
		if (!AtlassianLdapConnector.isConnector(directory)) {
			getLog().debug("Directory {} is probably not an LDAP directory.", directory.getName());
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.WARNING;
			status.title = i18n.getText("snotify-keystore-settings-webwork.input.smime.public.directory.verification.dirNotLdap.title");
			status.message = i18n.getText("snotify-keystore-settings-webwork.input.smime.public.directory.verification.dirNotLdap.message", directory.getName(), userName);
			return Collections.singletonList(status);
		}

		// Create a wrapping connector
		AtlassianLdapConnector connector;
		try {
			connector = AtlassianLdapConnector.createConnector(directory);
		} catch (ConfigurationException e) {
			getLog().error("Could not create an LDAP connection from directory " + directory.getName() + ". Error message: " + e.getMessage());
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.ERROR;
			status.title = i18n.getText("snotify-keystore-settings-webwork.input.smime.public.directory.verification.dirError.title");
			status.message = i18n.getText("snotify-keystore-settings-webwork.input.smime.public.directory.verification.dirError.message", e.getMessage());
			return Collections.singletonList(status);
		}

		// Overwrite trust check flag
		connector.setDisableTrustCheck(connector.isDisableTrustCheck() && getAppProps().getBoolean(EProperty.TWEAK_USER_DIRECTORY_INSECURE));

		// Create actual verification
		SmimeLdapLoader loader = new SmimeLdapLoader(connector);
		loader.setKeySource(EKeySource.ATLASSIAN_DIRECTORY);
		loader.setExpectP7b(getAppProps().getBoolean(EProperty.TWEAK_EXPECT_P7B_IN_LDAP));

		// Use user filter to find the according user in the directory
		String userFilter = "(" + connector.getUserNameKey() + "=" + escapeLdapFilterValue(userName) + ")";
		SmimeLdapVerification verification = new SmimeLdapVerification(loader, userFilter, i18n);
		verification.setEmail(user.getEmailAddress());
		// When the directory is known to be LDAP and the user is still missing, that counts as an
		// error. The user must exist there.
		verification.setUserNotFoundStatus(EVerificationStatusType.ERROR);
		return verification.verify();
	}

	/**
	 * Verify the S/MIME LDAP configuration.
	 *
	 * @param ldapProvider the provider for the LDAP connection
	 * @param email the email address to be tested
	 * @return the list of verification statuses
	 */
	private List<VerificationStatus> verifySmimePublicLdap(final ExternalLdapHandlerProvider ldapProvider, final String email) {
		getLog().info("Verifying LDAP configuration for S/MIME public certificates.");

		ISnotifyI18n i18n = getI18n();

		// Create a wrapping connector
		LdapConnector connector;
		try {
			connector = ldapProvider.buildConnector();
		} catch (ConfigurationException e) {
			getLog().error("Could not create an external LDAP connection. Error message: " + e.getMessage());
			VerificationStatus status = new VerificationStatus();
			status.type = EVerificationStatusType.ERROR;
			status.title = i18n.getText("snotify-keystore-settings-webwork.input.smime.public.ldap.verification.inputError.title");
			status.message = i18n.getText("snotify-keystore-settings-webwork.input.smime.public.ldap.verification.inputError.message", e.getMessage());
			return Collections.singletonList(status);
		}

		// Overwrite trust check flag
		connector.setDisableTrustCheck(getAppProps().getBoolean(EProperty.TWEAK_EXTERNAL_LDAP_INSECURE));

		// Create actual verification
		String mailAttr = (String) ldapProvider.getValue("smimePublicLdapMailAttr");
		SmimeLdapLoader loader = new SmimeLdapLoader(connector);
		// The referral environment is set only when the property key exists, so the loader keeps
		// its own default otherwise.
		if (getAppProps().hasKey(EProperty.TWEAK_LDAP_CONTEXT_REFERRAL)) {
			loader.setEnvironment(Collections.singletonMap(Context.REFERRAL, getAppProps().getString(EProperty.TWEAK_LDAP_CONTEXT_REFERRAL)));
		}
		// The email is escaped as in the directory check. A null mailAttr or email is put into the
		// filter as the text "null".
		String userFilter = "(" + mailAttr + "=" + escapeLdapFilterValue(email) + ")";
		SmimeLdapVerification verification = new SmimeLdapVerification(loader, userFilter, getI18n());
		verification.setEmail(email);
		return verification.verify();
	}

	/**
	 * Escape a value for use inside an LDAP search filter (RFC 4515).
	 *
	 * @param value the raw value
	 * @return the escaped value, or {@code null} if the value is {@code null}
	 */
	private static String escapeLdapFilterValue(final String value) {
		if (value == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(value.length());
		// Each filter metacharacter becomes a backslash plus two hex digits, for example "a*b"
		// becomes "a\2ab". Every other char is copied as is, so the result is never shorter than
		// the input.
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				builder.append("\\5c");
				break;
			case '*':
				builder.append("\\2a");
				break;
			case '(':
				builder.append("\\28");
				break;
			case ')':
				builder.append("\\29");
				break;
			case '\0':
				builder.append("\\00");
				break;
			default:
				builder.append(c);
			}
		}
		return builder.toString();
	}

	/**
	 * Get the detailed user by using the {@link UserAdminService}.
	 *
	 * @param user the "normal" user
	 * @return the detailed user
	 */
	private DetailedUser getDetailedUser(final ApplicationUser user) {
		// Only users that are not already DetailedUser cost a service lookup. The result can be
		// null, and the caller handles that.
		if (user instanceof DetailedUser) {
			// Already a detailed user -> can be returned
			return (DetailedUser) user;
		}

		// Get the detailed user by using the user admin service
		UserAdminService service = ComponentLocator.getComponent(UserAdminService.class);
		return service.getUserDetails(user);
	}

	/**
	 * Clear the certificate cache of the loader factories.
	 */
	private void clearCache() {
		// Saving the current time as the expiry mark makes keys cached before this moment count as
		// stale.
		getAppProps().setLong(EProperty.EXPIRE_KEYS_PUBLIC_TIMESTAMP, System.currentTimeMillis());
	}

	/**
	 * Get the currently defined encryption type priority.
	 *
	 * @return the type priority
	 */
	private EEncryptionTypePriority getTypePriority() {
		return getAppProps().getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class);
	}

	/**
	 * Create the value handler container for the key store settings.
	 *
	 * @return the value handler container
	 */
	private ValueHandlerContainer createValueHandlerProvider() {
		ValueHandlerContainer container = new ValueHandlerContainer();
		container.add(new InputHandler(SMIME_PUBLIC_KEYSTORE_LOCATION_ID, getAppProps(), EProperty.PUBLIC_KEYSTORE_SMIME_LOCATION));
		container.add(new RadioHandler(SMIME_PUBLIC_KEYSTORE_TYPE_ID, getAppProps(), EProperty.PUBLIC_KEYSTORE_SMIME_TYPE));
		container.add(new CheckBoxHandler(USE_SMIME_PUBLIC_USER_DIRECTORY_ID, getAppProps(), EProperty.USER_DIRECTORY_LDAP_QUERY_SMIME));
		container.add(new CheckBoxHandler(ALLOW_SMIME_CERTIFICATE_OVERWRITE_ID, getAppProps(), EProperty.ALLOW_SMIME_CERTIFICATE_OVERWRITE));
		container.add(new InputHandler(PGP_PUBLIC_KEYSTORE_LOCATION_ID, getAppProps(), EProperty.PUBLIC_KEYSTORE_PGP_LOCATION));
		container.add(new RadioHandler(PGP_PUBLIC_KEYSTORE_TYPE_ID, getAppProps(), EProperty.PUBLIC_KEYSTORE_PGP_TYPE));
		container.add(new InputHandler(PGP_PUBLIC_KEYSERVER_LOCATION_ID, getAppProps(), EProperty.PUBLIC_KEYSERVER_PGP_LOCATION));
		container.add(new CheckBoxHandler(ALLOW_PGP_PUBLIC_KEY_OVERWRITE_ID, getAppProps(), EProperty.ALLOW_PGP_PUBLIC_KEY_OVERWRITE));
		return container;
	}

	/**
	 * Create the LDAP configuration provider for the settings.
	 *
	 * @return the LDAP value handler provider
	 */
	private ExternalLdapHandlerProvider createLdapProvider() {
		return new ExternalLdapHandlerProvider(getAppProps());
	}

	/**
	 * Determine if the S/MIME tab needs to be shown.
	 *
	 * @param cryptoType the currently selected crypto type
	 * @return the check state of the attribute to set
	 */
	public boolean isSmimeSelected(final ECryptographyType cryptoType) {
		// Since user has not yet clicked a tab: Show the tab according to the
		// encryption type priority
		if (cryptoType == ECryptographyType.SMIME) {
			return true;
		} else if (cryptoType == ECryptographyType.PGP) {
			return false;
		} else {
			// This runs only when no tab was chosen. An unhandled priority logs an error and
			// returns false, so getActiveTab falls through to S/MIME.
			switch (getTypePriority()) {
			case SMIME_ONLY:
			case SMIME_PREFERRED:
				return true;
			case PGP_ONLY:
			case PGP_PREFERRED:
				return false;
			default:
				getLog().error("Type priority not yet implemented: {}", getTypePriority());
				return false;
			}
		}
	}

	/**
	 * Determine if the PGP tab needs to be shown.
	 *
	 * @param cryptoType the currently selected crypto type
	 * @return the check state of the attribute to set
	 */
	public boolean isPgpSelected(final ECryptographyType cryptoType) {
		// Since user has not yet clicked a tab: Show the tab according to the
		// encryption type priority
		if (cryptoType == ECryptographyType.PGP) {
			return true;
		} else if (cryptoType == ECryptographyType.SMIME) {
			return false;
		} else {
			// Mirrors isSmimeSelected, so for any known priority exactly one of the two returns
			// true.
			switch (getTypePriority()) {
			case SMIME_ONLY:
			case SMIME_PREFERRED:
				return false;
			case PGP_ONLY:
			case PGP_PREFERRED:
				return true;
			default:
				getLog().error("Type priority not yet implemented: {}", getTypePriority());
				return false;
			}
		}
	}

	/**
	 * Get the active tab according to the given crypto type.
	 *
	 * @param type
	 *            the currently selected crypto type
	 * @return the crypto type of the tab to be activated
	 */
	private ECryptographyType getActiveTab(final ECryptographyType type) {
		if (isSmimeSelected(type)) {
			return ECryptographyType.SMIME;
		} else if (isPgpSelected(type)) {
			return ECryptographyType.PGP;
		} else {
			// This is reached only for an unhandled priority, since both methods then return
			// false.
			getLog().warn("Unknown tab selected. Defaulting to S/MIME tab.");
			return ECryptographyType.SMIME;
		}
	}

	/**
	 * Parse the crypto type without throwing any exceptions.
	 *
	 * @param type the crypto type to parse
	 * @return the corresponding crypto type, {@code null} for a blank value, or
	 *         S/MIME for an unknown value
	 */
	private ECryptographyType getCryptoTypeSafe(final String type) {
		if (StringUtils.isBlank(type)) {
			return null;
		}
		try {
			// Names must match the enum constants exactly, including case. For example, "pgp"
			// falls back to S/MIME.
			return ECryptographyType.valueOf(type); // IAE on unknown names
		} catch (Exception e) {
			getLog().warn("Unknown cryptography type \"" + type + "\" encountered. Defaulting to S/MIME. Error message: " + e.getMessage(), e);
			return ECryptographyType.SMIME;
		}
	}

}
