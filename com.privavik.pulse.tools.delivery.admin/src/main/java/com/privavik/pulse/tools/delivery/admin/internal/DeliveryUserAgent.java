/*
 * Builds a user-agent string from this bundle's version, the platform OS and locale, and caches it
 * in a field, so later calls return the same value without rebuilding it.
 */
package com.privavik.pulse.tools.delivery.admin.internal;

import com.privavik.pulse2.common.ICommunicationsUserAgent;

import java.text.MessageFormat;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class DeliveryUserAgent implements ICommunicationsUserAgent {

	private String userAgentValue;
	
	public String getPulseUserAgentValue() {
		// The field stays null until the first call and is filled exactly once here.
		if (userAgentValue == null) {
			String productVersion = null;
			String buildID = "";
			Bundle b = Platform.getBundle("com.privavik.pulse.tools.delivery.admin");
			if (b != null) {
				Version v = b.getVersion();
				// Each part is converted to a String first, so MessageFormat does not group digits
				// (a micro of 1000 would otherwise print as "1,000"). For a version 4.6.0.build1
				// this gives "4.6.0", and the build ID is "build1".
				productVersion = MessageFormat.format("{0}.{1}.{2}", Integer.valueOf(v.getMajor()).toString(), Integer.valueOf(v.getMinor()).toString(), Integer.valueOf(v.getMicro()).toString()); 
				buildID =  v.getQualifier();
			} else {
				// bundle not available, fall back to a fixed version
				productVersion = "4.6.0"; 
			}
			// The result looks like Vendor/4.6.0 (win32; en_US) SDC/build1. The build ID is empty
			// when the bundle is missing.
			userAgentValue =  MessageFormat.format("Vendor/{0} ({1}; {2}) SDC/{3}", productVersion, Platform.getOS(), Platform.getNL(), buildID);
		}
		return userAgentValue;
	}

}
