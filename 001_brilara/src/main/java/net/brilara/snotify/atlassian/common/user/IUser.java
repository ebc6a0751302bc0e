package net.brilara.snotify.atlassian.common.user;

/**
 * A user that mails are addressed to, wrapping the host's own user object.
 *
 * @param <T> the type of the host's user
 */
public interface IUser<T> {

	/**
	 * Shown in status texts, such as the one for a missing upload.
	 */
	String getDisplayName();

	String getEmail();

	/** The host's user, or null for a user known only by address. */
	T getActualUser();
}
