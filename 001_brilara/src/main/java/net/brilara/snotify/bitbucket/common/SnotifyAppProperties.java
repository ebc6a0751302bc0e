/*
 * Stores app-wide string properties in the platform's global plugin settings, serving the get and
 * set hooks of the shared app-properties base class. The settings object is created on first use
 * and then reused; if the factory was not injected, it is fetched through the component locator.
 */
package net.brilara.snotify.bitbucket.common;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BitbucketComponent
public class SnotifyAppProperties extends ASnotifyAppProperties {

  private static final Logger log = LoggerFactory.getLogger(SnotifyAppProperties.class);

  @ComponentImport
  private PluginSettingsFactory factory;
  private PluginSettings props;


  @Override
  protected String getString(final String key) {
    String value = null;
    try {
      // Any failure, including a stored value that is not a String, is logged and returned as
      // null.
      value = (String) getProps().get(key);
    } catch (Exception e) {
      log.error("Property exception loading application property " + key + ".", e);
      return null;
    }
    // Empty and whitespace-only strings count as unset, so callers never get them back.
    if (StringUtils.isBlank(value)) {
      log.trace("App property \"{}\" is considered null.", key);
      return null;
    }
    log.trace("App property \"{}\" is: {}", key, value);
    return value;
  }

  @Override
  protected void setString(final String key, final String value) {
    try {
      log.trace("Setting app property \"{}\" to: {}", key, value);
      // A null value removes the key instead of storing null, which getString then reads as null.
      if (value == null) {
        getProps().remove(key);
      } else {
        getProps().put(key, value);
      }
      // The read-back check runs only at trace level, and a mismatch is logged, not thrown.
      if (log.isTraceEnabled()) {
        final String newValue = (String) getProps().get(key);
        if (value == null ? newValue != null : !value.equals(newValue)) {
          log.error("Setting of app property \"{}\" failed. Expected value: \"{}\". Actual value: \"{}\"",
              key, value, newValue);
        }
      }
    } catch (Exception e) {
      // Write failures are logged and swallowed, so callers get no sign that the value was not
      // saved.
      log.error("Property exception setting application property " + key + ".", e);
    }
  }

  private PluginSettings getProps() {
    // Built on the first call rather than at construction, so field injection has already had its
    // chance; later calls reuse the cached object.
    if (props == null) {
      if (factory == null) {
        log.trace("Injection of PluginSettingsFactory failed. Loading manually.");
        factory = ComponentLocator.getComponent(PluginSettingsFactory.class);
      }
      props = factory.createGlobalSettings();
    }
    return props;
  }
}
