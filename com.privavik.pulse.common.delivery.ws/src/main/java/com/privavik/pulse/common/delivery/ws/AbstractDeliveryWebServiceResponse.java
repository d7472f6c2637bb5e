package com.privavik.pulse.common.delivery.ws;

import com.privavik.pulse.common.delivery.model.adapters.IStatusXmlAdapter;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.core.runtime.IStatus;

/**
 * Abstract structure for all responses from our client program ({Pulse, Admin
 * Console, PAP} to our server delivery services. These operations are often
 * quite rote in all design aspects and should be ... well... DRY.
 */
public abstract class AbstractDeliveryWebServiceResponse implements
		IDeliveryWebServiceResponse {

	/**
	 * Null until setStatus is called; every query below then reports false.
	 */
	private IStatus status;

	public void setStatus(IStatus status) {
		this.status = status;
	}

	/**
	 * Returns the Eclipse 'IStatus' so we can represent and carry information
	 * about this response from server back to client.
	 * 
	 * @return Eclipse status on the response, to show if a problem has occured.
	 */
	@XmlJavaTypeAdapter(IStatusXmlAdapter.class)
	public IStatus getStatus() {
		return status;
	}

	/**
	 * @return true if the response is not an error
	 */
	@XmlTransient
	public boolean isSuccess() {
		if (null == status) {
			return false;
		} else {
			// Only an ERROR severity fails, so a response can be both successful and report
			// hasWarnings.
			return !status.matches(IStatus.ERROR);
		}
	}

	/**
	 * @return true if the status on the object is a warning
	 */
	public boolean hasWarnings() {
		// Matches on severity bits, so a status whose severity is ERROR is not reported here.
		if (null == status) {
			return false;
		} else {
			return status.matches(IStatus.WARNING);
		}
	}

	/**
	 * @return true if the status on the object is information
	 */
	public boolean hasInfo() {
		if (null == status) {
			return false;
		} else {
			return status.matches(IStatus.INFO);
		}
	}

}
