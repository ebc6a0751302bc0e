package net.brilara.snotify.bitbucket.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import net.brilara.cryptography.enums.EEncryptionFailureBehavior;
import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.enums.EEncryptionTypePriority;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SnotifyAppPropertiesTest {

	private PluginSettings stored;
	private SnotifyAppProperties props;

	@BeforeEach
	void setUp() {
		final PluginSettingsFactory factory = new PluginSettingsFactory();
		// stored is the global settings object of the factory that props is given through
		// ComponentLocator, so the tests can inspect the raw text values.
		ComponentLocator.register(PluginSettingsFactory.class, factory);
		stored = factory.createGlobalSettings();
		props = new SnotifyAppProperties();
	}

	@Test
	void booleansLongsAndEnumsAreStoredAsTextAndFallBackToTheirDefaults() {
		// While unset, FREEZE_SNOTIFY reads as true.
		assertTrue(props.getBoolean(EProperty.FREEZE_SNOTIFY));
		props.setBoolean(EProperty.FREEZE_SNOTIFY, false);
		assertEquals("false", stored.get("net.brilara.snotify.mailer.freeze"));
		assertFalse(props.getBoolean(EProperty.FREEZE_SNOTIFY));

		props.setLong(EProperty.EXPIRE_KEYS_PUBLIC_TIMESTAMP, 42L);
		assertEquals(42L, props.getLong(EProperty.EXPIRE_KEYS_PUBLIC_TIMESTAMP));
		// A stored value that does not parse as a long reads as null, not as a default.
		stored.put(EProperty.EXPIRE_KEYS_PUBLIC_TIMESTAMP.getKey(), "not a number");
		assertNull(props.getLong(EProperty.EXPIRE_KEYS_PUBLIC_TIMESTAMP));

		assertEquals(EEncryptionTypePriority.SMIME_PREFERRED,
				props.getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class));
		props.setEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.PGP_ONLY);
		assertEquals("PGP_ONLY", stored.get(EProperty.ENCRYPTION_TYPE_PRIORITY.getKey()));
		// A stored name that matches no constant falls back to the default SMIME_PREFERRED.
		stored.put(EProperty.ENCRYPTION_TYPE_PRIORITY.getKey(), "PGP_PREFERED");
		assertEquals(EEncryptionTypePriority.SMIME_PREFERRED,
				props.getEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionTypePriority.class));
	}

	@Test
	void valuesOfAnotherTypeThanThePropertysAreRefused() {
		props.setString(EProperty.FREEZE_SNOTIFY, "true");
		// A value whose type differs from the property's is dropped without an exception, and
		// nothing is stored.
		props.setEnum(EProperty.ENCRYPTION_TYPE_PRIORITY, EEncryptionFailureBehavior.BLOCK);
		props.setLong(EProperty.GUI_VERSION, 1L);
		assertFalse(props.hasKey(EProperty.FREEZE_SNOTIFY));
		assertFalse(props.hasKey(EProperty.ENCRYPTION_TYPE_PRIORITY));
		assertFalse(props.hasKey(EProperty.GUI_VERSION));
	}

	@Test
	void longStringsAreStoredInPagesOf255CharactersAndShrinkWithTheirValue() {
		final String key = EProperty.TWEAK_OVERVIEW.getKey();
		props.setUnlimitedString(EProperty.TWEAK_OVERVIEW, "x".repeat(600));
		// 600 characters in pages of 255 give 255 + 255 + 90, so 3 pages. Pages count from 0, so
		// page.2 holds the last 90.
		assertEquals("3", stored.get(key + ".pages"));
		assertEquals("x".repeat(90), stored.get(key + ".page.2"));

		props.setUnlimitedString(EProperty.TWEAK_OVERVIEW, "short");
		assertEquals("short", props.getUnlimitedString(EProperty.TWEAK_OVERVIEW));
		// Pages that a shorter value no longer uses are removed. "short" fits in page 0, so page.1
		// is gone.
		assertNull(stored.get(key + ".page.1"));
		// null removes the value and its pages.
		props.setUnlimitedString(EProperty.TWEAK_OVERVIEW, null);
		assertFalse(props.hasKey(EProperty.TWEAK_OVERVIEW));
	}

	@Test
	void passwordsAreStoredObfuscatedAndReadBack() {
		props.setPassword(EProperty.PRIVATE_SMIME_KEY_PASSWORD, "secret-pass".toCharArray());
		final String raw = (String) stored.get(EProperty.PRIVATE_SMIME_KEY_PASSWORD.getKey());
		assertFalse(raw.contains("secret-pass"));
		assertArrayEquals("secret-pass".toCharArray(), props.getPassword(EProperty.PRIVATE_SMIME_KEY_PASSWORD));

		stored.put(EProperty.PRIVATE_SMIME_KEY_PASSWORD.getKey(), "plain");
		assertNull(props.getPassword(EProperty.PRIVATE_SMIME_KEY_PASSWORD));
		props.setPassword(EProperty.PRIVATE_SMIME_KEY_PASSWORD, new char[0]);
		assertFalse(props.hasKey(EProperty.PRIVATE_SMIME_KEY_PASSWORD));
	}
}
