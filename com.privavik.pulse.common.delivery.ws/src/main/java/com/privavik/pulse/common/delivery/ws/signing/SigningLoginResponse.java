/*
 * Carries the server's reply to a signer login: an authentication element holding an
 * AuthenticationKey, a descriptors element of agent module descriptors, and a server-version
 * attribute. Each part is null until set or read from XML, and nothing here checks that any is
 * present.
 */
package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.agent.AgentModuleDescriptors;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Logs a signer agent into the server and returns pertinent server data
 * 
 */
@XmlRootElement(name = "signing-login")
public class SigningLoginResponse extends AbstractDeliveryWebServiceResponse {
    private AuthenticationKey           authentication;
    private AgentModuleDescriptors      moduleDescriptors;
    private String                      serverVersion;

    @XmlElement(name="authentication")
    public AuthenticationKey getAuthentication() {
        return authentication;
    }

    public void setAuthentication(AuthenticationKey authentication) {
        this.authentication = authentication;
    }
    
    /**
     * Shares the descriptors element name and AgentModuleDescriptors type with
     * SigningGetWorkResponse, so the same descriptor form appears in both replies.
     */
    @XmlElement(name="descriptors")
    public AgentModuleDescriptors getModuleDescriptors() {
        return moduleDescriptors;
    }
    
    public void setModuleDescriptors(AgentModuleDescriptors moduleDescriptors) {
        this.moduleDescriptors = moduleDescriptors;
    }
    
    @XmlAttribute(name = "server-version")
    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }
}
