package net.brilara.snotify.confluence.gui;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.AtlassianCoreException;
import com.atlassian.core.user.preferences.UserPreferences;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.User;
import com.opensymphony.module.propertyset.PropertyException;
import net.brilara.cryptography.Constants;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesUtil {

	private static final Logger log = LoggerFactory.getLogger(PropertiesUtil.class);

	public static class ApplicationPropertiesUtil {

		private static final String SETTINGS_STRING_EXISTS = ".exists";

		private static final String SETTINGS_STRING_PAGES = ".pages";

		private static final String SETTINGS_STRING_PAGE = ".page.";

		/**
		 * Reads a global Bandana string; blank values are reported as null, so an empty string can
		 * never be told apart from a missing one.
		 */
		public String getString(final String key) {
			String value = null;

			try {
				value = (String) getProps().getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
			} catch (final ClassCastException e) {
				log.error("ClassCastException loading application property " + key + ".", e);
				getProps().removeValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
				return null;
			}

			if (StringUtils.isBlank(value)) {
				log.trace("App property \"{}\" is considered null.", key);
				return null;
			}

			log.trace("App property \"{}\" is: {}", key, value);
			return value;
		}

		/**
		 * Reassembles a value split into 255-character pages by setUnlimitedString; both the
		 * ".exists" flag and the ".pages" count must be present or null is returned.
		 */
		public String getUnlimitedString(final String key) {
			// Get existence flag of the unlimited String
			if (!getBoolean(key + SETTINGS_STRING_EXISTS)) {
				return null;
			}

			// Get number of pages stored as string
			final Long pagesValue = getLong(key + SETTINGS_STRING_PAGES);
			if (pagesValue == null) {
				return null;
			}

			// Get number of pages as integer value
			final int pages = pagesValue.intValue();

			// Create new string builder for storing pages. The capacity of this
			// string builder is as big as the number of pages multiplied with
			// the maximum length of a page.
			final StringBuilder builder = new StringBuilder(255 * pages);

			// Loop through pages and concat the stored page strings, blank ones included, in
			// each iteration; a missing page makes the value missing.
			String page;
			for (int i = 0; i < pages; ++i) {
				page = (String) getProps().getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key + SETTINGS_STRING_PAGE + i);
				if (page == null) {
					return null;
				}
				builder.append(page);
			}

			// Return unlimited String content as summarized String.
			final String value = builder.toString();
			if (StringUtils.isBlank(value)) {
				return null;
			}
			return value;
		}

		public boolean getBoolean(final String key) {
			return getBoolean(key, false);
		}

		public boolean getBoolean(final String key, final boolean defaultValue) {
			String value = getString(key);

			if (value == null) {
				return defaultValue;
			}

			// Any text other than "true" (ignoring case) parses as false, not as the default.
			return Boolean.parseBoolean(value);
		}

		/**
		 * Returns null both for a missing key and for unparsable text, which is logged.
		 */
		public Long getLong(final String key) {
			String value = getString(key);

			if (value != null) {
				try {
					return Long.valueOf(value);
				} catch (final NumberFormatException e) {
					log.error("Value " + value + " stored in application property " + key + " is not a Long.", e);
				}
			}

			return null;
		}

		public <T extends Enum<T>> T getEnum(final String key, final Class<T> clazz) {
			String value = getString(key);

			if (value != null) {
				try {
					return Enum.valueOf(clazz, value);
				} catch (final IllegalArgumentException e) {
					log.error("Value " + value + " stored in application property " + key
							+ " is not a valid value for enum " + clazz.getSimpleName() + ".", e);
				}
			}

			return null;
		}

		public byte[] getBytes(final String key) {
			// Get base64 encoded binary data from corresponding String.
			final String base64Value = getUnlimitedString(key);

			// If base64 String is not null return decoded byte array data.
			if (base64Value != null) {
				// Decodes the paged Base64 string written by setBytes; an absent or blank value
				// yields null.
				return Base64.decodeBase64(base64Value.getBytes(Constants.UTF8_CHARSET));
			}

			return null;
		}

		/**
		 * A stored object of another type is removed before a String is written, so the key only
		 * ever holds a String afterwards.
		 */
		public void setString(final String key, final String value) {
			BandanaManager props = getProps();

			Object storedValue = props.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);

			if (storedValue != null && (value == null || !(storedValue instanceof String))) {
				log.trace("Removing app property \"{}\".", key);
				props.removeValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);
			}

			if (value != null) {
				log.trace("Setting app property \"{}\" to: {}", key, value);
				props.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key, value);
			}

			// Reading back the value costs an extra lookup, so the check only runs when trace
			// logging is on.
			if (log.isTraceEnabled()) {
				storedValue = props.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, key);

				if (value == null ? storedValue != null : !value.equals(storedValue)) {
					log.error("Setting of app property \"{}\" failed. Expected value: \"{}\". Actual value: \"{}\"",
							key, value, storedValue);
				}
			}
		}

		/**
		 * Old pages are removed first so a shorter new value leaves no stale trailing pages.
		 */
		public void setUnlimitedString(String key, String value) {
			// Remove existing unlimited string
			removeUnlimitedString(key);

			if (value != null) {
				// Calculate number of pages.
				int pages = value.length() / 255
						+ (value.length() % 255 == 0 ? 0 : 1);

				// If number of pages is greater than zero add pages.
				if (pages > 0) {
					// Add all but last pages.
					for (int i = 0; i < pages - 1; ++i) {
						setString(key + SETTINGS_STRING_PAGE + i, value.substring(i * 255,
								(i + 1) * 255));
					}

					// Add last page.
					setString(key + SETTINGS_STRING_PAGE + (pages - 1),
							value.substring((pages - 1) * 255));
				}

				// Store number of pages.
				setLong(key + SETTINGS_STRING_PAGES, (long) pages);

				// Add existence flag.
				setBoolean(key + SETTINGS_STRING_EXISTS, true);
			}
		}

		/**
		 * Without both flag and count nothing is removed, so orphaned pages from a partial write
		 * stay behind.
		 */
		private void removeUnlimitedString(String key) {
			// Get existence flag of the unlimited String
			if (!getBoolean(key + SETTINGS_STRING_EXISTS)) {
				return;
			}

			// Get number of pages stored as string
			Long pagesValue = getLong(key + SETTINGS_STRING_PAGES);
			if (pagesValue == null) {
				return;
			}

			// Remove number of pages and existence flag.
			setString(key + SETTINGS_STRING_EXISTS, null);
			setLong(key + SETTINGS_STRING_PAGES, null);

			// Get number of pages as integer value
			int pages = pagesValue.intValue();

			// Loop through all pages and remove them.
			for (int i = 0; i < pages; ++i) {
				setString(key + SETTINGS_STRING_PAGE + i, null);
			}
		}

		public void setBoolean(final String key, final boolean value) {
			setString(key, String.valueOf(value));
		}

		public void setLong(final String key, final Long value) {
			setString(key, value == null ? null : value.toString());
		}

		public void setEnum(final String key, final Enum<?> value) {
			setString(key, value == null ? null : value.name());
		}

		public void setBytes(final String key, final byte[] value) {
			// Encode byte array as base64 data and convert to String.
			final String encoded = value == null ? null : new String(Base64.encodeBase64(value), Constants.UTF8_CHARSET);

			// Call setUnlimitedString
			setUnlimitedString(key, encoded);
		}

		private BandanaManager getProps() {
			return ComponentLocator.getComponent(BandanaManager.class);
		}

	}

	public static class UserPropertiesUtil {

		private static final String SETTINGS_STRING_EXISTS = ".exists";

		private static final String SETTINGS_STRING_PAGES = ".pages";

		private static final String SETTINGS_STRING_PAGE = ".page.";

		/**
		 * A null user makes getPrefs throw PropertyException, which is caught here and gives null.
		 */
		public String getString(final String key, final User user) {
			String value = null;

			try {
				value = getPrefs(user).getString(key);
			} catch (final PropertyException e) {
				log.error("Exception loading property " + key + " for " + user + ".", e);
				return null;
			} catch (final ClassCastException e) {
				log.error("Exception loading property " + key + " for " + user + ".", e);
				try {
					getPrefs(user).remove(key);
				} catch (AtlassianCoreException e1) {
					// This logs the original exception e, not the removal failure e1.
					log.error("Exception removing property " + key + " for " + user + ".", e);
				}
				return null;
			}

			if (StringUtils.isBlank(value)) {
				log.trace("User property \"{}\" for {} is considered null.", key, user);
				return null;
			}

			log.trace("User property \"{}\" for {} is: {}", key, user, value);
			return value;
		}

		public String getUnlimitedString(final String key, final User user) {
			// Get existence flag of the unlimited String
			if (!getBoolean(key + SETTINGS_STRING_EXISTS, user)) {
				return null;
			}

			// Get number of pages stored as string
			final Long pagesValue = getLong(key + SETTINGS_STRING_PAGES, user);
			if (pagesValue == null) {
				return null;
			}

			// Get number of pages as integer value
			final int pages = pagesValue.intValue();

			// Create new string builder for storing pages. The capacity of this
			// string builder is as big as the number of pages multiplied with
			// the maximum length of a page.
			final StringBuilder builder = new StringBuilder(255 * pages);

			// Loop through pages and concat the stored page strings, blank ones included, in
			// each iteration; a missing page makes the value missing.
			String page;
			for (int i = 0; i < pages; ++i) {
				page = getPrefs(user).getString(key + SETTINGS_STRING_PAGE + i);
				if (page == null) {
					return null;
				}
				builder.append(page);
			}

			// Return unlimited String content as summarized String.
			final String value = builder.toString();
			if (StringUtils.isBlank(value)) {
				return null;
			}
			return value;
		}

		public boolean getBoolean(final String key, User user) {
			return getBoolean(key, false, user);
		}

		public boolean getBoolean(final String key, final boolean defaultValue, User user) {
			String value = getString(key, user);

			if (value == null) {
				return defaultValue;
			}

			return Boolean.parseBoolean(value);
		}

		public Long getLong(final String key, User user) {
			String value = getString(key, user);

			if (value != null) {
				try {
					return Long.valueOf(value);
				} catch (final NumberFormatException e) {
					log.error("Value " + value + " stored in user property " + key + " for user " + user
							+ " is not a Long.", e);
				}
			}

			return null;
		}

		public <T extends Enum<T>> T getEnum(final String key, final Class<T> clazz, User user) {
			String value = getString(key, user);

			if (value != null) {
				try {
					return Enum.valueOf(clazz, value);
				} catch (final IllegalArgumentException e) {
					log.error("Value " + value + " stored in application property " + key + " for user " + user
							+ " is not a valid value for enum " + clazz.getSimpleName() + ".", e);
				}
			}

			return null;
		}

		public byte[] getBytes(final String key, User user) {
			// Get base64 encoded binary data from corresponding String.
			final String base64Value = getUnlimitedString(key, user);

			// If base64 String is not null return decoded byte array data.
			if (base64Value != null) {
				return Base64.decodeBase64(base64Value.getBytes(Constants.UTF8_CHARSET));
			}

			return null;
		}

		/**
		 * Any read failure on the existing value removes the key first so the new value can be
		 * written over it.
		 */
		public void setString(final String key, final String value, User user) {
			try {
				UserPreferences prefs = getPrefs(user);

				boolean stringExists = false;
				try {
					stringExists = prefs.getString(key) != null;
				} catch (Exception e) {
					log.debug("Exception getting string property " + key + " for " + user + ".", e);
					prefs.remove(key);
				}

				if (value == null && stringExists) {
					log.trace("Removing user property \"{}\" for {}.", key, user);
					prefs.remove(key);
				}

				if (value != null) {
					log.trace("Setting user property \"{}\" for {}: {}", key, user, value);
					prefs.setString(key, value);
				}

				if (log.isTraceEnabled()) {
					Object newValue = prefs.getString(key);

					if (value == null ? newValue != null : !value.equals(newValue)) {
						log.error("Setting of user property \"{}\" for {} failed. Expected value: \"{}\". Actual value: \"{}\"",
								key, user, value, newValue);
					}
				}
			} catch (PropertyException | AtlassianCoreException e) {
				log.error("Exception setting property " + key + " for " + user + ".", e);
			}
		}

		public void setUnlimitedString(String key, String value, User user) {
			// Remove existing unlimited string
			removeUnlimitedString(key, user);

			if (value != null) {
				// Calculate number of pages.
				int pages = value.length() / 255
						+ (value.length() % 255 == 0 ? 0 : 1);

				// If number of pages is greater than zero add pages.
				if (pages > 0) {
					// Add all but last pages.
					for (int i = 0; i < pages - 1; ++i) {
						setString(key + SETTINGS_STRING_PAGE + i, value.substring(i * 255,
								(i + 1) * 255), user);
					}

					// Add last page.
					setString(key + SETTINGS_STRING_PAGE + (pages - 1),
							value.substring((pages - 1) * 255), user);
				}

				// Store number of pages.
				setLong(key + SETTINGS_STRING_PAGES, (long) pages, user);

				// Add existence flag.
				setBoolean(key + SETTINGS_STRING_EXISTS, true, user);
			}
		}

		private void removeUnlimitedString(String key, User user) {
			// Get existence flag of the unlimited String
			if (!getBoolean(key + SETTINGS_STRING_EXISTS, user)) {
				return;
			}

			// Get number of pages stored as string
			Long pagesValue = getLong(key + SETTINGS_STRING_PAGES, user);
			if (pagesValue == null) {
				return;
			}

			// Remove number of pages and existence flag.
			setString(key + SETTINGS_STRING_EXISTS, null, user);
			setLong(key + SETTINGS_STRING_PAGES, null, user);

			// Get number of pages as integer value
			int pages = pagesValue.intValue();

			// Loop through all pages and remove them.
			for (int i = 0; i < pages; ++i) {
				setString(key + SETTINGS_STRING_PAGE + i, null, user);
			}
		}

		public void setBoolean(final String key, final boolean value, User user) {
			setString(key, String.valueOf(value), user);
		}

		public void setLong(final String key, final Long value, User user) {
			setString(key, value == null ? null : value.toString(), user);
		}

		public void setEnum(final String key, final Enum<?> value, User user) {
			setString(key, value == null ? null : value.name(), user);
		}

		public void setBytes(final String key, final byte[] value, User user) {
			// Encode byte array as base64 data and convert to String.
			final String encoded = value == null ? null : new String(Base64.encodeBase64(value), Constants.UTF8_CHARSET);

			// Call setUnlimitedString
			setUnlimitedString(key, encoded, user);
		}

		/**
		 * Throws PropertyException for a null user; callers in this class catch it and log or
		 * return null.
		 */
		private UserPreferences getPrefs(User user) {
			if (user == null) {
				throw new PropertyException("Can't get user preferences for 'null' user.");
			}
			return ComponentLocator.getComponent(UserAccessor.class)
					.getConfluenceUserPreferences(user).getWrappedPreferences();
		}

	}

	private static final ApplicationPropertiesUtil appUtil = new ApplicationPropertiesUtil();

	private static final UserPropertiesUtil userUtil = new UserPropertiesUtil();

	public static final ApplicationPropertiesUtil getAppProps() {
		return appUtil;
	}

	public static final UserPropertiesUtil getUserProps() {
		return userUtil;
	}

}
