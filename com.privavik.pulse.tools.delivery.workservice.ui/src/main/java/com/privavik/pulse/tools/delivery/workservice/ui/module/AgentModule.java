/*
 * Records one agent module installed from a server: its server URI, the descriptor it came from
 * and its authentication key, plus, while it runs, its class loader, module instance and services.
 * The JAXB annotations persist only the URI, the encoded key and the descriptor; all running state
 * is transient. Modules sort by server URI.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.module;

import com.privavik.pulse.common.delivery.model.agent.AgentModuleDescriptor;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.tools.delivery.workservice.api.IAgentModule;
import com.privavik.pulse.tools.delivery.workservice.ui.internal.AuthenticationEncoder;

import java.net.URI;
import java.net.URLClassLoader;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class AgentModule implements Comparable<AgentModule> {

	private URI serverURI;
	private AuthenticationKey authenticationKey;
	private AgentModuleDescriptor descriptor;
	private URLClassLoader runningClassLoader;
	private IAgentModule runningModule;
	private AgentModuleServices services;

	@XmlAttribute(name = "uri")
	public URI getServerURI() {
		return serverURI;
	}

	public void setServerURI(URI serverURI) {
		this.serverURI = serverURI;
	}

	/**
	 * The key is encoded with the unencoded server URI string, so the URI must be set first.
	 */
	@XmlElement(name = "authentication")
	public byte[] getAuthenticationKeyAsBytes() {
		return AuthenticationEncoder.encode(getAuthenticationKey(), URIUtil
				.toUnencodedString(getServerURI()));
	}

	/**
	 * Decoding also reads the server URI, so setServerURI must already have run when this is
	 * called during unmarshalling.
	 */
	public void setAuthenticationKeyAsBytes(byte[] bytes) {
		setAuthenticationKey(AuthenticationEncoder.decode(bytes, URIUtil
				.toUnencodedString(getServerURI())));
	}

	@XmlTransient
	public AuthenticationKey getAuthenticationKey() {
		return authenticationKey;
	}

	public void setAuthenticationKey(AuthenticationKey authenticationKey) {
		this.authenticationKey = authenticationKey;
	}

	@XmlElement(name = "descriptor")
	public AgentModuleDescriptor getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(AgentModuleDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	@XmlTransient
	public IAgentModule getRunningModule() {
		return runningModule;
	}

	public void setRunningModule(IAgentModule runningModule) {
		this.runningModule = runningModule;
	}

	@XmlTransient
	public URLClassLoader getRunningClassLoader() {
		return runningClassLoader;
	}

	public void setRunningClassLoader(URLClassLoader runningClassLoader) {
		this.runningClassLoader = runningClassLoader;
	}

	/**
	 * Compares only the server URI, so two modules from the same server compare equal. A null URI
	 * on either side throws.
	 */
	public int compareTo(AgentModule o) {
		return this.serverURI.compareTo(o.serverURI);
	}

	@XmlTransient
	public AgentModuleServices getServices() {
		return services;
	}

	public void setServices(AgentModuleServices services) {
		this.services = services;
	}

}
