package net.brilara.snotify.atlassian.common.connector;

import com.atlassian.crowd.embedded.api.Directory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.naming.ConfigurationException;

import net.brilara.cryptography.connector.LdapConnector;

import org.apache.commons.lang3.StringUtils;

/**
 * An LDAP connector built from the settings of an LDAP user directory of the host.
 */
public class AtlassianLdapConnector extends LdapConnector {

    private static final String URL_ATTR = "ldap.url";
    private static final String SECURE_ATTR = "ldap.secure";
    private static final String BASE_DN_ATTR = "ldap.basedn";
    private static final String USER_DN_ATTR = "ldap.user.dn";
    private static final String BIND_DN_ATTR = "ldap.userdn";
    private static final String BIND_PASSWORD_ATTR = "ldap.password";
    private static final String USER_NAME_ATTR = "ldap.user.username";

    /**
     * Set only by createConnector; it is null for a connector built any other way.
     */
    private String userNameKey;

    /**
     * @return true when the directory is an LDAP directory, i.e. it names an LDAP server
     */
    public static boolean isConnector(final Directory directory) {
        // A blank or absent "ldap.url" means the directory is not an LDAP directory.
        return StringUtils.isNotBlank(directory.getAttributes().get(URL_ATTR));
    }

    /**
     * The user search starts at the additional user DN below the base DN. The server's certificate
     * check may only be turned off for an SSL connection.
     *
     * @throws ConfigurationException when the URL, the base DN or the user name attribute is
     *         missing or wrong
     */
    public static AtlassianLdapConnector createConnector(final Directory directory) throws ConfigurationException {
        final Map<String, String> attributes = directory.getAttributes();
        final URI url;
        try {
            url = new URI(StringUtils.trimToEmpty(attributes.get(URL_ATTR)));
        } catch (final URISyntaxException e) {
            throw new ConfigurationException("Invalid LDAP URL of directory " + directory.getName() + ": " + e.getMessage());
        }
        final String baseDn = attributes.get(BASE_DN_ATTR);
        final String userNameKey = attributes.get(USER_NAME_ATTR);
        if (url.getHost() == null || StringUtils.isAnyBlank(baseDn, userNameKey)) {
            throw new ConfigurationException("LDAP host, base DN or user name attribute missing in directory " + directory.getName());
        }

        final AtlassianLdapConnector connector = new AtlassianLdapConnector();
        connector.setHost(url.getHost());
        // When the URL has no port, -1 is passed on.
        connector.setPort(url.getPort());
        // SSL is on when the scheme is "ldaps" in any case, or when the secure attribute is "true"
        // in any case.
        connector.setSsl("ldaps".equalsIgnoreCase(url.getScheme()) || Boolean.parseBoolean(attributes.get(SECURE_ATTR)));
        connector.setDisableTrustCheck(connector.isSsl());
        final String userDn = attributes.get(USER_DN_ATTR);
        // The user DN is relative to the base DN: "ou=people" and "dc=x" give "ou=people,dc=x".
        connector.setDn(StringUtils.isBlank(userDn) ? baseDn : userDn + "," + baseDn);
        connector.setLoginUser(attributes.get(BIND_DN_ATTR));
        final String password = attributes.get(BIND_PASSWORD_ATTR);
        // An absent password stays null rather than becoming an empty array.
        connector.setLoginPassword(password != null ? password.toCharArray() : null);
        connector.userNameKey = userNameKey;
        return connector;
    }

    /**
     * @return the LDAP attribute that holds the user name
     */
    public String getUserNameKey() {
        return userNameKey;
    }
}
