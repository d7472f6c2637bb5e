/*
 * Holds the SDC Agent package list returned for an SDCAgentRequest, written as a packages wrapper
 * with one package element per entry.
 */
package com.privavik.pulse.common.delivery.ws.sdcagent;

import com.privavik.pulse.common.delivery.model.sdcagent.SDCAgentPackage;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceResponse;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="sdc-agent-packages-response")
public class SDCAgentResponse extends DeliveryWebServiceResponse {
    /**
     * Iteration and XML order follow the set's comparator or the packages' natural order, and
     * entries equal under that ordering collapse into one.
     */
    private SortedSet<SDCAgentPackage> packages;

    @XmlElementWrapper(name="packages")
    @XmlElement(name="package")
    public SortedSet<SDCAgentPackage> getPackages() {
        return packages;
    }
    
    public void setPackages(SortedSet<SDCAgentPackage> packages) {
        this.packages = packages;
    }
}
