/*
 * Keeps two application-wide boolean properties in step with plugin lifecycle and license events.
 * The disable flag is set when this plugin is being disabled and cleared when it is enabled, and
 * the freeze flag is recomputed from the current license. Registration with both event sources
 * happens after injection and is undone before destruction. Except for framework start, each
 * handler first filters by comparing the event's plugin key with the license manager's key, then
 * calls setDisablement or checkLicense; both write a property only when its value changes.
 */
package net.brilara.snotify.jira.gui;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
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

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on all events regarding activation, termination and license changes to control the plugin correctly.
 */
@Named
public class LicenseListener {
	private static final Logger log = LoggerFactory.getLogger(LicenseListener.class);

	/**
	 * General plugin lifecycle events arrive through publisher and license change events through
	 * pluginPublisher; licenseManager supplies this plugin's key and its current license.
	 */
	@Inject @ComponentImport private EventPublisher publisher;
	@Inject @ComponentImport private PluginLicenseEventRegistry pluginPublisher;
	@Inject @ComponentImport private PluginLicenseManager licenseManager;
	
	@PostConstruct
	public void init() {
		publisher.register(this);
		pluginPublisher.register(this);
	}

	@PreDestroy
	public void destroy() {
		publisher.unregister(this);
		pluginPublisher.unregister(this);
	}
	
	private boolean isRelevant(final PluginEvent event) {
		return isRelevant(event.getPlugin().getKey());
	}
	
	/**
	 * The comparison ignores case, and a null key yields false, so events without a key are
	 * ignored.
	 */
	private boolean isRelevant(final String pluginKey) {
		return licenseManager.getPluginKey().equalsIgnoreCase(pluginKey);
	}

	@EventListener
	public void refresh(final PluginRefreshedEvent event) {
		if (isRelevant(event)) {
			log.debug("Plugin Refreshed Event for S/Notify detected: {}", event);
			checkLicense();
		}
	}
	
	@EventListener
	public void enabled(final PluginEnabledEvent event) {
		if (isRelevant(event)) {
			log.debug("Plugin Enabled Event for S/Notify detected: {}", event);
			setDisablement(false);
			checkLicense();
		}
	}

	@EventListener
	public void disabled(final PluginDisablingEvent event) {
		if (isRelevant(event)) {
			log.debug("Plugin Disabling Event for S/Notify detected: {}", event);
			setDisablement(true);
		}
	}

	/**
	 * There is no relevance check here, so every framework start re-evaluates the license.
	 */
	@EventListener
	public void startup(final PluginFrameworkStartedEvent event) {
		log.debug("Plugin Framework Start Event for S/Notify detected: {}", event);
		checkLicense();
	}

	@EventListener
	public void license(final PluginLicenseEvent event) {
		if (isRelevant(event.getPluginKey())) {
			log.debug("Plugin License Event for S/Notify detected: {}", event);
			checkLicense();
		}
	}
	
	/**
	 * Reads the stored flag first so that the property is written, and the change logged, only on
	 * a real transition. For example, a second enabled event for an already enabled plugin leaves
	 * the store untouched.
	 */
	private void setDisablement(final boolean disable) {
		boolean oldDisabled = PropertiesUtil.getAppProps().getBoolean("net.brilara.snotify.mailer.disable");
		if (oldDisabled != disable) {
			if (disable) {
				log.info("Disabling S/Notify mailer.");
			} else {
				log.info("Enabling S/Notify mailer.");
			}
			PropertiesUtil.getAppProps().setBoolean("net.brilara.snotify.mailer.disable", disable);
		}
	}
 
	/**
	 * The license details are logged before the freeze decision, so the debug log shows the
	 * license that produced it.
	 */
	private void checkLicense() {
		printLicense();
		boolean freeze = freezeSnotify();
		boolean oldFreeze = PropertiesUtil.getAppProps().getBoolean("net.brilara.snotify.mailer.freeze");
		if (oldFreeze != freeze) {
			// Only change properties if there has been a real change.
			if (freeze) {
				log.info("S/Notify mailer was frozen because of an invalid license.");
			} else {
				log.info("S/Notify mailer was restored. Proper license found.");
			}
			PropertiesUtil.getAppProps().setBoolean("net.brilara.snotify.mailer.freeze", freeze);
		}
	}

	/**
	 * Returns true when no license is installed. With a license present, it returns true only when
	 * the license is both invalid and an evaluation license: a valid evaluation gives false, an
	 * invalid evaluation gives true, and an invalid non-evaluation license gives false.
	 */
	private boolean freezeSnotify() {
		Option<PluginLicense> licenseOption = licenseManager.getLicense();
		if (licenseOption.isDefined()) {
			PluginLicense license = licenseOption.get();
			return !license.isValid() && license.isEvaluation();
		} else {
			return true;
		}
	}
	
	/**
	 * Produces debug output only and has no effect on the freeze decision.
	 */
	private void printLicense() {
		Option<PluginLicense> option = licenseManager.getLicense();
		if (option.isDefined()) {
			PluginLicense license = option.get();
			log.debug("S/Notify license: {}", license);
			if (license.getError().isDefined()) {
				LicenseError licenseError = license.getError().get();
				log.debug("S/Notify license error: {}", licenseError);
			}
		} else {
			log.debug("No license for S/Notify defined.");
		}
	}
	
}
