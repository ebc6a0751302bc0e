/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.html.encode;

public final class HtmlEncoder {

	private HtmlEncoder() {
	}

	public static String encode(final String text) {
		if (text == null) {
			return "";
		}
		final StringBuilder out = new StringBuilder(text.length());
		for (final char c : text.toCharArray()) {
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
