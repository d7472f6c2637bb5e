package com.privavik.pulse.common.delivery.model.pack;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * An LDAP filter on a component, with the message shown where it stops the component.
 */
@XmlType(name = "software-pack-version-component-filter")
public class SoftwarePackVersionComponentFilter {

	private String ldap;
	private String message;

	@XmlAttribute(name = "ldap")
	public String getLdap() {
		return ldap;
	}

	public void setLdap(String ldap) {
		this.ldap = ldap;
	}

	@XmlAttribute(name = "message")
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * The parsed filter; null when there is none or it is not valid LDAP.
	 */
	@XmlTransient
	public Filter getLDAPFilter() {
		if (ldap == null) {
			return null;
		}
		try {
			return FrameworkUtil.createFilter(ldap);
		} catch (InvalidSyntaxException e) {
			return null;
		}
	}
}
