/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.sal.api.websudo;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Web sudo: a request passes once the host has marked its session as having just given the
 * password (the host does so after HTTP Basic authentication); otherwise the user is asked again.
 */
public class WebSudoManager {

	private static final String SESSION_ATTRIBUTE = WebSudoManager.class.getName() + ".granted";

	/** Host only: the password was given in this session. */
	public void grant(final HttpSession session) {
		session.setAttribute(SESSION_ATTRIBUTE, Boolean.TRUE);
	}

	public void willExecuteWebSudoRequest(final HttpServletRequest request) throws WebSudoSessionException {
		final HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute(SESSION_ATTRIBUTE) == null) {
			throw new WebSudoSessionException("No web sudo session");
		}
	}

	/** Asks for the password again. */
	public void enforceWebSudoProtection(final HttpServletRequest request, final HttpServletResponse response) {
		// Sends a Basic 401 here, where the real host redirects to its password page.
		response.setHeader("WWW-Authenticate", "Basic realm=\"websudo\"");
		try {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
