/*
 * Binds radio buttons to an enum property whose enum class comes from the property's type; read
 * and store use the enum accessors, and receive maps the posted name to a constant.
 */
package net.brilara.snotify.atlassian.gui.templates.handler.impl;

import javax.servlet.http.HttpServletRequest;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

/**
 * An enum setting chosen by radio buttons; an unknown or missing choice gives the setting's
 * default.
 */
public class EnumHandler<E extends Enum<E>> extends AAppPropValueHandler<E> {

    private final Class<E> enumClass;

    @SuppressWarnings("unchecked")
    public EnumHandler(final String id, final ISnotifyAppProperties appProps, final EProperty prop) {
        super(id, appProps, prop);
        // Unchecked cast: the property's type has to be the enum class E.
        this.enumClass = (Class<E>) prop.getType();
    }

    @Override
    public void read() {
        setValue(getAppProps().getEnum(getProp(), enumClass));
    }

    @Override
    public void store() {
        getAppProps().setEnum(getProp(), getValue());
    }

    @Override
    public void receive(final HttpServletRequest request) {
        final String choice = request.getParameter(getId());
        try {
            setValue(Enum.valueOf(enumClass, choice));
        } catch (final IllegalArgumentException | NullPointerException e) {
            setValue(enumClass.cast(getProp().getDefaultValue()));
        }
    }
}
