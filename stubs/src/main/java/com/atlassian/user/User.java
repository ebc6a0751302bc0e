/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.user;

public interface User {

	String getName();

	String getFullName();

	String getEmail();
}
