package net.brilara.snotify.atlassian.gui.templates.handler;

import javax.servlet.http.HttpServletRequest;

/**
 * Moves one form field's value between the request, the page and the stored settings.
 */
public interface IValueHandler<T> {

    /** @return the form field's name */
    String getId();

    /**
     * The in-memory value; read, receive and setValue change it, and only store writes it out.
     */
    T getValue();

    void setValue(T value);

    /** Loads the value from the stored settings. */
    void read();

    /** Writes the value to the stored settings. */
    void store();

    /** Takes the value from the posted form. */
    void receive(HttpServletRequest request);
}
