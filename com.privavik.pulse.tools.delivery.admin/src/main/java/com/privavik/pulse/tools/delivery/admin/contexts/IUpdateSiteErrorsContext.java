/*
 * Declares a typed context that keeps update-site errors as IStatus values in three lists, one for
 * TCP, one for HTTP and one for other errors, plus one separate custom IStatus.
 */
package com.privavik.pulse.tools.delivery.admin.contexts;

import com.privavik.pulse.installer.context.ITypedContext;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

public interface IUpdateSiteErrorsContext extends ITypedContext {
	
	List<IStatus> getTCPErrors();
	
	void setTCPErrors(List<IStatus> error);
	
	List<IStatus> getHttpErrors();
	
	void setHttpErrors(List<IStatus> errors);
	
	List<IStatus> getOtherErrors();
	
	void setOtherErrors(List<IStatus> errors);
	
	IStatus getCustomError();

	void setCustomError(IStatus error);	

}
