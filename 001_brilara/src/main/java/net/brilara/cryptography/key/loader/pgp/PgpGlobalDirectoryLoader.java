/*
 * Finds PGP public keys for an e-mail address in an LDAP key server that publishes a PGPServerInfo
 * entry. It reads the root entry's naming contexts and probes cn=PGPServerInfo under each to learn
 * the key space DN. It then searches that DN with a filter for enabled, unrevoked user IDs ending
 * in the address. Each pgpKey and pgpKeyV2 attribute found is parsed into a PgpEncryptionKey, and
 * the first valid one, or else the one that compares lowest, is returned.
 */
package net.brilara.cryptography.key.loader.pgp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.info.InfoData;
import net.brilara.cryptography.key.loader.ALdapLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpGlobalDirectoryLoader extends ALdapLoader<PgpEncryptionKey> {
  private static final Logger log = LoggerFactory.getLogger(PgpGlobalDirectoryLoader.class);

  /**
   * Info codes sent by this loader alongside the inherited ones: the server software name, or that
   * no server info entry was found.
   */
  public static final int INFO_SERVER_INFO = 301;
  public static final int INFO_SERVER_INFO_NOT_AVAILABLE = 302;

  private static final String PGP_KEY_SERVER_DN = "cn=PGPServerInfo";
  private static final String PGP_KEY_DN_FIELD = "pgpBaseKeySpaceDN";
  private static final String PGP_SOFTWARE_FIELD = "pgpSoftware";
  private static final String PGP_USER_ID_FIELD = "pgpUserId";
  private static final String PGP_KEY_FIELD = "pgpKey";
  private static final String PGP_KEY_LEGACY_FIELD = "pgpKeyV2";
  private static final String PGP_DISABLED_FIELD = "pgpDisabled";
  private static final String PGP_REVOKED_FIELD = "pgpRevoked";

  public PgpGlobalDirectoryLoader(final LdapConnector connector) {
    super(connector);
    // Replaces the EXTERNAL_LDAP default set by the base class; keys and placeholders built here
    // carry this source.
    setKeySource(EKeySource.KEYSERVER);
  }

  @Override
  protected PgpEncryptionKey loadLdapKey(final String userFilter, final String email) throws Exception {
    final List<Attribute> attributes = getKeyAttributes(userFilter);
    final PgpEncryptionKey key = getKey(attributes, email);
    log.info("Key for <{}> in LDAP: {}", email, key);
    return key;
  }

  private List<Attribute> getKeyAttributes(final String filter) throws NamingException {
    final DirContext context = getConnector().getContext();
    final String pgpKeyDn = getPgpKeyDn(context);
    // The filter is passed twice: once for the search and once as the name reported in the found
    // or not-found info event.
    final List<Attributes> attributes = getAttributes(context, pgpKeyDn, filter,
        new String[] { PGP_KEY_FIELD, PGP_KEY_LEGACY_FIELD }, filter);
    final List<Attribute> keyAttributes = new ArrayList<>();
    // Flattens all matching entries into one list of attributes, so keys from several entries
    // compete equally in getKey.
    for (final Attributes attrs : attributes) {
      final NamingEnumeration<? extends Attribute> attrsEnum = attrs.getAll();
      while (attrsEnum.hasMore()) {
        keyAttributes.add(attrsEnum.next());
      }
    }
    return keyAttributes;
  }

  private String getPgpKeyDn(final DirContext context) throws NamingException {
    final List<String> baseDns = getBaseDns(context);
    final List<String> keyServerInfoDns = getKeyServerInfoDns(baseDns);
    log.debug("Looking up PGP server info in LDAP.");
    // The first candidate that exists wins; NameNotFoundException moves on to the next one, while
    // other naming errors end the lookup.
    for (final String keyServerInfoDn : keyServerInfoDns) {
      log.debug("Looking up PGP server info at: {}", keyServerInfoDn);
      final Attributes attrs;
      try {
        attrs = context.getAttributes(keyServerInfoDn, new String[] { PGP_KEY_DN_FIELD, PGP_SOFTWARE_FIELD });
      } catch (final NameNotFoundException e) {
        log.debug("Pgp server info not found at: " + keyServerInfoDn, e);
        continue;
      }

      log.debug("PGP server info found at: {}", keyServerInfoDn);
      final String serverInfo = (String) attrs.get(PGP_SOFTWARE_FIELD).get();
      log.info("PGP key server software: {}", serverInfo);
      getInfoDataManager().send(new InfoData(INFO_SERVER_INFO, serverInfo));

      final String pgpKeyDn = (String) attrs.get(PGP_KEY_DN_FIELD).get();
      log.debug("DN to search PGP keys in: {}", pgpKeyDn);
      return pgpKeyDn;
    }
    // Reached when there are no candidates or none exists; loadInternalKey wraps the exception,
    // and it ends in loadKey's ERROR fallback.
    getInfoDataManager().send(new InfoData(INFO_SERVER_INFO_NOT_AVAILABLE));
    throw new NamingException("No PGP Server Info found. LDAP does probably not support PGP keys.");
  }

  private List<String> getBaseDns(final DirContext context) throws NamingException {
    log.debug("Looking up naming contexts in LDAP.");
    // An empty name addresses the server's root entry, whose namingContexts attribute lists the
    // base DNs.
    final Attributes attrs = context.getAttributes("", new String[] { "namingContexts" });
    final Attribute attr = attrs.get("namingContexts");
    final List<String> baseDns = new ArrayList<>(attr.size());
    for (int i = 0; i < attr.size(); i++) {
      final String baseDn = (String) attr.get(i);
      log.trace("Base DN: {}", baseDn);
      baseDns.add(baseDn);
    }
    return baseDns;
  }

  private List<String> getKeyServerInfoDns(final List<String> baseDns) {
    // If the server lists cn=PGPServerInfo itself as a naming context, it is the only candidate;
    // otherwise each base DN gets one, so dc=a,dc=b yields cn=PGPServerInfo,dc=a,dc=b.
    if (baseDns.contains(PGP_KEY_SERVER_DN)) {
      return Collections.singletonList(PGP_KEY_SERVER_DN);
    }

    final List<String> keyServerInfoDns = new ArrayList<>(baseDns.size());
    for (final String baseDn : baseDns) {
      keyServerInfoDns.add(PGP_KEY_SERVER_DN + "," + baseDn);
    }
    return keyServerInfoDns;
  }

  private PgpEncryptionKey getKey(final List<Attribute> attributes, final String email) {
    PgpEncryptionKey bestKey = null;
    for (final Attribute attribute : attributes) {
      final PgpEncryptionKey key = getKey(attribute, email);
      // A VALID key stops the scan at once; any other key replaces the current best only when it
      // compares lower.
      if (key.getKeyValidity() == EKeyValidity.VALID) {
        bestKey = key;
        break;
      } else if (key.compareTo(bestKey) < 0) {
        bestKey = key;
      }
    }
    // An empty attribute list leaves bestKey null and ends in a NOT_FOUND placeholder.
    if (bestKey == null) {
      bestKey = getValidityKey(EKeyValidity.NOT_FOUND);
    }
    return bestKey;
  }

  private PgpEncryptionKey getKey(final Attribute attribute, final String email) {
    final String keyString;
    try {
      // Attribute.get returns only the first value, so one key is read per attribute.
      keyString = (String) attribute.get();
    } catch (final NamingException e) {
      log.error("Could not read PGP key. Error message: " + e.getMessage(), e);
      return getValidityKey(EKeyValidity.ERROR);
    }

    try {
      // The attribute text is encoded as UTF-8 and parsed as a public key ring, from which the key
      // is built together with the e-mail.
      final PGPPublicKeyRing keyRing = PgpUtil
          .loadPublicKey(new ByteArrayInputStream(keyString.getBytes(Constants.UTF8_CHARSET)));
      final PgpEncryptionKey key = new PgpEncryptionKey(keyRing, email);
      key.setKeySource(getKeySource());
      return key;
    } catch (final IOException e) {
      log.error("Could not load PGP key. Error message: " + e.getMessage(), e);
      return getValidityKey(EKeyValidity.ERROR);
    }
  }

  @Override
  public ECryptographyType getCryptography() {
    return ECryptographyType.PGP;
  }

  @Override
  protected PgpEncryptionKey getValidityKey(final EKeyValidity validity) {
    return new PgpEncryptionKey(validity, getKeySource());
  }

  @Override
  protected String createUserFilter(final String email) {
    // Matches user IDs whose text ends in the address in angle brackets and that are neither
    // disabled nor revoked; a*b becomes (&(pgpUserId=*<a\2ab>)(pgpDisabled=0)(pgpRevoked=0)).
    return email == null ? null
        : "(&(" + PGP_USER_ID_FIELD + "=*<" + escapeFilterValue(email) + ">)(" + PGP_DISABLED_FIELD + "=0)("
            + PGP_REVOKED_FIELD + "=0))";
  }
}
