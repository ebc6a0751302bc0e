/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.ui;

/** Injected by the user settings page, which calls nothing on it. */
public class PluginFormFragmentsFactory {
}
