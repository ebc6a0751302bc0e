/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.plugin.event.events;

public class PluginFrameworkStartedEvent {
}
