package net.brilara.snotify.atlassian.gui.keysource.verification;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.Rdn;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.snotify.atlassian.common.ISnotifyI18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class executes the verification of the {@link LdapConnector}.
 */
public class LdapVerification implements IKeySourceVerification {

	/** The logger. */
	private static final Logger log = LoggerFactory.getLogger(LdapVerification.class);

	/** The LDAP connector to verify. */
	private final LdapConnector connector;
	/** The I18n implementation. */
	private final ISnotifyI18n i18n;
	/** The user name to verify in the connection.  */
	private String userName;


	/**
	 * Constructor.
	 * 
	 * @param connector The LDAP connector to verify.
	 * @param i18n The I18n implementation.
	 */
	public LdapVerification(final LdapConnector connector, final ISnotifyI18n i18n) {
		this(connector, i18n, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param connector The LDAP connector to verify.
	 * @param i18n The I18n implementation.
	 * @param userName The user name to look up in the verification.
	 */
	public LdapVerification(final LdapConnector connector, final ISnotifyI18n i18n, final String userName) {
		// The fields are assigned before the null checks, but a failing check still aborts
		// construction.
		this.connector = connector;
		this.i18n = i18n;
		setUserName(userName);

		if (connector == null) {
			throw new IllegalArgumentException("Connector must not be null.");
		}
		if (i18n == null) {
			throw new IllegalArgumentException("I18n must not be null.");
		}
	}


	/**
	 * Verify the connector.
	 * 
	 * @return Status list for the verification.
	 */
	@Override
	public List<VerificationStatus> verify() {
		log.debug("Using connector: {}", connector);

		final ArrayList<VerificationStatus> statusList = new ArrayList<>();
		canConnect(statusList);

		return statusList;
	}

	/**
	 * Try to connect to LDAP server.
	 * 
	 * @param statusList The status list to add the result.
	 */
	private void canConnect(final List<VerificationStatus> statusList) {
		final VerificationStatus status = new VerificationStatus();
		statusList.add(status);

		try {
			log.debug("Connecting to LDAP location: {}", connector.getLdapUrl());
			connector.connect();
		} catch (final NamingException e) {
			log.error(
					"Could not connect to LDAP location " + connector.getLdapUrl() +
					". Error message: " + e.getMessage(),
					e
			);
			status.status = EVerificationStatus.ERROR;
			status.title = i18n.getText("ldap-verification.canConnect.exception.title");
			status.message = i18n.getText(
					"ldap-verification.canConnect.exception.message",
					connector.getLdapUrl(), e.getMessage()
			);
			// Returning here also skips disconnect, since that runs only after a successful
			// connect.
			return;
		}

		status.status = EVerificationStatus.SUCCESS;
		status.title = i18n.getText("ldap-verification.canConnect.success.title");
		status.message = i18n.getText("ldap-verification.canConnect.success.message", connector.getLdapUrl());

		// The user lookup needs the open context, so it must come before disconnect.
		findUser(statusList);
		connector.disconnect();
	}

	/**
	 * Search user in LDAP server.
	 * 
	 * @param statusList The status list to add the result.
	 */
	private void findUser(final List<VerificationStatus> statusList) {
		final VerificationStatus status = new VerificationStatus();
		statusList.add(status);

		if (getUserName() == null) {
			log.debug("No user was given, so can't check if user can be found in LDAP.");
			status.status = EVerificationStatus.INFO;
			status.title = i18n.getText("ldap-verification.findUser.noUser.title");
			status.message = i18n.getText("ldap-verification.findUser.noUser.message");
			return;
		}

		final DirContext context = connector.getContext();

		// Build the user's DN, escaping the user name as an RDN value.
		final String user = connector.getUserNameKey() +
				"=" + Rdn.escapeValue(getUserName()) + "," + connector.getUserBase();

		try {
			log.debug("Looking up user at: {}", user);
			context.lookup(user);
		} catch (final NamingException e) {
			log.error(
					"Could not look up user " + getUserName() +
					" at LDAP location " + connector.getLdapUrl() +
					". Error message: " + e.getMessage(),
					e
			);
			// A failed lookup is only a WARNING, because the connection itself has already
			// succeeded.
			status.status = EVerificationStatus.WARNING;
			status.title = i18n.getText("ldap-verification.findUser.exception.title");
			status.message = i18n.getText(
					"ldap-verification.findUser.exception.message",
					getUserName()
			);
			return;
		}

		status.status = EVerificationStatus.SUCCESS;
		status.title = i18n.getText("ldap-verification.findUser.success.title");
		status.message = i18n.getText(
				"ldap-verification.findUser.success.message",
				getUserName()
		);
	}


	/**
	 * Retrieve the LDAP connector to verify.
	 * 
	 * @return The LDAP connector to verify.
	 */
	public LdapConnector getConnector() {
		return connector;
	}


	/**
	 * This is the user name to verify in the connection.
	 * 
	 * @return The user name when available, otherwise <code>null</code>.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * This is the user name to verify in the connection.
	 * 
	 * @param userName The new user name or <code>null</code>.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

}
