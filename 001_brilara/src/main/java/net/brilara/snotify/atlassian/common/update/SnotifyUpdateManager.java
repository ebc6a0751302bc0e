package net.brilara.snotify.atlassian.common.update;

import java.util.Map;
import java.util.TreeMap;

import net.brilara.cryptography.version.NormalizedVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds update steps by the version that introduced them and runs them in ascending version order.
 */
public abstract class SnotifyUpdateManager implements ISnotifyUpdateManager {

	private static final Logger log = LoggerFactory.getLogger(SnotifyUpdateManager.class);

	/**
	 * Versions the comparator finds equal share one key, so adding a second step for the same
	 * version replaces the first.
	 */
	private final Map<NormalizedVersion, Runnable> steps = new TreeMap<>(
			(a, b) -> a.isLowerThan(b) ? -1 : (b.isLowerThan(a) ? 1 : 0));

	private boolean initialized;

	/**
	 * Registers the update steps with {@link #add(String, Runnable)}.
	 */
	protected abstract void initialize();

	/**
	 * Registration order does not matter; the map keeps the steps sorted by version.
	 */
	protected void add(final String version, final Runnable step) {
		steps.put(new NormalizedVersion(version), step);
	}

	@Override
	public synchronized void update(final String oldVersion, final String newVersion) {
		// initialize() runs once, on the first update call. The method is synchronized, so two
		// first calls cannot both register the steps.
		if (!initialized) {
			initialize();
			initialized = true;
		}
		final NormalizedVersion oldNormal = new NormalizedVersion(oldVersion);
		final NormalizedVersion newNormal = new NormalizedVersion(newVersion);
		log.info("Updating Security settings from version {} to {}.", oldNormal, newNormal);
		for (final Map.Entry<NormalizedVersion, Runnable> step : steps.entrySet()) {
			// A first run (no old version) runs every step.
			final boolean above = oldVersion == null || oldNormal.isLowerThan(step.getKey());
			// A step runs when old < step <= new. From 1.1.0 to 1.3.0, the 1.2.0 and 1.3.0 steps
			// run. When new is not above old, no step runs.
			if (above && !newNormal.isLowerThan(step.getKey())) {
				log.info("Running update step of version {}.", step.getKey());
				step.getValue().run();
			}
		}
	}
}
