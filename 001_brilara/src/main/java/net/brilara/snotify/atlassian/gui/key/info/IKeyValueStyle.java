package net.brilara.snotify.atlassian.gui.key.info;

/**
 * Renders one labelled value of a key's details.
 */
public interface IKeyValueStyle {

    /**
     * The value may be null, a Date or a String. The id is a fixed row name.
     */
    String build(String label, Object value, String id);
}
