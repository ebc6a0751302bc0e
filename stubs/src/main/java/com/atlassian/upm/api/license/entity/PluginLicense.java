/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {

	boolean isValid();

	boolean isEvaluation();

	boolean isActive();

	Option<LicenseError> getError();

	String getRawLicense();
}
