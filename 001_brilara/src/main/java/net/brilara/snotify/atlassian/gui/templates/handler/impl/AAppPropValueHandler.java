/*
 * Base for form field handlers tied to one application property: it holds the field id, the
 * property store and the property key, plus the value in memory. Subclasses implement read, store
 * and receive by moving that value between getAppProps, getProp and the request.
 */
package net.brilara.snotify.atlassian.gui.templates.handler.impl;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandler;

/**
 * A value handler backed by one global setting.
 */
public abstract class AAppPropValueHandler<T> implements IValueHandler<T> {

    private final String id;
    private final ISnotifyAppProperties appProps;
    private final EProperty prop;
    /**
     * Null until read, receive or setValue sets it.
     */
    private T value;

    protected AAppPropValueHandler(final String id, final ISnotifyAppProperties appProps, final EProperty prop) {
        this.id = id;
        this.appProps = appProps;
        this.prop = prop;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(final T value) {
        this.value = value;
    }

    protected ISnotifyAppProperties getAppProps() {
        return appProps;
    }

    protected EProperty getProp() {
        return prop;
    }
}
