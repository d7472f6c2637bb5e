/*
 * Declares a typed context that holds a single SDCSuccessParticipate value through one setter and
 * one getter.
 */
package com.privavik.pulse.tools.delivery.admin.contexts;

import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessParticipate;
import com.privavik.pulse.installer.context.ITypedContext;

public interface ISDCSuccessParticipateContext extends ITypedContext {

	void setSDCSuccessParticipate(SDCSuccessParticipate p);
	
	SDCSuccessParticipate getSDCSuccessParticipate();
}
