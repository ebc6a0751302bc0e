/*
 * Checks that SnotifyUserProperties keeps each user's values in UserSettingsService, splits byte
 * values into pages, and ignores users without a host account. Each test registers fresh settings
 * and security services with ComponentLocator before SnotifyUserProperties is created.
 */
package net.brilara.snotify.bitbucket.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.usersettings.UserSettingsService;

import java.util.Arrays;

import net.brilara.cryptography.enums.EKeySource;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.user.VirtualUser;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SnotifyUserPropertiesTest {

	/**
	 * The numeric ids 11 and 12 are the keys under which the settings service stores each user's
	 * values, which the UserKey.fromLong(11) lookup below relies on.
	 */
	private final BitbucketUser alice = new BitbucketUser(new ApplicationUser(11, "alice", "Alice", "alice@localhost", true));
	private final BitbucketUser bob = new BitbucketUser(new ApplicationUser(12, "bob", "Bob", "bob@localhost", true));
	private UserSettingsService settings;
	private SnotifyUserProperties props;

	@BeforeEach
	void setUp() {
		settings = new UserSettingsService();
		// Registration must come before the constructor, which finds its services through
		// ComponentLocator.
		ComponentLocator.register(UserSettingsService.class, settings);
		ComponentLocator.register(SecurityService.class, new SecurityService());
		props = new SnotifyUserProperties();
	}

	@Test
	void eachUserHasOwnSettingsAndBytesAreStoredInPages() {
		final byte[] cert = new byte[600];
		Arrays.fill(cert, (byte) 7);
		props.setBytes(EProperty.EMAIL_SMIME_CERT, cert, alice);
		props.setEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.USER, alice);

		// The 600-byte value is written as 4 pages, and the page count is kept as a string under
		// the property key plus ".pages".
		assertEquals("4", settings.getUserSettings(UserKey.fromLong(11)).getString(
				EProperty.EMAIL_SMIME_CERT.getKey() + ".pages").getOrNull());
		assertArrayEquals(cert, props.getBytes(EProperty.EMAIL_SMIME_CERT, alice));
		assertEquals(EKeySource.USER, props.getEnum(EProperty.EMAIL_SMIME_KEY_SOURCE, EKeySource.class, alice));
		assertNull(props.getBytes(EProperty.EMAIL_SMIME_CERT, bob));

		// Setting null removes the value, so hasKey reports false afterwards.
		props.setBytes(EProperty.EMAIL_SMIME_CERT, null, alice);
		assertFalse(props.hasKey(EProperty.EMAIL_SMIME_CERT, alice));
	}

	@Test
	void usersWithoutHostAccountAreNeitherReadNorWritten() throws Exception {
		final VirtualUser virtual = new VirtualUser("someone@localhost");
		// A VirtualUser has only an address, so the write is dropped and the read yields null.
		props.setLong(EProperty.EMAIL_PGP_KEY_ID, 5L, virtual);
		assertNull(props.getLong(EProperty.EMAIL_PGP_KEY_ID, virtual));
	}
}
