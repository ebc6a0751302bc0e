package net.brilara.snotify.atlassian.common.connector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides access to an LDAP server (AD or LDAP).
 */
public class LdapConnector {

	private static final Logger log = LoggerFactory.getLogger(LdapConnector.class);

	private String host;
	/**
	 * A value of -1 leaves the port out of the URI, so the LDAP provider falls back to its default
	 * port.
	 */
	private int port = -1;
	private String dn;
	private String filter;
	private boolean ssl;
	private String loginUser;
	private char[] loginPassword;
	private DirContext context;

	/**
	 * Creates a connection to an LDAP server for the given properties.
	 * 
	 * @see #disconnect()
	 */
	public void connect() throws NamingException, URISyntaxException {
		connect(null);
	}

	/**
	 * Creates a connection to an LDAP server for the given properties. The entries of {@code envMap} are added to the
	 * connection environment and override the generated ones.
	 * 
	 * @see #disconnect()
	 */
	public void connect(Map<String, String> envMap) throws NamingException, URISyntaxException {
		// Closes any earlier context first, so calling connect twice never leaks an open
		// connection.
		disconnect();

		final Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

		final URI url = getUri();
		log.debug("Connecting to LDAP URL: {}", url);
		env.put(Context.PROVIDER_URL, url.toString());

		if (isSsl()) {
			log.debug("Using SSL for LDAP connection.");
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		} else {
			log.debug("Not using SSL for LDAP connection.");
			env.put(Context.SECURITY_PROTOCOL, "none");
		}

		// A blank user or a null or empty password makes the login anonymous, even when the other
		// of the two is set.
		if (StringUtils.isBlank(getLoginUser()) || getLoginPassword() == null || getLoginPassword().length == 0) {
			log.debug("Using anonymous login for LDAP.");
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		} else {
			log.debug("Using simple login for LDAP with user: {}", getLoginUser());
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, getLoginUser());
			// JNDI expects a string here, so the password is copied out of its char array for the
			// lifetime of the environment.
			env.put(Context.SECURITY_CREDENTIALS, new String(getLoginPassword()));
		}

		if (log.isTraceEnabled()) {
			log.trace("Using additional parameters: {}", envMap);
		}
		// Caller entries are applied last and so replace any generated key, including the URL and
		// security settings.
		if (envMap != null) {
			env.putAll(envMap);
		}

		// If the context can't be created the exception propagates and the field stays null,
		// because disconnect already ran.
		setContext(new InitialDirContext(env));
	}

	/**
	 * Disconnects from an LDAP server and sets the connection object to {@code null}.
	 * 
	 * @see #connect()
	 */
	public void disconnect() {
		setContext(null);
	}

	public DirContext getContext() {
		return this.context;
	}

	protected void setContext(DirContext context) {
		// Closing the old context first means every replacement, including setting null, releases
		// the previous connection.
		if (this.context != null) {
			try {
				this.context.close();
			} catch (NamingException e) {
				// A failed close is only logged, so the new context is still stored.
				log.error(e.getMessage(), e);
			}
		}
		this.context = context;
	}

	public URI getUri() throws URISyntaxException {
		final String protocol = isSsl() ? "ldaps" : "ldap";
		return new URI(protocol, null, getHost(), getPort(), null, null, null);
	}

	public String getHost() {
		return this.host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return this.port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isSsl() {
		return this.ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public String getLoginUser() {
		return this.loginUser;
	}

	public void setLoginUser(String loginUser) {
		this.loginUser = loginUser;
	}

	public char[] getLoginPassword() {
		return this.loginPassword;
	}

	public void setLoginPassword(char[] loginPassword) {
		this.loginPassword = loginPassword;
	}

	public String getDn() {
		return this.dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getFilter() {
		return this.filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * Combines the configured filter with the given {@code additionalFilter} using an AND operator.
	 * <p>
	 * If the configured filter is not set the resulting filter equals the given {@code additionalFilter}. If the given
	 * {@code additionalFilter} is {@code null} the configured filter is returned. The {@code additionalFilter} is
	 * wrapped in parentheses if it is not already enclosed in them.
	 * <p>
	 * <b>Example</b>
	 * <ul>
	 * <li>Configured filter: {@code (objectClass=person)}
	 * <li>Additional filter: {@code cn=Jane*}
	 * <li>Combined filter: {@code (&amp;(objectClass=person)(cn=Jane*))}
	 * </ul>
	 */
	public String applyFilter(String additionalFilter) {
		if (additionalFilter == null) {
			return getFilter();
		}

		if (getFilter() == null) {
			return additionalFilter;
		}

		// Only the first and last characters are checked, so "(a=1)(b=2)" is treated as already
		// wrapped and its two filters are simply appended.
		if (additionalFilter.startsWith("(") && additionalFilter.endsWith(")")) {
			return "(&" + getFilter() + additionalFilter + ")";
		}

		return "(&" + getFilter() + "(" + additionalFilter + "))";
	}

	@Override
	public String toString() {
		// The password is masked; only whether it is set shows up in the output.
		return "LdapConnector [host=" + this.host + ", port=" + getPort() + ", dn=" + this.dn + ", loginUser=" + getLoginUser()
				+ ", loginPassword=" + (getLoginPassword() == null ? null : "*****") + ", filter=" + getFilter() + "]";
	}

}
