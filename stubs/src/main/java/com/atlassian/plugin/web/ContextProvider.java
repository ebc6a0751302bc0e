/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.plugin.web;

import java.util.Map;

import com.atlassian.plugin.PluginParseException;

public interface ContextProvider {

	void init(Map<String, String> params) throws PluginParseException;

	Map<String, Object> getContextMap(Map<String, Object> context);
}
