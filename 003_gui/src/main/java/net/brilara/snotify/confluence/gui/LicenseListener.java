/*
 * Keeps two global mailer flags in line with the plugin's lifecycle and license. After injection
 * it registers itself with the plugin event publisher and the license event registry, and it
 * unregisters before destruction. Plugin and license events are handled only when their plugin key
 * matches the license manager's key; the framework-start event is the exception. Enabling and
 * disabling set the disable flag, and every relevant event recomputes the freeze flag from the
 * current license. Both flags live in the global settings context under keys from Mailer, and each
 * is written only when its value changes.
 */
package net.brilara.snotify.confluence.gui;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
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
 * This class listens to the plugin framework and disables the mailing if no
 * valid licenses were found.
 * 
 */
@Named
public class LicenseListener {

  private static final Logger log = LoggerFactory.getLogger(LicenseListener.class);

  @Inject
  @ComponentImport
  private EventPublisher publisher;

  /**
   * Delivers PluginLicenseEvent to license once this instance is registered.
   */
  @Inject
  @ComponentImport
  private PluginLicenseEventRegistry pluginPublisher;

  /**
   * Supplies the plugin key used to filter events and the current license used to decide freezing.
   */
  @Inject
  @ComponentImport
  private PluginLicenseManager licenseManager;

  /**
   * Global settings store that holds the disable and freeze flags.
   */
  @Inject
  @ComponentImport
  private BandanaManager settings;

  /**
   * Registration must wait until the fields are injected; without it no handler here is ever
   * called.
   */
  @PostConstruct
  public void init() {
    publisher.register(this);
    pluginPublisher.register(this);
  }

  /**
   * Unregistering keeps a destroyed instance from still receiving events.
   */
  @PreDestroy
  public void destroy() {
    publisher.unregister(this);
    pluginPublisher.unregister(this);
  }

  private boolean isRelevant(PluginEvent event) {
    return isRelevant(event.getPlugin().getKey());
  }

  /**
   * Case-insensitive match against this plugin's own key, so events about other plugins are
   * ignored.
   */
  private boolean isRelevant(String pluginKey) {
    return licenseManager.getPluginKey().equalsIgnoreCase(pluginKey);
  }

  @EventListener
  public void refresh(PluginRefreshedEvent event) {
    if (isRelevant(event)) {
      log.debug("Plugin Refreshed Event for S/Notify detected: {}", event);
      checkLicense();
    }
  }

  @EventListener
  public void enabled(PluginEnabledEvent event) {
    if (isRelevant(event)) {
      log.debug("Plugin Enabled Event for S/Notify detected: {}", event);
      // The disable flag is cleared before the freeze flag is recomputed, and the two flags are
      // kept independently.
      setDisablement(false);
      checkLicense();
    }
  }

  @EventListener
  public void disabled(PluginDisablingEvent event) {
    if (isRelevant(event)) {
      log.debug("Plugin Disabling Event for S/Notify detected: {}", event);
      // Disabling sets only the disable flag and leaves the freeze flag as it was.
      setDisablement(true);
    }
  }

  @EventListener
  public void startup(PluginFrameworkStartedEvent event) {
    log.debug("Plugin Framework Start Event for S/Notify detected: {}", event);
    checkLicense();
  }

  @EventListener
  public void license(PluginLicenseEvent event) {
    if (isRelevant(event.getPluginKey())) {
      log.debug("Plugin License Event for S/Notify detected: {}", event);
      checkLicense();
    }
  }

  private void setDisablement(boolean disable) {
    Boolean oldDisabledValue = (Boolean) settings.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, Mailer.DISABLE_SNOTIFY_PROP);
    // A missing value counts as false, so with nothing stored a call with false writes and logs
    // nothing.
    boolean oldDisabled = oldDisabledValue != null && oldDisabledValue;
    if (oldDisabled != disable) {
      if (disable) {
        log.info("Disabling S/Notify mailer.");
      } else {
        log.info("Enabling S/Notify mailer.");
      }
      settings.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, Mailer.DISABLE_SNOTIFY_PROP, disable);
    }
  }

  /**
   * Computes the freeze state from the current license and stores it only when it differs from the
   * stored flag, which is read as false when absent; the print step only logs.
   */
  private void checkLicense() {
    printLicense();
    boolean freeze = freezeSnotify();
    Boolean oldFreezeValue = (Boolean) settings.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, Mailer.FREEZE_SNOTIFY_PROP);
    boolean oldFreeze = oldFreezeValue != null && oldFreezeValue;
    if (oldFreeze != freeze) {
      if (freeze) {
        log.info("S/Notify mailer was frozen because of an invalid license.");
      } else {
        log.info("S/Notify mailer was restored. Proper license found.");
      }
      settings.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, Mailer.FREEZE_SNOTIFY_PROP, freeze);
    }
  }

  private boolean freezeSnotify() {
    Option<PluginLicense> licenseOption = licenseManager.getLicense();
    if (licenseOption.isDefined()) {
      PluginLicense license = licenseOption.get();
      // Examples: an invalid evaluation license gives true, an invalid non-evaluation license
      // gives false, and a valid license gives false.
      return !license.isValid() && license.isEvaluation();
    } else {
      // no license set, so the mailer is frozen
      return true;
    }
  }

  /**
   * Writes debug logs only and changes no state.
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
