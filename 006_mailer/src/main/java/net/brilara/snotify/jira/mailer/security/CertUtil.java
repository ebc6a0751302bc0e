/*
 * Locates and inspects X.509 certificates for mail security. getCertForEmail walks every alias of
 * a KeyStore and turns each entry into an X509Certificate through getCertForAlias. It keeps those
 * whose subject email attribute or rfc822Name alternative name equals the address, ignoring case
 * (isCertForEmail), and picks one by validity and expiry. Lookup and parsing failures are logged
 * and treated as no match, so callers get null rather than an exception. The other static helpers
 * parse certificates from bytes and read issuer, subject and RDN values through Bouncy Castle
 * holders.
 */
package net.brilara.snotify.jira.mailer.security;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertUtil {

	private static final Logger				log					= LoggerFactory.getLogger(CertUtil.class);
	
	public static final String X509_FACTORY_KEY = "X.509";
	
	/**
	 * Parses the first certificate encoded in content; a malformed encoding surfaces as
	 * CertificateException rather than null.
	 */
	public static X509Certificate createCertificate(byte[] content) throws CertificateException {
		ByteArrayInputStream is = new ByteArrayInputStream(content);
		CertificateFactory fact = CertificateFactory.getInstance(X509_FACTORY_KEY);
		return (X509Certificate) fact.generateCertificate(is);
	}
	
	/**
	 * Returns null for a null store or address, when aliases cannot be listed, or when no entry
	 * matches.
	 */
	public static final X509Certificate getCertForEmail(KeyStore keyStore, String email){
		if(keyStore == null || email == null) return null;
		
		Enumeration<String> aliases;
		try {
			aliases = keyStore.aliases();
		} catch (KeyStoreException e) {
			log.error("Error getting aliases from KeyStore: " + keyStore, e);
			return null;
		}
		
		X509Certificate chosenCertificate = null;
		
		// Records whether chosenCertificate passed checkValidity; once true, invalid matches can
		// no longer replace it.
		boolean isMatchedCertValid = false;
		
		// Prefers valid certificates; among equals the one expiring last wins
		while(aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			X509Certificate certificate = getCertForAlias(keyStore, alias);
			
			if(isCertForEmail(certificate, email)) {
				try {
					certificate.checkValidity();
					
					log.debug("Found valid certificate for email \"{}\": {}", email, certificate);
					
					// Example: an expired match kept earlier is replaced outright by the first
					// valid match, even if the expired one had a later notAfter. Later valid
					// matches replace it only with a strictly later notAfter, so ties keep the
					// first one seen.
					if(isMatchedCertValid && chosenCertificate != null) {
						if(certificate.getNotAfter().after(chosenCertificate.getNotAfter())) {
							chosenCertificate = certificate;
						}
					}
					else {
						chosenCertificate = certificate;
						isMatchedCertValid = true;
					}
					
					
				} catch (CertificateExpiredException | CertificateNotYetValidException e) {
					log.debug("Found invalid certificate for email \"{}\": {}", email, certificate);
					
					// Invalid matches are kept only while no valid one has been chosen, again
					// preferring the later notAfter.
					if(chosenCertificate == null) {
						chosenCertificate = certificate;
					}
					else {
						if(!isMatchedCertValid) {
							if(certificate.getNotAfter().after(chosenCertificate.getNotAfter())) {
								chosenCertificate = certificate;
							}
						}
					}
				}
			}
		}
		
		log.debug("Found certificate for email \"{}\": {}", email, chosenCertificate);
		
		return chosenCertificate;
	}
	
	/**
	 * Yields null for a lookup error, an unknown alias (getCertificate returns null) or a
	 * non-X.509 entry; isCertForEmail then rejects the null.
	 */
	private static final X509Certificate getCertForAlias(KeyStore keyStore, String alias){
		Certificate cert;
		try {
			cert = keyStore.getCertificate(alias);
		} catch (KeyStoreException e) {
			log.error("Error getting certificate for alias: " + alias, e);
			return null;
		}
		
		if(!(cert instanceof X509Certificate)) {
			log.debug("Found certificate for alias \"{}\" is not a X509Certificate. It will be skipped. Found certificate: {}", alias, cert);
			return null;
		}
		
		return (X509Certificate) cert;
	}
	
	private static final boolean isCertForEmail(X509Certificate certificate, String email) {
		if(certificate == null || email == null) return false;
		
		X500Name subject;
		try {
			subject = CertUtil.getSubject(certificate);
		} catch (CertificateEncodingException e) {
			log.error("Error extracting the information from certificate: " + certificate, e);
			return false;
		}
		
		boolean emailMatches = false;
		
		// The subject email attribute is checked first, and only its first value is compared.
		String foundEmail = CertUtil.getRDNValue(subject, BCStyle.E);
		if(email.equalsIgnoreCase(foundEmail)) return true;
		
		Collection<List<?>> names = null;
		try {
			// Returns null when the certificate has no alternative names extension; a parse
			// failure is logged and also leaves names null, so only the subject check counts.
			names = certificate.getSubjectAlternativeNames();
		} catch (CertificateParsingException e) {
			log.error("Subject Alternative Names Extension could not be parsed from certificate: " + certificate, e);
		}
		if(names != null) {
			for(Iterator<List<?>> iterator = names.iterator(); iterator.hasNext(); ) {
				List<?> item = iterator.next();
				// Each entry is a two-element list of the GeneralName tag as an Integer and its
				// value; rfc822Name values are Strings.
				int type = (int) item.get(0);
				Object value = item.get(1);
				// Type 1 is rfc822Name (e-mail address)
				if(type == GeneralName.rfc822Name) {
					if(email.equalsIgnoreCase(value.toString())) {
						emailMatches =  true;
						break;
					}
				}
			}
				
		}
	
		
		return emailMatches;
	}
	
	public static final X500Name getIssuer(X509Certificate certificate) throws CertificateEncodingException {
		X509CertificateHolder holder = new JcaX509CertificateHolder(certificate);
	    return holder.getIssuer();
	}
	
	public static final X500Name getSubject(X509Certificate certificate) throws CertificateEncodingException {
		X509CertificateHolder holder = new JcaX509CertificateHolder(certificate);
	    return holder.getSubject();
	}
	
	/**
	 * Takes the first RDN of the given type and, for a multi-valued RDN, its first attribute;
	 * returns null when the name has none of that type.
	 */
	public static final String getRDNValue(X500Name name, ASN1ObjectIdentifier identifier) {
		RDN[] rdns = name.getRDNs(identifier);
		if(rdns.length == 0) return null;
		
		return rdns[0].getFirst().getValue().toString();
	}
}
