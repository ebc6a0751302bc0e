/*
 * Binds a password field to a char[] property read and written through the password accessors; the
 * stored value is replaced only by a non-empty post.
 */
package net.brilara.snotify.atlassian.gui.templates.handler.impl;

import javax.servlet.http.HttpServletRequest;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * A password setting. The page never shows it; a blank post keeps the stored password.
 */
public class PasswordHandler extends AAppPropValueHandler<char[]> {

    public PasswordHandler(final String id, final ASnotifyAppProperties appProps, final EProperty prop) {
        super(id, appProps, prop);
    }

    @Override
    public void read() {
        setValue(getAppProps().getPassword(getProp()));
    }

    @Override
    public void store() {
        // A null value never reaches the store.
        if (getValue() != null) {
            getAppProps().setPassword(getProp(), getValue());
        }
    }

    @Override
    public void receive(final HttpServletRequest request) {
        final String input = request.getParameter(getId());
        // Null or "" reloads the stored password rather than clearing it; whitespace alone is not
        // empty and becomes the new password.
        if (StringUtils.isEmpty(input)) {
            read();
        } else {
            setValue(input.toCharArray());
        }
    }
}
