/*
 * Converts the server-extensions attribute between a comma-separated list of lowercase names and a
 * sorted set of ServerExtension constants.
 */
package com.privavik.pulse.common.delivery.ws.ping;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ServerExtensionsJavaTypeAdapter extends XmlAdapter<String, SortedSet<ServerExtension>> 
{
	@Override
	public SortedSet<ServerExtension> unmarshal(String value) throws Exception {
		if (value == null || value.length () == 0)
			return null;
		SortedSet<ServerExtension> result = new TreeSet<ServerExtension>();
		// Names are upper-cased but not trimmed, and any name that matches no constant is skipped.
		// For example, admin_authentication,foo,external_users yields both constants and drops
		// foo.
		for (String s : value.split ("\\,")) {
			try {
				ServerExtension se = ServerExtension.valueOf (s.toUpperCase ());
				result.add (se);
			}
			catch (IllegalArgumentException e) {}
		}
		// An empty result comes back as null, the same as empty input, mirroring marshal, which
		// writes null and empty sets alike as "".
		return result.isEmpty() ? null : result;
	}
	
	@Override
	public String marshal(SortedSet<ServerExtension> serverExtensions) throws Exception {
		if (serverExtensions == null || serverExtensions.isEmpty ())
			return "";
		StringBuilder sb = new StringBuilder ();
		for (ServerExtension se : serverExtensions) {
			if (sb.length () > 0)
				sb.append (',');
			sb.append (se.name().toLowerCase());
		}
		return sb.toString();
	}	
	
}
