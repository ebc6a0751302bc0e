/*
 * Declares one check for a key source, returning its status entries in order.
 */
package net.brilara.snotify.jira.gui.keysource.verification;

import java.util.List;

public interface IKeySourceVerification {
    List<VerificationStatus> verify();
}
