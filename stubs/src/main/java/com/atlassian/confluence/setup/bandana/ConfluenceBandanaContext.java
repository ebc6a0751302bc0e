/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public class ConfluenceBandanaContext implements BandanaContext {

	public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext();
}
