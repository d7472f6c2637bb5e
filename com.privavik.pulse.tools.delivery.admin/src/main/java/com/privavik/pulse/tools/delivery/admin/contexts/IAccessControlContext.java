/*
 * Declares a typed context that holds one SWT Control as a parent, written by a setter and read by
 * a getter.
 */
package com.privavik.pulse.tools.delivery.admin.contexts;

import com.privavik.pulse.installer.context.ITypedContext;

import org.eclipse.swt.widgets.Control;

public interface IAccessControlContext extends ITypedContext {

	void setParentControl(Control parent);
	
	Control getParentControl();	
}
