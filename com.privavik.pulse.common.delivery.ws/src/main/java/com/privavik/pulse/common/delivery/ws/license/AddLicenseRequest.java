/*
 * Describes an authenticated admin call to the "licenses/add" path. The license payload goes as a
 * binary stream, and the XML body carries only the trial flag; the reply is read as an
 * AddLicenseResponse.
 */
package com.privavik.pulse.common.delivery.ws.license;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.IBinaryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "addLicenseRequest")
public class AddLicenseRequest
		extends
			AuthenticatedWebServiceRequest<AddLicenseResponse>
		implements
			IBinaryWebServiceRequest {

	/**
	 * Holds the binary content sent with the request. It stays null until setStreamProvider is
	 * called, and the XmlTransient getter keeps it out of the XML.
	 */
	private IBinaryStreamProvider provider;
	/**
	 * A primitive, so it defaults to false and is always written as the is-trial element through
	 * getTrial.
	 */
	private boolean isTrial;

	public AddLicenseRequest() {
		super(AddLicenseResponse.class);
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "licenses/add");
	}

	@Override
	public void setStreamProvider(IBinaryStreamProvider provider) {
	  this.provider = provider;
	}

	@Override
	@XmlTransient
	public IBinaryStreamProvider getStreamProvider() {
	  return provider;
	}
	
	@XmlElement(name="is-trial")
	public boolean getTrial() {
	  return isTrial;
	}
	
	public void setTrial(boolean isTrial) {
	  this.isTrial=isTrial;
	}
}
