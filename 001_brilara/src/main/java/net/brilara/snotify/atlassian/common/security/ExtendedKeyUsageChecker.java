/*
 * PKIX path checker that claims the extended key usage extension, so path validation does not
 * reject certificates that mark it critical. It keeps no state and inspects no usage values.
 */
package net.brilara.snotify.atlassian.common.security;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Certification path checker for extended key usage extensions.
 */
public class ExtendedKeyUsageChecker extends PKIXCertPathChecker {

	public ExtendedKeyUsageChecker() {
	}

	/**
	 * Forward checking is supported because check relies on neither the order of certificates nor
	 * any state.
	 */
	@Override
	public boolean isForwardCheckingSupported() {
		return true;
	}

	@Override
	public void init(boolean forward) throws CertPathValidatorException {
	}

	@Override
	public Set<String> getSupportedExtensions() {
		// OID of the extended key usage extension
		return Collections.singleton("2.5.29.37");
	}

	@Override
	public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
		unresolvedCritExts.remove("2.5.29.37");
	}

}
