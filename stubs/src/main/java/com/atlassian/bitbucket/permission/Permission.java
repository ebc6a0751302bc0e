/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bitbucket.permission;

/** Global permissions. */
public enum Permission {
	SYS_ADMIN
}
