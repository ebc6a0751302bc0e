package net.brilara.snotify.atlassian.common.update;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ASnotifyAppProperties;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The update steps shared by the Atlassian plugins, working on the global settings.
 */
public class SnotifyAtlassianUpdateManager extends ASnotifyAtlassianUpdateManager {

	/**
	 * Exists only so the update can be followed in the log; the step methods log each value they
	 * change.
	 */
	private static final Logger log = LoggerFactory.getLogger(SnotifyAtlassianUpdateManager.class);

	private final ISnotifyAppProperties appProps;

	/**
	 * Rejecting null here means getAppProps() never returns null to the step methods.
	 */
	public SnotifyAtlassianUpdateManager(final ISnotifyAppProperties appProps) {
		if (appProps == null) {
			throw new IllegalArgumentException("Application Properties must not be null.");
		}
		this.appProps = appProps;
	}

	@Override
	protected void initialize() {
		add("1.1.0", this::updatePublicSmimeKeystoreType);
		add("1.2.0", this::addNoProjectEncryptionState);
		add("1.3.0", this::updateTweakOverview);
	}

	/**
	 * Stores opaque S/MIME signing, which was used before it could be chosen, when nothing is set.
	 */
	protected void addOpaqueSignature() {
		// Writes only when no key is stored, so a value an admin already chose, including false,
		// stays as it is when the step runs again.
		if (!getAppProps().hasKey(EProperty.SIGNING_SMIME_OPAQUE)) {
			log.info("Added S/MIME opaque signing setting. New value: true");
			getAppProps().setBoolean(EProperty.SIGNING_SMIME_OPAQUE, true);
		}
	}

	/**
	 * Rewrites a stored encryption type priority of the misspelt form "*_PREFERED" as "*_PREFERRED".
	 */
	protected void updateEncryptionTypeNames() {
		// The stored properties must be an ASnotifyAppProperties, or this cast throws a
		// ClassCastException.
		final ASnotifyAppProperties props = (ASnotifyAppProperties) getAppProps();
		final String stored = props.getAsString(EProperty.ENCRYPTION_TYPE_PRIORITY);
		// Only values ending in the misspelling are touched. replace() rewrites every "_PREFERED"
		// in the value, e.g. "SMIME_PREFERED" becomes "SMIME_PREFERRED".
		if (stored != null && stored.endsWith("_PREFERED")) {
			final String renamed = stored.replace("_PREFERED", "_PREFERRED");
			log.info("Renamed encryption type priority {} to {}.", stored, renamed);
			props.setAsString(EProperty.ENCRYPTION_TYPE_PRIORITY, renamed);
		}
	}

	@Override
	public ISnotifyAppProperties getAppProps() {
		return appProps;
	}
}
