/*
 * Builds the success-program settings section: a toggle showing whether the server runtime has the
 * program on, a send-now row, and a hyperlink that opens the details dialog. populate takes the
 * server runtime from the console root as the model, and modelChanged syncs the toggle and the
 * send-now button with hasSdcSuccess. Each listener first checks server connectivity. Turning the
 * toggle on hands off to SDCSuccessServices, turning it off schedules SDCSuccessStatusJob, and the
 * hyperlink schedules one reused SDCSuccessDetailsJob. doCreateControls must run before
 * modelChanged, which uses the fields it fills.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.modules.success.SDCSuccessDetailsDialog;
import com.privavik.pulse.tools.delivery.admin.modules.success.SDCSuccessServices;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleImmutableModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.policies.TransToggleWithDetails;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class SDCSuccessDetailsSection extends
        ConsoleImmutableModelObjectSection<ServerRuntime> {

    private TransGroup group;

    private TransToggleWithDetails sdcSuccessStatus;

    private SDCSuccessDetailsDialog detailsDialog;
    private Button sendNowButton;

    public SDCSuccessDetailsSection(IAdminDashboard dashboard) {
        super(dashboard);
    }

    @Override
    protected Control doCreateControls(Composite parent) {
        ITransBrandingProvider branding = getDashboard().getBranding();
        IConfigurationContext config = getDashboard()
                .getContextProvider().getContext(IConfigurationContext.class);

        group = new TransGroup("sdcSuccessDetailsGroup", branding, parent);
        // Two-column grid: the toggle and the hyperlink each span both columns, while the send-now
        // label and button share one row.
        GridLayout layout = GridLayoutUtil
                .toGroupWithTableLayout(new GridLayout(2, false));
        layout.marginRight = 10;
        layout.marginLeft = 10;
        layout.marginTop = 10;
        group.setLayout(layout);
        group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
                true, 1, 1));
        group.setText(config.get(SystemKeys.SDC_SUCCESS_DETAILS_TITLE));

        sdcSuccessStatus = new TransToggleWithDetails(
                "sdcSuccessStatus", getDashboard(), group,
                SystemKeys.SDC_SUCCESS_STATUS_IMAGE,
                SystemKeys.SDC_SUCCESS_STATUS_TITLE,
                SystemKeys.SDC_SUCCESS_STATUS_SUBTITLE);

        GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true,
                false);
        layoutData.horizontalSpan = 2;
        sdcSuccessStatus.setLayoutData(layoutData);
        sdcSuccessStatus.setBackgroundContributor(group);
        sdcSuccessStatus.addSelectionListener(new SDCSuccessStatusListener(
                sdcSuccessStatus));

        TransLabel sendNowLabel = new TransLabel(branding, group);
        sendNowLabel.setLayoutData(new GridData(SWT.LEFT,
                GridData.CENTER, true, false));
        sendNowLabel.setBackgroundContributor(group);
        sendNowLabel.setText(config.get(SystemKeys.SDC_SUCCESS_SEND_NOW_LABEL));
        sendNowButton = new Button(group, SWT.PUSH);
        GridData buttonLayout = new GridData(GridData.END, GridData.CENTER,
                true, false);
        sendNowButton.setLayoutData(buttonLayout);
        sendNowButton.setText(config
                .get(SystemKeys.SDC_SUCCESS_SEND_NOW_BUTTON));
        sendNowButton.addSelectionListener(new SendNowSelectionListener());

        TransHyperlink showMeLabel = new TransHyperlink(
                "sdc.success.details.show.me", branding, group);

        showMeLabel.setAlignment(SWT.RIGHT);
        showMeLabel.setText(config.get(SystemKeys.SDC_SUCCESS_SHOW_ME_SEND));
        showMeLabel.setBackgroundContributor(group);
        GridData layoutData2 = new GridData(SWT.RIGHT, SWT.TOP, true,
                false, 2, 1);
        showMeLabel.setLayoutData(layoutData2);

        // One dialog is created with the controls and shared by every run of the details job from
        // this section.
        detailsDialog = new SDCSuccessDetailsDialog(getDashboard()
                .getBranding(), showMeLabel.getShell(),
                SDCSuccessDetailsDialog.FROM_SETTINGS);
        showMeLabel.addSelectionListener(new ShowTooltipListener(showMeLabel,
                detailsDialog));

        return group;
    }

    @Override
    protected void modelChanged() {
        // Sending now is allowed only while the program is on, so the button follows the same flag
        // as the toggle.
        sdcSuccessStatus.setSelected(getModelObject().hasSdcSuccess());
        sendNowButton.setEnabled(getModelObject().hasSdcSuccess());
        group.redraw();
    }

    public void populate() {
        setModelObject(AdminConsoleRoot.getRoot().getServerRuntime());
    }

    private final class SDCSuccessStatusListener extends SelectionAdapter {

        private TransToggleWithDetails toggle;

        public SDCSuccessStatusListener(TransToggleWithDetails toggle) {
            this.toggle = toggle;
        }

        /**
         * When connectivity fails, the toggle is flipped back, undoing the click the user just
         * made.
         */
        public void widgetSelected(SelectionEvent e) {
            if (!getDashboard().validateServerConnectivity(toggle.getShell(),
                    "Change Success Program")) {
                toggle.setSelected(!toggle.getSelection());
                return;
            }

            // Switching on does not change the server here: the toggle is put back to off and
            // SDCSuccessServices.showSDCOnSuccess is called with the shell and dashboard.
            // Switching off schedules the status job with false and the participate URI from
            // configuration.
            if (toggle.getSelection()) {
                toggle.setSelected(false);
                SDCSuccessServices.showSDCOnSuccess(toggle.getShell(),
                        getDashboard());
            } else {
                new SDCSuccessStatusJob(toggle.getSelection(), getDashboard()
                        .getConfiguration().get(
                                SystemKeys.SDC_SUCCESS_PARTICIPATE_URI))
                        .schedule();
            }
        }
    }

    private final class SendNowSelectionListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            if (!getDashboard().validateServerConnectivity(
                    sendNowButton.getShell(), "Report Metrics")) {
                return;
            }
            // Uses the event's display and its active shell, and skips the call when the display
            // is missing or disposed.
            Display display = e.display;
            if (display != null && !display.isDisposed()) {
                SDCSuccessServices.showSendNowSDCSuccess(display
                        .getActiveShell(), getDashboard());
            }
        }
    }

    private final class ShowTooltipListener extends SelectionAdapter {
        /**
         * Created once per listener, so the stats and text cached in the job carry over between
         * clicks on the hyperlink.
         */
        private SDCSuccessDetailsJob sdcSuccessDetailsJob;

        private ShowTooltipListener(TransHyperlink showMeLabel,
                SDCSuccessDetailsDialog detailsDialog) {
            sdcSuccessDetailsJob = new SDCSuccessDetailsJob(showMeLabel,
                    detailsDialog);
        }

        public void widgetSelected(SelectionEvent e) {
            if (!getDashboard().validateServerConnectivity(
                    sendNowButton.getShell(), "Show Metrics")) {
                return;
            }
            sdcSuccessDetailsJob.schedule();
        }
    }
}
