/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.bandana;

/** A scope of stored values. */
public interface BandanaContext {
}
