package net.brilara.snotify.atlassian.common.properties;

import net.brilara.snotify.atlassian.common.EProperty;

/**
 * Typed access to the settings of one project, named by its key. A getter returns the property's
 * default when nothing is stored; setting null removes the stored value.
 */
public interface ISnotifyProjectProperties {

	/**
	 * Values are kept per project key, so the same property can hold different values in different
	 * projects.
	 */
	boolean hasKey(EProperty prop, String projectKey);

	String getString(EProperty prop, String projectKey);

	String getUnlimitedString(EProperty prop, String projectKey);

	boolean getBoolean(EProperty prop, String projectKey);

	boolean getBoolean(EProperty prop, boolean defaultValue, String projectKey);

	/**
	 * Returns null when nothing is stored and the default is null, which holds for every Long
	 * property in EProperty.
	 */
	Long getLong(EProperty prop, String projectKey);

	<T extends Enum<T>> T getEnum(EProperty prop, Class<T> clazz, String projectKey);

	byte[] getBytes(EProperty prop, String projectKey);

	void setString(EProperty prop, String value, String projectKey);

	void setUnlimitedString(EProperty prop, String value, String projectKey);

	/**
	 * A primitive cannot be null, so a stored Boolean cannot be removed through this setter.
	 */
	void setBoolean(EProperty prop, boolean value, String projectKey);

	void setLong(EProperty prop, Long value, String projectKey);

	void setEnum(EProperty prop, Enum<?> value, String projectKey);

	void setBytes(EProperty prop, byte[] value, String projectKey);
}
