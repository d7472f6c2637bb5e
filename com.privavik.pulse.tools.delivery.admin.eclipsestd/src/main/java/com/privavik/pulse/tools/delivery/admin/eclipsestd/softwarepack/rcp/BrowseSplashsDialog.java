/*
 * Shows a filterable selection dialog over a set of discovered splash bundles and labels each
 * entry with its id. The set, the texts and the filter settings key go unchanged to the generic
 * filtered browse dialog base.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransBrowseDialogWithFilter;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoveredSplashBundle;

import java.util.Set;

import org.eclipse.swt.widgets.Shell;

class BrowseSplashsDialog extends
        TransBrowseDialogWithFilter<DiscoveredSplashBundle> {

    public BrowseSplashsDialog(ITransDialogBrandingProvider brandingProvider, Shell parentShell,
            Set<DiscoveredSplashBundle> ids, String title, String message, String emptyMessage, String filterSettingsKey) {
        super(brandingProvider, parentShell, title, message, emptyMessage, ids, filterSettingsKey);
    }

    /**
     * The label is the bare bundle id, and the filter text is matched against it.
     */
    public String getTextLabel(DiscoveredSplashBundle iu) {
        return iu.getId();
    }

    
}
