/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.sal.api.message;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Texts of one resource bundle on the class path; a missing key reads as the key itself. */
public class I18nResolver {

	private final String bundleName;
	private final ClassLoader loader;

	/**
	 * @param bundleName e.g. {@code "i18n/snotify"}
	 * @param loader the plugin's class loader, which finds the bundle
	 */
	public I18nResolver(final String bundleName, final ClassLoader loader) {
		this.bundleName = bundleName;
		this.loader = loader;
	}

	public String getRawText(final Locale locale, final String key) {
		try {
			return ResourceBundle.getBundle(bundleName, locale, loader).getString(key);
		} catch (final MissingResourceException e) {
			return key;
		}
	}

	public String getText(final Locale locale, final String key) {
		return MessageFormat.format(getRawText(locale, key), new Object[0]);
	}
}
