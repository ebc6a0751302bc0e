/*
 * Adapts Confluence's I18NBean to ISnotifyI18n. The one- and two-argument overloads wrap their
 * values in an Object array, so every call ends in the same array-based lookup.
 */
package net.brilara.snotify.confluence.gui;

import com.atlassian.confluence.util.i18n.I18NBean;

import net.brilara.snotify.atlassian.common.ISnotifyI18n;

/** I18n texts via the Confluence API */
public class SnotifyI18n implements ISnotifyI18n {

    /** Confluence I18n text provider */
    private final I18NBean i18n;

    /** Create new instance */
    public SnotifyI18n(final I18NBean i18n) {
        // The field is set before the check, but the exception stops any instance with a null bean
        // from being created.
        this.i18n = i18n;
        if (i18n == null) {
            throw new IllegalArgumentException("I18n must not be null.");
        }
    }

    @Override
    public String getText(final String key) {
        return this.i18n.getText(key);
    }

    @Override
    public String getText(final String key, final Object value) {
        // The single value becomes element 0 of the argument array.
        return this.i18n.getText(key, new Object[] {value});
    }

    @Override
    public String getText(final String key, final Object value1, final Object value2) {
        return this.i18n.getText(key, new Object[] {value1, value2});
    }

    @Override
    public String getText(final String key, final Object... values) {
        return this.i18n.getText(key, values);
    }

}
