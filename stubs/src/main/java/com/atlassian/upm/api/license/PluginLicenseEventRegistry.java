/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.upm.api.license;

import com.atlassian.event.api.EventPublisher;

/** Dispatches licence events to the registered listeners like {@link EventPublisher}. */
public class PluginLicenseEventRegistry {

	private final EventPublisher dispatcher = new EventPublisher();

	public void register(final Object listener) {
		dispatcher.register(listener);
	}

	public void unregister(final Object listener) {
		dispatcher.unregister(listener);
	}

	public void publish(final Object event) {
		dispatcher.publish(event);
	}
}
