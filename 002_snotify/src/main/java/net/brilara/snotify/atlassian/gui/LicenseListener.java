package net.brilara.snotify.atlassian.gui;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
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
import javax.inject.Named;

import net.brilara.cryptography.Constants;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.cryptography.security.BrilaraJce;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for updates of the license or the expiration.
 */
@Named
public class LicenseListener {
	/**
	 * The logger for logging.
	 */
	private static final Logger log = LoggerFactory.getLogger(LicenseListener.class);

	/**
	 * Used to replace the Atlassian logo with a config file.
	 */
	private static final String CONFIG_FILE = "/images/tiny_logo.png";

	/**
	 * Keyword to indicate a full (Professional, Managed) license.
	 */
	private static final String FULL_CAPABILITY = "Managed";

	/**
	 * Keyword to skip signature checking.
	 */
	private static final String SKIP_SIGNATURE = "SkipSig";

	/**
	 * The controller from which the enable or disable status of the plugin should be set.
	 */
	@Inject
	@ComponentImport
	private PluginController controller;

	/**
	 * The EventPublisher that informs the plugin in case of events registered by this class.
	 */
	@Inject
	@ComponentImport
	private EventPublisher publisher;

	/**
	 * The PluginLicenseEventRegistry that informs the plugin in case of PluginLicenseEvents registered by this class.
	 */
	@Inject
	@ComponentImport
	private PluginLicenseEventRegistry pluginPublisher;

	/**
	 * The PluginLicenseManager is responsible for managing the plugin license and provides a method to retrieve the current license status.
	 */
	@Inject
	@ComponentImport
	private PluginLicenseManager licenseManager;

	/**
	 * The available properties for S/Notify.
	 */
	@Inject
	private ISnotifyAppProperties appProperties;

	/**
	 * Registers the plugin.
	 */
	@PostConstruct
	public void init() {
		log.debug("Initializing S/Notify License Listener.");
		// Both registrations are needed: the publisher delivers the plugin framework events, and
		// the registry delivers PluginLicenseEvent. destroy must undo both.
		this.publisher.register(this);
		this.pluginPublisher.register(this);
	}

	/**
	 * Unregisters the plugin.
	 */
	@PreDestroy
	public void destroy() {
		log.debug("Destroying S/Notify License Listener.");
		this.publisher.unregister(this);
		this.pluginPublisher.unregister(this);
	}

	/**
	 * Checks if the plugin event is relevant for S/Notify.
	 *
	 * @param event The event that should be checked.
	 * @return Returns information about the relevance of the event in relation to S/Notify.
	 */
	private boolean isRelevant(final PluginEvent event) {
		// Events from other plugins are ignored. Keys are compared ignoring case against the
		// licensed plugin key.
		return this.isRelevant(event.getPlugin().getKey());
	}

	private boolean isRelevant(final String pluginKey) {
		return this.licenseManager.getPluginKey().equalsIgnoreCase(pluginKey);
	}

	/**
	 * Refreshes the plugin. Checks license and lite status.
	 *
	 * @param event The event that refreshes the plugin.
	 */
	@EventListener
	public void refresh(final PluginRefreshedEvent event) {
		if (this.isRelevant(event)) {
			log.debug("Plugin Refreshed Event for S/Notify detected: {}", event);
			final String config = this.getConfig();

			// Lite and license state are updated only after the signature passes. On failure the
			// plugin is disabled and the stored flags stay as they were.
			if (this.checkSignature(config)) {
				this.checkLite(config);
				this.checkLicense();
			}
		}
	}

	/**
	 * Enables the plugin. Checks license and lite status.
	 *
	 * @param event The event that enables the plugin.
	 */
	@EventListener
	public void enabled(final PluginEnabledEvent event) {
		if (this.isRelevant(event)) {
			log.debug("Plugin Enabled Event for S/Notify detected: {}", event);
			// The mailer flag is cleared before the signature check, so a failing signature still
			// leaves it cleared while the plugin is disabled.
			this.setDisablement(false);
			final String config = this.getConfig();

			if (this.checkSignature(config)) {
				this.checkLite(config);
				this.checkLicense();
			}
		}
	}

	/**
	 * Disables the plugin.
	 *
	 * @param event The event that disables the plugin.
	 */
	@EventListener
	public void disabled(final PluginDisablingEvent event) {
		if (this.isRelevant(event)) {
			log.debug("Plugin Disabling Event for S/Notify detected: {}", event);
			// Only the mailer flag is set here. The lite and freeze flags keep their values for
			// the next enable.
			this.setDisablement(true);
		}
	}

	/**
	 * Starts the plugin. Checks license and lite status.
	 *
	 * @param event The event that starts the plugin.
	 */
	@EventListener
	public void startup(final PluginFrameworkStartedEvent event) {
		// Framework start concerns no single plugin, so there is no relevance filter and the
		// checks always run.
		log.debug("Plugin Framework Start Event for S/Notify detected: {}", event);
		final String config = this.getConfig();

		if (this.checkSignature(config)) {
			this.checkLite(config);
			this.checkLicense();
		}
	}

	/**
	 * License updates are published here. Checks license and lite status.
	 *
	 * @param event The event that notifies the plugin of any license updates.
	 */
	@EventListener
	public void license(final PluginLicenseEvent event) {
		if (this.isRelevant(event.getPluginKey())) {
			log.debug("Plugin License Event for S/Notify detected: {}", event);
			// License changes update lite and freeze state without rechecking the signature.
			this.checkLite(this.getConfig());
			this.checkLicense();
		}
	}

	/**
	 * Sets the disabled state of the mailer if it differs from the stored one.
	 */
	private void setDisablement(final boolean disable) {
		final boolean oldDisabled = this.appProperties.getBoolean(EProperty.DISABLE_SNOTIFY);

		// The property is written only on an actual change, which also keeps the info log to real
		// transitions.
		if (oldDisabled != disable) {
			if (disable) {
				log.info("Disabling S/Notify mailer.");
			} else {
				log.info("Enabling S/Notify mailer.");
			}
			this.appProperties.setBoolean(EProperty.DISABLE_SNOTIFY, disable);
		}
	}

	/**
	 * Reads the license status and freezes or updates the mailer to send or buffer mails.
	 */
	private void checkLicense() {
		this.printLicense();

		// printLicense runs first, so the debug output shows the license that the freeze decision
		// is based on.
		final boolean freeze = this.isFreezeSnotify();
		final boolean oldFreeze = this.appProperties.getBoolean(EProperty.FREEZE_SNOTIFY);

		// The property is written only on a change, so repeated events with the same license
		// produce no log and no write.
		if (oldFreeze != freeze) {
			if (freeze) {
				log.info("S/Notify mailer was frozen because of an invalid license.");
			} else {
				log.info("S/Notify mailer was restored. Proper license found.");
			}
			this.appProperties.setBoolean(EProperty.FREEZE_SNOTIFY, freeze);
		}
	}

	/**
	 * Checks if S/Notify should run in lite mode.
	 *
	 * @param config The config that identifies if S/Notify is Professional or Lite.
	 */
	private void checkLite(final String config) {
		final boolean oldLite = this.appProperties.getBoolean(EProperty.LITE_MODE);

		// A null config, as returned when the resource cannot be read, leaves lite mode unchanged.
		// Any line without the full keyword switches to lite.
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
	 * Checks the signature of the plugin.
	 *
	 * @param config The config that indicates if the signature should be skipped.
	 */
	private boolean checkSignature(final String config) {
		// A null config never skips the check, so an unreadable resource falls through to the
		// integrity check.
		if (config != null && config.contains(SKIP_SIGNATURE)) {
			log.debug("Skipping signature check.");
			return true;
		} else if (BrilaraJce.selfIntegrityChecking()) {
			log.info("Signature of S/Notify is correct.");
			return true;
		} else {
			log.error("Signature of S/Notify is not correct. S/Notify will be disabled, as it has been tempered with to protect underlying system.");
			// The disabling is not persisted, so the plugin's stored enabled state is left as it
			// was.
			this.controller.disablePluginWithoutPersisting(this.licenseManager.getPluginKey());
			return false;
		}
	}

	/**
	 * Checks if the plugin should be frozen. Reads the license status to identify the state of the license of the plugin.
	 *
	 * @return true if the plugin should be frozen, otherwise false.
	 */
	private boolean isFreezeSnotify() {
		final Option<PluginLicense> licenseOption = this.licenseManager.getLicense();

		if (licenseOption.isDefined()) {
			final PluginLicense license = licenseOption.get();

			// Freezing needs both conditions. An invalid non-evaluation license does not freeze,
			// while a missing license always does.
			return !license.isValid() && license.isEvaluation();
		} else {
			// No License available
			return true;
		}
	}

	/**
	 * Reads the configuration from a file loaded as resource source stream.
	 *
	 * @return The configuration of the plugin from a file loaded as resource source stream.
	 */
	private String getConfig() {
		// Only the first line of the resource is read. A missing resource gives a null stream,
		// which the reader constructor rejects with an exception that this catch does not handle.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream(CONFIG_FILE), Constants.UTF8_CHARSET))) {
			return reader.readLine();
		} catch (final IOException e) {
			log.error("Could not access config file.", e);
		}

		// Reached only after an IOException. An empty resource returns the null from readLine
		// directly.
		return null;
	}

	/**
	 * Prints out the S/Notify license if the loggin is activated for debug.
	 */
	private void printLicense() {
		// This returns early so the license is not looked up at all when debug logging is off.
		if (!log.isDebugEnabled()) {
			return;
		}
		final Option<PluginLicense> option = this.licenseManager.getLicense();
		if (option.isDefined()) {
			final PluginLicense license = option.get();
			log.debug("S/Notify license: {}", license);
			if (license.getError().isDefined()) {
				final LicenseError licenseError = license.getError().get();
				log.debug("S/Notify license error: {}", licenseError);
			}
		} else {
			log.debug("No license for S/Notify defined.");
		}
	}
}
