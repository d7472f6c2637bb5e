/*
 * Shows a filterable selection dialog over a set of discovered applications and labels each entry
 * with its id. The set, the texts and the filter settings key go unchanged to the generic filtered
 * browse dialog base.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransBrowseDialogWithFilter;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoveredApplication;

import java.util.Set;

import org.eclipse.swt.widgets.Shell;

class BrowseApplicationsDialog extends
        TransBrowseDialogWithFilter<DiscoveredApplication> {

    public BrowseApplicationsDialog(ITransDialogBrandingProvider brandingProvider, Shell parentShell,
            Set<DiscoveredApplication> ids, String title, String message, String emptyMessage, String filterSettingsKey) {
        // The base constructor takes the set after the three texts, so the order of arguments here
        // differs from this constructor's own order.
        super(brandingProvider, parentShell, title, message, emptyMessage, ids, filterSettingsKey);
    }

    /**
     * The label is the bare id, so the filter matches on the id text alone.
     */
    public String getTextLabel(DiscoveredApplication iu) {
        return iu.getId();
    }

    
}
