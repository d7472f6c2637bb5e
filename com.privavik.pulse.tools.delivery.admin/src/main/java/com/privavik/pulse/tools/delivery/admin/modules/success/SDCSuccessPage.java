/*
 * Builds the closing wizard page: a branded welcome image, a "do not show again" checkbox and a
 * link that opens a details dialog. createContents nests the body inside two branded composites.
 * createBodyContents loads the image from configuration, ties the checkbox to a
 * configuration-scope preference, and creates the details dialog that the link's background job
 * shows. The dialog field is set only once contents exist, and goForward closes it before
 * reporting the next step. Going back is refused, while cancel is allowed and labelled from
 * configuration.
 */
package com.privavik.pulse.tools.delivery.admin.modules.success;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.installer.container.ui.base.BaseContentPage;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.contexts.ISDCSuccessContext;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.logging.Level;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class SDCSuccessPage extends BaseContentPage {

	/**
	 * Checkbox whose selection mirrors the stored preference; NoShowSelectionListener writes it
	 * back on each toggle.
	 */
	private TransCheckbox noShow;
	/**
	 * Null until createBodyContents runs, which is why goForward checks it before closing.
	 */
	private SDCSuccessDetailsDialog detailsDialog;
	private IAdminDashboard dashboard;

	public SDCSuccessPage(IAdminDashboard dashboard) {
		this.dashboard = dashboard;
	}

	/**
	 * Refused here, so the container cannot leave this page backwards, although goBackward still
	 * returns a back result if it is called.
	 */
	public boolean canGoBack() {
		return false;
	}

	public boolean isComplete() {
		return true;
	}

	public boolean canCancel() {
		return true;
	}

	/**
	 * The cancel button text is read from configuration under the no-thanks key rather than being
	 * a fixed label.
	 */
	public String getCancelText() {
		IConfigurationContext context = getContextProvider().getContext(
				IConfigurationContext.class);
		return context.get(SDCSuccessKeys.SDC_SUCCESS_NO_THANKS_BUTTON);
	}

	public String getForwardText() {
		return "Join";
	}

	/**
	 * Closes the details dialog first, in case the link left it open.
	 */
	public SequenceResult goForward() {
		if (detailsDialog != null) {
			detailsDialog.close();
		}

		return SequenceResult.createNext();
	}

	public Control createContents(Composite parent) {
		IShellBrandingContext branding = getContextProvider().getContext(
				IShellBrandingContext.class);

		Composite container = new TransComposite("page", branding, parent); //$NON-NLS-1$
		container.setLayout(createBasicLayout());

		Composite bodyContainer = new TransComposite("contents", branding,
				container);
		GridLayout layout = createBasicLayout();
		// Horizontal margins are zeroed so the body lines up with the edges of the outer page
		// container.
		layout.marginRight = 0;
		layout.marginLeft = 0;
		bodyContainer.setLayout(layout);
		createBodyContents(bodyContainer);
		// The body fills and takes extra space in both directions within the single-column page
		// layout.
		bodyContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		return container;
	}

	private void createBodyContents(Composite parent) {
		IShellBrandingContext branding = getContextProvider().getContext(
				IShellBrandingContext.class);
		IConfigurationContext configuration = getContextProvider().getContext(
				IConfigurationContext.class);

		// The stream comes from the configuration context under the welcome image key; it is read
		// into an SWT Image and then closed.
		NamedInputStream imageStream = getContextProvider().getContext(
				IConfigurationContext.class).get(
				SDCSuccessKeys.SDC_SUCCESS_WELCOME_IMAGE);

		@SuppressWarnings("resource")
		final Image image;
		// The finally block closes the stream whether or not the Image constructor succeeds. A
		// failed close is only logged as a warning, while a failure to build the image propagates
		// to the caller.
		try {
			image = new Image(Display.getDefault(), imageStream);
		} finally {
			try {
				imageStream.close();
			} catch (Exception ex) {
				DeliveryLog.io().log(Level.WARNING,
						"Could not close welcome image stream", ex);
			}
		}
		Composite container = new TransComposite("sdc.success.contents",
				branding, parent);
		// The Image is an operating system resource that the label does not own, so it is disposed
		// together with this container; without the listener it would outlive the page.
		container.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				image.dispose();
			}
		});

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = getVerticalSpacing();

		container.setLayout(layout);
		GridData data = new GridData(GridData.FILL, GridData.FILL, true, true);
		data.widthHint = 492 + 0;

		container.setLayoutData(data);

		TransLabel imageLabel = new TransLabel(branding, container);
		imageLabel.setImage(image);
		imageLabel.setLayoutData(new GridData(GridData.CENTER,
				GridData.CENTER, false, false));

		Composite detailsContainer = new TransComposite(
				"success.composite.details", branding, container);

		GridLayout detailsLayout = new GridLayout(2, false);
		detailsLayout.marginRight = 0;
		// A negative left margin pulls the checkbox slightly past the container's left edge.
		detailsLayout.marginLeft = -5;

		detailsContainer.setLayout(detailsLayout);
		data = new GridData(GridData.FILL, GridData.FILL, true, true);
		data.widthHint = 482 + 10;

		detailsContainer.setLayoutData(data);

		noShow = new TransCheckbox("sdc.success.no.show", branding, detailsContainer);
		noShow.setText(configuration
				.get(SDCSuccessKeys.SDC_SUCCESS_NO_SHOW));
		GridData noShowGridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		noShow.setLayoutData(noShowGridData);
		noShow.addSelectionListener(new NoShowSelectionListener(noShow));

		// Reads the same node and key that NoShowSelectionListener writes, defaulting to unchecked
		// when nothing has been saved yet.
		boolean initialShowed = new ConfigurationScope().getNode(
				"com.privavik.pulse.tools.delivery.admin").getBoolean(
				"sdc.success.no.show", false);
		noShow.setSelection(initialShowed);

		TransHyperlink showMeHyperLink = new TransHyperlink("sdc.success.show.me", branding,
				detailsContainer);
		showMeHyperLink.setText(configuration
				.get(SDCSuccessKeys.SDC_SUCCESS_SHOW_ME_SEND));
		showMeHyperLink.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
				true, false));

		// One dialog is created for each page build, parented to the link's shell. It is shared by
		// the link's job and by goForward.
		detailsDialog = new SDCSuccessDetailsDialog(dashboard.getBranding(), showMeHyperLink
				.getShell(), SDCSuccessDetailsDialog.FROM_WIZARD);
		showMeHyperLink.addSelectionListener(new ShowTooltipListener(showMeHyperLink,
				detailsDialog, getContextProvider().getContext(ISDCSuccessContext.class)));
	}

	/**
	 * Single column with no margins and vertical spacing taken from the branding title indent, the
	 * same settings createBodyContents applies by hand.
	 */
	private GridLayout createBasicLayout() {
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = getVerticalSpacing();
		return layout;
	}

	private int getVerticalSpacing() {
		IShellBrandingContext branding = getContextProvider().getContext(
				IShellBrandingContext.class);
		return branding.getTitleIndent();
	}

	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	/**
	 * Persists the checkbox state each time the user toggles it.
	 */
	private static final class NoShowSelectionListener implements
			SelectionListener {

		private TransCheckbox noShow;

		public NoShowSelectionListener(TransCheckbox noShow) {
			this.noShow = noShow;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			IEclipsePreferences node = new ConfigurationScope()
					.getNode("com.privavik.pulse.tools.delivery.admin");

			node.putBoolean("sdc.success.no.show", noShow.getSelection());

			try {
				// flush writes the node to the configuration area so the choice survives restarts.
				// A failure is logged as severe and the page carries on with the in-memory value.
				node.flush();
			} catch (Exception ex) {
				DeliveryLog.io().log(Level.SEVERE,
						"Could not persiste not show sdc success", ex);
			}

		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

	}

	/**
	 * Creates one SDCSuccessDetailsJob up front and schedules that same instance on every click,
	 * so the dialog is opened from the job rather than from the click handler.
	 */
	private static final class ShowTooltipListener implements SelectionListener {

		private SDCSuccessDetailsJob sdcSuccessDetailsJob;

		private ShowTooltipListener(TransHyperlink parent,
				SDCSuccessDetailsDialog sdcSuccessDetailsDialog, ISDCSuccessContext context) {
			sdcSuccessDetailsJob = new SDCSuccessDetailsJob(parent,
					sdcSuccessDetailsDialog, context);
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			sdcSuccessDetailsJob.schedule();
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

	}

}
