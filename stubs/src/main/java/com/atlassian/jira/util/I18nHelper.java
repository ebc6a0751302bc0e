/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.jira.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.atlassian.jira.user.ApplicationUser;

/** Texts of the plugin's bundle, formatted with MessageFormat; an unknown key is returned as it is. */
public class I18nHelper {

	/** Hands out helpers over the plugin's bundle. */
	public static class BeanFactory {
		private final ResourceBundle bundle;
		private final Locale locale;

		public BeanFactory(final ResourceBundle bundle, final Locale locale) {
			this.bundle = bundle;
			this.locale = locale;
		}

		/**
		 * The user is ignored here, so every helper gets one locale; Jira uses the user's own
		 * locale.
		 */
		public I18nHelper getInstance(final ApplicationUser user) {
			return new I18nHelper(bundle, locale);
		}
	}

	private final ResourceBundle bundle;
	private final Locale locale;

	public I18nHelper(final ResourceBundle bundle, final Locale locale) {
		this.bundle = bundle;
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getText(final String key) {
		return format(key);
	}

	public String getText(final String key, final String value1) {
		return format(key, value1);
	}

	public String getText(final String key, final String value1, final String value2) {
		return format(key, value1, value2);
	}

	public String getText(final String key, final String value1, final String value2, final String value3) {
		return format(key, value1, value2, value3);
	}

	public String getText(final String key, final Object value1, final Object value2, final Object value3) {
		return format(key, value1, value2, value3);
	}

	private String format(final String key, final Object... args) {
		try {
			return new MessageFormat(bundle.getString(key), locale).format(args);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
