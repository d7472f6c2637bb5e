/*
 * Builds a static section of the system page: a titled group holding one centered image label,
 * with the title and image taken from the dashboard's configuration and image registry. Nothing in
 * it comes from the ServerRuntime model, so modelChanged has nothing to update.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleImmutableModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SDCSuccessArtSection extends
        ConsoleImmutableModelObjectSection<ServerRuntime> {

    private TransGroup group;


    public SDCSuccessArtSection(IAdminDashboard dashboard) {
        super(dashboard);
    }

    @Override
    protected Control doCreateControls(Composite parent) {
        ITransBrandingProvider branding = getDashboard().getBranding();
        IConfigurationContext config = getDashboard()
                .getContextProvider().getContext(IConfigurationContext.class);

        group = new TransGroup("sdcSuccessArtGroup", branding, parent);
        // Single-column grid passed through GridLayoutUtil's group-with-table adjustment, then
        // given a 10 pixel right margin and no vertical spacing between rows.
        GridLayout layout = GridLayoutUtil
                .toGroupWithTableLayout(new GridLayout(1, false));
        layout.marginRight = 10;
        layout.verticalSpacing = 0;
        group.setLayout(layout);
        // Fills horizontally across two columns of the parent grid with a preferred height of 240
        // pixels, and does not grab extra vertical space.
        GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true,
                false, 2, 1);
        layoutData.heightHint = 240;
        group.setLayoutData(layoutData);
        group.setText(config.get(SystemKeys.SDC_SUCCESS_ART_GROUP_TITLE));


        TransLabel label = new TransLabel(branding, group);
        Image image = getDashboard().getImages().get(
                SystemKeys.SDC_SUCCESS_ART_IMAGE);
        label.setImage(image);
        // Centers the image horizontally while filling its row vertically.
        GridData imageLayoutData = new GridData(GridData.CENTER,
                GridData.FILL, true, false);
        label.setLayoutData(imageLayoutData);

        return group;
    }


    @Override
    protected void modelChanged() {

    }

}
