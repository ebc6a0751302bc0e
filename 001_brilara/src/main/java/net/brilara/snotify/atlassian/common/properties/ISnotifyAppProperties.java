package net.brilara.snotify.atlassian.common.properties;

import net.brilara.snotify.atlassian.common.EProperty;

/**
 * Typed access to the global settings of Security. A getter returns the property's default when
 * nothing is stored; setting null removes the stored value.
 */
public interface ISnotifyAppProperties {

	/**
	 * True only for a stored value. Getters fall back to defaults, so they cannot tell a stored
	 * value from an absent one.
	 */
	boolean hasKey(EProperty prop);

	String getString(EProperty prop);

	/** Reads a string that may be longer than one stored entry of 255 characters. */
	String getUnlimitedString(EProperty prop);

	/** Reads a password that is stored obfuscated. */
	char[] getPassword(EProperty prop);

	boolean getBoolean(EProperty prop);

	/**
	 * The given default replaces the property's own default when nothing is stored.
	 */
	boolean getBoolean(EProperty prop, boolean defaultValue);

	Long getLong(EProperty prop);

	<T extends Enum<T>> T getEnum(EProperty prop, Class<T> clazz);

	byte[] getBytes(EProperty prop);

	void setString(EProperty prop, String value);

	void setUnlimitedString(EProperty prop, String value);

	void setPassword(EProperty prop, char[] value);

	/**
	 * A primitive cannot be null, so a stored Boolean cannot be removed through this setter.
	 */
	void setBoolean(EProperty prop, boolean value);

	void setLong(EProperty prop, Long value);

	void setEnum(EProperty prop, Enum<?> value);

	void setBytes(EProperty prop, byte[] value);
}
