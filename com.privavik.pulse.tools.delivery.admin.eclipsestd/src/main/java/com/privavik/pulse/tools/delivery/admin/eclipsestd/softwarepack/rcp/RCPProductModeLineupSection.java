/*
 * Edits the custom p2 product line-up used when an RCP package is delivered in LINEUP mode.
 * doCreateControls builds a group with an image, a title, a description, an IU id text field and a
 * Browse link. Edits to the field go through ApplyEclipseCustomLineupChange, which validates the
 * text; if the text is not empty, it switches the product to LINEUP and stores the id. Validation
 * keeps the missing line-up key in the package's PendingErrors decorator in step with the field
 * and its decoration. Model changes refill the field only while the parent reports LINEUP as
 * active.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransProgressDialog;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProduct;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProductMode;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.installer.module.ui.result.BrowserServices;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;

import java.net.URL;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class RCPProductModeLineupSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> {

	/**
	 * Help page opened by the Learn More button when discovery finds nothing; if opening fails,
	 * the problem is only logged as a warning.
	 */
	private static final String PRODUCT_PUBLISHER_HELP_URL = "http://help.eclipse.org/juno/index.jsp?topic=/org.eclipse.pde.doc.user/guide/tools/export_wizards/export_product.htm";

	/**
	 * Key under which the missing line-up error is kept in the package's PendingErrors decorator.
	 */
	public static final String ECLIPSE_CUSTOM_LINEUP_MISSING = "eclipse.custom.lineup.missing";


	/**
	 * Error keys this section reports, passed with the group to setGroupError after each
	 * validation.
	 */
	private static final String[] sectionErrors = new String[] { ECLIPSE_CUSTOM_LINEUP_MISSING };

	TransGroup group;
	private GridData groupGridData;

	
	TransText customLineUpText;
	private TransHyperlink customLineupBrowse;
	private ControlDecoration customLineupError;
	/**
	 * True only while updateFromModel writes model values into the field, and reported through
	 * isRefreshing.
	 */
	private boolean refreshing    ;
	/**
	 * Asked which RCP mode is active, so this section reacts to model changes only while LINEUP is
	 * active.
	 */
	private RCPProductModeSection parentSection;

	public RCPProductModeLineupSection(RCPProductModeSection parentSection, IAdminDashboard dashboard) {
		super(dashboard);
		this.parentSection = parentSection;
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		this.group = new TransGroup("lineupconfiggroup", getDashboard().getBranding(), parent);
		// Spans two columns of the parent grid and grows in both directions.
		groupGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		group.setLayoutData(groupGridData);
		// Four columns: the mode image sits in the first, and the title, the description and the
		// label, text and Browse row use the other three.
		GridLayout groupLayout = new GridLayout(4, false);
		groupLayout = GridLayoutUtil.toGroupLayout(groupLayout);
		groupLayout.horizontalSpacing = 4;
		groupLayout.verticalSpacing = 0;
		group.setLayout(groupLayout);
		group.setText("RCP Delivered via Eclipse Product Line-up");
		
		group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.rcp_delivery_options));
		final TransLabel usageImage = new TransLabel(getDashboard().getBranding(), group);
		usageImage.setBackgroundContributor(group);
		usageImage.setImage(getDashboard().getImages().get(PackageDetailsKeys.RCP_MODE_LINEUP));
		// The image spans one column and seven rows, which keeps all the text rows to its right.
		GridData gridData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 7);
		usageImage.setLayoutData(gridData);

		final TransLabel titleLabel = new TransLabel(getDashboard().getBranding(), group);
		titleLabel.setText("Choose Custom Product Line-up Installable Unit");
		titleLabel.setBackgroundContributor(group);
		gridData = new GridData(SWT.FILL, SWT.TOP, false, false, 3, 1);
		// Gives a preferred width of 400 pixels instead of letting the length of the label's text
		// set it.
		gridData.widthHint = 400;

		titleLabel.setLayoutData(gridData);
		getDashboard().getToolkit().makeBold(titleLabel);

		TransLabel pDesc = new TransLabel(getDashboard().getBranding(), group);
		pDesc.setText("Configure the Eclipse product line-up previously produced by the Eclipse Product Export wizard. If the library containing the product line-up was already added on the Software tab, use the Browse... action to find the product automatically.");
		pDesc.setBackgroundContributor(group);
		gridData = new GridData(SWT.FILL, SWT.TOP, false, false, 3, 1);
		gridData.widthHint = 400;

		gridData.verticalIndent = 6;
		pDesc.setLayoutData(gridData);

		TransLabel label = new TransLabel(getDashboard().getBranding(), group);
		label.setText("Eclipse line-up IU:");
		label.setBackgroundContributor(group);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = 8;
		label.setLayoutData(gridData);

		customLineUpText = new TransText("customlineup", getDashboard().getBranding(), group, SWT.BORDER|SWT.SINGLE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.verticalIndent = 8;
		gridData.horizontalIndent = 5;

		customLineUpText.setLayoutData(gridData);
		// Each edit is handed to ApplyEclipseCustomLineupChange, which validates the text and
		// writes the id to the model.
		addApplyingModifyListener(customLineUpText, new ApplyEclipseCustomLineupChange() );
		customLineupError = new ControlDecoration(customLineUpText, SWT.TOP
				| SWT.LEFT);
		customLineUpText.setMessage("Your custom p2 line-up");

		customLineupBrowse = new TransHyperlink("browseproduct", getDashboard().getBranding(), group);
		customLineupBrowse.setBackgroundContributor(group);
		customLineupBrowse.setText("Browse...");
		gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gridData.verticalIndent = 8;
		customLineupBrowse.setLayoutData(gridData);

		customLineupBrowse
				.addSelectionListener(new BrowseLineupSelectionListener());

		return group;
	}

	/**
	 * Checks only for an empty field, so whitespace such as a single space counts as a value. On
	 * empty it records the error key, shows the decoration and returns false; otherwise it removes
	 * the key and hides the decoration. In both cases the group's error state is updated from the
	 * same key list.
	 */
	protected boolean validateCustomLineup() {
		PendingErrors intent = getModelObject().getDecorator(
				PendingErrors.class, getModelObject());
		if (customLineUpText.getText().length() == 0) {
			intent.addError(ECLIPSE_CUSTOM_LINEUP_MISSING, "Must provide a custom p2 line-up");
			showErrorDecorator(customLineupError, "Must provide a custom p2 line-up");
			setGroupError(intent, group, sectionErrors);
			return false;
		} else {
			intent.removeError(ECLIPSE_CUSTOM_LINEUP_MISSING);
			customLineupError.hide();
			setGroupError(intent, group, sectionErrors);
			return true;
		}
	}

	/**
	 * Refreshes at most once per notification: the loop stops at the first DeliveryPackage, so two
	 * affected packages still lead to a single modelChanged call.
	 */
	@Override
	protected void modelUpdated(ModelObject... affectedObjects) {
		for (ModelObject mo : affectedObjects) {
			if (mo instanceof DeliveryPackage) {
				modelChanged();
				break;
			}
		}
	}

	@Override
	protected void modelChanged() {
		// Without an RCP product there is nothing to show or validate.
		DeliveryPackageRCPProduct rcp = getModelObject().getRCPProduct();
		if (rcp == null) {
			return;
		}
		if (parentSection.getActiveMode(getModelObject()) != DeliveryPackageRCPProductMode.LINEUP){
			// we are not the active  mode, ignore this
			return;
		}
		// The field is filled first and then validated, so validation checks the value just
		// loaded.
		updateValues(rcp);
		validate();
	}

	@Override
	public void updateFromModel() {
		// Prevent any updates coming off the model in the UI
		refreshing = true;
		// The flag is cleared in finally, so an exception from updateValues cannot leave
		// isRefreshing stuck at true.
		try {
			updateValues(getModelObject().getRCPProduct());
		} finally {
			refreshing = false;
		}
	}
	
	@Override
	protected boolean isRefreshing() {
		if ( refreshing ){
			return true;
		}
		return super.isRefreshing();
	}

	/**
	 * Shows the stored IU id only when the product has a custom line-up and no missing line-up
	 * error is pending; otherwise it clears the field. For example, after the user empties the
	 * field and the error is recorded, a refresh keeps the field empty instead of bringing back
	 * the earlier id.
	 */
	protected void updateValues(DeliveryPackageRCPProduct rcp) {
		PendingErrors errors = getModelObject()
				.getDecorator(PendingErrors.class, getModelObject());

		boolean errorFound = errors.getErrors().containsKey(ECLIPSE_CUSTOM_LINEUP_MISSING);

		if (rcp.hasCustomP2Lineup() && !errorFound) {
			customLineUpText.setText(rcp.getCustomP2LineupIUID());
		} else {
			customLineUpText.setText("");
		}
	}

	private void validate() {
		validateCustomLineup();
	}

	private final class BrowseLineupSelectionListener implements
			SelectionListener {
		public void widgetSelected(SelectionEvent e) {

			// Discovery runs in a progress dialog whose Skip button hides it. The runnable gets
			// the package, a task name built from the package title, and the group's shell.
			ITransProgressMonitor monitor = getDashboard().getProgressProvider()
					.newProgressMonitor();
			DiscoverLineUpIUsRunnable runnable = new DiscoverLineUpIUsRunnable(
					getModelObject(), "Discovering product line-ups on configured software for package "
							+ getModelObject()
									.getBranding().getTitle(), group.getShell());
			TransProgressDialog progressDialog = new TransProgressDialog(group
					.getShell(), "Discovering Product Line-ups",
					"Skip to hide progress. You can return later.", "Skip",
					new IProgressMonitor[] { monitor });
			try {
				// Any failure during discovery is logged and ends the action, and a cancelled
				// dialog also ends it with no message.
				progressDialog.run(true, true, runnable);
			} catch (Exception ex) {
				DeliveryLog.io().log(Level.SEVERE,
						"Unable to discover product line-ups", ex);
				return;
			}
			if (progressDialog.isCanceled()) {
				return;
			}

			IQueryResult lineupResult = runnable.getLineUpIus();
			// A null result and an empty result both mean nothing was found, and both lead to the
			// warning dialog.
			if (lineupResult == null || lineupResult.isEmpty()) {

				// The buttons are Learn More at index 0 and Continue at index 1, the default, and
				// only index 0 opens the help page.
				TransMessageDialog d = new TransMessageDialog(
						new TransDialogBrandingProvider(getDashboard()),
						customLineUpText.getShell(),
						"No Product Line-up Found",
						"Unable able to find any product line-ups on the package extra software. Did you add your software on the Software tab that contains your product lineup created by the Eclipse Product Export?",
						MessageDialog.WARNING, new String[] { "Learn More",
								"Continue" }, 1);
				int response = d.open();
				if (response == 0) {
					try {
						BrowserServices.openURL(new URL(PRODUCT_PUBLISHER_HELP_URL));
					} catch (Exception eee) {
						DeliveryLog
								.io()
								.log(Level.WARNING,
										"Unable to open " + PRODUCT_PUBLISHER_HELP_URL);
					}
				}
			} else {
				// display them in a dialog
				BrowseLineupDialog browseRecommendations = new BrowseLineupDialog(
						new TransDialogBrandingProvider(getDashboard()),
						customLineUpText.getShell(), lineupResult.toSet());
				if (browseRecommendations.open() == Window.OK) {
					IInstallableUnit selectedIU = browseRecommendations
							.getSelectedObject();
					// Only the field is set here; this listener makes no model change itself.
					customLineUpText.setText(selectedIU.getId());
				}
			}
		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}
	
	
	/**
	 * When the field holds text, sets the product mode to LINEUP, stores the text as the IU id and
	 * returns the passed object as the changed one. When the field is empty, returns null and
	 * leaves the model as it is. The RCP product is read from this section's package, not from the
	 * argument.
	 */
	public class ApplyEclipseCustomLineupChange implements IApplyModelChanges<VersionedModelObject> {
		@Override
		public ModelObject[] apply(VersionedModelObject modelObject) {
			if ( validateCustomLineup()){
				getModelObject().getRCPProduct().setProductMode(DeliveryPackageRCPProductMode.LINEUP);
				getModelObject().getRCPProduct().setCustomP2LineupIUID(customLineUpText.getText());
				return new ModelObject[]{modelObject};
			}
			return null;
		}
	}
	
	
	
}
