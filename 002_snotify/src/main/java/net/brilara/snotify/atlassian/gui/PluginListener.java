/*
 * Reacts to plugin framework and license events for the plugin whose key the license manager
 * reports, and keeps shared application properties (plugin key, disablement, freeze, lite mode,
 * stored GUI version, mailer version) in step with them. On startup, enable and refresh it reads
 * the first line of a bundled resource, runs a signature check that gates all later steps, then
 * logs versions, sets lite mode and the freeze flag, runs an update on version change, compares
 * the mailer library version and sets up two incoming-mail caches. Disabling clears the key, sets
 * the disable flag and empties the caches. init must register the bean with both publishers before
 * any handler is called, and destroy undoes that.
 */
package net.brilara.snotify.atlassian.gui;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.ManagedCache;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.SMTPMailServer;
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
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import net.brilara.cryptography.Constants;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.cryptography.version.IVersion;
import net.brilara.cryptography.version.NormalizedVersion;
import net.brilara.snotify.atlassian.common.update.ISnotifyUpdateManager;
import net.brilara.snotify.atlassian.common.util.SecurityUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class PluginListener implements IVersion {

	private static final Logger log = LoggerFactory.getLogger(PluginListener.class);

	/**
	 * Classpath resource whose first line getConfig reads; that line decides both signature
	 * skipping and lite mode.
	 */
	private static final String CONFIG_FILE = "/images/tiny_logo.png";
	/**
	 * A config line containing this text turns LITE_MODE off; any other non-null line turns it on.
	 */
	private static final String FULL_CAPABILITY = "Managed";
	/**
	 * A config line containing this text makes checkSignature succeed without running the
	 * integrity check.
	 */
	private static final String SKIP_SIGNATURE = "SkipSig";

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

	@Inject
	@ComponentImport
	private CacheManager cacheManager;

	@Inject
	private ISnotifyAppProperties appProperties;

	@Inject
	private ISnotifyUpdateManager updateManager;

	@PostConstruct
	public void init() {
		log.debug("Initializing S/Notify Plugin Listener.");
		log.debug("License Manager registered for plugin key: {}", licenseManager.getPluginKey());
		// The event publisher delivers the plugin framework events and the license registry
		// delivers PluginLicenseEvent, so both registrations are needed for every handler below to
		// fire.
		this.publisher.register(this);
		this.pluginPublisher.register(this);
	}

	@PreDestroy
	public void destroy() {
		log.debug("Destroying S/Notify Plugin Listener.");
		this.publisher.unregister(this);
		this.pluginPublisher.unregister(this);
	}

	/**
	 * Looks up the installed plugin under the license manager's key and returns its descriptor
	 * version; this value is what match compares against and what checkUpdate stores.
	 */
	@Override
	public String getVersion() {
		final String pluginKey = this.licenseManager.getPluginKey();
		return this.pluginAccessor.getPlugin(pluginKey).getPluginInformation().getVersion();
	}

	private void logPluginVersion() {
		log.info("S/Notify GUI plugin version: {}", getVersion());
	}

	/**
	 * Missing manifest entries are logged as "<N/A>" instead of "null", so a build without a
	 * Compile-Time entry still logs its bundle version.
	 */
	private void logManifestVersion() {
		String version = SecurityUtil.getManifestValue("Bundle-Version");
		if (version == null) {
			version = "<N/A>";
		}
		String compileTime = SecurityUtil.getManifestValue("Compile-Time");
		if (compileTime == null) {
			compileTime = "<N/A>";
		}
		log.info("S/Notify GUI manifest version: {} ({})", version, compileTime);
	}

	private boolean isRelevant(final PluginEvent event) {
		return isRelevant(event.getPlugin().getKey());
	}

	/**
	 * The comparison ignores case, so keys differing only in case count as this plugin; events for
	 * any other plugin key are dropped by every handler that calls this.
	 */
	private boolean isRelevant(final String pluginKey) {
		final boolean isRelevant = this.licenseManager.getPluginKey().equalsIgnoreCase(pluginKey);
		log.trace("Is event for plugin key {} relevant: {}", pluginKey, isRelevant);
		return isRelevant;
	}

	@EventListener
	public void refresh(final PluginRefreshedEvent event) {
		// Unlike enabled and startup, refresh clears both caches before recreating them, so
		// entries from before the refresh do not survive it.
		if (isRelevant(event)) {
			log.debug("Plugin Refreshed Event for S/Notify detected: {}", event);
			final String config = getConfig();
			if (checkSignature(config)) {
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

	@EventListener
	public void enabled(final PluginEnabledEvent event) {
		if (isRelevant(event)) {
			log.info("Plugin Enabled Event for S/Notify detected: {}", event);
			// The key and the cleared disable flag are written before the signature check, so they
			// stay set even if checkSignature then disables the plugin.
			setPluginKey(this.licenseManager.getPluginKey());
			setDisablement(false);
			final String config = getConfig();
			if (checkSignature(config)) {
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

	@EventListener
	public void disabled(final PluginDisablingEvent event) {
		// Undoes enabled: the stored key becomes null, the disable flag is set, and cached
		// incoming mail is cleared.
		if (isRelevant(event)) {
			log.warn("Plugin Disabling Event for S/Notify detected: {}", event);
			setPluginKey(null);
			setDisablement(true);
			destroyCache();
		}
	}

	@EventListener
	public void startup(final PluginFrameworkStartedEvent event) {
		// The framework start event carries no plugin, so there is no relevance check, and the
		// disable flag is left as it was.
		log.debug("Plugin Framework Start Event for S/Notify detected: {}", event);
		setPluginKey(this.licenseManager.getPluginKey());
		final String config = getConfig();
		if (checkSignature(config)) {
			logPluginVersion();
			logManifestVersion();
			checkLite(config);
			checkLicense();
			checkUpdate();
			checkMailerVersion();
			createCache();
		}
	}

	@EventListener
	public void license(final PluginLicenseEvent event) {
		// A license change only re-evaluates lite mode and the freeze flag; no signature, version,
		// mailer or cache work runs here.
		if (isRelevant(event.getPluginKey())) {
			log.debug("Plugin License Event for S/Notify detected: {}", event);
			checkLite(getConfig());
			checkLicense();
		}
	}

	@Override
	public boolean match(final String version) {
		// Both sides go through NormalizedVersion, so two version strings count as equal whenever
		// their normalized forms are equal.
		return new NormalizedVersion(getVersion()).equals(new NormalizedVersion(version));
	}

	/**
	 * The property is written and logged only on a real change, so repeated enables produce no log
	 * line.
	 */
	private void setDisablement(final boolean disable) {
		final boolean oldDisabled = this.appProperties.getBoolean(EProperty.DISABLE_SNOTIFY);
		if (oldDisabled != disable) {
			if (disable) {
				log.info("Disabling S/Notify mailer.");
			} else {
				log.info("Enabling S/Notify mailer.");
			}
			this.appProperties.setBoolean(EProperty.DISABLE_SNOTIFY, disable);
		}
	}

	private void setPluginKey(final String key) {
		this.appProperties.setString(EProperty.GUI_KEY, key);
	}

	/**
	 * For example, with no license present isFreezeSnotify returns true; if FREEZE_SNOTIFY was
	 * false, the "frozen" message is logged and true is stored.
	 */
	private void checkLicense() {
		printLicense();
		final boolean freeze = isFreezeSnotify();
		final boolean oldFreeze = this.appProperties.getBoolean(EProperty.FREEZE_SNOTIFY);
		if (oldFreeze != freeze) {
			if (freeze) {
				log.info("S/Notify mailer was frozen because of an invalid license.");
			} else {
				log.info("S/Notify mailer was restored. Proper license found.");
			}
			this.appProperties.setBoolean(EProperty.FREEZE_SNOTIFY, freeze);
		}
	}

	private void checkLite(final String config) {
		final boolean oldLite = this.appProperties.getBoolean(EProperty.LITE_MODE);
		// A null config (unreadable resource) leaves LITE_MODE as it was.
		if (config != null) {
			if (config.contains(FULL_CAPABILITY)) {
				log.info("S/Notify Professional version recognized.");
				if (oldLite) {
					this.appProperties.setBoolean(EProperty.LITE_MODE, false);
				}
			} else {
				log.info("S/Notify Lite version recognized.");
				if (!oldLite) {
					this.appProperties.setBoolean(EProperty.LITE_MODE, true);
				}
			}
		}
	}

	/**
	 * Returning false makes every caller skip the remaining checks and cache setup; on failure the
	 * plugin is also disabled without persisting that state.
	 */
	private boolean checkSignature(final String config) {
		if ((config != null) && config.contains(SKIP_SIGNATURE)) {
			log.debug("Skipping signature check.");
			return true;
		} else if (SecurityUtil.checkSnotifyIntegrity()) {
			log.info("Signature of S/Notify is correct.");
			return true;
		} else {
			log.error(
					"Signature of S/Notify is not correct. To protect underlying system, S/Notify will be disabled, as it has been tampered with.");
			this.controller.disablePluginWithoutPersisting(this.licenseManager.getPluginKey());
			return false;
		}
	}

	private void checkMailerVersion() {
		// Every exception is caught and logged here, so a mail setup problem never stops the
		// handler before createCache runs.
		try {
			final SMTPMailServer server = MailFactory.getServerManager().getDefaultSMTPMailServer();
			// Without a default SMTP server, no version can be read, so the stored mailer version
			// is cleared.
			if (server == null) {
				this.appProperties.setString(EProperty.MAILER_VERSION, null);
				log.warn(
						"Can not check if correct mailer library for S/Notify is installed. Please configure an outgoing SMTP mail server, so S/Notify can automatically check if the GUI plugin and Mailer library are compatible with each other.");
			} else {
				final String mailerVersion = new MailerVersion(server, this.appProperties).getVersion();
				log.info("S/Notify mailer library version: {}", mailerVersion);
				// A null version means the library was not detected; a non-null version that fails
				// match logs the GUI version to install.
				if (mailerVersion == null) {
					log.error(
							"S/Notify mailer library has not been detected. Please make sure to install S/Notify mailer library to your 'lib' directory, so emails can be encrypted.");
				} else if (!match(mailerVersion)) {
					log.error(
							"S/Notify mailer library has different version than S/Notify GUI plugin. Please make sure to install S/Notify mailer library in version {} to your 'lib' directory, to match the installed GUI plugin.",
							getVersion());
				}
			}
		} catch (Exception e) {
			log.error(
					"Could not check mailer library version. Error message: " + e.getMessage(),
					e);
		}
	}

	private void checkUpdate() {
		final String oldVersion = this.appProperties.getString(EProperty.GUI_VERSION);
		log.debug("Last known GUI plugin version: {}", oldVersion);
		// Because the stored version is replaced before update runs, update is called once per
		// version change; on a first run oldVersion is whatever the property held, possibly null.
		if (!match(oldVersion)) {
			final String newVersion = getVersion();
			log.debug("New GUI plugin version: {}", newVersion);
			this.appProperties.setString(EProperty.GUI_VERSION, newVersion);
			this.updateManager.update(oldVersion, newVersion);
		}
	}

	private void createCache() {
		// Entries expire 15 minutes after last access; the caches are remote, copied
		// asynchronously to other nodes, keep statistics and cannot be flushed.
		final CacheSettings settings =
				new CacheSettingsBuilder().expireAfterAccess(15, TimeUnit.MINUTES).remote()//
						.replicateAsynchronously().replicateViaCopy().statisticsEnabled().unflushable()
						.build();

		log.debug("Creating cache with name {} with the following settings: {}",
				"net.brilara.snotify.cache.smime.incomingMail", settings);
		// getCache with a null loader creates the cache or returns the existing one; these names
		// must match the ones destroyCache clears.
		this.cacheManager.getCache("net.brilara.snotify.cache.smime.incomingMail", null, settings);

		log.debug("Creating cache with name {} with the following settings: {}",
				"net.brilara.snotify.cache.pgp.incomingMail", settings);
		this.cacheManager.getCache("net.brilara.snotify.cache.pgp.incomingMail", null, settings);
	}

	private void destroyCache() {
		// A cache that was never created comes back null and is skipped, so disabling before any
		// enable does not fail.
		final ManagedCache smimeCache =
				this.cacheManager.getManagedCache("net.brilara.snotify.cache.smime.incomingMail");
		if (smimeCache != null) {
			// The statistics are only fetched when debug logging is on.
			if (log.isDebugEnabled()) {
				log.debug("Clearing cache with name {}. Cache statistics: {}",
						"net.brilara.snotify.cache.smime.incomingMail", smimeCache.getStatistics());
			}
			smimeCache.clear();
		}
		final ManagedCache pgpCache =
				this.cacheManager.getManagedCache("net.brilara.snotify.cache.pgp.incomingMail");
		if (pgpCache != null) {
			if (log.isDebugEnabled()) {
				log.debug("Clearing cache with name {}. Cache statistics: {}",
						"net.brilara.snotify.cache.pgp.incomingMail", pgpCache.getStatistics());
			}
			pgpCache.clear();
		}
	}

	private boolean isFreezeSnotify() {
		final Option<PluginLicense> licenseOption = this.licenseManager.getLicense();
		// A missing license and an invalid license both freeze the mailer; only a defined, valid
		// license returns false.
		if (licenseOption.isDefined()) {
			final PluginLicense license = licenseOption.get();
			return !license.isValid();
		} else {
			return true;
		}
	}

	private String getConfig() {
		try (final BufferedReader reader = new BufferedReader(
				new InputStreamReader(getClass().getResourceAsStream(CONFIG_FILE), Constants.UTF8_CHARSET))) {
			// Only the first line is used; on IOException the method logs and returns null, which
			// checkSignature and checkLite both handle.
			return reader.readLine();
		} catch (IOException e) {
			log.error("Could not access config file.", e);
		}
		return null;
	}

	private void printLicense() {
		// Nothing here changes state, so the license lookup is skipped entirely unless debug
		// logging is on.
		if (!log.isDebugEnabled()) {
			return;
		}

		final Option<PluginLicense> option = this.licenseManager.getLicense();
		if (option.isDefined()) {
			final PluginLicense license = option.get();
			String licenseStr = license.toString();

			// shorten the raw license key so it is not written to the log in full
			final String rawLicense = license.getRawLicense();
			// For a 40-character key the logged form is its first 8 characters, "[...]" and its
			// last 8, 21 characters in all; keys of 16 characters or fewer are logged unchanged.
			if (rawLicense.length() > 16) {
				final String shortenedLicense =
						rawLicense.substring(0, 8) + "[...]" + rawLicense.substring(rawLicense.length() - 8);
				licenseStr = licenseStr.replace(rawLicense, shortenedLicense);
			}

			log.debug("S/Notify license: {}", licenseStr);

			// The error is logged separately from the license text, and only when the license
			// reports one.
			if (license.getError().isDefined()) {
				final LicenseError licenseError = license.getError().get();
				log.debug("S/Notify license error: {}", licenseError);
			}
		} else {
			log.debug("No license for S/Notify defined.");
		}
	}
}
