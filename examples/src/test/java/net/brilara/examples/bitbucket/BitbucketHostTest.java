/*
 * Checks how the Bitbucket host harness reacts to a failed start-up check and to licence events,
 * reading the outcome from the plugin's stored properties and the controller's recorded disable
 * requests.
 */
package net.brilara.examples.bitbucket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.event.PluginLicenseEvent;

import java.net.URI;
import java.util.List;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BitbucketHostTest {

	private BitbucketHost host;
	private ISnotifyAppProperties props;

	@BeforeEach
	void setUp() throws Exception {
		host = new BitbucketHost(URI.create("http://localhost:7990/"), null);
		props = host.getPluginContext().getBean(ISnotifyAppProperties.class);
	}

	@Test
	void aFailedIntegrityCheckRequestsTheDisableAndSkipsTheLaterSteps() {
		host.start();

		final String key = host.getPlugin().getKey();
		// The plugin key is expected in two disable requests, and DISABLE_SNOTIFY is the only
		// property written; the later GUI, freeze and lite-mode keys stay unset.
		assertEquals(List.of(key, key), host.getController().getDisableRequests());
		assertTrue(props.getBoolean(EProperty.DISABLE_SNOTIFY));
		assertFalse(props.hasKey(EProperty.GUI_KEY));
		assertFalse(props.hasKey(EProperty.GUI_VERSION));
		assertFalse(props.hasKey(EProperty.FREEZE_SNOTIFY));
		assertFalse(props.hasKey(EProperty.LITE_MODE));
	}

	@Test
	void aLicenceEventWithoutLicenceFreezesThePlugin() {
		// An event for another plugin key must change nothing; only the event for the host's own
		// key, which carries no licence, freezes the plugin and turns on lite mode, without any
		// disable request.
		host.getLicenseEvents().publish(new PluginLicenseEvent("another.plugin"));
		assertFalse(props.hasKey(EProperty.FREEZE_SNOTIFY));

		host.getLicenseEvents().publish(new PluginLicenseEvent(host.getPlugin().getKey()));
		assertTrue(props.getBoolean(EProperty.FREEZE_SNOTIFY));
		assertTrue(props.getBoolean(EProperty.LITE_MODE));
		assertTrue(host.getController().getDisableRequests().isEmpty());
	}
}
