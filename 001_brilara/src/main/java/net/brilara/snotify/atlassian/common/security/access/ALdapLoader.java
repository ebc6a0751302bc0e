package net.brilara.snotify.atlassian.common.security.access;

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

import net.brilara.snotify.atlassian.common.connector.LdapConnector;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.info.InfoData;
import net.brilara.snotify.atlassian.common.security.key.ISnotifyKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks a key up over LDAP; the connection is opened and closed within each loadInternalKey call,
 * and subclasses only read through the connected context.
 */
public abstract class ALdapLoader<T extends ISnotifyKey<?>> extends AKeyLoader<T> {
  private static final Logger log = LoggerFactory.getLogger(ALdapLoader.class);

  public static final int INFO_NO_USER_FILTER = 200;
  public static final int INFO_LDAP_CONNECTED = 201;
  public static final int INFO_LDAP_DISCONNECTED = 202;
  public static final int INFO_LDAP_CONNECTION_ERROR = 203;
  public static final int INFO_USER_FOUND = 204;
  public static final int INFO_USER_NOT_FOUND = 205;

  private final LdapConnector connector;
  private EKeySource keySource = EKeySource.EXTERNAL_LDAP;
  private String userFilter;
  private String email;

  public ALdapLoader(final LdapConnector connector) {
    this(connector, null);
  }

  public ALdapLoader(final LdapConnector connector, final String userFilter) {
    this.connector = connector;
    this.userFilter = userFilter;
    // The field is assigned before the check, but the thrown exception means no instance with a
    // null connector ever escapes.
    if (connector == null) {
      throw new IllegalArgumentException("LDAP connector must not be null.");
    }
  }

  @Override
  protected T loadInternalKey() throws Exception {
    // Without a filter there is nothing to search for, so an ERROR key is returned and no
    // connection is attempted.
    if (getUserFilter() == null) {
      log.warn("No user filter given to look up key for in LDAP.");
      getInfoDataManager().send(new InfoData(INFO_NO_USER_FILTER));
      return getValidityKey(EKeyValidity.ERROR);
    }

    log.info("Looking up key for {} in LDAP.", getUserFilter());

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
        // This return still passes through the finally block, so a disconnect is sent and
        // attempted even though connect failed.
        return getValidityKey(EKeyValidity.ERROR);
      }
      getInfoDataManager().send(new InfoData(INFO_LDAP_CONNECTED, connector.getHost()));

      try {
        key = loadLdapKey();
      } catch (final Exception e) {
        // Wrapped so the user filter appears in the message; AKeyLoader catches it and turns it
        // into an ERROR key.
        throw new Exception(
            "Error retrieving key for " + getUserFilter() + " in LDAP. Error message: " + e.getMessage(), e);
      }
    } finally {
      log.debug("Disconnecting from LDAP server.");
      getInfoDataManager().send(new InfoData(INFO_LDAP_DISCONNECTED, connector.getHost()));
      connector.disconnect();
    }

    // A lookup that returns null without failing means the user has no key, reported as NOT_FOUND
    // rather than ERROR.
    if (key == null) {
      key = getValidityKey(EKeyValidity.NOT_FOUND);
    }
    log.info("S/MIME certificate for {} in LDAP is: {}", getUserFilter(), key.getKeyValidity());
    return key;
  }

  protected abstract T loadLdapKey() throws Exception;

  protected List<Attributes> getAttributes(final DirContext context, final String dn, final String filter,
      final String[] attrNames) throws NamingException {
    log.debug("Looking up information at dn '{}'. Used filter: {}", dn, filter);

    // Subtree search with no time limit, capped at 10000 results and returning only the requested
    // attributes.
    final SearchControls searchControl = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 10000, attrNames, false,
        false);

    final List<Attributes> attributes = new ArrayList<>();
    // A null dn searches relative to the context's root, via the empty name.
    final NamingEnumeration<SearchResult> results = context.search(dn != null ? dn : "", filter,
        searchControl);
    while (results.hasMore()) {
      final SearchResult result = results.next();
      log.debug("Found user information at DN: {}", result.getNameInNamespace());
      attributes.add(result.getAttributes());
    }

    if (attributes.isEmpty()) {
      log.info("Could not find user {} in LDAP. Search query: {} {}", getUserFilter(), dn, filter);
      getInfoDataManager().send(new InfoData(INFO_USER_NOT_FOUND, getUserFilter()));
    } else {
      getInfoDataManager().send(new InfoData(INFO_USER_FOUND, getUserFilter()));
    }
    return attributes;
  }

  /**
   * Hook for extra connection settings; the default adds none.
   */
  protected Map<String, String> createEnvironment() {
    return new HashMap<>();
  }

  @Override
  public EKeySource getKeySource() {
    return keySource;
  }

  public void setKeySource(final EKeySource keySource) {
    // Null falls back to EXTERNAL_LDAP, so getKeySource never returns null.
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

  public String getEmail() {
    return email;
  }

  public void setEmail(final String email) {
    this.email = email;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [connector=" + getConnector() + ", userName=" + getUserFilter() + ", email="
        + getEmail() + "]";
  }
}
