/*
 * Checks at runtime that the bundled cryptography classes can be loaded, logs the outcome and
 * returns it as a boolean; the class has no state beyond a logger.
 */
package net.brilara.snotify.jira.gui;

import net.brilara.snotify.jira.gui.webwork.SnotifyGlobalSettingsAction;
import net.brilara.thirdparty.org.bouncycastle.cert.X509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.jce.provider.BouncyCastleProvider;
import net.brilara.thirdparty.org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Gui {
	private static final Logger log = LoggerFactory.getLogger(SnotifyGlobalSettingsAction.class);
	
	/**
	 * Tests the current installation for all needed libraries.
	 * 
	 * @return True if all libraries are present and false otherwise.
	 */
	public static final boolean testInstallation() {
		try {
			// Referencing each class literal makes the JVM resolve that class, so a missing
			// library shows up as an Error such as NoClassDefFoundError. That is why the catch
			// takes Throwable rather than Exception.
			BouncyCastleProvider.class.getClass();
			SMIMEEnvelopedGenerator.class.getClass();
			X509CertificateHolder.class.getClass();
			log.info("All libraries for S/Notify are present.");
			return true;
		} catch (Throwable t) {
			log.error("Not all libraries for S/Notify are present. Please refer to the installation guide of S/Notify what libraries must be installed.");
			return false;
		}
	}

}
