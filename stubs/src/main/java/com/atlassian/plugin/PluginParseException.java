/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PluginParseException(final String message) {
		super(message);
	}

	public PluginParseException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
