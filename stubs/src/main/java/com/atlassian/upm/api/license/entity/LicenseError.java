/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.upm.api.license.entity;

/** The error of a licence; the licence stand-in has none to give. */
public enum LicenseError {
}
