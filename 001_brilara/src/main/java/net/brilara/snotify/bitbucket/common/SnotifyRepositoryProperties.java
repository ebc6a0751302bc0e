/*
 * Stores per-repository string properties in plugin settings scoped by a repository key, serving
 * the get and set hooks of the shared project-properties base class. Unlike the app-wide store, it
 * creates a settings object for the given key on every call instead of caching one; only the
 * factory is kept, and it is fetched through the component locator when it was not injected.
 */
package net.brilara.snotify.bitbucket.common;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import net.brilara.snotify.atlassian.common.properties.ASnotifyProjectProperties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BitbucketComponent
public class SnotifyRepositoryProperties extends ASnotifyProjectProperties {

  private static final Logger log = LoggerFactory.getLogger(SnotifyRepositoryProperties.class);

  @ComponentImport
  private PluginSettingsFactory factory;

  @Override
  protected String getString(final String key, final String repositoryKey) {
    String value = null;
    try {
      PluginSettings props = getProps(repositoryKey);
      // A failed cast and a settings error both land in the catch below and return null.
      value = (String) props.get(key);
    } catch (Exception e) {
      log.error("Property exception loading application property " + key + ".", e);
      return null;
    }
    // Empty and whitespace-only entries read as null.
    if (StringUtils.isBlank(value)) {
      log.trace("App property \"{}\" is considered null.", key);
      return null;
    }
    log.trace("App property \"{}\" is: {}", key, value);
    return value;
  }

  @Override
  protected void setString(final String key, final String value, final String repositoryKey) {
    try {
      log.trace("Setting app property \"{}\" to: {}", key, value);
      PluginSettings props = getProps(repositoryKey);
      // A null value removes the key, so a later getString sees it as unset.
      if (value == null) {
        props.remove(key);
      } else {
        props.put(key, value);
      }
      // The read-back check runs only at trace level and only logs a mismatch.
      if (log.isTraceEnabled()) {
        String newValue = (String) props.get(key);
        if (value == null ? newValue != null : !value.equals(newValue)) {
          log.error("Setting of app property \"{}\" failed. Expected value: \"{}\". Actual value: \"{}\"",
              key, value, newValue);
        }
      }
    } catch (Exception e) {
      // Failures are logged and swallowed; the caller is not told that the write failed.
      log.error("Property exception setting application property " + key + ".", e);
    }
  }

  private PluginSettings getProps(final String repositoryKey) {
    if (factory == null) {
      log.trace("Injection of PluginSettingsFactory failed. Loading manually.");
      factory = ComponentLocator.getComponent(PluginSettingsFactory.class);
    }
    // The repository key selects the settings namespace, so each repository gets its own set of
    // keys.
    return factory.createSettingsForKey(repositoryKey);
  }
}
