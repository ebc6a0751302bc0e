package net.brilara.snotify.atlassian.common.update;

/**
 * Brings the stored settings from the form of one plugin version to that of another.
 */
public interface ISnotifyUpdateManager {

	/**
	 * Runs the update steps above the old version up to and including the new one.
	 *
	 * @param oldVersion the version that last ran, or null on the first run
	 * @param newVersion the version now running
	 */
	void update(String oldVersion, String newVersion);
}
