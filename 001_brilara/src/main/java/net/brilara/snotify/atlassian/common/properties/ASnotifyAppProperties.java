package net.brilara.snotify.atlassian.common.properties;

import java.security.GeneralSecurityException;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.util.SecurityUtil;
import net.brilara.snotify.atlassian.common.EProperty;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of the application properties interface.
 */
public abstract class ASnotifyAppProperties implements ISnotifyAppProperties {

    /** Internal Logger Instance. */
    private static final Logger log = LoggerFactory.getLogger(ASnotifyAppProperties.class);

    /** Application properties settings string. */
    private static final String SETTINGS_STRING_EXISTS = ".exists";

    /** Application properties settings string. */
    private static final String SETTINGS_STRING_PAGES = ".pages";

    /** Application properties settings string. */
    private static final String SETTINGS_STRING_PAGE = ".page.";

    /** {@inheritDoc} */
    @Override
    public boolean hasKey(final EProperty prop) {
        if (prop == null) {
            log.error("Given property was null.", new NullPointerException());
            return false;
        }
        // A mismatched property type is only warned about, and the lookup goes ahead.
        if (prop.getPropType() != EProperty.EPropertyType.GLOBAL) {
            log.warn("Given property {} is of type {}, but {} is expected. Probably wrong property given.",
                    new Object[] { prop.name(), prop.getPropType(), EProperty.EPropertyType.GLOBAL });
        }
        return hasKey(prop.getKey());
    }

    /**
     * Check if a key is given.
     * @param key
     *            key to check.
     * @return true if a key for the given keyname exists.
     */
    protected boolean hasKey(final String key) {
        // A key exists when it holds a plain value or when the ".exists" flag of a chunked value
        // is true, so both storage forms count.
        if (getString(key) != null) {
            return true;
        }
        final Boolean exists = getBoolean(key + SETTINGS_STRING_EXISTS);
        return (exists != null && exists);
    }

    /** {@inheritDoc} */
    @Override
    public final String getString(final EProperty prop) {
        if (checkType(String.class, prop)) {
            final String value = getString(prop.getKey());
            return value != null ? value : (String) prop.getDefaultValue();
        }
        return null;
    }

    /**
     * Gets the stored value of a property as a string, regardless of its type.
     * @param prop
     *            Property to retrieve the value from.
     * @return The stored string or null.
     */
    public final String getAsString(final EProperty prop) {
        if (prop == null) {
            log.error("Given property was null.", new NullPointerException());
            return null;
        }
        return getString(prop.getKey());
    }

    /**
     * Gets a string (value limited to 255 characters, e.g. a password).
     * @param key
     *            Key to retrieve the value from.
     * @return The plain string or null.
     */
    protected abstract String getString(final String key);

    /** {@inheritDoc} */
    @Override
    public final String getUnlimitedString(final EProperty prop) {
        if (checkType(String.class, prop)) {
            final String value = getUnlimitedString(prop.getKey());
            return value != null ? value : (String) prop.getDefaultValue();
        }
        return null;
    }

    /**
     * Gets a string stored in chunks of 255 characters.
     * @param key
     *            Key to retrieve the value from.
     * @return The plain string or null.
     */
    protected String getUnlimitedString(final String key) {
        // The ".exists" flag alone marks a chunked value as present; pages without the flag are
        // ignored here.
        Boolean exists = getBoolean(key + SETTINGS_STRING_EXISTS);
        if (exists == null || !exists) {
            return null;
        }
        // The flag and the page count are both required before any page is read; a flag without a
        // readable count yields null.
        Long pagesValue = getLong(key + SETTINGS_STRING_PAGES);
        if (pagesValue == null) {
            return null;
        }
        final int pages = pagesValue.intValue();
        // Each page holds at most 255 characters, so the builder is sized for the largest string
        // the stored page count can describe.
        final StringBuilder builder = new StringBuilder(255 * pages);
        for (int i = 0; i < pages; i++) {
            // A missing page comes back as null and StringBuilder appends it as the text "null",
            // so the result is only correct when every page from 0 to pages-1 is present.
            final String page = getString(key + SETTINGS_STRING_PAGE + i);
            builder.append(page);
        }
        final String value = builder.toString();
        // Blank joined content reads as absent, so the property default applies instead of an
        // empty or whitespace-only string.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public final char[] getPassword(final EProperty prop) {
        if (checkType(char[].class, prop)) {
            final char[] value = getPassword(prop.getKey());
            return value != null ? value : (char[]) prop.getDefaultValue();
        }
        return null;
    }

    /**
     * Gets a password.
     * @param key
     *            Key to retrieve the value from.
     * @return The plain password or null.
     */
    protected char[] getPassword(final String key) {
        // A value that cannot be decrypted makes the method return null, so the property default
        // is used.
        String value = getString(key);
        try {
            return SecurityUtil.decodeCharsBase64Aes(value);
        } catch (GeneralSecurityException e) {
            log.error("Value " + value + " stored in application property " + key + " is not a password.", e);
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean getBoolean(final EProperty prop) {
        if (checkType(Boolean.class, prop)) {
            final Boolean value = getBoolean(prop.getKey());
            // The default is only cast to Boolean when nothing is stored; a property without a
            // default then fails to unbox.
            return value != null ? value.booleanValue() : (Boolean) prop.getDefaultValue();
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean getBoolean(final EProperty prop, final boolean defaultValue) {
        if (checkType(Boolean.class, prop)) {
            final Boolean value = getBoolean(prop.getKey());
            return value != null ? value.booleanValue() : defaultValue;
        }
        return false;
    }

    /**
     * Gets a boolean.
     * @param key
     *            Key to retrieve the value from.
     * @return The boolean value or null.
     */
    protected Boolean getBoolean(final String key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        // Any stored text other than "true", ignoring case, reads as false rather than as absent.
        return Boolean.valueOf(value);
    }

    /** {@inheritDoc} */
    @Override
    public final Long getLong(final EProperty prop) {
        if (checkType(Long.class, prop)) {
            final Long value = getLong(prop.getKey());
            return value != null ? value : (Long) prop.getDefaultValue();
        }
        return null;
    }

    /**
     * Gets a Long.
     * @param key
     *            Key to retrieve the value from.
     * @return The Long value or null.
     */
    protected Long getLong(final String key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        try {
            // Unparsable text is logged and treated as absent, so the caller falls back to the
            // default.
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            log.error("Value " + value + " stored in application property " + key + " is not a Long.", e);
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final <T extends Enum<T>> T getEnum(final EProperty prop, final Class<T> clazz) {
        if (checkType(clazz, prop)) {
            final T value = getEnum(prop.getKey(), clazz);
            return value != null ? value : (T) prop.getDefaultValue();
        }
        return null;
    }

    /**
     * Gets an enum value.
     * @param key
     *            Key to retrieve the value from.
     * @return The enum value or null.
     */
    protected <T extends Enum<T>> T getEnum(final String key, final Class<T> clazz) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        try {
            // The match is case-sensitive and uses the constant name as written by setEnum.
            return Enum.valueOf(clazz, value);
        } catch (IllegalArgumentException e) {
            log.error("Value " + value + " stored in application property " + key + " is not a valid value for enum " + clazz.getSimpleName() + ".", e);
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final byte[] getBytes(final EProperty prop) {
        if (checkType(byte[].class, prop)) {
            final byte[] value = getBytes(prop.getKey());
            return value != null ? value : (byte[]) prop.getDefaultValue();
        }
        return null;
    }

    /**
     * Gets a byte array.
     * @param key
     *            Key to retrieve the value from.
     * @return The byte array or null.
     */
    protected byte[] getBytes(final String key) {
        // Bytes are kept as Base64 in chunked string storage, because the encoded text can exceed
        // 255 characters.
        String base64Value = getUnlimitedString(key);
        if (base64Value != null) {
            return Base64.decodeBase64(base64Value.getBytes(Constants.UTF8_CHARSET));
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public final void setString(final EProperty prop, final String value) {
        if (checkType(String.class, prop)) {
            setString(prop.getKey(), value);
        }
    }

    /**
     * Sets the value of a property as a string, regardless of its type.
     * @param prop
     *            Property to set the value to.
     * @param value
     *            Value to set.
     */
    public final void setAsString(final EProperty prop, final String value) {
        if (prop == null) {
            log.error("Given property was null.", new NullPointerException());
            return;
        }
        setString(prop.getKey(), value);
    }

    /**
     * Sets a string.
     * @param key
     *            Key to set the value to.
     * @param value
     *            Value to set.
     */
    protected abstract void setString(final String key, final String value);

    /** {@inheritDoc} */
    @Override
    public final void setUnlimitedString(final EProperty prop, final String value) {
        if (checkType(String.class, prop)) {
            setUnlimitedString(prop.getKey(), value);
        }
    }

    /**
     * Sets a string in chunks of 255 characters.
     * @param key
     *            Key to set the value to.
     * @param value
     *            Value to set.
     */
    protected void setUnlimitedString(final String key, final String value) {
        // Old pages are cleared first so that a shorter new value leaves no trailing pages behind,
        // and a null value ends up removing the string entirely.
        removeUnlimitedString(key);
        if (value != null) {
            // This is the ceiling of length/255. For example, 600 characters give 2 + 1 = 3 pages
            // (255, 255 and 90), and 510 give exactly 2. An empty string gives 0 pages.
            final int pages = value.length() / 255 + (value.length() % 255 == 0 ? 0 : 1);
            if (pages > 0) {
                // Every page but the last is cut at a full 255 characters; the last one takes
                // whatever remains, from 1 to 255 characters.
                for (int i = 0; i < (pages - 1); i++) {
                    setString(key + SETTINGS_STRING_PAGE + i, value.substring(i * 255, (i + 1) * 255));
                }
                setString(key + SETTINGS_STRING_PAGE + (pages - 1), value.substring((pages - 1) * 255));
            }
            // The count and the flag are written after the pages. An empty string still stores 0
            // pages with the flag set, and it reads back as null because it is blank.
            setLong(key + SETTINGS_STRING_PAGES, Long.valueOf(pages));
            setBoolean(key + SETTINGS_STRING_EXISTS, Boolean.TRUE);
        }
    }

    /**
     * Removes the unlimited string.
     * @param key
     *            the key of the string to remove
     */
    private void removeUnlimitedString(final String key) {
        // Only a string whose flag and count are both readable is cleared; otherwise any stored
        // pages are left as they are.
        Boolean exists = getBoolean(key + SETTINGS_STRING_EXISTS);
        if (exists == null || !exists) {
            return;
        }
        Long pagesValue = getLong(key + SETTINGS_STRING_PAGES);
        if (pagesValue == null) {
            return;
        }
        // The flag and the count are cleared before the pages, so the value stops reading as
        // present before its content is removed.
        setString(key + SETTINGS_STRING_EXISTS, null);
        setLong(key + SETTINGS_STRING_PAGES, null);
        final int pages = pagesValue.intValue();
        for (int i = 0; i < pages; i++) {
            setString(key + SETTINGS_STRING_PAGE + i, null);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void setPassword(final EProperty prop, final char[] value) {
        if (checkType(char[].class, prop)) {
            setPassword(prop.getKey(), value);
        }
    }

    /**
     * Sets a password.
     * @param key
     *            Key to set the value to.
     * @param value
     *            Value to set.
     */
    protected void setPassword(final String key, final char[] value) {
        // Null and empty both clear the stored entry rather than encrypt an empty value.
        if ((value == null) || (value.length == 0)) {
            setString(key, null);
            return;
        }
        // The plain password is limited to 255 characters, matching the limit of a single plain
        // string entry.
        if (value.length > 255) {
            throw new IllegalArgumentException("Password cannot be longer than 255 characters.");
        }
        try {
            // If encryption fails, the error is logged and the previous stored value stays in
            // place.
            setString(key, SecurityUtil.encode(value));
        } catch (GeneralSecurityException e) {
            log.error("Could not store password for key " + key + ". Error message: " + e.getMessage(), e);
            return;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void setBoolean(final EProperty prop, final boolean value) {
        if (checkType(Boolean.class, prop)) {
            setBoolean(prop.getKey(), value);
        }
    }

    /**
     * Sets a boolean.
     * @param key
     *            Key to set the value to.
     * @param value
     *            Value to set.
     */
    protected void setBoolean(final String key, final boolean value) {
        setString(key, String.valueOf(value));
    }

    /** {@inheritDoc} */
    @Override
    public final void setLong(final EProperty prop, final Long value) {
        if (checkType(Long.class, prop)) {
            setLong(prop.getKey(), value);
        }
    }

    /**
     * Sets a Long.
     * @param key
     *            Key to set the value to.
     * @param value
     *            Value to set.
     */
    protected void setLong(final String key, final Long value) {
        setString(key, value == null ? null : value.toString());
    }

    /** {@inheritDoc} */
    @Override
    public final void setEnum(final EProperty prop, final Enum<?> value) {
        // With a null value there is no value class to compare, so the only check is that the
        // property is of an enum type.
        if (value == null) {
            if (prop == null) {
                log.error("Given property was null.", new NullPointerException());
                return;
            }
            if (!prop.getType().isEnum()) {
                log.error("Property {} is not an enum.", prop.name());
                return;
            }
            setEnum(prop.getKey(), null);
        } else if (checkType(value.getDeclaringClass(), prop)) {
            setEnum(prop.getKey(), value);
        }
    }

    /**
     * Sets an enum value.
     * @param key
     *            Key to set the value to.
     * @param value
     *            Value to set.
     */
    protected void setEnum(final String key, final Enum<?> value) {
        setString(key, value == null ? null : value.name());
    }

    /** {@inheritDoc} */
    @Override
    public final void setBytes(final EProperty prop, final byte[] value) {
        if (checkType(byte[].class, prop)) {
            setBytes(prop.getKey(), value);
        }
    }

    /**
     * Sets a byte array.
     * @param key
     *            Key to set the value to.
     * @param value
     *            Value to set.
     */
    protected void setBytes(final String key, final byte[] value) {
        // A null array still calls setUnlimitedString, which removes any value already stored.
        String encoded = value == null ? null : new String(Base64.encodeBase64(value), Constants.UTF8_CHARSET);
        setUnlimitedString(key, encoded);
    }

    /**
     * Checks the type.
     * @param expected
     *            Expected type.
     * @param actual
     *            Actual property to expect the type for.
     * @return True, if expected and actual match. False otherwise.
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
        // A non-global property is only warned about and is still used.
        if (actual.getPropType() != EProperty.EPropertyType.GLOBAL) {
            log.warn("Given property {} is of type {}, but {} is expected. Probably wrong property given.",
                    new Object[] { actual.name(), actual.getPropType(), EProperty.EPropertyType.GLOBAL });
        }
        // The class must be identical; subclasses and boxed or primitive variants are refused.
        if (expected == actual.getType()) {
            return true;
        }
        log.error("Property {} is not of type: {}", actual.name(), expected.getSimpleName());
        return false;
    }
}
