/*
 * Base for the key detail builders: it keeps the i18n source and an optional user with the user
 * settings, and buildHeader writes the rows every detail view starts with. The user and user
 * settings are set after construction, so both must be set before build for the user rows to
 * appear.
 */
package net.brilara.snotify.atlassian.gui.key.info;

import java.util.Date;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;
import net.brilara.snotify.atlassian.common.properties.ISnotifyUserProperties;
import net.brilara.snotify.atlassian.common.user.IUser;

/**
 * Base of the key details: the type, and for a user the upload time and the key's source.
 */
abstract class AKeyInfoBuilder {

    private final ISnotifyI18n i18n;
    private IUser<?> user;
    private ISnotifyUserProperties userProps;

    AKeyInfoBuilder(final ISnotifyI18n i18n) {
        this.i18n = i18n;
    }

    public abstract String build(IKeyValueStyle style);

    /**
     * The upload time and source rows appear only when both a user and the user properties are
     * set.
     */
    void buildHeader(final StringBuilder builder, final IKeyValueStyle style, final String type,
            final EProperty timeStampProp, final EProperty sourceProp) {
        // The type row is always written; type is an i18n key and is translated here.
        builder.append(style.build(i18n.getText("info-builder.type"), i18n.getText(type), "type"));
        if (user != null && userProps != null) {
            // The stored timestamp is taken as milliseconds for Date; a missing one is passed to
            // the style as a null value.
            final Long timeStamp = userProps.getLong(timeStampProp, user);
            builder.append(style.build(i18n.getText("info-builder.uploadTime"),
                    timeStamp == null ? null : new Date(timeStamp), "key-uploadTime"));
            final EKeySource source = userProps.getEnum(sourceProp, EKeySource.class, user);
            // The source is shown by the i18n key encryption-key-source. followed by the enum
            // constant's name.
            builder.append(style.build(i18n.getText("info-builder.uploadBy"),
                    source == null ? null : i18n.getText("encryption-key-source." + source.name()), "key-uploadBy"));
        }
    }

    ISnotifyI18n getI18n() {
        return i18n;
    }

    public void setUser(final IUser<?> user) {
        this.user = user;
    }

    public void setUserProps(final ISnotifyUserProperties userProps) {
        this.userProps = userProps;
    }
}
