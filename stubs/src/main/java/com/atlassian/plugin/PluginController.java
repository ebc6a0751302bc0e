/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginDisablingEvent;

/** Records each disable request and publishes the plugin's disabling event, as the host does. */
public class PluginController {

	private final PluginAccessor accessor;
	private final EventPublisher publisher;
	private final List<String> disabled = new CopyOnWriteArrayList<>();

	public PluginController(final PluginAccessor accessor, final EventPublisher publisher) {
		this.accessor = accessor;
		this.publisher = publisher;
	}

	public void disablePluginWithoutPersisting(final String key) {
		disabled.add(key);
		final Plugin plugin = accessor.getPlugin(key);
		if (plugin != null) {
			publisher.publish(new PluginDisablingEvent(plugin));
		}
	}

	public List<String> getDisableRequests() {
		return disabled;
	}
}
