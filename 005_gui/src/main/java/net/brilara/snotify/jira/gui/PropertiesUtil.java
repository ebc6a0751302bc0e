/*
 * Wraps Jira's global application properties and per-user property sets behind typed getters and
 * setters, with one shared instance of each helper handed out by the static accessors at the end.
 * Every value is kept as text: booleans, longs and enum constants go through the string accessors,
 * and byte arrays are Base64-encoded into the unlimited-text accessors. Reads turn blank text,
 * property errors and unparsable values into null, or into a default for booleans, after logging,
 * and never throw. Writes log and swallow property errors, and when trace logging is on they read
 * the value back and log an error if it does not match.
 */
package net.brilara.snotify.jira.gui;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.module.propertyset.DuplicatePropertyKeyException;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesUtil {
	
	/**
	 * Shared by both nested helpers, so trace logging on this logger also switches on their
	 * read-back checks after writes.
	 */
	private static final Logger log = LoggerFactory.getLogger(PropertiesUtil.class);
	
	/**
	 * Reads and writes Jira's global properties, fetching the ApplicationProperties component
	 * again on every call instead of holding a reference.
	 */
	public static class ApplicationPropertiesUtil {

		/**
		 * Blank text, including whitespace only, comes back as null, so a stored "  " cannot be
		 * told apart from an unset key; a PropertyException is logged and also yields null.
		 */
		public String getString(String key) {
			String value;
			
			try {
				value = getProps().getString(key);
			}
			catch (PropertyException ex) {
				log.error("Property exception loading application property " + key + ".", ex);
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
		 * Applies the same blank-to-null and exception rules as getString but reads through
		 * getText, the accessor that setUnlimitedString writes with and getBytes reads from.
		 */
		public String getUnlimitedString(String key) {
			String value;
			
			try {
				value = getProps().getText(key);
			}
			catch (PropertyException ex) {
				log.error("Property exception loading application property " + key + ".", ex);
				return null;
			}
			
			if (StringUtils.isBlank(value)) {
				log.trace("App property \"{}\" is considered null.", key);
				return null;
			}
			
			log.trace("App property \"{}\" is: {}", key, value);
			return value;
		}
		
		public boolean getBoolean(String key) {
			return getBoolean(key, false);
		}
		
		/**
		 * The default is used only when the value is absent or blank; any other text that is not
		 * "true" (ignoring case) yields false, so "yes" gives false even when defaultValue is
		 * true.
		 */
		public boolean getBoolean(String key, boolean defaultValue) {
			String value = getString(key);
			if (value == null) {
				return defaultValue;
			}
			
			return Boolean.parseBoolean(value);
		}
		
		/**
		 * The text must parse exactly: " 42" is not blank, so it reaches Long.valueOf, throws
		 * NumberFormatException, is logged and returns null.
		 */
		public Long getLong(String key) {
			String value = getString(key);
			
			if (value != null) {
				try {
					return Long.valueOf(value);
				}
				catch (NumberFormatException ex) {
					log.error("Value " + value + " stored in application property " + key + " is not a Long.", ex);
				}
			}
			
			return null;
		}
		
		/**
		 * Matching is by exact, case-sensitive constant name as written by setEnum; any other text
		 * logs an error and returns null.
		 */
		public <T extends Enum<T>> T getEnum(String key, Class<T> clazz) {
			String value = getString(key);
			
			if (value != null) {
				try {
					return Enum.valueOf(clazz, value);
				}
				catch (IllegalArgumentException e) {
					log.error("Value " + value + " stored in application property " + key + " is not a valid value for enum " + clazz.getSimpleName() + ".", e);
				}
			}
			
			return null;
		}
		
		/**
		 * Decodes Base64 text taken from the unlimited-text store, using the same charset that
		 * setBytes encodes with.
		 */
		public byte[] getBytes(String key) {
			String base64Value = getUnlimitedString(key);
			if (base64Value != null) {
				return Base64.decodeBase64(base64Value.getBytes(Mailer.UTF8_CHARSET));
			}
			
			return null;
		}
		
		/**
		 * On a DuplicatePropertyKeyException the value is written as null first and then written
		 * again, so a clashing existing entry does not block the update.
		 */
		public void setString(String key, String value) {
			try {
				try {
					log.trace("Setting app property \"{}\" to: {}", key, value );
					getProps().setString(key, value);
				}
				catch (DuplicatePropertyKeyException e) {
					log.debug("Exception setting string property " + key + ".", e);

					getProps().setString(key, null);
					getProps().setString(key, value);
				}
				
				// The read-back costs an extra lookup, so it only happens with trace enabled; a
				// mismatch is logged as an error and is never thrown.
				if (log.isTraceEnabled()) {
					String newValue = getProps().getString(key);
					if (value == null ? newValue != null : ! value.equals(newValue)) {
						log.error("Setting of app property \"{}\" failed. Expected value: \"{}\". Actual value: \"{}\"", key, value, newValue);
					}
				}
			}
			catch (PropertyException ex) {
				log.error("Property exception setting application property " + key + ".", ex);
			}
		}
		
		/**
		 * Same write, retry and verify sequence as setString, but through setText and getText so
		 * the value goes to the unlimited-text store.
		 */
		public void setUnlimitedString(String key, String value) {
			try {
				try {
					log.trace("Setting app property \"{}\" to: {}", key, value );
					getProps().setText(key, value);
				}
				catch (DuplicatePropertyKeyException e) {
					log.debug("Exception setting application property " + key + ".", e);
					
					getProps().setText(key, null);
					getProps().setText(key, value);
				}

				if (log.isTraceEnabled()) {
					String newValue = getProps().getText(key);
					if (value == null ? newValue != null : ! value.equals(newValue)) {
						log.error("Setting of app property \"{}\" failed. Expected value: \"{}\". Actual value: \"{}\"", key, value, newValue);
					}
				}
			}
			catch (PropertyException ex) {
				log.error("Property exception setting application property " + key + ".", ex);
			}
		}
		
		public void setBoolean(String key, boolean value) {
			setString(key, String.valueOf(value));
		}
		
		public void setLong(String key, Long value) {
			setString(key, value == null ? null : value.toString());
		}
		
		public void setEnum(String key, Enum<?> value) {
			setString(key, value == null ? null :value.name());
		}

		/**
		 * An empty array encodes to an empty string, which getBytes treats as blank, so it reads
		 * back as null and not as an empty array.
		 */
		public void setBytes(String key, byte[] value) {
			String encoded = value == null ? null : new String(Base64.encodeBase64(value), Mailer.UTF8_CHARSET);
			setUnlimitedString(key, encoded);
		}
		
		private ApplicationProperties getProps() {
			return ComponentAccessor.getApplicationProperties();
		}
	}
	
	/**
	 * Same typed access as the application helper, but against the property set of a given user; a
	 * null user makes getProps throw a PropertyException, which each caller catches, so reads
	 * return null and writes only log.
	 */
	public static class UserPropertiesUtil {

		public String getString(String key, ApplicationUser user) {
			String value;			
			
			try {
				value = getProps(user).getString(key);
			}
			catch (PropertyException ex) {
				log.error("Property exception loading property " + key + " for " + user + ".", ex);
				return null;
			}
			
			if (StringUtils.isBlank(value)) {
				log.trace("User property \"{}\" for {} is considered null.", key, user);
				return null;
			}
			
			log.trace("User property \"{}\" for {} is: {}", key, user, value);
			return value;
		}
		
		public String getUnlimitedString(String key, ApplicationUser user) {
			String value;			
			
			try {
				value = getProps(user).getText(key);
			}
			catch (PropertyException ex) {
				log.error("Property exception loading property " + key + " for " + user + ".", ex);
				return null;
			}
			
			if (StringUtils.isBlank(value)) {
				log.trace("User property \"{}\" for {} is considered null.", key, user);
				return null;
			}
			log.trace("User property \"{}\" for {} is: {}", key, user, value);
			return value;
		}
		
		public boolean getBoolean(String key, ApplicationUser user) {
			return getBoolean(key, false, user);
		}
		
		public boolean getBoolean(String key, boolean defaultValue, ApplicationUser user) {
			String value = getString(key, user);
			if (value == null) {
				return defaultValue;
			}
			
			return Boolean.parseBoolean(value);
		}
		
		public Long getLong(String key, ApplicationUser user) {
			String value = getString(key, user);
			
			if (value != null) {
				try {
					return Long.valueOf(value);
				}
				catch (NumberFormatException ex) {
					log.error("Value " + value + " stored in user property " + key + " for user " + user + " is not a Long.", ex);
				}
			}
			
			return null;
		}
		
		public <T extends Enum<T>> T getEnum(String key, Class<T> clazz, ApplicationUser user) {
			String value = getString(key, user);
			
			if (value != null) {
				try {
					return Enum.valueOf(clazz, value);
				}
				catch (IllegalArgumentException e) {
					log.error("Value " + value + " stored in application property " + key + " for user " + user + " is not a valid value for enum " + clazz.getSimpleName() + ".", e);
				}
			}
			
			return null;
		}
		
		public byte[] getBytes(String key, ApplicationUser user) {
			String base64Value = getUnlimitedString(key, user);
			if (base64Value != null) {
				return Base64.decodeBase64(base64Value.getBytes(Mailer.UTF8_CHARSET));
			}
			
			return null;
		}
		
		/**
		 * A null value removes the key instead of storing null, and only if it exists. A
		 * duplicate-key clash on write is handled by removing the old entry and then setting the
		 * value again.
		 */
		public void setString(String key, String value, ApplicationUser user) {
			try {
				PropertySet props = getProps(user);
				
				if (value == null) {
					log.trace("Removing user property \"{}\" for {}.", key, user);
					if (props.exists(key)) {
						props.remove(key);
					}
				}
				else {
					try {
						log.trace("Setting user property \"{}\" for {}: {}", key, user, value );
						props.setString(key, value);
					}
					catch (DuplicatePropertyKeyException e) {
						log.debug("Exception setting user property " + key + " for " + user + ".", e);
						
						props.remove(key);
						props.setString(key, value);
					}
				}
				
				if (log.isTraceEnabled()) {
					String newValue = props.getString(key);
					if (value == null ? newValue != null : ! value.equals(newValue)) {
						log.error("Setting of user property \"{}\" for {} failed. Expected value: \"{}\". Actual value: \"{}\"", key, user, value, newValue);
					}
				}
			}
			catch (PropertyException ex) {
				log.error("Property exception setting user property " + key + " for " + user + ".", ex);
			}
		}
		
		/**
		 * Mirrors setString for the text store: null removes the key, and a duplicate-key clash
		 * leads to remove then setText.
		 */
		public void setUnlimitedString(String key, String value, ApplicationUser user) {
			try {
				PropertySet props = getProps(user);
				
				if (value == null) {
					log.trace("Removing user property \"{}\" for {}.", key, user);
					if (props.exists(key)) {
						props.remove(key);
					}
				}
				else {
					try {
						log.trace("Setting user property \"{}\" for {}: {}", key, user, value );
						props.setText(key, value);
					}
					catch (DuplicatePropertyKeyException e) {
						log.debug("Exception setting user property " + key + " for " + user + ".", e);
						
						props.remove(key);
						props.setText(key, value);
					}
				}
				
				if (log.isTraceEnabled()) {
					String newValue = props.getText(key);
					if (value == null ? newValue != null : ! value.equals(newValue)) {
						log.error("Setting of user property \"{}\" for {} failed. Expected value: \"{}\". Actual value: \"{}\"", key, user, value, newValue);
					}
				}
			}
			catch (PropertyException ex) {
				log.error("Property exception setting property " + key + " for user " + user + ".", ex);
			}
		}
		
		public void setBoolean(String key, boolean value, ApplicationUser user) {
			setString(key, String.valueOf(value), user);
		}
		
		public void setLong(String key, Long value, ApplicationUser user) {
			setString(key, value == null ? null : value.toString(), user);
		}
		
		public void setEnum(String key, Enum<?> value, ApplicationUser user) {
			setString(key, value == null ? null : value.name(), user);
		}
		
		public void setBytes(String key, byte[] value, ApplicationUser user) {
			String encoded = value == null ? null : new String(Base64.encodeBase64(value), Mailer.UTF8_CHARSET);
			setUnlimitedString(key, encoded, user);
		}

		/**
		 * Turns a null user into a PropertyException so that every public method reports it
		 * through its own catch block instead of failing with a NullPointerException.
		 */
		private PropertySet getProps(ApplicationUser user) throws PropertyException {
			if (user == null) {
				throw new PropertyException("Can't get user properties for 'null' user.");
			}
			
			return ComponentAccessor.getUserPropertyManager().getPropertySet(user);
		}
	}
	
	/**
	 * Neither nested helper has fields, so these two instances are shared by every caller of the
	 * accessors below.
	 */
	private static final ApplicationPropertiesUtil appUtil = new ApplicationPropertiesUtil();
	private static final UserPropertiesUtil userUtil = new UserPropertiesUtil();
	
	public static final ApplicationPropertiesUtil getAppProps() {
		return appUtil;
	}
	
	public static final UserPropertiesUtil getUserProps() {
		return userUtil;
	}
}
