/*
 * Binds a text field to a String property: the value is read and stored through the String
 * accessors, and receive normalises the posted text.
 */
package net.brilara.snotify.atlassian.gui.templates.handler.impl;

import javax.servlet.http.HttpServletRequest;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.gui.templates.handler.IInputHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * A String setting as a text field; blank input clears the setting.
 */
public class InputHandler extends AAppPropValueHandler<String> implements IInputHandler {

    public InputHandler(final String id, final ISnotifyAppProperties appProps, final EProperty prop) {
        super(id, appProps, prop);
    }

    @Override
    public void read() {
        setValue(getAppProps().getString(getProp()));
    }

    @Override
    public void store() {
        getAppProps().setString(getProp(), getValue());
    }

    @Override
    public void receive(final HttpServletRequest request) {
        // stripToNull trims whitespace and turns an empty result into null, so "  a " becomes "a"
        // and "   " becomes null.
        setValue(StringUtils.stripToNull(request.getParameter(getId())));
    }

    @Override
    public String getInput() {
        // A null value shows as an empty field.
        return getValue() != null ? getValue() : "";
    }
}
