/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.confluence.util;

import com.atlassian.html.encode.HtmlEncoder;

public final class HtmlUtil {

	private HtmlUtil() {
	}

	public static String htmlEncode(final String text) {
		return HtmlEncoder.encode(text);
	}
}
