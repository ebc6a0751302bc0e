package net.brilara.snotify.confluence.mailer;

import javax.mail.Address;
import javax.mail.Message;

/**
 * A Javax Mail message and the corresponding address.
 * In some cases this is a 1:1 correspondence of the Mailer service API input (addresses and message list).
 * In other cases, one or more addresses have fewer messages, because the address could not be found in any key store.
 * This way the message and address index still corresponds to each other for the used addresses.
 *
 */
public class MessageAndAddress {
	/**
	 * The fields are assigned directly after construction in Mailer.getMessages.
	 */
	public MessageAndAddress() {}
	/**
	 * Used when the original message is passed through unchanged to a single address.
	 */
	public MessageAndAddress(final Message message, final Address address) {
		this.message = message;
		this.address = address;
	}
	/**
	 * The SMTP message
	 */
	public Message message;
	/**
	 * The SMTP Recipient (May have to be the same as the original one if the address is added to the message as To: header.
	 */
	public Address address;
}
