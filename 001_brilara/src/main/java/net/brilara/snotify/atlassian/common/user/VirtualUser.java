package net.brilara.snotify.atlassian.common.user;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * An user class that is only virtually existing and does not have a valid entry in the database. The user itself knows only its address, no other information.
 */
public class VirtualUser implements IUser<Void> {

	private final InternetAddress address;

	/**
	 * Creates a new user with the given email only. Display name is omitted.
	 * 
	 * @param email
	 *            the email of the new virtual user
	 * @throws AddressException
	 *             is thrown when the given email is invalid
	 */
	public VirtualUser(final String email) throws AddressException {
		// Rejected here as the constructor of InternetAddress is not relied upon to handle null.
		if (email == null) {
			throw new IllegalArgumentException("Email must not be null.");
		}
		this.address = new InternetAddress(email);
	}

	/**
	 * Creates a new user based on the given address
	 * 
	 * @param address
	 *            the address of the new virtual user
	 */
	public VirtualUser(final InternetAddress address) {
		if (address == null) {
			throw new IllegalArgumentException("Address must not be null.");
		}
		this.address = address;
	}

	@Override
	public String getDisplayName() {
		// Null when the address carries no personal name, as with the e-mail-only constructor.
		return address.getPersonal();
	}

	@Override
	public String getEmail() {
		return address.getAddress();
	}

	/**
	 * There is no backing user record, so this always returns null.
	 */
	@Override
	public Void getActualUser() {
		return null;
	}

	/**
	 * Returns the respective address of the virtual user.
	 * 
	 * @return returns the respective address of the virtual user.
	 */
	public InternetAddress getAddress() {
		return address;
	}

}
