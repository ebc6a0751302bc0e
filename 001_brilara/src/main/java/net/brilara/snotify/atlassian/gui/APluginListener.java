/*
 * Reacts to plugin-framework and license events for this plugin and keeps application properties
 * (key, disabled, development, lite, frozen, stored GUI version) in step. init and destroy
 * register and unregister the instance with both publishers, which routes events to the annotated
 * handlers. Enable, refresh and framework start share one sequence. It reads the first line of a
 * bundled resource, sets development mode from it and checks the signature. Only if that passes
 * does it log versions, set lite mode and update the freeze flag. It then runs the update manager
 * on a version change, checks the mailer version and builds the cache.
 */
package net.brilara.snotify.atlassian.gui;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginEvent;
import com.atlassian.plugin.event.events.PluginFrameworkStartedEvent;
import com.atlassian.plugin.event.events.PluginRefreshedEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseEvent;
import com.atlassian.upm.api.util.Option;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.cryptography.version.FullVersion;
import net.brilara.cryptography.version.IVersion;
import net.brilara.cryptography.version.NormalizedVersion;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.common.update.ISnotifyUpdateManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This abstract plugin listener provides methods to listen to change or initialization events of the application as well as tasks when the plugin is enabled or disabled,
 * etc. Adds the Bouncy Castle provider when the plugin is enabled and clears it when the plugin is disabled. Licensing is checked on plugin start, enablement, refresh
 * and license events.
 * </p>
 */
public abstract class APluginListener implements IVersion {

	private static final Logger log = LoggerFactory.getLogger(APluginListener.class);

	/**
	 * Only the first line of this bundled resource is read by getConfig; checkDev and checkLite
	 * search that line for the two markers below.
	 */
	private static final String CONFIG_FILE = "/images/tiny_logo.png";

	private static final String FULL_CAPABILITY = "Managed";

	private static final String DEV_MODE = "Development";

	/**
	 * Container-injected host components; init already uses licenseManager and both publishers, so
	 * injection must be complete before it runs.
	 */
	@Inject
	@ComponentImport
	private PluginController controller;

	@Inject
	@ComponentImport
	private EventPublisher publisher;

	@Inject
	@ComponentImport
	private PluginLicenseEventRegistry pluginPublisher;

	@Inject
	@ComponentImport
	private PluginLicenseManager licenseManager;

	@Inject
	@ComponentImport
	private PluginAccessor pluginAccessor;

	/**
	 * Application-wide store that the mode, freeze, key and version values below are written to
	 * and read from.
	 */
	@Inject
	private ISnotifyAppProperties appProperties;

	@Inject
	private ISnotifyUpdateManager updateManager;

	/**
	 * Registers this listener with the event publishers after construction.
	 */
	@PostConstruct
	public void init() {
		log.info("Initializing S/Notify Plugin.");
		log.debug("License Manager registered for plugin key: {}", licenseManager.getPluginKey());
		// License events reach the license handler only through this second registration with
		// pluginPublisher.
		this.publisher.register(this);
		this.pluginPublisher.register(this);
	}

	/**
	 * Unregisters from both publishers so a removed instance receives no further events.
	 */
	@PreDestroy
	public void destroy() {
		log.info("Removing S/Notify Plugin.");
		this.publisher.unregister(this);
		this.pluginPublisher.unregister(this);
	}

	/**
	 * Reports the manifest's bundle version plus compile time, in the form version (time), rather
	 * than the framework-reported version; checkUpdate and checkMailerVersion compare against it.
	 */
	@Override
	public String getVersion() {
		return getManifestVersion().getVersion();
	}

	/**
	 * Same sequence as enabled, but the cache is torn down before it is rebuilt, and the plugin
	 * key, disabled flag and crypto provider are left as they are.
	 */
	@EventListener
	public void refresh(final PluginRefreshedEvent event) {
		if (isRelevant(event)) {
			log.debug("Plugin Refreshed Event for S/Notify detected: {}", event);
			final String config = getConfig();
			// Development mode must be set before checkSignature, because checkSignature skips
			// verification when that flag is true.
			checkDev(config);
			if (checkSignature()) {
				logPluginVersion();
				logManifestVersion();
				checkLite(config);
				checkLicense();
				checkUpdate();
				checkMailerVersion();
				destroyCache();
				createCache();
			}
		}
	}

	/**
	 * Stores the plugin key and clears the disabled flag before any check, so these are set even
	 * if the signature check then disables the plugin.
	 */
	@EventListener
	public void enabled(final PluginEnabledEvent event) {
		if (isRelevant(event)) {
			log.info("Plugin Enabled Event for S/Notify detected: {}", event);
			setPluginKey(this.licenseManager.getPluginKey());
			setDisablement(false);
			initBcProvider(true);
			final String config = getConfig();
			checkDev(config);
			if (checkSignature()) {
				logPluginVersion();
				logManifestVersion();
				checkLite(config);
				checkLicense();
				checkUpdate();
				checkMailerVersion();
				createCache();
			}
		}
	}

	/**
	 * Clears the stored key, sets the disabled flag, drops the crypto provider and releases the
	 * cache; no license or signature check runs here.
	 */
	@EventListener
	public void disabled(final PluginDisablingEvent event) {
		if (isRelevant(event)) {
			log.warn("Plugin Disabling Event for S/Notify detected: {}", event);
			setPluginKey(null);
			setDisablement(true);
			initBcProvider(false);
			destroyCache();
		}
	}

	/**
	 * Not filtered by plugin key, since this event concerns the framework as a whole. Repeats the
	 * enabled sequence without touching the disabled flag or the crypto provider.
	 */
	@EventListener
	public void startup(final PluginFrameworkStartedEvent event) {
		log.debug("Plugin Framework Start Event for S/Notify detected: {}", event);
		setPluginKey(this.licenseManager.getPluginKey());
		final String config = getConfig();
		checkDev(config);
		if (checkSignature()) {
			logPluginVersion();
			logManifestVersion();
			checkLite(config);
			checkLicense();
			checkUpdate();
			checkMailerVersion();
			createCache();
		}
	}

	/**
	 * Only re-evaluates lite mode and the freeze flag; the signature is not rechecked on license
	 * changes.
	 */
	@EventListener
	public void license(final PluginLicenseEvent event) {
		if (isRelevant(event.getPluginKey())) {
			log.debug("Plugin License Event for S/Notify detected: {}", event);
			checkLite(getConfig());
			checkLicense();
		}
	}

	private void initBcProvider(final boolean init) {
		if (init) {
			SecurityUtil.getProvider();
		} else {
			SecurityUtil.clearProvider();
		}
	}

	/**
	 * The freeze flag is written only when it differs from the stored value, so each transition is
	 * logged once.
	 */
	private void checkLicense() {
		printLicense();
		final boolean freeze = isFreezeSnotify();
		final boolean oldFreeze = appProperties.getBoolean(EProperty.FREEZE_SNOTIFY);
		if (oldFreeze != freeze) {
			if (freeze) {
				log.info("S/Notify mailer was frozen because of an invalid license.");
			} else {
				log.info("S/Notify mailer was restored. Proper license found.");
			}
			appProperties.setBoolean(EProperty.FREEZE_SNOTIFY, freeze);
		}
	}

	/**
	 * A null config, from a failed read, leaves the stored flag unchanged. Otherwise the flag
	 * follows whether the line contains the development marker and is written only on change.
	 */
	private void checkDev(final String config) {
		if (config != null) {
			final boolean oldDev = appProperties.getBoolean(EProperty.DEV_MODE);
			if (config.contains(DEV_MODE)) {
				log.debug("S/Notify Development mode recognized.");
				if (!oldDev) {
					appProperties.setBoolean(EProperty.DEV_MODE, true);
				}
			} else {
				if (oldDev) {
					appProperties.setBoolean(EProperty.DEV_MODE, false);
				}
			}
		}
	}

	/**
	 * A config line containing the full capability marker means the Professional version, anything else the Lite version.
	 */
	private void checkLite(final String config) {
		// As in checkDev, a null config keeps the previous mode, and the property is written only
		// when it changes.
		if (config != null) {
			final boolean oldLite = appProperties.getBoolean(EProperty.LITE_MODE);
			if (config.contains(FULL_CAPABILITY)) {
				log.info("S/Notify Professional version recognized.");
				if (oldLite) {
					appProperties.setBoolean(EProperty.LITE_MODE, false);
				}
			} else {
				log.info("S/Notify Lite version recognized.");
				if (!oldLite) {
					appProperties.setBoolean(EProperty.LITE_MODE, true);
				}
			}
		}
	}

	/**
	 * Checks the integrity of the plugin's own signature and disables the plugin if it fails. Skipped in development mode.
	 */
	protected boolean checkSignature() {
		if (appProperties.getBoolean(EProperty.DEV_MODE)) {
			log.debug("Skipping signature check.");
			return true;
		}
		if (SecurityUtil.checkSelfIntegrity()) {
			log.info("Signature of S/Notify is correct.");
			return true;
		} else {
			log.error("Signature of S/Notify is not correct. To protect underlying system, S/Notify will be disabled, as it has been tampered with.");
			// Returning false makes the calling handler skip all its remaining steps for this
			// event.
			controller.disablePluginWithoutPersisting(licenseManager.getPluginKey());
			return false;
		}
	}

	/**
	 * The version is read back from MAILER_VERSION after setMailerVersion runs, and a failure
	 * there skips the comparison. The text <N/A> means no mailer library was found. If the
	 * normalized forms still differ, an error is logged; otherwise the difference lies only in the
	 * full form and just a warning is logged.
	 */
	private void checkMailerVersion() {
		try {
			setMailerVersion();
		} catch (final Exception e) {
			log.error("Could not check mailer library version. Error message: " + e.getMessage(), e);
			return;
		}
		final FullVersion mailerVersion = new FullVersion(appProperties.getString(EProperty.MAILER_VERSION));
		log.info("S/Notify mailer library version: {}", mailerVersion);
		if (!match(mailerVersion)) {
			if (mailerVersion.match("<N/A>")) {
				log.error(
						"S/Notify mailer library has not been detected. Please make sure to install S/Notify mailer library to your 'lib' directory, so emails can be encrypted.");
			} else {
				final NormalizedVersion normalMailerVersion = new NormalizedVersion(mailerVersion);
				final NormalizedVersion normalGuiVersion = new NormalizedVersion(getVersion());
				if (!normalMailerVersion.match(normalGuiVersion)) {
					log.error(
							"S/Notify mailer library has different version than S/Notify GUI plugin. Please make sure to install S/Notify mailer library in version {} to your 'lib' directory, to match the installed GUI plugin.",
							getVersion());
				} else {
					log.warn(
							"S/Notify mailer library has different build time than S/Notify GUI plugin. This should usually not be a problem, but should be fixed anyway to ensure no unexpected behavior is occuring. For this, make sure to install S/Notify mailer library in version {} to your 'lib' directory, to match the installed GUI plugin.",
							getVersion());
				}
			}
		}
	}

	/**
	 * Runs the update manager once per version change: the last stored GUI version is compared
	 * with the current one, the new version is stored first, then update receives the old and new
	 * values.
	 */
	private void checkUpdate() {
		final String oldVersion = appProperties.getString(EProperty.GUI_VERSION);
		log.debug("Last known GUI version: {}", oldVersion);
		if (!match(oldVersion)) {
			final String newVersion = getVersion();
			log.debug("New GUI version: {}", newVersion);
			setPluginVersion(newVersion);
			updateManager.update(oldVersion, newVersion);
		}
	}

	/**
	 * Subclass hooks: setMailerVersion runs inside checkMailerVersion's exception guard, while
	 * createCache and destroyCache are paired across the enable, refresh and disable handlers.
	 */
	protected abstract void setMailerVersion();

	protected abstract void createCache();

	protected abstract void destroyCache();

	/**
	 * Version as the plugin framework reports it for this plugin's key; used only for logging.
	 */
	private FullVersion getPluginVersion() {
		final String pluginKey = licenseManager.getPluginKey();
		return new FullVersion(pluginAccessor.getPlugin(pluginKey).getPluginInformation().getVersion());
	}

	private void logPluginVersion() {
		log.info("S/Notify GUI plugin version: {}", getPluginVersion());
	}

	/**
	 * Missing manifest entries become <N/A>, so the result is always of the form version (time),
	 * e.g. 1.2.0 (<N/A>) when only the compile time is missing.
	 */
	private FullVersion getManifestVersion() {
		String versionNo = SecurityUtil.getManifestValue("Bundle-Version");
		if (versionNo == null) {
			log.debug("GUI plugin is missing bundle version in manifest.");
			versionNo = "<N/A>";
		}
		String compileTime = SecurityUtil.getManifestValue("Compile-Time");
		if (compileTime == null) {
			log.debug("GUI plugin is missing compile time in manifest.");
			compileTime = "<N/A>";
		}
		final StringBuilder builder = new StringBuilder(30);
		builder.append(versionNo);
		builder.append(" (");
		builder.append(compileTime);
		builder.append(')');
		return new FullVersion(builder.toString());
	}

	private void logManifestVersion() {
		log.info("S/Notify GUI manifest version: {}", getManifestVersion());
	}

	private boolean isRelevant(final PluginEvent event) {
		return isRelevant(event.getPlugin().getKey());
	}

	/**
	 * A case-insensitive comparison with the licensed plugin's key filters out events that belong
	 * to other plugins.
	 */
	private boolean isRelevant(final String pluginKey) {
		final boolean isRelevant = licenseManager.getPluginKey().equalsIgnoreCase(pluginKey);
		log.trace("Is event for plugin key {} relevant: {}", pluginKey, Boolean.valueOf(isRelevant));
		return isRelevant;
	}

	/**
	 * Written only on change, so repeated enable or disable events log nothing.
	 */
	private void setDisablement(final boolean disable) {
		final boolean oldDisabled = appProperties.getBoolean(EProperty.DISABLE_SNOTIFY);
		if (oldDisabled != disable) {
			if (disable) {
				log.info("Disabling S/Notify mailer.");
			} else {
				log.info("Enabling S/Notify mailer.");
			}
			appProperties.setBoolean(EProperty.DISABLE_SNOTIFY, disable);
		}
	}

	/**
	 * A null key is stored while the plugin is disabled.
	 */
	private void setPluginKey(final String key) {
		appProperties.setString(EProperty.GUI_KEY, key);
	}

	private void setPluginVersion(final String version) {
		appProperties.setString(EProperty.GUI_VERSION, version);
	}

	/**
	 * Having no license at all counts as frozen; otherwise frozen means the license is invalid.
	 */
	private boolean isFreezeSnotify() {
		final Option<PluginLicense> licenseOption = licenseManager.getLicense();
		if (licenseOption.isDefined()) {
			final PluginLicense license = licenseOption.get();
			return !license.isValid();
		}
		return true;
	}

	/**
	 * Returns only the first line, or null when the resource is empty or cannot be read.
	 */
	private String getConfig() {
		try (final BufferedReader reader = new BufferedReader(
				new InputStreamReader(getClass().getResourceAsStream(CONFIG_FILE), Constants.UTF8_CHARSET))) {
			return reader.readLine();
		} catch (IOException e) {
			log.error("Could not access config file.", e);
			return null;
		}
	}

	/**
	 * Runs only at debug level. Raw license text longer than 16 characters is shown as its first 8
	 * characters, [...] and its last 8, so 40 characters shrink to 21.
	 */
	private void printLicense() {
		if (!log.isDebugEnabled()) {
			return;
		}
		final Option<PluginLicense> option = licenseManager.getLicense();
		if (option.isDefined()) {
			final PluginLicense license = option.get();
			String licenseStr = license.toString();
			final String rawLicense = license.getRawLicense();
			if (rawLicense.length() > 16) {
				final String shortenedLicense = rawLicense.substring(0, 8) + "[...]" + rawLicense.substring(rawLicense.length() - 8);
				licenseStr = licenseStr.replace(rawLicense, shortenedLicense);
			}
			log.debug("S/Notify license: {}", licenseStr);
			if (license.getError().isDefined()) {
				final LicenseError licenseError = license.getError().get();
				log.debug("S/Notify license error: {}", licenseError);
			}
		} else {
			log.debug("No license for S/Notify defined.");
		}
	}

	public ISnotifyAppProperties getAppProps() {
		return appProperties;
	}

}
