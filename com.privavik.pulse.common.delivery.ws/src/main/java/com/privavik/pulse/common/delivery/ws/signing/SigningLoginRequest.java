/*
 * Logs a signer in on the signing/login path of the WSBUILD service. It sends its OS, client UUID,
 * passphrase and token strings as attributes and its capability set inside a signer-capabilities
 * wrapper. Unlike the other signing requests, it builds on DeliveryWebServiceRequest rather than
 * AuthenticatedWebServiceRequest. Its reply, SigningLoginResponse, returns an AuthenticationKey
 * along with module descriptors and the server version.
 */
package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Logs a signer agent into the server and returns pertinent server data
 * 
 */
@XmlRootElement(name = "signing-login")
public class SigningLoginRequest extends DeliveryWebServiceRequest<SigningLoginResponse> {
    private String                 operatingSystem;
    private String                 clientUUID;
    private String                 passphrase;
    private String                 token;
    private Set<SignerCapabilities> capabilities;

    public SigningLoginRequest() {
        super(SigningLoginResponse.class);
    }

    @Override
    public WSPath getWSRelativePath() {
        return new WSPath(WSType.WSBUILD,
                          "signing/login");
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    @XmlAttribute(name = "os")
    public String getOperatingSystem() {
        return operatingSystem;
    }
    
    /**
     * Each capability is written by its exact constant name through SignerCapabilitiesAdapter, and
     * being a Set, each capability appears at most once.
     */
    @XmlElementWrapper(name="signer-capabilities")
    @XmlJavaTypeAdapter(SignerCapabilitiesAdapter.class)
    public Set<SignerCapabilities> getCapabilities() {
        return capabilities;
    }
    
    public void setCapabilities(Set<SignerCapabilities> capabilities) {
        this.capabilities = capabilities;
    }

    @XmlAttribute(name="uuid")
    public String getClientUUID() {
        return clientUUID;
    }
    
    public void setClientUUID(String clientUUID) {
        this.clientUUID = clientUUID;
    }
    
    /**
     * The accessor names say hash, but the value is written as given under the token attribute;
     * the passphrase accessors below work the same way under the passphrase attribute.
     */
    @XmlAttribute(name="token")
    public String getTokenHash() {
        return token;
    }
    
    public void setTokenHash(String token) {
        this.token = token;
    }

    @XmlAttribute(name="passphrase")
    public String getPassphraseHash() {
        return passphrase;
    }
    
    public void setPassphraseHash(String passphrase) {
        this.passphrase = passphrase;
    }
    
    /**
     * Fixed at 60 * 1000 = 60000 milliseconds, whatever the request holds.
     */
    @Override
    public int getTimeout() {
        return 60 * 1000;
    }
}
