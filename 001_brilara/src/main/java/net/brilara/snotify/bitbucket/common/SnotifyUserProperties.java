/*
 * Stores per-user string properties in the platform's user settings service, serving the get and
 * set hooks of the shared user-properties base class. Each read and write runs while impersonating
 * the target user through the security service and uses a key built from that user's numeric id.
 * Writes are passed as builder functions. When the class loads, it looks for an older
 * updateUserSettings overload that takes a com.google.common Function; if one exists, updates go
 * through it by reflection instead of the direct call.
 */
package net.brilara.snotify.bitbucket.common;

import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.util.UncheckedOperation;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.usersettings.UserSettings;
import com.atlassian.sal.api.usersettings.UserSettingsBuilder;
import com.atlassian.sal.api.usersettings.UserSettingsService;

import io.atlassian.fugue.Option;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.function.Function;

import javax.inject.Inject;

import net.brilara.snotify.atlassian.common.properties.ASnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BitbucketComponent
public class SnotifyUserProperties extends ASnotifyUserProperties {

  private static final Logger log = LoggerFactory.getLogger(SnotifyUserProperties.class);
  /**
   * Looked up once when the class loads; null means updates use the direct updateUserSettings
   * overload.
   */
  private static Method googleUpdateMethod = getGoogleMethod();

  @Inject
  @ComponentImport
  private UserSettingsService userSettingsService;

  @Inject
  @ComponentImport
  private SecurityService securityService;


  /**
   * Compares parameter types by class name, looking for a two-argument updateUserSettings whose
   * parameters are UserKey and the Google Function type.
   */
  private static Method getGoogleMethod() {
    for (Method method : UserSettingsService.class.getDeclaredMethods()) {
      if (method.getParameterCount() == 2 && method.getName().equals("updateUserSettings")) {
        Parameter[] parameters = method.getParameters();
        if (parameters[0].getType().getName().equals("com.atlassian.sal.api.user.UserKey")
            && parameters[1].getType().getName().equals("com.google.common.base.Function")) {
          log.debug("Found deprecated Google method to set user settings. Must be Bitbucket version < 9");
          return method;
        }
      }
    }
    log.debug("Did not find deprecated Google method. Must be Bitbucket version >= 9.0");
    return null;
  }

  @Override
  protected String getString(final String key, final IUser<?> user) {
    // value stays null only if getProps throws, and that path returns before value is used.
    Option<String> value = null;
    try {
      value = getProps(user, key);
    } catch (Exception e) {
      log.error("Property exception loading user property " + key + ".", e);
      return null;
    }
    // An empty option and a blank string both read as null.
    if (value.isEmpty() || StringUtils.isBlank(value.get())) {
      log.trace("User property \"{}\" for {} is considered null.", key, user);
      return null;
    }
    log.trace("User property \"{}\" for {} is: {}", key, user, value.get());
    return value.get();
  }

  @Override
  protected void setString(final String key, final String value, final IUser<?> user) {
    try {
      log.trace("Setting user property \"{}\" for {} to: {}", key, user, value);
      if (value == null) {
        // Removal and insertion are both written as builder functions, so both go through the same
        // updateProps path.
        updateProps(user, b -> b.remove(key).build());
      } else {
        updateProps(user, b -> b.put(key, value).build());
      }
      // The read-back check runs only at trace level, and a mismatch is logged, not thrown.
      if (log.isTraceEnabled()) {
        Option<String> newValue = getProps(user, key);
        if (value == null ? newValue.isDefined() : !value.equals(newValue.getOrNull())) {
          log.error("Setting of user property \"{}\" for {} failed. Expected value: \"{}\". Actual value: \"{}\"",
              key, user, value, newValue);
        }
      }
    } catch (Exception e) {
      // Exceptions are logged and swallowed here, including the IllegalArgumentException from
      // toBitbucketUser.
      log.error("Property exception setting user property " + key + ".", e);
    }
  }

  private UserSettingsService getUserSettingsService() {
    // Fallback lookup when field injection did not set the service.
    if (userSettingsService == null) {
      log.trace("Injection of UserSettingsService failed. Loading manually.");
      userSettingsService =
        ComponentLocator.getComponent(UserSettingsService.class);
    }
    return userSettingsService;
  }

  private SecurityService getSecurityService() {
    // Fallback lookup when field injection did not set the service.
    if (securityService == null) {
      log.trace("Injection of SecurityService failed. Loading manually.");
      securityService = ComponentLocator.getComponent(SecurityService.class);
    }
    return securityService;
  }

  private Option<String> getProps(final IUser<?> user, final String key) {
    BitbucketUser bbUser = toBitbucketUser(user);
    EscalatedSecurityContext context = getSecurityService()
        .impersonating(bbUser.getActualUser(), "Getting user properties for: " + bbUser);
    UserKey userKey = getUserKey(bbUser);
    UncheckedOperation<Option<String>> operation =
      () -> getUserSettingsService().getUserSettings(userKey).getString(key);
    return context.call(operation);
  }

  private void updateProps(final IUser<?> user,
      final Function<UserSettingsBuilder, UserSettings> update) {
    BitbucketUser bbUser = toBitbucketUser(user);
    EscalatedSecurityContext context =
        getSecurityService().impersonating(bbUser.getActualUser(), "Setting user properties for: " + bbUser);
    UserKey userKey = getUserKey(bbUser);

    UncheckedOperation<Void> operation;
    // The branch is chosen on each call from the result of the class-load lookup.
    if (googleUpdateMethod != null) {
      // This is for backwards compatibility until Bitbucket 9.0.
      // The com.google.common class is not available from Bitbucket 9.0 onwards.
      operation = () -> { invokeGoogleMethod(userKey, update); return null; };
    } else {
      operation = () -> { getUserSettingsService().updateUserSettings(userKey, update); return null; };
    }
    context.call(operation);
  }

  /**
   * Wraps the java.util.function.Function in an anonymous Google Function so the older overload
   * can be called by reflection; errors are logged and swallowed here, so setString's own catch
   * never sees them.
   */
  private void invokeGoogleMethod(final UserKey userKey,
      final Function<UserSettingsBuilder, UserSettings> function) {

    log.debug("Invoking deprecated Google method to set user settings.");
    try {
      googleUpdateMethod.invoke(//
          getUserSettingsService(),//
          userKey,//
          new com.google.common.base.Function<UserSettingsBuilder, UserSettings>() {
            @Override
            public UserSettings apply(final UserSettingsBuilder input) {
              return function.apply(input);
            }
          });
    } catch (Exception e) {
      log.error("Could not update user property for user with key \"" + userKey
          + "\". Error message: " + e.getMessage(), e);
    }
  }

  private UserKey getUserKey(final BitbucketUser user) {
    // The key comes from the user's numeric id, not from the username.
    return UserKey.fromLong(user.getActualUser().getId());
  }

  private BitbucketUser toBitbucketUser(final IUser<?> user) {
    // Null users and users that are not BitbucketUser instances are rejected with
    // IllegalArgumentException; getString and setString catch it and only log it.
    if (user == null) {
      throw new IllegalArgumentException("Can't get user preferences for 'null' user.");
    } else if (!(user instanceof BitbucketUser)) {
      throw new IllegalArgumentException(
          "User is not a BitbucketUser. Found instead: " + user);
    }
    return (BitbucketUser) user;
  }
}
