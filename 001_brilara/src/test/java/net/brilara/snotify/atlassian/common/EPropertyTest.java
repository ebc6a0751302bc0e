package net.brilara.snotify.atlassian.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class EPropertyTest {

	@Test
	void onlyTweaksAreFoundByNameAndNeverTheirOverview() {
		assertEquals(Optional.of(EProperty.TWEAK_EXPECT_P7B_IN_LDAP), EProperty.getProperty("tweak.expectP7bInLdap"));
		assertFalse(EProperty.getProperty("tweak.overview").isPresent());
		assertFalse(EProperty.getProperty("tweak.").isPresent());
		assertEquals("net.brilara.snotify.tweak.expectP7bInLdap", EProperty.TWEAK_EXPECT_P7B_IN_LDAP.getKey());
	}
}
