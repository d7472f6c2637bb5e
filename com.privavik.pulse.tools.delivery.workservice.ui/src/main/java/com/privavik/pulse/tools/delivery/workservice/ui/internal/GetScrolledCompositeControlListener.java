/*
 * Keeps a ScrolledComposite's minimum size in step with its content. On each resize it asks the
 * content composite for its preferred size at the current client width, with unconstrained height,
 * and sets that as the minimum. The content is therefore laid out for the visible width, and the
 * scroll range follows the height that results.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.internal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

final class GetScrolledCompositeControlListener extends ControlAdapter {
    private ScrolledComposite scrolledComposite;
    private Composite composite;

    GetScrolledCompositeControlListener( ScrolledComposite scrolledComposite, Composite composite) {
        this.scrolledComposite = scrolledComposite;
        this.composite  = composite;
    }
    
    @Override
    public void controlResized( ControlEvent e ) {
        Rectangle clientArea = scrolledComposite.getClientArea();
        scrolledComposite.setMinSize( composite.computeSize(clientArea.width, SWT.DEFAULT ));
    }
}
