/*
 * Keeps value handlers in a map keyed by handler id and passes each read, store and receive call
 * on to every registered handler, so a form can load, save or take request input for all its
 * fields with one call. Subclasses fill the map through register; registering a second handler
 * with an id already present replaces the first. The handlers are visited in HashMap order, so no
 * order among them is guaranteed.
 */
package net.brilara.snotify.atlassian.gui.templates.handler.impl.provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.IValueHandlerProvider;

public class BaseValueHandlerProvider implements IValueHandlerProvider {

  private final Map<String, IValueHandler<?>> handlers;

  public BaseValueHandlerProvider() {
    this.handlers = new HashMap<>();
  }

  protected void register(final IValueHandler<?> handler) {
    if (handler != null) {
      handlers.put(handler.getId(), handler);
    }
  }

  protected void unregister(final IValueHandler<?> handler) {
    if (handler != null) {
      handlers.remove(handler.getId());
    }
  }

  public void read() {
    for (final IValueHandler<?> handler : handlers.values()) {
      handler.read();
    }
  }

  public void store() {
    for (final IValueHandler<?> handler : handlers.values()) {
      handler.store();
    }
  }

  public void receive(final HttpServletRequest request) {
    for (final IValueHandler<?> handler : handlers.values()) {
      handler.receive(request);
    }
  }

  public Set<String> getIds() {
    return Collections.unmodifiableSet(handlers.keySet());
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends IValueHandler<?>> T getValueHandler(final String id) {
    // The cast is unchecked: an unknown id returns null, and a T that does not match the stored
    // handler fails with ClassCastException only at the caller's assignment.
    return (T) handlers.get(id);
  }
}
