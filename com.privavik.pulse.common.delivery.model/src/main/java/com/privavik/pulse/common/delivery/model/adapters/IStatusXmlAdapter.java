/*
 * Lets JAXB write an Eclipse status, which is an interface, through the concrete DeliveryStatus
 * class.
 */
package com.privavik.pulse.common.delivery.model.adapters;

import com.privavik.pulse.common.delivery.model.status.DeliveryStatus;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.eclipse.core.runtime.IStatus;

/**
 * Writes any IStatus as a DeliveryStatus; reads it back as that DeliveryStatus.
 */
public class IStatusXmlAdapter extends XmlAdapter<DeliveryStatus, IStatus> {

	@Override
	public DeliveryStatus marshal(IStatus status) throws Exception {
		// Null and existing DeliveryStatus values pass through as they are. Any other status is
		// wrapped, so reading it back yields the wrapper, not the original object.
		if (status == null || status instanceof DeliveryStatus) {
			return (DeliveryStatus) status;
		}
		return new DeliveryStatus(status);
	}

	@Override
	public IStatus unmarshal(DeliveryStatus status) throws Exception {
		return status;
	}
}
