package com.privavik.pulse.common.delivery.model.logging;

import org.eclipse.core.runtime.IStatus;

/**
 * Told of every error handed to the DeliveryErrorService.
 */
public interface IDeliveryErrorListener {
	void errorOccurred(IStatus status);
}
