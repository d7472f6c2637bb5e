/*
 * Authenticated admin request to the sdcsuccess/status endpoint that carries one optional
 * FlagValue; hasSdcSuccess lets callers tell an unset flag from a set one.
 */
package com.privavik.pulse.common.delivery.ws.success;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "sdc-success-request")
public class SDCSuccessRequest extends
		AuthenticatedWebServiceRequest<SDCSuccessResponse> {

	private FlagValue sdcSuccess;

	public SDCSuccessRequest() {
		super(SDCSuccessResponse.class);
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "sdcsuccess/status");
	}

	public FlagValue getSdcSuccess() {
		return sdcSuccess;
	}

	public void setSdcSuccess(FlagValue sdcSuccess) {
		this.sdcSuccess = sdcSuccess;
	}

	/**
	 * True exactly when a flag value has been set; a null field means no flag was supplied.
	 */
	public boolean hasSdcSuccess() {
		if (sdcSuccess != null)
			return true;
		return false;
	}
}
