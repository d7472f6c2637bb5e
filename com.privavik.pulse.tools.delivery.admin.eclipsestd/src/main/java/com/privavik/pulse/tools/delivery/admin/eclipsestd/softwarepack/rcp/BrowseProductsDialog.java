/*
 * Shows a filterable selection dialog over a set of discovered products and labels each entry with
 * its id. The set, the texts and the filter settings key go unchanged to the generic filtered
 * browse dialog base.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransBrowseDialogWithFilter;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoveredProduct;

import java.util.Set;

import org.eclipse.swt.widgets.Shell;

class BrowseProductsDialog extends
        TransBrowseDialogWithFilter<DiscoveredProduct> {

    public BrowseProductsDialog(ITransDialogBrandingProvider brandingProvider, Shell parentShell,
            Set<DiscoveredProduct> ids, String title, String message, String emptyMessage, String filterSettingsKey) {
        super(brandingProvider, parentShell, title, message, emptyMessage, ids, filterSettingsKey);
    }

    /**
     * Only the product id is shown, so products that share an id look alike in the list.
     */
    public String getTextLabel(DiscoveredProduct iu) {
        return iu.getId();
    }
}
