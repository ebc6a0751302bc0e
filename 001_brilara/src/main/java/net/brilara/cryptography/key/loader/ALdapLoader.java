/*
 * Loads keys from an LDAP directory for the generic loader, keyed by an e-mail address.
 * loadInternalKey picks a filter: the set user filter, or else one built from the e-mail. It
 * connects the LdapConnector with settings from createEnvironment, calls the subclass's
 * loadLdapKey, and disconnects afterwards in a finally block. Subclasses use getAttributes to run
 * the search, which also reports whether any entry matched. Connection and lookup events go out as
 * info codes 200 to 205 through the inherited InfoDataManager.
 */
package net.brilara.cryptography.key.loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.ICryptographyKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ALdapLoader<T extends ICryptographyKey<?>> extends AKeyLoader<T, String> {

  public static final int INFO_NO_USER_FILTER = 200;
  public static final int INFO_LDAP_CONNECTED = 201;
  public static final int INFO_LDAP_DISCONNECTED = 202;
  public static final int INFO_LDAP_CONNECTION_ERROR = 203;
  public static final int INFO_USER_FOUND = 204;
  public static final int INFO_USER_NOT_FOUND = 205;

  private final LdapConnector connector;
  private EKeySource keySource = EKeySource.EXTERNAL_LDAP;
  private String userFilter;
  /**
   * Held as a private copy: setEnvironment stores a copy of its argument and createEnvironment
   * hands out another copy, so outside maps never share state with the loader.
   */
  private Map<String, String> environment = new HashMap<>();

  public ALdapLoader(final LdapConnector connector) {
    this(connector, null);
  }

  public ALdapLoader(final LdapConnector connector, final String userFilter) {
    this.connector = connector;
    this.userFilter = userFilter;
    if (connector == null) {
      throw new IllegalArgumentException("LDAP connector must not be null.");
    }
  }

  @Override
  protected T loadInternalKey(final String email) throws Exception {
    final Logger log = getLog();
    // A set user filter wins; otherwise the filter is built from the email.
    final String userFilter = getUserFilter() != null ? getUserFilter() : createUserFilter(email);
    // With the default createUserFilter this happens only when no filter is set and the e-mail is
    // null; subclasses may return null in other cases.
    if (userFilter == null) {
      log.warn("No user filter given to look up key for in LDAP.");
      getInfoDataManager().send(new InfoData(INFO_NO_USER_FILTER));
      return getValidityKey(EKeyValidity.ERROR);
    }

    log.info("Looking up key for {} in LDAP.", userFilter);

    T key = null;
    final LdapConnector connector = getConnector();

    try {
      try {
        log.debug("Connecting to LDAP server: {}", connector.getUri());
        connector.connect(createEnvironment());
      } catch (final Exception e) {
        log.error("Could not connect to ldap at " + connector.getHost() + " because of exception. Error message: "
            + e.getMessage(), e);
        getInfoDataManager().send(new InfoData(INFO_LDAP_CONNECTION_ERROR, connector.getHost(), e));
        return getValidityKey(EKeyValidity.ERROR);
      }
      getInfoDataManager().send(new InfoData(INFO_LDAP_CONNECTED, connector.getHost()));

      try {
        key = loadLdapKey(userFilter, email);
      } catch (final Exception e) {
        // Lookup failures are wrapped with the filter in the message and rethrown after the
        // finally block disconnects; loadKey then logs them and falls back to its ERROR key.
        throw new Exception(
            "Error retrieving key for " + userFilter + " in LDAP. Error message: " + e.getMessage(), e);
      }
    } finally {
      log.debug("Disconnecting from LDAP server.");
      getInfoDataManager().send(new InfoData(INFO_LDAP_DISCONNECTED, connector.getHost()));
      connector.disconnect();
    }

    // A null from loadLdapKey means nothing matched, which is reported as NOT_FOUND rather than
    // ERROR.
    if (key == null) {
      key = getValidityKey(EKeyValidity.NOT_FOUND);
    }
    log.info("S/MIME certificate for {} in LDAP is: {}", userFilter, key.getKeyValidity());
    return key;
  }

  protected abstract T loadLdapKey(String userFilter, String email) throws Exception;

  /**
   * Builds the user filter for an email when none is set; null for a null email.
   */
  protected String createUserFilter(final String email) {
    // For a*b the result is (mail=a\2ab).
    return email == null ? null : "(mail=" + escapeFilterValue(email) + ")";
  }

  protected List<Attributes> getAttributes(final DirContext context, final String dn, final String filter,
      final String[] attrNames, final String userFilter) throws NamingException {
    final Logger log = getLog();
    log.debug("Looking up information at dn '{}'. Used filter: {}", dn, filter);

    // Searches the whole subtree, stops after 10000 entries, sets no time limit (0), returns only
    // the named attributes and not the entry objects, and does not dereference links.
    final SearchControls searchControl = new SearchControls(SearchControls.SUBTREE_SCOPE, 10000, 0, attrNames, false,
        false);

    final List<Attributes> attributes = new ArrayList<>();
    // A null DN searches from the context's own root.
    final NamingEnumeration<SearchResult> results = context.search(dn != null ? dn : "", filter,
        searchControl);
    while (results.hasMore()) {
      final SearchResult result = results.next();
      log.debug("Found user information at DN: {}", result.getNameInNamespace());
      attributes.add(result.getAttributes());
    }

    // userFilter serves only the log and the info event; the search itself uses filter.
    if (attributes.isEmpty()) {
      log.info("Could not find user {} in LDAP. Search query: {} {}", userFilter, dn, filter);
      getInfoDataManager().send(new InfoData(INFO_USER_NOT_FOUND, userFilter));
    } else {
      getInfoDataManager().send(new InfoData(INFO_USER_FOUND, userFilter));
    }
    return attributes;
  }

  /**
   * Hook for extra connection settings; the default holds those given to setEnvironment.
   */
  protected Map<String, String> createEnvironment() {
    // Returns a fresh copy on each call, so connect may alter the map without touching the stored
    // settings.
    return new HashMap<>(environment);
  }

  public void setEnvironment(final Map<String, String> environment) {
    this.environment = environment == null ? new HashMap<>() : new HashMap<>(environment);
  }

  @Override
  public EKeySource getKeySource() {
    return keySource;
  }

  public void setKeySource(final EKeySource keySource) {
    // Null restores the EXTERNAL_LDAP default, so getKeySource never returns null.
    this.keySource = keySource != null ? keySource : EKeySource.EXTERNAL_LDAP;
  }

  public LdapConnector getConnector() {
    return connector;
  }

  public String getUserFilter() {
    return userFilter;
  }

  public void setUserFilter(final String userFilter) {
    this.userFilter = userFilter;
  }

  /**
   * Escapes the LDAP filter special characters (RFC 4515) so a value cannot alter the filter.
   */
  protected static String escapeFilterValue(final String value) {
    if (value == null) {
      return null;
    }
    // Each special character becomes a backslash and its two-digit hex code, and all other
    // characters pass through unchanged; for example a*b(c) becomes a\2ab\28c\29.
    final StringBuilder sb = new StringBuilder(value.length());
    for (final char c : value.toCharArray()) {
      switch (c) {
        case '\\':
          sb.append("\\5c");
          break;
        case '*':
          sb.append("\\2a");
          break;
        case '(':
          sb.append("\\28");
          break;
        case ')':
          sb.append("\\29");
          break;
        case '\0':
          sb.append("\\00");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [connector=" + getConnector() + ", userName=" + getUserFilter() + "]";
  }
}
