/*
 * Reads PGP public keys from the pGPKey attribute of LDAP entries found with the connector's
 * filter applied to the user filter, and returns the best ranked one. loadLdapKey fetches the
 * attributes, getKey turns each into a SnotifyPgpPublicKey or a validity-only placeholder, and
 * compareTo decides which one is kept.
 */
package net.brilara.snotify.atlassian.common.security.access.pgp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import net.brilara.cryptography.Constants;
import net.brilara.cryptography.connector.LdapConnector;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.snotify.atlassian.common.security.access.ALdapLoader;
import net.brilara.snotify.atlassian.common.security.key.publicly.SnotifyPgpPublicKey;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpLdapLoader extends ALdapLoader<SnotifyPgpPublicKey> {
	private static final Logger log = LoggerFactory.getLogger(PgpLdapLoader.class);
	private static final String PGP_KEY_ATTR = "pGPKey";

	/**
	 * Without a user filter; null is passed on to the base class as the filter.
	 */
	public PgpLdapLoader(final LdapConnector connector) {
		super(connector, null);
	}

	public PgpLdapLoader(final LdapConnector connector, final String userFilter) {
		super(connector, userFilter);
	}

	/**
	 * Starts from a NOT_FOUND placeholder and replaces the current key only when the next one
	 * compares strictly lower, so at equal rank the earlier entry stays; with no matching entries
	 * the placeholder itself is returned.
	 */
	@Override
	protected SnotifyPgpPublicKey loadLdapKey() throws Exception {
		final LdapConnector connector = getConnector();
		final List<Attributes> attrs = getAttributes(connector.getContext(), connector.getDn(),
				connector.applyFilter(getUserFilter()), new String[] { PgpLdapLoader.PGP_KEY_ATTR });

		// Keep the best ranked key of all found entries
		SnotifyPgpPublicKey key = getValidityKey(EKeyValidity.NOT_FOUND);
		for (final Attributes attributes : attrs) {
			SnotifyPgpPublicKey otherKey = getKey(attributes.get(PgpLdapLoader.PGP_KEY_ATTR));
			if (otherKey.compareTo(key) < 0) {
				key = otherKey;
			}
		}
		return key;
	}

	/**
	 * Only the first value of the attribute is read, as a String. A missing or empty attribute
	 * gives NOT_FOUND, while a naming error or a value PgpUtil cannot load gives ERROR, so one bad
	 * entry does not stop the others from being compared.
	 */
	private SnotifyPgpPublicKey getKey(final Attribute attribute) {
		if ((attribute == null) || (attribute.size() == 0)) {
			log.debug("No data stored in {} attribute.", PgpLdapLoader.PGP_KEY_ATTR);
			return getValidityKey(EKeyValidity.NOT_FOUND);
		}
		log.debug("Retrieving data from {} attribute.", PgpLdapLoader.PGP_KEY_ATTR);

		final String keyString;
		try {
			keyString = (String) attribute.get();
		} catch (final NamingException e) {
			log.error("Could not read PGP key. Error message: " + e.getMessage(), e);
			return getValidityKey(EKeyValidity.ERROR);
		}

		log.info("Found PGP public key for {} in LDAP.", getUserFilter());
		try {
			final PGPPublicKeyRing keyRing = PgpUtil
					.loadPublicKey(new ByteArrayInputStream(keyString.getBytes(Constants.UTF8_CHARSET)));
			final SnotifyPgpPublicKey key = new SnotifyPgpPublicKey(keyRing, getEmail());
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
	protected SnotifyPgpPublicKey getValidityKey(final EKeyValidity validity) {
		return new SnotifyPgpPublicKey(validity, getKeySource());
	}
}
