package net.brilara.snotify.atlassian.common.properties;

import net.brilara.cryptography.Constants;
import net.brilara.snotify.atlassian.common.EProperty;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of the project properties interface.
 */
public abstract class ASnotifyProjectProperties implements ISnotifyProjectProperties {

    /** Internal Logger Instance. */
    private static final Logger log = LoggerFactory.getLogger(ASnotifyProjectProperties.class);

    /** Project properties settings string. */
    private static final String SETTINGS_STRING_EXISTS = ".exists";

    /** Project properties settings string. */
    private static final String SETTINGS_STRING_PAGES = ".pages";

    /** Project properties settings string. */
    private static final String SETTINGS_STRING_PAGE = ".page.";

    /** {@inheritDoc} */
    @Override
    public boolean hasKey(final EProperty prop, final String projectKey) {
        if (prop == null) {
            log.error("Given property was null.", new NullPointerException());
            return false;
        }
        if (prop.getPropType() != EProperty.EPropertyType.PROJECT) {
            log.warn("Given property {} is of type {}, but {} is expected. Probably wrong property given.",
                    new Object[] { prop.name(), prop.getPropType(), EProperty.EPropertyType.PROJECT });
        }
        // A key exists for this project when it holds a plain value or a true ".exists" flag;
        // other projects are not looked at.
        if (getString(prop.getKey(), projectKey) != null) {
            return true;
        }
        final Boolean exists = getBoolean(prop.getKey() + SETTINGS_STRING_EXISTS, projectKey);
        return (exists != null && exists);
    }

    /** {@inheritDoc} */
    @Override
    public final String getString(final EProperty prop, final String projectKey) {
        if (checkType(String.class, prop)) {
            final String value = getString(prop.getKey(), projectKey);
            return value != null ? value : (String) prop.getDefaultValue();
        }
        return null;
    }

    /**
     * Gets the stored value of a property as a string, regardless of its type.
     * @param prop
     *            Property to retrieve the value from.
     * @param projectKey
     *            The project key of the project.
     * @return The stored string or null.
     */
    public final String getAsString(final EProperty prop, final String projectKey) {
        if (prop == null) {
            // Unlike the other null checks, this one logs without an exception, so no stack trace
            // is recorded.
            log.error("Given property was null.");
            return null;
        }
        return getString(prop.getKey(), projectKey);
    }

    /**
     * Gets a string (value limited to 255 characters, e.g. a password).
     * @param key
     *            Key to retrieve the value from.
     * @param projectKey
     *            The project key of the project.
     * @return The plain string or null.
     */
    protected abstract String getString(final String key, final String projectKey);

    /** {@inheritDoc} */
    @Override
    public final String getUnlimitedString(final EProperty prop, final String projectKey) {
        if (checkType(String.class, prop)) {
            final String value = getUnlimitedString(prop.getKey(), projectKey);
            return value != null ? value : (String) prop.getDefaultValue();
        }
        return null;
    }

    /**
     * Gets a string stored in chunks of 255 characters.
     * @param key
     *            Key to retrieve the value from.
     * @param projectKey
     *            The project key of the project to retrieve the data from.
     * @return The plain string or null.
     */
    protected String getUnlimitedString(final String key, final String projectKey) {
        // Presence is decided only by the ".exists" flag stored under the same project key.
        Boolean exists = getBoolean(key + SETTINGS_STRING_EXISTS, projectKey);
        if (exists == null || !exists) {
            return null;
        }
        Long pagesValue = getLong(key + SETTINGS_STRING_PAGES, projectKey);
        if (pagesValue == null) {
            return null;
        }
        final int pages = pagesValue.intValue();
        // Each page holds at most 255 characters, so the builder is sized for the largest string
        // the stored page count can describe, within this project.
        final StringBuilder builder = new StringBuilder(255 * pages);
        for (int i = 0; i < pages; i++) {
            // A missing page comes back as null and is appended as the text "null", so every page
            // from 0 to pages-1 must be present for this project.
            final String page = getString(key + SETTINGS_STRING_PAGE + i, projectKey);
            builder.append(page);
        }
        final String value = builder.toString();
        // Blank joined content reads as absent, so the property default applies.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean getBoolean(final EProperty prop, final String projectKey) {
        if (checkType(Boolean.class, prop)) {
            final Boolean value = getBoolean(prop.getKey(), projectKey);
            // When nothing is stored, the default is cast and unboxed, so a missing Boolean
            // default fails here.
            return value != null ? value.booleanValue() : (Boolean) prop.getDefaultValue();
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean getBoolean(final EProperty prop, final boolean defaultValue, final String projectKey) {
        if (checkType(Boolean.class, prop)) {
            final Boolean value = getBoolean(prop.getKey(), projectKey);
            return value != null ? value.booleanValue() : defaultValue;
        }
        return false;
    }

    /**
     * Gets a boolean.
     * @param key
     *            Key to retrieve the value from.
     * @param projectKey
     *            The project key of the project to retrieve the data from.
     * @return The boolean value or null.
     */
    protected Boolean getBoolean(final String key, final String projectKey) {
        String value = getString(key, projectKey);
        if (value == null) {
            return null;
        }
        // Any text other than "true", ignoring case, reads as false.
        return Boolean.valueOf(value);
    }

    /** {@inheritDoc} */
    @Override
    public final Long getLong(final EProperty prop, final String projectKey) {
        if (checkType(Long.class, prop)) {
            final Long value = getLong(prop.getKey(), projectKey);
            return value != null ? value : (Long) prop.getDefaultValue();
        }
        return null;
    }

    /**
     * Gets a Long.
     * @param key
     *            Key to retrieve the value from.
     * @param projectKey
     *            The project key of the project to retrieve the data from.
     * @return The Long value or null.
     */
    protected Long getLong(final String key, final String projectKey) {
        String value = getString(key, projectKey);
        if (value == null) {
            return null;
        }
        try {
            // Unparsable text is logged and treated as absent, so the default is used.
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            log.error("Value " + value + " stored in projectKey property " + key + " for projectKey " + projectKey
                    + " is not a Long.", e);
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final <T extends Enum<T>> T getEnum(final EProperty prop, final Class<T> clazz,
            final String projectKey) {
        if (checkType(clazz, prop)) {
            final T value = getEnum(prop.getKey(), clazz, projectKey);
            return value != null ? value : (T) prop.getDefaultValue();
        }
        return null;
    }

    /**
     * Gets an enum value.
     * @param key
     *            Key to retrieve the value from.
     * @param projectKey
     *            The project key of the project to retrieve the data from.
     * @return The enum value or null.
     */
    protected <T extends Enum<T>> T getEnum(final String key, final Class<T> clazz, final String projectKey) {
        String value = getString(key, projectKey);
        if (value == null) {
            return null;
        }
        try {
            // The match is case-sensitive against the constant name written by setEnum.
            return Enum.valueOf(clazz, value);
        } catch (IllegalArgumentException e) {
            log.error("Value " + value + " stored in application property " + key + " for projectKey " + projectKey
                    + " is not a valid value for enum " + clazz.getSimpleName() + ".", e);
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final byte[] getBytes(final EProperty prop, final String projectKey) {
        if (checkType(byte[].class, prop)) {
            final byte[] value = getBytes(prop.getKey(), projectKey);
            return value != null ? value : (byte[]) prop.getDefaultValue();
        }
        return null;
    }

    /**
     * Gets a byte array.
     * @param key
     *            Key to retrieve the value from.
     * @param projectKey
     *            The project key of the project to retrieve the data from.
     * @return The byte array or null.
     */
    protected byte[] getBytes(final String key, final String projectKey) {
        // Bytes are stored as Base64 text in chunked storage for this project.
        String base64Value = getUnlimitedString(key, projectKey);
        if (base64Value != null) {
            return Base64.decodeBase64(base64Value.getBytes(Constants.UTF8_CHARSET));
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public final void setString(final EProperty prop, final String value, final String projectKey) {
        if (checkType(String.class, prop)) {
            setString(prop.getKey(), value, projectKey);
        }
    }

    /**
     * Sets the value of a property as a string, regardless of its type.
     * @param prop
     *            Property to set the value to.
     * @param value
     *            Value to set.
     * @param projectKey
     *            The project key of the project.
     */
    public final void setAsString(final EProperty prop, final String value, final String projectKey) {
        if (prop == null) {
            log.error("Given property was null.", new NullPointerException());
            return;
        }
        setString(prop.getKey(), value, projectKey);
    }

    /**
     * Sets a string.
     * @param key
     *            Key to set the value to.
     * @param value
     *            Value to set.
     * @param projectKey
     *            The project key of the project.
     */
    protected abstract void setString(final String key, final String value, final String projectKey);

    /** {@inheritDoc} */
    @Override
    public final void setUnlimitedString(final EProperty prop, final String value, final String projectKey) {
        if (checkType(String.class, prop)) {
            setUnlimitedString(prop.getKey(), value, projectKey);
        }
    }

    /**
     * Sets a string in chunks of 255 characters.
     * @param key
     *            Key to set the value to.
     * @param value
     *            Value to set.
     * @param projectKey
     *            The project key of the project to set the data to.
     */
    protected void setUnlimitedString(final String key, final String value, final String projectKey) {
        // Old pages for this project are cleared first so that a shorter value leaves no trailing
        // pages behind, and a null value removes the string entirely.
        removeUnlimitedString(key, projectKey);
        if (value != null) {
            // This is the ceiling of length/255. For example, 600 characters give 3 pages (255,
            // 255 and 90), 255 give 1, and an empty string gives 0.
            final int pages = value.length() / 255 + (value.length() % 255 == 0 ? 0 : 1);
            if (pages > 0) {
                for (int i = 0; i < (pages - 1); i++) {
                    setString(key + SETTINGS_STRING_PAGE + i, value.substring(i * 255, (i + 1) * 255), projectKey);
                }
                // The last page takes the remainder, from 1 to 255 characters.
                setString(key + SETTINGS_STRING_PAGE + (pages - 1), value.substring((pages - 1) * 255), projectKey);
            }
            // The count and the flag are written last. An empty string stores 0 pages and reads
            // back as null.
            setLong(key + SETTINGS_STRING_PAGES, Long.valueOf(pages), projectKey);
            setBoolean(key + SETTINGS_STRING_EXISTS, Boolean.TRUE, projectKey);
        }
    }

    /**
     * Removes an unlimited string.
     * @param key
     *            the key of the string to remove
     * @param projectKey
     *            The project key of the project to remove the data from.
     */
    private void removeUnlimitedString(final String key, final String projectKey) {
        // Clearing only happens when both the flag and the page count for this project can be
        // read.
        Boolean exists = getBoolean(key + SETTINGS_STRING_EXISTS, projectKey);
        if (exists == null || !exists) {
            return;
        }
        Long pagesValue = getLong(key + SETTINGS_STRING_PAGES, projectKey);
        if (pagesValue == null) {
            return;
        }
        // The flag and the count are removed before the pages, so the value stops reading as
        // present first.
        setString(key + SETTINGS_STRING_EXISTS, null, projectKey);
        setLong(key + SETTINGS_STRING_PAGES, null, projectKey);
        final int pages = pagesValue.intValue();
        for (int i = 0; i < pages; i++) {
            setString(key + SETTINGS_STRING_PAGE + i, null, projectKey);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void setBoolean(final EProperty prop, final boolean value, final String projectKey) {
        if (checkType(Boolean.class, prop)) {
            setBoolean(prop.getKey(), value, projectKey);
        }
    }

    /**
     * Sets a boolean.
     * @param key
     *            Key to set the value to.
     * @param value
     *            Value to set.
     * @param projectKey
     *            The project key of the project to store the data.
     */
    protected void setBoolean(final String key, final boolean value, final String projectKey) {
        setString(key, String.valueOf(value), projectKey);
    }

    /** {@inheritDoc} */
    @Override
    public final void setLong(final EProperty prop, final Long value, final String projectKey) {
        if (checkType(Long.class, prop)) {
            setLong(prop.getKey(), value, projectKey);
        }
    }

    /**
     * Sets a Long.
     * @param key
     *            Key to set the value to.
     * @param value
     *            Value to set.
     * @param projectKey
     *            The project key of the project to store the data.
     */
    protected void setLong(final String key, final Long value, final String projectKey) {
        setString(key, value == null ? null : value.toString(), projectKey);
    }

    /** {@inheritDoc} */
    @Override
    public final void setEnum(final EProperty prop, final Enum<?> value, final String projectKey) {
        // With a null value there is no class to compare, so the only check is for an enum-typed
        // property, and the stored entry is then cleared.
        if (value == null) {
            if (prop == null) {
                log.error("Given property was null.", new NullPointerException());
                return;
            }
            if (!prop.getType().isEnum()) {
                log.error("Property {} is not an enum.", prop.name());
                return;
            }
            setEnum(prop.getKey(), null, projectKey);
        } else if (checkType(value.getDeclaringClass(), prop)) {
            setEnum(prop.getKey(), value, projectKey);
        }
    }

    /**
     * Sets an enum value.
     * @param key
     *            Key to set the value to.
     * @param value
     *            Value to set.
     * @param projectKey
     *            The project key of the project to store the data.
     */
    protected void setEnum(final String key, final Enum<?> value, final String projectKey) {
        setString(key, value == null ? null : value.name(), projectKey);
    }

    /** {@inheritDoc} */
    @Override
    public final void setBytes(final EProperty prop, final byte[] value, final String projectKey) {
        if (checkType(byte[].class, prop)) {
            setBytes(prop.getKey(), value, projectKey);
        }
    }

    /**
     * Sets a byte array.
     * @param key
     *            Key to set the value to.
     * @param value
     *            Value to set.
     * @param projectKey
     *            The project key of the project to store the data.
     */
    protected void setBytes(final String key, final byte[] value, final String projectKey) {
        // A null array removes the stored bytes through setUnlimitedString.
        String encoded = value == null ? null : new String(Base64.encodeBase64(value), Constants.UTF8_CHARSET);
        setUnlimitedString(key, encoded, projectKey);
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
        // A property that is not of the project type is only warned about, and the call still goes
        // ahead.
        if (actual.getPropType() != EProperty.EPropertyType.PROJECT) {
            log.warn("Given property {} is of type {}, but {} is expected. Probably wrong property given.",
                    new Object[] { actual.name(), actual.getPropType(), EProperty.EPropertyType.PROJECT });
        }
        // Only an identical class passes; subclasses and primitive or boxed variants are refused.
        if (expected == actual.getType()) {
            return true;
        }
        log.error("Property {} is not of type: {}", actual.name(), expected.getSimpleName());
        return false;
    }
}
