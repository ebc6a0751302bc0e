/*
 * Binds a checkbox to a Boolean property: read and store go through the property store's Boolean
 * accessors, and receive turns the posted parameter into a Boolean.
 */
package net.brilara.snotify.atlassian.gui.templates.handler.impl;

import javax.servlet.http.HttpServletRequest;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.gui.templates.handler.ICheckBoxHandler;

/**
 * A Boolean setting as a checkbox; an unchecked box is not posted and reads as false.
 */
public class CheckBoxHandler extends AAppPropValueHandler<Boolean> implements ICheckBoxHandler {

    public CheckBoxHandler(final String id, final ISnotifyAppProperties appProps, final EProperty prop) {
        super(id, appProps, prop);
    }

    @Override
    public void read() {
        setValue(getAppProps().getBoolean(getProp()));
    }

    @Override
    public void store() {
        getAppProps().setBoolean(getProp(), getValue());
    }

    @Override
    public void receive(final HttpServletRequest request) {
        // parseBoolean gives true only for "true" in any letter case; a missing parameter is null
        // and so gives false.
        setValue(Boolean.parseBoolean(request.getParameter(getId())));
    }

    @Override
    public boolean isSelected() {
        // Unboxes the value, so a value must have been set first.
        return getValue();
    }
}
