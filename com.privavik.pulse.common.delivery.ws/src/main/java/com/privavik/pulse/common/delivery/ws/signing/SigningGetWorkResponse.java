/*
 * Carries one unit of signing work back from a SigningGetWorkRequest, or a reply with no work. The
 * work id, download URI, jar URI and class entry point travel as attributes, while the arguments,
 * two flags and module descriptors travel as child elements. hasWork decides whether the reply
 * holds work by checking three of those attributes. The two has-flag methods test whether each
 * optional flag was present.
 */
package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.adapters.ParameterXmlAdapter;
import com.privavik.pulse.common.delivery.model.agent.AgentModuleDescriptors;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Gets any available signing work
 * 
 */
@XmlRootElement(name = "signing-get-work")
public class SigningGetWorkResponse extends AbstractDeliveryWebServiceResponse {
    private String                    workID;
    private String                    downloadURI;
    private String                    jarToUseURI;
    private String                    classEntryPoint;
    private FlagValue                 registeredOnServer;
    private FlagValue                 signingInformation;
    private SortedMap<String, String> arguments;
    private AgentModuleDescriptors    moduleDescriptors;

    @XmlAttribute(name = "id")
    public String getWorkID() {
        return workID;
    }

    public void setWorkID(String workID) {
        this.workID = workID;
    }

    @XmlAttribute(name = "download-uri")
    public String getDownloadURI() {
        return downloadURI;
    }

    public void setDownloadURI(String downloadURI) {
        this.downloadURI = downloadURI;
    }

    @XmlAttribute(name = "jar-uri")
    public String getJarToUseURI() {
        return jarToUseURI;
    }

    public void setJarToUseURI(String jarToUseURI) {
        this.jarToUseURI = jarToUseURI;
    }

    @XmlAttribute(name = "class")
    public String getClassEntryPoint() {
        return classEntryPoint;
    }

    public void setClassEntryPoint(String classEntryPoint) {
        this.classEntryPoint = classEntryPoint;
    }

    /**
     * Work exists only when workID, downloadURI and jarToUseURI are all non-null. classEntryPoint
     * and arguments are not checked, and empty strings still count as present.
     */
    public boolean hasWork() {
        if (workID != null && downloadURI != null && jarToUseURI != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * ParameterXmlAdapter converts the sorted map to and from its XML form, and the map's order
     * comes from its own comparator.
     */
    @XmlJavaTypeAdapter(ParameterXmlAdapter.class)
    @XmlElement(name = "arguments")
    public SortedMap<String, String> getArguments() {
        return arguments;
    }

    public void setArguments(SortedMap<String, String> arguments) {
        this.arguments = arguments;
    }

    @XmlElement(name = "registered-on-server")
    public FlagValue getRegisteredOnServer() {
        return registeredOnServer;
    }

    public void setRegisteredOnServer(FlagValue registeredOnServer) {
        this.registeredOnServer = registeredOnServer;
    }

    /**
     * True whenever the flag element was set, whatever value the FlagValue holds.
     */
    public boolean hasRegisteredOnServer() {
        return registeredOnServer != null ? true : false;
    }

    /**
     * The property is named for signing information but is written as the signing-configured
     * element.
     */
    @XmlElement(name = "signing-configured")
    public FlagValue getSigningInformation() {
        return signingInformation;
    }

    public void setSigningInformation(FlagValue signingInformation) {
        this.signingInformation = signingInformation;
    }

    public boolean hasSigningInformation() {
        return signingInformation != null ? true : false;
    }
    
    /**
     * Written as the descriptors element, the same name SigningLoginResponse uses for its module
     * descriptors.
     */
    @XmlElement(name="descriptors")
    public AgentModuleDescriptors getModuleDescriptors() {
        return moduleDescriptors;
    }
    
    public void setModuleDescriptors(AgentModuleDescriptors moduleDescriptors) {
        this.moduleDescriptors = moduleDescriptors;
    }

}
