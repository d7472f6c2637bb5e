/*
 * Shows a filterable selection dialog over installable units for choosing a product line-up. It
 * has a fixed title, message, empty text and settings key. Each unit is labelled with its
 * localized name followed by its id, or with the id alone when it has no name.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransBrowseDialogWithFilter;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;

import java.util.Locale;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.swt.widgets.Shell;

class BrowseLineupDialog extends
        TransBrowseDialogWithFilter<IInstallableUnit> {

    public BrowseLineupDialog(ITransDialogBrandingProvider brandingProvider, Shell parentShell,
            Set<IInstallableUnit> ius) {
        // The settings key "browseLineup" is fixed, so every instance of this dialog shares the
        // same stored filter settings.
        super(brandingProvider, parentShell, "Select Product Line-up",
                "Select the product line-up you want to deliver via your RCP package.", "Discovered Product Line-ups", ius, "browseLineup");
    }

    /**
     * The name is looked up for the default locale. For example, a unit with name "Suite" and id
     * "com.x.suite" gives "Suite - com.x.suite".
     */
    public String getTextLabel(IInstallableUnit iu) {

        String productName = IULicenseAndPropertyHelper.getIUProperty(iu,
                IInstallableUnit.PROP_NAME, Locale.getDefault());

        // A unit without a name property falls back to the id, so the label is never empty as long
        // as the id is set.
        if (productName != null) {
            return productName + " - " + iu.getId();
        }
        return iu.getId();

    }

    /**
     * This keeps the unit's id separate from its display label, which may carry the name in front.
     */
    public String getId(IInstallableUnit iu) {
        return iu.getId();
    }
}
