package net.brilara.snotify.atlassian.gui.templates.handler;

/**
 * A value handler for a text field with a String value.
 */
public interface IInputHandler extends IValueHandler<String> {

    /** @return the text for the input field, never null */
    String getInput();
}
