/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.templaterenderer;

public class RenderingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RenderingException(final Throwable cause) {
		super(cause);
	}
}
