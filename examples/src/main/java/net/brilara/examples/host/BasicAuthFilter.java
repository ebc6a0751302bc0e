/*
 * Checks HTTP Basic credentials on every request against the fixed host users. A match is stored
 * as a request attribute and as the thread's current user while the rest of the chain runs, then
 * cleared. A missing, malformed or wrong header gets 401 with a Basic challenge, and the chain is
 * not called.
 */
package net.brilara.examples.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP Basic authentication against {@link HostUser#USERS}: the user goes into the request attribute
 * {@link #USER_ATTRIBUTE} and {@link HostUser#current()} for the time of the request; others get 401.
 */
public class BasicAuthFilter implements Filter {

	public static final String USER_ATTRIBUTE = "host.user";

	@Override
	public void init(final FilterConfig config) {
	}

	@Override
	public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain chain)
			throws IOException, ServletException {
		// The cast assumes the filter only sees HTTP requests.
		final HostUser user = authenticate(((HttpServletRequest) req).getHeader("Authorization"));
		if (user == null) {
			final HttpServletResponse response = (HttpServletResponse) resp;
			response.setHeader("WWW-Authenticate", "Basic realm=\"host\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		req.setAttribute(USER_ATTRIBUTE, user);
		HostUser.setCurrent(user);
		try {
			chain.doFilter(req, resp);
		} finally {
			// Cleared in finally so a pooled thread does not carry the user into a later request,
			// even when the chain throws.
			HostUser.setCurrent(null);
		}
	}

	static HostUser authenticate(final String header) {
		// The scheme is matched without regard to case against the six characters "Basic ".
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		final String decoded;
		try {
			// Invalid Base64 yields null, so the caller answers 401 instead of failing with an
			// exception.
			decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (final IllegalArgumentException e) {
			return null;
		}
		final int colon = decoded.indexOf(':');
		// The credentials are split at the first colon: "alice:a:b" gives name "alice" and
		// password "a:b". Without a colon there is no user.
		final HostUser user = colon < 0 ? null : HostUser.byName(decoded.substring(0, colon));
		return user != null && user.password().equals(decoded.substring(colon + 1)) ? user : null;
	}

	@Override
	public void destroy() {
	}
}
