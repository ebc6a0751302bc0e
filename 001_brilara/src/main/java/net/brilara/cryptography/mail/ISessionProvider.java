/*
 * Supplies the mail session used by mail cryptography classes.
 */
package net.brilara.cryptography.mail;

import javax.mail.Session;

@FunctionalInterface
public interface ISessionProvider {

  Session getSession();

}
