/*
 * Answers provisioning UI prompts without asking the user: credentials come from a map keyed by
 * location, and every certificate offered is accepted. When a location has no entry, the optional
 * handler is told about it and the prompt is answered with null.
 */
package com.privavik.pulse.tools.installer;

import com.privavik.pulse2.commandline.common.Credentials;

import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.equinox.p2.core.UIServices;

public class CommandLineUIServices extends UIServices {

	private final Map<String, Credentials> httpCredentials;
	/**
	 * Optional and set after construction; while it is null, missing credentials are answered with
	 * null and nothing else happens.
	 */
	private IMissingCredentialsHandler errorHandler;
	
	public CommandLineUIServices(Map<String, Credentials> httpCredentials) {
		this.httpCredentials = httpCredentials;
	}
	
	public UIServices.AuthenticationInfo getUsernamePassword(String location) {
		return getUsernamePassword( location, null );
	}

	public UIServices.AuthenticationInfo getUsernamePassword(String location, AuthenticationInfo previousAttempt) {
		// The location string is used as the map key exactly as given, with no normalisation.
		Credentials credentials = httpCredentials.get(location);
		if (credentials==null) {
			if (errorHandler!=null) {
				errorHandler.missingCredentialsFor(location);
			}
			return null;
		} else {
			// The false argument asks that these credentials not be saved.
			return new UIServices.AuthenticationInfo(credentials.getUsername(), credentials.getPassword(), false);
		}
	}
	
	public TrustInfo getTrustInfo(Certificate[][] chains, String[] unknownCertificateTypes) {
		// The set drops certificates shared by several chains. For example, two chains of leaf and
		// common root give three entries, not four.
		Set<Certificate> certMap = new HashSet<Certificate>();
		if (chains!=null) {
			for (Certificate[] chain:chains) {
				certMap.addAll( Arrays.asList(chain) );
			}
		}
		Certificate[] certs = certMap.toArray( new Certificate[ certMap.size() ] );
		// Trusts every collected certificate without saving that choice; the final true also
		// accepts unsigned content.
		return new TrustInfo(certs,false,true);
	}

	public void registerMissingCredentialsHandler( IMissingCredentialsHandler errorHandler ) {
		this.errorHandler = errorHandler;
	}
	
	public static interface IMissingCredentialsHandler {
		public void missingCredentialsFor( String location );
	}
	
}
