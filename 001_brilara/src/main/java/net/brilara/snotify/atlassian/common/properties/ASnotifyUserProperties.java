/*
 * Maps typed, user-scoped properties onto a per-user string store that subclasses supply through
 * getString(key, user) and setString(key, value, user). Each public accessor first has checkType
 * compare the EProperty with the Java type it asks for, then converts to and from text: booleans
 * via Boolean.valueOf, longs and enums by parsing, byte arrays as Base64. Values longer than one
 * entry are split into 255-character pages. The page count and an exists flag are kept beside the
 * pages, and readers check the flag first. Absent or unparsable values give the property's default
 * or null.
 */
package net.brilara.snotify.atlassian.common.properties;

import net.brilara.cryptography.Constants;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.EProperty.EPropertyType;
import net.brilara.snotify.atlassian.common.user.IUser;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ASnotifyUserProperties implements ISnotifyUserProperties {

	private static final Logger log = LoggerFactory.getLogger(ASnotifyUserProperties.class);

	/**
	 * Suffixes for the paged layout: for key k and three pages the store holds k.exists=true,
	 * k.pages=3, k.page.0, k.page.1 and k.page.2.
	 */
	private static final String SETTINGS_STRING_EXISTS = ".exists";

	private static final String SETTINGS_STRING_PAGES = ".pages";

	private static final String SETTINGS_STRING_PAGE = ".page.";

	/**
	 * True when the plain key has a value or when the paged layout's exists flag is true, so both
	 * getString and getUnlimitedString storage count. A property of the wrong category only logs a
	 * warning, and the lookup still runs.
	 */
	@Override
	public boolean hasKey(final EProperty prop, final IUser<?> user) {
		if (prop == null) {
			log.error("Given property was null.", new NullPointerException());
			return false;
		}
		if (prop.getPropType() != EPropertyType.USER) {
			log.warn("Given property {} is of type {}, but {} is expected. Probably wrong property given.", prop.name(),
					prop.getPropType(), EPropertyType.USER);
		}
		if (getString(prop.getKey(), user) != null) {
			return true;
		}
		final Boolean exists = getBoolean(prop.getKey() + SETTINGS_STRING_EXISTS, user);
		return exists != null && exists.booleanValue();
	}

	/**
	 * Returns the stored text or, when nothing is stored, the property's default cast to String. A
	 * property not declared as String yields null after checkType logs an error.
	 */
	@Override
	public final String getString(final EProperty prop, final IUser<?> user) {
		if (checkType(String.class, prop)) {
			final String value = getString(prop.getKey(), user);
			return value != null ? value : (String) prop.getDefaultValue();
		}
		return null;
	}

	/**
	 * Unlike getString, skips checkType and the default, returning the raw stored text for a
	 * property of any declared type, or null.
	 */
	public final String getAsString(final EProperty prop, final IUser<?> user) {
		if (prop == null) {
			log.error("Given property was null.", new NullPointerException());
			return null;
		}
		return getString(prop.getKey(), user);
	}

	/**
	 * Read primitive that every typed getter and the paged layout go through; null here means no
	 * entry is stored.
	 */
	protected abstract String getString(String key, IUser<?> user);

	@Override
	public final String getUnlimitedString(final EProperty prop, final IUser<?> user) {
		if (checkType(String.class, prop)) {
			final String value = getUnlimitedString(prop.getKey(), user);
			return value != null ? value : (String) prop.getDefaultValue();
		}
		return null;
	}

	/**
	 * Reassembles a value written by setUnlimitedString: without a true exists flag or a parsable
	 * page count it returns null, otherwise pages 0 to count-1 are concatenated in index order.
	 */
	protected String getUnlimitedString(final String key, final IUser<?> user) {
		final Boolean exists = getBoolean(key + SETTINGS_STRING_EXISTS, user);
		if (exists == null || !exists.booleanValue()) {
			return null;
		}
		final Long pagesValue = getLong(key + SETTINGS_STRING_PAGES, user);
		if (pagesValue == null) {
			return null;
		}
		final int pages = pagesValue.intValue();
		// The capacity of 255 per page matches the page size used by setUnlimitedString.
		final StringBuilder builder = new StringBuilder(255 * pages);
		for (int i = 0; i < pages; ++i) {
			final String page = getString(key + SETTINGS_STRING_PAGE + i, user);
			builder.append(page);
		}
		final String value = builder.toString();
		// An all-whitespace result, including the zero-page case, is reported as absent.
		if (StringUtils.isBlank(value)) {
			return null;
		}
		return value;
	}

	@Override
	public final boolean getBoolean(final EProperty prop, final IUser<?> user) {
		if (checkType(Boolean.class, prop)) {
			final Boolean value = getBoolean(prop.getKey(), user);
			return value != null ? value.booleanValue() : (Boolean) prop.getDefaultValue();
		}
		return false;
	}

	/**
	 * The caller's defaultValue replaces the property default, but a property not declared as
	 * Boolean still returns false regardless of defaultValue.
	 */
	@Override
	public final boolean getBoolean(final EProperty prop, final boolean defaultValue, final IUser<?> user) {
		if (checkType(Boolean.class, prop)) {
			final Boolean value = getBoolean(prop.getKey(), user);
			return value != null ? value.booleanValue() : defaultValue;
		}
		return false;
	}

	/**
	 * Boolean.valueOf never fails: any stored text other than true (case-insensitive) reads as
	 * false, and only an absent entry yields null.
	 */
	protected Boolean getBoolean(final String key, final IUser<?> user) {
		final String value = getString(key, user);
		if (value == null) {
			return null;
		}
		return Boolean.valueOf(value);
	}

	@Override
	public final Long getLong(final EProperty prop, final IUser<?> user) {
		if (checkType(Long.class, prop)) {
			final Long value = getLong(prop.getKey(), user);
			return value != null ? value : (Long) prop.getDefaultValue();
		}
		return null;
	}

	/**
	 * Unparsable text is logged and treated like an absent entry, so the public getLong falls back
	 * to the default; for example, a stored 12a gives null here.
	 */
	protected Long getLong(final String key, final IUser<?> user) {
		final String value = getString(key, user);
		if (value != null) {
			try {
				return Long.valueOf(value);
			} catch (NumberFormatException e) {
				log.error("Value " + value + " stored in user property " + key + " for user " + user
						+ " is not a Long.", e);
				return null;
			}
		}
		return null;
	}

	@Override
	public final <T extends Enum<T>> T getEnum(final EProperty prop, final Class<T> clazz, final IUser<?> user) {
		if (checkType(clazz, prop)) {
			final T value = getEnum(prop.getKey(), clazz, user);
			return value != null ? value : (T) prop.getDefaultValue();
		}
		return null;
	}

	/**
	 * Enums are stored by constant name and matched exactly and case-sensitively, so a stored name
	 * with no matching constant reads as null after logging.
	 */
	protected <T extends Enum<T>> T getEnum(final String key, final Class<T> clazz, final IUser<?> user) {
		final String value = getString(key, user);
		if (value != null) {
			try {
				return Enum.valueOf(clazz, value);
			} catch (IllegalArgumentException e) {
				log.error("Value " + value + " stored in application property " + key + " for user " + user
						+ " is not a valid value for enum " + clazz.getSimpleName() + ".", e);
				return null;
			}
		}
		return null;
	}

	@Override
	public final byte[] getBytes(final EProperty prop, final IUser<?> user) {
		if (checkType(byte[].class, prop)) {
			final byte[] value = getBytes(prop.getKey(), user);
			return value != null ? value : (byte[]) prop.getDefaultValue();
		}
		return null;
	}

	/**
	 * Byte arrays are kept as Base64 text in the paged layout because the encoded form can exceed
	 * one page; for example, 300 bytes encode to 400 characters, which is two pages.
	 */
	protected byte[] getBytes(final String key, final IUser<?> user) {
		final String base64Value = getUnlimitedString(key, user);
		if (base64Value != null) {
			return Base64.decodeBase64(base64Value.getBytes(Constants.UTF8_CHARSET));
		}
		return null;
	}

	@Override
	public final void setString(final EProperty prop, final String value, final IUser<?> user) {
		if (checkType(String.class, prop)) {
			setString(prop.getKey(), value, user);
		}
	}

	/**
	 * Counterpart of getAsString: writes the raw text under the property's key with no type check.
	 */
	public final void setAsString(final EProperty prop, final String value, final IUser<?> user) {
		if (prop == null) {
			log.error("Given property was null.", new NullPointerException());
			return;
		}
		setString(prop.getKey(), value, user);
	}

	/**
	 * Write primitive; removeUnlimitedString and the null paths of setLong and setEnum pass null
	 * here to clear an entry.
	 */
	protected abstract void setString(String key, String value, IUser<?> user);

	@Override
	public final void setUnlimitedString(final EProperty prop, final String value, final IUser<?> user) {
		if (checkType(String.class, prop)) {
			setUnlimitedString(prop.getKey(), value, user);
		}
	}

	/**
	 * Clears any earlier paged value first, so no stale pages beyond the new count remain. The
	 * page count is the length divided by 255, rounded up: 600 characters give 3 pages of 255, 255
	 * and 90. An empty string writes count 0 and exists=true, which reads back as null. A null
	 * value only clears.
	 */
	protected void setUnlimitedString(final String key, final String value, final IUser<?> user) {
		removeUnlimitedString(key, user);
		if (value != null) {
			final int pages = (value.length() / 255) + (value.length() % 255 == 0 ? 0 : 1);
			if (pages > 0) {
				for (int i = 0; i < pages - 1; ++i) {
					setString(key + SETTINGS_STRING_PAGE + i, value.substring(i * 255, (i + 1) * 255), user);
				}
				// The last page takes the remainder with no end index, because it may be shorter
				// than 255.
				setString(key + SETTINGS_STRING_PAGE + (pages - 1), value.substring((pages - 1) * 255), user);
			}
			// The count tells getUnlimitedString and removeUnlimitedString how many page keys to
			// visit.
			setLong(key + SETTINGS_STRING_PAGES, Long.valueOf(pages), user);
			setBoolean(key + SETTINGS_STRING_EXISTS, true, user);
		}
	}

	/**
	 * Deletes the flag, the count and pages 0 to count-1 by writing null. Without a true flag or a
	 * parsable count, the store is left untouched.
	 */
	private void removeUnlimitedString(final String key, final IUser<?> user) {
		final Boolean exists = getBoolean(key + SETTINGS_STRING_EXISTS, user);
		if (exists == null || !exists.booleanValue()) {
			return;
		}
		final Long pagesValue = getLong(key + SETTINGS_STRING_PAGES, user);
		if (pagesValue == null) {
			return;
		}
		setString(key + SETTINGS_STRING_EXISTS, null, user);
		setLong(key + SETTINGS_STRING_PAGES, null, user);
		final int pages = pagesValue.intValue();
		for (int i = 0; i < pages; ++i) {
			setString(key + SETTINGS_STRING_PAGE + i, null, user);
		}
	}

	@Override
	public final void setBoolean(final EProperty prop, final boolean value, final IUser<?> user) {
		if (checkType(Boolean.class, prop)) {
			setBoolean(prop.getKey(), value, user);
		}
	}

	/**
	 * Stored as the text true or false, which getBoolean(String, IUser) parses back.
	 */
	protected void setBoolean(final String key, final boolean value, final IUser<?> user) {
		setString(key, String.valueOf(value), user);
	}

	@Override
	public final void setLong(final EProperty prop, final Long value, final IUser<?> user) {
		if (checkType(Long.class, prop)) {
			setLong(prop.getKey(), value, user);
		}
	}

	/**
	 * A null value is passed through as null, clearing the entry.
	 */
	protected void setLong(final String key, final Long value, final IUser<?> user) {
		setString(key, value == null ? null : value.toString(), user);
	}

	@Override
	public final void setEnum(final EProperty prop, final Enum<?> value, final IUser<?> user) {
		// A null value has no enum class to compare, so the property is only checked for being
		// declared as some enum, and the entry is cleared. A non-null value must belong to exactly
		// the property's declared enum class.
		if (value == null) {
			if (prop == null) {
				log.error("Given property was null.", new NullPointerException());
			} else if (!prop.getType().isEnum()) {
				log.error("Property {} is not an enum.", prop.name());
			} else {
				setEnum(prop.getKey(), null, user);
			}
		} else if (checkType(value.getDeclaringClass(), prop)) {
			setEnum(prop.getKey(), value, user);
		}
	}

	protected void setEnum(final String key, final Enum<?> value, final IUser<?> user) {
		setString(key, value == null ? null : value.name(), user);
	}

	@Override
	public final void setBytes(final EProperty prop, final byte[] value, final IUser<?> user) {
		if (checkType(byte[].class, prop)) {
			setBytes(prop.getKey(), value, user);
		}
	}

	/**
	 * A null array passes null on to setUnlimitedString, which then only removes the existing
	 * pages.
	 */
	protected void setBytes(final String key, final byte[] value, final IUser<?> user) {
		final String encoded = value == null ? null : new String(Base64.encodeBase64(value), Constants.UTF8_CHARSET);
		setUnlimitedString(key, encoded, user);
	}

	/**
	 * Guard shared by all typed accessors: null arguments and a declared type other than expected
	 * are logged and rejected, while a wrong category is only warned about and still accepted. The
	 * match is exact class identity, so a subclass or primitive class does not match.
	 */
	private boolean checkType(final Class<?> expected, final EProperty actual) {
		if (expected == null) {
			log.error("Expected class was null.", new NullPointerException());
			return false;
		}
		if (actual == null) {
			log.error("Given property was null.", new NullPointerException());
			return false;
		}
		if (actual.getPropType() != EPropertyType.USER) {
			log.warn("Given property {} is of type {}, but {} is expected. Probably wrong property given.", actual.name(),
					actual.getPropType(), EPropertyType.USER);
		}
		if (expected == actual.getType()) {
			return true;
		}
		log.error("Property {} is not of type: {}", actual.name(), expected.getSimpleName());
		return false;
	}

}
