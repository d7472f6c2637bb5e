/*
 * Request to finalize adding a software pack, expecting a FinalizeSoftwarePackAdditionResponse. It
 * names the pack by ID and version, sent as pack-id and pack-version attributes.
 */
package com.privavik.pulse.common.delivery.ws.pack;

import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "finalize-software-pack-addition-request")
public class FinalizeSoftwarePackAdditionRequest extends
		DeliveryWebServiceRequest<FinalizeSoftwarePackAdditionResponse> {

	private String packVersion;

	private String packID;

	public FinalizeSoftwarePackAdditionRequest() {
		super(FinalizeSoftwarePackAdditionResponse.class);
	}

	@Override
	public WSPath getWSRelativePath() {
		// Passes null as the service type and a path with a leading slash, the same form
		// ValidateSoftwarePackAdditionRequest uses.
		return new WSPath(null, "/pack/add/finalize");
	}

	@XmlAttribute(name = "pack-id")
	public String getPackID() {
		return packID;
	}

	public void setPackID(String packID) {
		this.packID = packID;
	}

	@XmlAttribute(name = "pack-version")
	public String getPackVersion() {
		return packVersion;
	}

	public void setPackVersion(String packVersion) {
		this.packVersion = packVersion;
	}

}
