/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.sal.api.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A static registry that the host fills with {@link #register}. */
public final class ComponentLocator {

	private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

	private ComponentLocator() {
	}

	public static <T> void register(final Class<T> type, final T component) {
		COMPONENTS.put(type, component);
	}

	public static <T> T getComponent(final Class<T> type) {
		final Object exact = COMPONENTS.get(type);
		if (exact != null) {
			return type.cast(exact);
		}
		for (final Object component : COMPONENTS.values()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
		}
		return null;
	}
}
