/*
 * Recomputes the scrolled area's minimum size whenever the area is resized. It measures the
 * content at the new client width with an unconstrained height, so the content wraps to the
 * visible width and the vertical scrollbar spans exactly the overflow.
 */
package com.privavik.pulse.tools.delivery.admin.modules.getpacks;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

final class GetPacksScrolledCompositeControlListener extends ControlAdapter {
    
    private ScrolledComposite scrolledComposite;
    private Composite composite;

    GetPacksScrolledCompositeControlListener(ScrolledComposite scrolledComposite, Composite composite) {
        this.scrolledComposite = scrolledComposite;
        this.composite = composite;
    }
    
    public void controlResized(ControlEvent e) {
        Rectangle r = scrolledComposite.getClientArea();
        scrolledComposite.setMinSize(composite.computeSize(r.width, SWT.DEFAULT));
    }
}
