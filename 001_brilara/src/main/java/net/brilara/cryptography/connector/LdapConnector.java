package net.brilara.cryptography.connector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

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
	private boolean disableTrustCheck;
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
			if (isDisableTrustCheck()) {
				log.debug("Accepting any server certificate for LDAP connection.");
				env.put("java.naming.ldap.factory.socket", TrustAllSocketFactory.class.getName());
			}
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

	public boolean isDisableTrustCheck() {
		return this.disableTrustCheck;
	}

	/**
	 * With SSL, accept any server certificate instead of checking it against the trusted ones.
	 */
	public void setDisableTrustCheck(boolean disableTrustCheck) {
		this.disableTrustCheck = disableTrustCheck;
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

	/**
	 * SSL socket factory that accepts any server certificate; JNDI creates it through {@link #getDefault()}.
	 */
	public static class TrustAllSocketFactory extends SSLSocketFactory {

		private final SSLSocketFactory delegate;

		public TrustAllSocketFactory() throws GeneralSecurityException {
			// An extended trust manager, so that neither the certificate nor the host name is checked.
			final TrustManager trustAll = new X509ExtendedTrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
					// any client is accepted
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
					// any client is accepted
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
					// any client is accepted
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
					// any server is accepted
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
					// any server is accepted
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
					// any server is accepted
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			final SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { trustAll }, null);
			this.delegate = context.getSocketFactory();
		}

		public static SocketFactory getDefault() {
			try {
				return new TrustAllSocketFactory();
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return delegate.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return delegate.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket() throws IOException {
			return delegate.createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return delegate.createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return delegate.createSocket(host, port);
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return delegate.createSocket(host, port, localHost, localPort);
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return delegate.createSocket(host, port);
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
				throws IOException {
			return delegate.createSocket(address, port, localAddress, localPort);
		}
	}

}
