package net.brilara.snotify.atlassian.gui.templates.handler;

/**
 * Gives the pages the value handlers by their form field names.
 */
public interface IValueHandlerProvider {

    <T extends IValueHandler<?>> T getValueHandler(String id);

    /**
     * @return the value of the handler with this id, or null when there is none
     */
    default Object getValue(final String id) {
        // An unknown id gives null here, so a missing handler and a handler holding null look the
        // same.
        final IValueHandler<?> handler = getValueHandler(id);
        return handler != null ? handler.getValue() : null;
    }
}
