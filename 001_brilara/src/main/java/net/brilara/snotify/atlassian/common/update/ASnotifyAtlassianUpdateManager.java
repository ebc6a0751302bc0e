package net.brilara.snotify.atlassian.common.update;

import java.util.Map;
import java.util.TreeMap;

import net.brilara.snotify.atlassian.common.EProperty;
import net.brilara.snotify.atlassian.common.properties.ISnotifyAppProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for update steps that migrate stored app properties; each step checks existing keys first,
 * so running it again leaves properties already migrated unchanged.
 */
public abstract class ASnotifyAtlassianUpdateManager extends SnotifyUpdateManager {

	private static final Logger log = LoggerFactory.getLogger(ASnotifyAtlassianUpdateManager.class);

	protected void updatePublicSmimeKeystoreType() {
		log.debug("Evaluating update of public S/MIME key store.");
		// A type is only added when a location exists and no type is stored yet, so an explicitly
		// configured type is never overwritten.
		if (getAppProps().hasKey(EProperty.PUBLIC_KEYSTORE_SMIME_LOCATION)
				&& !getAppProps().hasKey(EProperty.PUBLIC_KEYSTORE_SMIME_TYPE)) {
			log.info("Added information about public S/MIME key store. Type: Bouncy Castle Key Store");
			getAppProps().setString(EProperty.PUBLIC_KEYSTORE_SMIME_TYPE, "BKS");
		} else {
			log.debug("No public S/MIME key store configured.");
		}
	}

	protected void addNoProjectEncryptionState() {
		log.debug("Evaluating adding of 'no project encryption state'.");
		// The new property copies the value of the ambiguous state, so both start out equal after
		// the update; a state already stored is kept.
		if (getAppProps().hasKey(EProperty.AMBIGUOUS_PROJECT_ENCRYPTION_STATE)
				&& !getAppProps().hasKey(EProperty.NO_PROJECT_ENCRYPTION_STATE)) {
			final boolean ambiguous = getAppProps().getBoolean(EProperty.AMBIGUOUS_PROJECT_ENCRYPTION_STATE);
			log.info("Added 'no project encryption state'. New value: {}", ambiguous);
			getAppProps().setBoolean(EProperty.NO_PROJECT_ENCRYPTION_STATE, ambiguous);
		} else {
			log.debug("'No project encryption state' not added.");
		}
	}

	protected void updateTweakOverview() {
		log.debug("Evaluating update of tweak display.");
		if (getAppProps().hasKey(EProperty.TWEAK_OVERVIEW)) {
			log.info("Updated tweak overview property.");
			// Parses the stored overview and writes back only its keys, in sorted order; values
			// are dropped.
			final String overview = createUsedTweaks(getUsedTweaks());
			log.debug("New Overview Tweak: {}", overview);
			getAppProps().setUnlimitedString(EProperty.TWEAK_OVERVIEW, overview);
		} else {
			log.debug("Overview tweak not present.");
		}
	}

	/**
	 * Parses "a=1;b=2" into a sorted map {a=1, b=2} and "a;b" into {a=null, b=null}; a null stored
	 * string yields an empty map.
	 */
	private Map<String, String> getUsedTweaks() {
		Map<String, String> tweaks = new TreeMap<>();
		String tweakString = getAppProps().getUnlimitedString(EProperty.TWEAK_OVERVIEW);
		log.debug("Old Overview Tweak: {}", tweakString);
		if (tweakString != null) {
			for (String oneTweak : tweakString.split("\\;")) {
				String[] keyValue = oneTweak.split("\\=");
				// A key without '=' (such as "a", as a previous run stores it) is kept; other pieces
				// without exactly one '=' (such as "a=b=c", or an empty piece) are skipped with a
				// warning rather than failing the update.
				if (keyValue.length == 2) {
					tweaks.put(keyValue[0], keyValue[1]);
				} else if (keyValue.length == 1 && !keyValue[0].isEmpty()) {
					tweaks.put(keyValue[0], null);
				} else {
					log.warn("Unknown key/value format ({}) detected in tweaks: {}", keyValue, tweakString);
				}
			}
		}
		return tweaks;
	}

	/**
	 * Returns null for an empty map, so an overview with no valid pieces is stored as null.
	 * Example: {a=1, b=2} becomes "a;b".
	 */
	private String createUsedTweaks(Map<String, String> tweaks) {
		if (tweaks.isEmpty()) {
			return null;
		}
		StringBuilder builder = new StringBuilder(100);
		for (String key : tweaks.keySet()) {
			builder.append(key).append(';');
		}
		// Removes the trailing ';' left by the loop; safe because the map is known to be non-empty
		// here.
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}

	public abstract ISnotifyAppProperties getAppProps();

}
