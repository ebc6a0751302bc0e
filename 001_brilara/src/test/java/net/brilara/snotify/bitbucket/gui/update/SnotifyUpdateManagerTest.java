/*
 * Tests SnotifyUpdateManager, which migrates app properties step by step between two version
 * strings. setUp stores an S/MIME key store location and an encryption priority value, so each
 * test can see which steps touched them. A null old version runs every step. Repeated runs must
 * not undo a migration or overwrite values the admin set.
 */
package net.brilara.snotify.bitbucket.gui.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.bitbucket.common.SnotifyAppProperties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SnotifyUpdateManagerTest {

	private SnotifyAppProperties props;

	@BeforeEach
	void setUp() {
		ComponentLocator.register(PluginSettingsFactory.class, new PluginSettingsFactory());
		props = new SnotifyAppProperties();
		props.setString(EProperty.PUBLIC_KEYSTORE_SMIME_LOCATION, "/keys/public.bks");
		props.setAsString(EProperty.ENCRYPTION_TYPE_PRIORITY, "PGP_PREFERED");
	}

	@Test
	void onlyTheStepsAboveTheOldVersionUpToTheNewVersionRun() {
		// Going from 1.5.0 to 2.0.0 leaves the key store type unset and the priority unchanged,
		// but sets opaque signing to true. Only the steps inside that range ran.
		new SnotifyUpdateManager(props).update("1.5.0 (2020-01-01)", "2.0.0 (2026-12-12)");

		assertFalse(props.hasKey(EProperty.PUBLIC_KEYSTORE_SMIME_TYPE));
		assertTrue(props.getBoolean(EProperty.SIGNING_SMIME_OPAQUE));
		assertEquals("PGP_PREFERED", props.getAsString(EProperty.ENCRYPTION_TYPE_PRIORITY));
	}

	@Test
	void aFirstRunRunsEveryStepAndKeepsChosenValues() {
		// The admin's false value must survive the step that sets opaque signing to true.
		props.setBoolean(EProperty.SIGNING_SMIME_OPAQUE, false);
		new SnotifyUpdateManager(props).update(null, "2.1.0");

		assertEquals("BKS", props.getAsString(EProperty.PUBLIC_KEYSTORE_SMIME_TYPE));
		assertFalse(props.getBoolean(EProperty.SIGNING_SMIME_OPAQUE));
		// A full run rewrites the stored priority value to this spelling.
		assertEquals("PGP_PREFERRED", props.getAsString(EProperty.ENCRYPTION_TYPE_PRIORITY));
	}

	@Test
	void aSecondRunKeepsTheMigratedTweakOverview() {
		// The first run turns "b=2;a=1" into the sorted names "a;b", and the second run must leave
		// that form as it is.
		props.setUnlimitedString(EProperty.TWEAK_OVERVIEW, "b=2;a=1");
		new SnotifyUpdateManager(props).update(null, "2.1.0");
		new SnotifyUpdateManager(props).update(null, "2.1.0");

		assertEquals("a;b", props.getUnlimitedString(EProperty.TWEAK_OVERVIEW));
	}

	@Test
	void aSecondRunKeepsTheNoProjectEncryptionStateTheAdminChose() {
		// The first run carries the ambiguous state into NO_PROJECT_ENCRYPTION_STATE. Once the
		// admin changes it, a later run must not copy the old value over again.
		props.setBoolean(EProperty.AMBIGUOUS_PROJECT_ENCRYPTION_STATE, true);
		new SnotifyUpdateManager(props).update(null, "2.1.0");
		assertTrue(props.getBoolean(EProperty.NO_PROJECT_ENCRYPTION_STATE));

		props.setBoolean(EProperty.NO_PROJECT_ENCRYPTION_STATE, false);
		new SnotifyUpdateManager(props).update(null, "2.1.0");
		assertFalse(props.getBoolean(EProperty.NO_PROJECT_ENCRYPTION_STATE));
	}
}
