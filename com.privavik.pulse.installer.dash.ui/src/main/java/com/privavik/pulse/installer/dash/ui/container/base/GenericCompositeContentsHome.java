/*
 * Builds a home composite as a grid of equal-width columns whose cells hold either lazily filled
 * groups or existing child controls, and routes paths to those groups. addLazyGroup creates a
 * GroupDashContentsHome inside this composite and registers it under a key in anchorMapping.
 * getContentsFor later finds that group by the first segment of a path. initialize passes this
 * home and initSequenceID to the container, so setInitSequenceID should be called first; otherwise
 * null is passed.
 */
package com.privavik.pulse.installer.dash.ui.container.base;

import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.dash.ui.container.IDashContainer;
import com.privavik.pulse.installer.dash.ui.container.IDashContentsHome;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** 
 * A generic contents home that allows easily composing underlying home group instances.
 */
public class GenericCompositeContentsHome extends AbstractCompositeContentsHome {
    /**
     * Maps each group key to its group. Adding a key twice replaces the map entry, but the earlier
     * group widget stays in the composite.
     */
    private Map<String,IDashContentsHome> anchorMapping = new HashMap<String, IDashContentsHome> ();
    private String initSequenceID;
    private PageToolkit toolkit;

    public GenericCompositeContentsHome(IShellBrandingContext provider, PageToolkit toolkit, Composite parent) {
        super("consolehome", provider, parent);
        this.toolkit = toolkit;
    }

    public IDashContentsHome getContentsFor(IPath path) {
        // Only the first segment is matched, so for a path a/b/c the group registered under "a" is
        // returned. An unregistered key returns null.
        return anchorMapping.get(path.segment(0));
    }
    
    public void initLayout( int width, int height ) {
        // width is the number of columns, not pixels, and true makes every column the same width.
        GridLayout layout = new GridLayout( width, true );
        layout.marginWidth = 10;
        layout.marginHeight = 10;
        layout.verticalSpacing = 8;
        layout.horizontalSpacing = 8;
        setLayout(layout );
    }
    
    public void addLazyGroup( String key, String text, int widthRequest, int heightRequest ) {
        GroupDashContentsHome child = new GroupDashContentsHome("contentshome",branding,toolkit, this );
        child.setText(text);
        anchorMapping.put( key, child );
        layoutControl( child, widthRequest, heightRequest );
    }
    
    public void addControl( Control child, int widthRequest, int heightRequest ) {
        // Layout data only applies to direct children of this composite, so a control created
        // under another parent is rejected.
        if ( child.getParent() != this )
        	throw new IllegalArgumentException("Only children of this control can be added");
        layoutControl( child, widthRequest, heightRequest );
    }
    
    public void setInitSequenceID(String parameter) {
        initSequenceID = parameter;
    }
    
    public String getInitSequenceID() {
        return initSequenceID;
    }
    
    protected void layoutControl(Control control, int widthRequest, int heightRequest) {
        // widthRequest and heightRequest become the horizontal and vertical cell spans, so
        // addLazyGroup(key, text, 2, 1) takes two columns of one row.
        GridData gd = new GridData( SWT.FILL, SWT.FILL, true, true, widthRequest, heightRequest );
        // The 10-pixel hints stop a child's own preferred size from driving the grid, so cells
        // share space by grabbing instead of growing to fit their content.
        gd.heightHint = 10;
        gd.widthHint = 10;
        control.setLayoutData(gd);
    }
    
    public void initialize( IDashContainer container ) {
        container.runSequenceForHome(this, initSequenceID);
   }
    

}
