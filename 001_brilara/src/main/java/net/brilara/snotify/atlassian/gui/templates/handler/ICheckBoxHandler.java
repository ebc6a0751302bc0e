/*
 * A Boolean value handler that also tells the page whether its box is checked.
 */
package net.brilara.snotify.atlassian.gui.templates.handler;

public interface ICheckBoxHandler extends IValueHandler<Boolean> {

    boolean isSelected();
}
