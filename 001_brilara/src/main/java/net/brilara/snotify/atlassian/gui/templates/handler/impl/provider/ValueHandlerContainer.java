package net.brilara.snotify.atlassian.gui.templates.handler.impl.provider;

import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandler;

/**
 * A provider that the pages fill with the handlers of their fields.
 */
public class ValueHandlerContainer extends BaseValueHandlerProvider {

  /**
   * Public route to register, so pages can add handlers for their own fields.
   */
  public void add(final IValueHandler<?> handler) {
    register(handler);
  }
}
