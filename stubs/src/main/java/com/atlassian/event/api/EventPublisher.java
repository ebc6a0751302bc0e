/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Calls each registered one-parameter {@link EventListener} method whose parameter type accepts the event. */
public class EventPublisher {

	private final List<Object> listeners = new CopyOnWriteArrayList<>();

	public void register(final Object listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregister(final Object listener) {
		listeners.remove(listener);
	}

	public void publish(final Object event) {
		for (final Object listener : listeners) {
			for (final Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (final InvocationTargetException e) {
						throw new IllegalStateException("Event listener failed: " + method, e.getCause());
					} catch (final IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}
}
