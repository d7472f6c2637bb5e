/*
 * Root XML document for a sign-up to the success program. It holds the contact details given, the
 * deployment, the server's host and port, and whether participation is on, all as attributes.
 */
package com.privavik.pulse.common.delivery.model.metrics.success;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An administrator's sign-up to the success program, with the deployment and address of the server.
 */
@XmlRootElement(name = "sdc-success-participate")
public class SDCSuccessParticipate {

	private String name;
	private String email;
	private String phone;
	private String deployment;
	private String host;
	/**
	 * Port is a string here, while SDCSuccessServerData holds it as an int. Any numeric check or
	 * conversion is left to the reader.
	 */
	private String port;
	/**
	 * This is a primitive boolean, so it stays false when the attribute is absent from the XML.
	 */
	private boolean enabled;

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "email")
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@XmlAttribute(name = "phone")
	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	@XmlAttribute(name = "deployment")
	public String getDeployment() {
		return deployment;
	}

	public void setDeployment(String deployment) {
		this.deployment = deployment;
	}

	@XmlAttribute(name = "host")
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	@XmlAttribute(name = "port")
	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	@XmlAttribute(name = "enabled")
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
