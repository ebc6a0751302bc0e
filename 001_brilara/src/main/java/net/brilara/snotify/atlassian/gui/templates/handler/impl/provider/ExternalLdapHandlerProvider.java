/*
 * Registers the seven fields of an external LDAP server with the base provider, each under its
 * form id and bound to one property, and turns their current values into an LdapConnector. isValid
 * and buildConnector read only what the handlers hold in memory, so values must be read or
 * received first.
 */
package net.brilara.snotify.atlassian.gui.templates.handler.impl.provider;

import javax.naming.ConfigurationException;

import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.InputHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.PasswordHandler;
import net.brilara.snotify.atlassian.gui.templates.handler.impl.wrapper.BooleanInputToStringWrapperHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * The fields of the external LDAP server that holds public S/MIME certificates.
 */
public class ExternalLdapHandlerProvider extends BaseValueHandlerProvider {

  private static final String HOST_ID = "smimePublicLdapHost";
  private static final String PORT_ID = "smimePublicLdapPort";
  private static final String SSL_ID = "smimePublicLdapSsl";
  private static final String BASE_DN_ID = "smimePublicLdapBaseDn";
  private static final String BIND_DN_ID = "smimePublicLdapBindDn";
  private static final String BIND_PASSWORD_ID = "smimePublicLdapBindPassword";
  private static final String MAIL_ATTR_ID = "smimePublicLdapMailAttr";

  public ExternalLdapHandlerProvider(final ISnotifyAppProperties appProps) {
    register(new InputHandler(HOST_ID, appProps, EProperty.SMIME_PUBLIC_LDAP_HOST));
    register(new InputHandler(PORT_ID, appProps, EProperty.SMIME_PUBLIC_LDAP_PORT));
    // SSL is a property handled through a wrapper given "false" and "true"; buildConnector
    // compares its value with Boolean.TRUE.
    register(new BooleanInputToStringWrapperHandler(SSL_ID, appProps, EProperty.SMIME_PUBLIC_LDAP_SSL, "false", "true"));
    register(new InputHandler(BASE_DN_ID, appProps, EProperty.SMIME_PUBLIC_LDAP_BASE_DN));
    register(new InputHandler(BIND_DN_ID, appProps, EProperty.SMIME_PUBLIC_LDAP_BIND_DN));
    // The cast needs the application properties to be an ASnotifyAppProperties, the type
    // PasswordHandler's constructor takes; any other type fails here with ClassCastException.
    register(new PasswordHandler(BIND_PASSWORD_ID, (ASnotifyAppProperties) appProps, EProperty.SMIME_PUBLIC_LDAP_BIND_PASSWORD));
    register(new InputHandler(MAIL_ATTR_ID, appProps, EProperty.SMIME_PUBLIC_LDAP_MAIL_ATTR));
  }

  /**
   * @return true when a server is configured: host, base DN and mail attribute are set
   */
  public boolean isValid() {
    // isNoneBlank is false when any of the three is null, empty or whitespace; port, SSL and bind
    // data play no part in this check.
    return StringUtils.isNoneBlank((String) getValue(HOST_ID), (String) getValue(BASE_DN_ID),
        (String) getValue(MAIL_ATTR_ID));
  }

  /**
   * Builds the connector from the fields; a missing host or a port that is no number is refused.
   * Without a port the LDAP provider's default port is used.
   */
  public LdapConnector buildConnector() throws ConfigurationException {
    final String host = (String) getValue(HOST_ID);
    if (StringUtils.isBlank(host)) {
      throw new ConfigurationException("No LDAP host given.");
    }
    // Any value other than Boolean.TRUE, null included, turns SSL off.
    final boolean ssl = Boolean.TRUE.equals(getValue(SSL_ID));
    final String port = (String) getValue(PORT_ID);
    final LdapConnector connector = new LdapConnector();
    connector.setHost(host);
    connector.setSsl(ssl);
    try {
      // A blank port gives -1; otherwise it is trimmed, so " 636 " gives 636, while "ldaps" throws
      // NumberFormatException, rethrown as ConfigurationException.
      connector.setPort(StringUtils.isBlank(port) ? -1 : Integer.parseInt(port.trim()));
    } catch (final NumberFormatException e) {
      throw new ConfigurationException("The LDAP port is no number: " + port);
    }
    connector.setDn((String) getValue(BASE_DN_ID));
    connector.setLoginUser((String) getValue(BIND_DN_ID));
    // Bind DN and password may be null; they are passed on unchanged.
    connector.setLoginPassword((char[]) getValue(BIND_PASSWORD_ID));
    return connector;
  }
}
