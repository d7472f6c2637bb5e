/*
 * Shows RCP target platforms as a checkable two-column table, with a platform name and icon in one
 * column and the bit width (plus window system on Mac) in the other. getText and getImage fill
 * each cell by switching on the column enum, getColumnHeader and getColumnLayoutData shape each
 * column, and compare orders rows by label. createViewer must run first: it stores the checkbox
 * viewer in a field that setupViewer then fills with one column per enum constant. Icons are
 * looked up by key in the dashboard's configuration.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPTargetPlatform;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.policies.AccessPoliciesKeys;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class RCPSupportedPlatformsVisualization extends TraditionalTransTableVisualization<DeliveryPackageRCPTargetPlatform, RCPSupportedPlatformsVisualization.RestrictOSColumn> {

    /**
     * Set only in createViewer; setupViewer reads it, so it stays null until createViewer has run.
     */
    private TransCheckboxTableViewer viewer;
    private IAdminDashboard dashboard;
    
	public enum RestrictOSColumn {
		OS_NAME, OS_ARCHITECTURE
	}

    public RCPSupportedPlatformsVisualization(ITransBrandingProvider branding, IAdminDashboard dashboard) {
        super("operatingsystems", branding, RestrictOSColumn.class);
        this.dashboard = dashboard;
	}

	@Override
	protected String getText(DeliveryPackageRCPTargetPlatform element, RestrictOSColumn column) {
		switch (column) {
		case OS_NAME:
		    // Only "linux" and "win32" are matched, so any other OS value falls through to "Mac OS
		    // X".
		    String os = element.getOS();
		    if (os.equals("linux"))
		        return "Linux";
		    else if (os.equals("win32"))
                return "Windows";
		    else
                return "Mac OS X";
		case OS_ARCHITECTURE:
		    // Mac rows also name the window system with its first letter capitalized: ws "cocoa"
		    // with arch "x86_64" gives "64-bit Cocoa", and ws "carbon" with any other arch gives
		    // "32-bit Carbon for 3.7 and below".
		    if (element.getOS().equals("macosx")) {
		        String ws = element.getWS();
		        String s = Character.toUpperCase(ws.charAt(0)) + ws.substring(1);
		        if (element.getWS().equals("carbon"))
		            s += " for 3.7 and below";
		        if ("x86_64".equals(element.getArch()))
		            return "64-bit " + s;
		        else
		            return "32-bit " + s;
		    }
		    // Any arch other than exactly "x86_64", null included, is labelled 32-bit.
		    if ("x86_64".equals(element.getArch()))
                return "64-bit";
		    else
                return "32-bit";
		}
		return "";
	}

	@Override
	protected Image getImage(DeliveryPackageRCPTargetPlatform element, RestrictOSColumn column) {
		if (column == RestrictOSColumn.OS_NAME) {
		        // Same fallback as getText: any OS that is neither linux nor win32 gets the Mac
		        // icon.
		        if (element.getOS().equals("linux"))
		            return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(AccessPoliciesKeys.LINUX_ICON));
	            else if (element.getOS().equals("win32"))
	                return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(AccessPoliciesKeys.WINDOWS_ICON));
	            else
	                return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(AccessPoliciesKeys.MAC_ICON));
		}
		// The architecture column never shows an icon.
		return null;
	}

	@Override
	protected int compare(DeliveryPackageRCPTargetPlatform o1,
			DeliveryPackageRCPTargetPlatform o2) {
		// Case is ignored, so labels differing only in letter case compare as equal.
		return o1.getLabel().compareToIgnoreCase(o2.getLabel());
	}

	@Override
	protected ColumnLayoutData getColumnLayoutData(RestrictOSColumn column, TransTableViewer viewer) {
		// The architecture column takes up the spare width, while the platform column shrinks to
		// fit its content.
		if (column == RestrictOSColumn.OS_ARCHITECTURE)
			return new ColumnWeightData(100);
		return new TransColumnFitTightData();
	}

	@Override
	protected String getColumnHeader(RestrictOSColumn column) {
		switch (column) {
		case OS_NAME:
			return "Platform";
		case OS_ARCHITECTURE:
			return "Architecture";
		default:
			return "";
		}
	}

	@Override
	protected int getStyleBits() {
		// Passed to the viewer in createViewer, which puts a checkbox on each row.
		return SWT.CHECK;
	}

	@Override
    public TransCheckboxTableViewer createViewer(Composite parent) {
        viewer = new TransCheckboxTableViewer("operatingsystemstable", branding, getRenderer(), parent, getStyleBits());
        // Must follow the assignment above, because setupViewer adds its columns to the viewer
        // field.
        setupViewer(parent);
        return viewer;
    }
	
	@Override
    protected void setupViewer(Composite parent) {
        for (RestrictOSColumn column : RestrictOSColumn.values()) {
            TransTableViewerColumn column2 = new TransTableViewerColumn(viewer, SWT.NONE);
            column2.setLabelProvider(getLabelProvider(column));
            column2.getColumn().setAlignment(getColumnAlignment(column));
            String header = getColumnHeader(column);
            // A null header or null layout data leaves that column's default in place.
            if (header != null)
               column2.getColumn().setText(header);
            ColumnLayoutData data = getColumnLayoutData(column, viewer);
            if (data != null)
               column2.getColumn().setLayoutData(data);
        }
        // The table gets a background contributor only when the parent supplies one.
        if (parent instanceof ITransBackgroundContributor)
            viewer.getTable().setBackgroundContributor((ITransBackgroundContributor)parent);
        viewer.setSorter(new TraditionalViewerSorter(this));
    }

}
