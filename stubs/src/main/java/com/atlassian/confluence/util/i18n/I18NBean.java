/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.confluence.util.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Texts of a resource bundle, formatted with MessageFormat; an unknown key is returned as it is. */
public class I18NBean {

	private final ResourceBundle bundle;

	public I18NBean(final ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public ResourceBundle getResourceBundle() {
		return bundle;
	}

	public String getText(final String key) {
		return getText(key, new Object[0]);
	}

	public String getText(final String key, final Object[] args) {
		try {
			return MessageFormat.format(bundle.getString(key), args);
		} catch (final MissingResourceException e) {
			return key;
		}
	}
}
