/*
 * Pairs one outgoing message with the single recipient it goes to; both fields are public and
 * mutable.
 */
package net.brilara.snotify.jira.mailer;

import javax.mail.Address;
import javax.mail.Message;

public class MessageAndAddress {
    public Message message;
    public Address address;

    public MessageAndAddress() {

    }

    public MessageAndAddress(Message message, Address address) {
        this.message = message;
        this.address = address;
    }

}
