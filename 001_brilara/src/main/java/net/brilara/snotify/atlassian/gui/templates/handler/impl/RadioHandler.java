package net.brilara.snotify.atlassian.gui.templates.handler.impl;

import javax.servlet.http.HttpServletRequest;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * A String setting chosen by radio buttons; with no choice posted the setting's default applies,
 * so the value is never null.
 */
public class RadioHandler extends InputHandler {

    public RadioHandler(final String id, final ISnotifyAppProperties appProps, final EProperty prop) {
        super(id, appProps, prop);
    }

    @Override
    public void receive(final HttpServletRequest request) {
        // Blank is treated like a missing choice.
        final String choice = StringUtils.stripToNull(request.getParameter(getId()));
        // The property's default value must be a String, or the cast throws ClassCastException.
        setValue(choice != null ? choice : (String) getProp().getDefaultValue());
    }
}
