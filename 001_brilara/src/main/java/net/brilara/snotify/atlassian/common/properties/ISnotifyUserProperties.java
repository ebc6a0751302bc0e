package net.brilara.snotify.atlassian.common.properties;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.user.IUser;

/**
 * Typed access to the settings of one user. A getter returns the property's default when nothing
 * is stored; setting null removes the stored value.
 */
public interface ISnotifyUserProperties {

	/**
	 * True only for a value stored for this user. Getters fall back to defaults and cannot tell
	 * the difference.
	 */
	boolean hasKey(EProperty prop, IUser<?> user);

	String getString(EProperty prop, IUser<?> user);

	String getUnlimitedString(EProperty prop, IUser<?> user);

	boolean getBoolean(EProperty prop, IUser<?> user);

	boolean getBoolean(EProperty prop, boolean defaultValue, IUser<?> user);

	Long getLong(EProperty prop, IUser<?> user);

	<T extends Enum<T>> T getEnum(EProperty prop, Class<T> clazz, IUser<?> user);

	/**
	 * Returns null when nothing is stored for the user, since the byte[] properties default to
	 * null.
	 */
	byte[] getBytes(EProperty prop, IUser<?> user);

	void setString(EProperty prop, String value, IUser<?> user);

	void setUnlimitedString(EProperty prop, String value, IUser<?> user);

	/**
	 * A primitive cannot be null, so a stored Boolean cannot be removed through this setter.
	 */
	void setBoolean(EProperty prop, boolean value, IUser<?> user);

	void setLong(EProperty prop, Long value, IUser<?> user);

	void setEnum(EProperty prop, Enum<?> value, IUser<?> user);

	void setBytes(EProperty prop, byte[] value, IUser<?> user);
}
