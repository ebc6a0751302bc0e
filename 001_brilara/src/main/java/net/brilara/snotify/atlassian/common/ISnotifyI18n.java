package net.brilara.snotify.atlassian.common;

/**
 * I18n interface for S/Notify.
 */
public interface ISnotifyI18n {
	/**
	 * Gets the localized text for the specified key.
	 *
	 * @param key the key to lookup
	 *
	 * @return localized text for the key
	 */
	String getText(String key);

	/**
	 * Gets the localized text for the specified key with a single substitution parameter
	 *
	 * @param key the key to lookup
	 * @param p0 the first substitution parameter
	 *
	 * @return localized text for the key
	 */
	String getText(String key, Object p0);

	/**
	 * Gets the localized text for the specified key with two substitution parameters
	 *
	 * @param key the key to lookup
	 * @param p0 the first substitution parameter
	 * @param p1 the second substitution parameter
	 *
	 * @return localized text for the key
	 */
	String getText(String key, Object p0, Object p1);

	/**
	 * Gets the localized text for the specified key with the specified substitution parameters
	 *
	 * @param key the key to lookup
	 * @param parameters
	 *            the parameters to substitute into the localized text, these will be formatted via toString()
	 *
	 * @return localized text for the key
	 */
	String getText(String key, Object... parameters);
}
