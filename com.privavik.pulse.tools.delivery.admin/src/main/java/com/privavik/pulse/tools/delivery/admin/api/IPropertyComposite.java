/*
 * Declares a property editing panel tied to one OS scope: it builds its SWT widgets under a parent
 * with a background contributor, fills them through populate and exposes its root control.
 */
package com.privavik.pulse.tools.delivery.admin.api;

import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.common.delivery.model.OSScope;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface IPropertyComposite {

    public OSScope getScope();
    
    public void createControls( Composite parent, 
                                ITransBackgroundContributor backgroundContributor );
    
    public void populate();
    
    public Control getControl();
}
