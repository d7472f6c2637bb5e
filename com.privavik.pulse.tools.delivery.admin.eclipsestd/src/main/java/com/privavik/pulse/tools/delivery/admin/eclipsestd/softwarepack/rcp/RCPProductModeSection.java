/*
 * Shows a table for choosing how an RCP product is delivered, a description of the chosen method
 * and a stacked details area that holds one settings section per mode. The active mode is worked
 * out from the delivery package, and pending errors take priority over the stored mode, so a mode
 * with unfinished input stays shown. When the user picks a mode, ApplyModeChangeListener validates
 * that mode's section and stores the mode only if validation passes. It then clears the pending
 * errors and related values of the other modes and brings the chosen section to the top of the
 * stack. createDetailsStack must run before modelChanged or the listener, because both read
 * stackLayout, stackComposite and the section controls it creates.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableThumbTitleRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProduct;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProductMode;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Hands itself as the IModeProvider to the mode label provider and to all three mode sections, so
 * they share this section's delivery package and active-mode logic.
 */
public class RCPProductModeSection extends ConsoleVersionedModelObjectSection<DeliveryPackage> implements IModeProvider {

	private TransGroup group;
	private TransTableViewer modeViewer;
	private TransLabel description;
	/**
	 * The stack fields and the section/control pairs below stay null until createDetailsStack is
	 * called.
	 */
	private TransComposite stackComposite;
	private StackLayout stackLayout;
	private RCPProductModeLineupSection lineupSection;
	private Control lineupControl;
	private RCPProductModePackageSection packageSection;
	private Control packageControl;
	private RCPProductModeProductSection productSection;
	private Control productControl;

	public RCPProductModeSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		group = new TransGroup("rcpmodegroup", getDashboard().getBranding(),
				parent);
		GridData groupGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		group.setLayoutData(groupGD);
		GridLayout gl = GridLayoutUtil.toGroupLayout(new GridLayout(1, false));
		gl.horizontalSpacing = 4;
		gl.verticalSpacing = 8;
		group.setLayout(gl);
		group.setText("RCP Product Mode");
		group.addAction(new DeliveryHelpAction(getDashboard(),
				AdminHelpLink.rcp_delivery_method));

		TransLabel lbl = new TransLabel(getDashboard().getBranding(), group);
		lbl.setBackgroundContributor(group);
		lbl.setText("Choose Method of RCP Delivery\n");
		GridData gd = new GridData(SWT.FILL, SWT.TOP, false, false);
		gd.widthHint = 320;
		lbl.setLayoutData(gd);
		getDashboard().getToolkit().makeBold(lbl);

		lbl = new TransLabel(getDashboard().getBranding(), group);
		lbl.setBackgroundContributor(group);
		lbl.setText("Select the method by which your Eclipse product will be "
				+ "assembled for delivery. Choose to deliver the RCP "
				+ "by package and product ID or by a full p2 lineup.");
		gd = new GridData(SWT.FILL, SWT.TOP, false, false);
		gd.widthHint = 320;
		lbl.setLayoutData(gd);

		TransComposite viewerContainer = new TransComposite(
				"rcpmodviewercomposite", getDashboard().getBranding(), group);
		viewerContainer.setLayout(GridLayoutUtil.toGroupLayout(new GridLayout(
				1, false)));
		gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		gd.heightHint = 130;
		viewerContainer.setBackgroundContributor(group);
		viewerContainer.setLayoutData(gd);

		TransTableThumbTitleRenderer isr = new TransTableThumbTitleRenderer(54,
				75, 1024);
		modeViewer = new TransTableViewer("rcpmodeviewer",
				getDashboard().getBranding(), isr, viewerContainer);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		modeViewer.getControl().setLayoutData(gridData);
		modeViewer.getTable().setBackgroundContributor(group);
		modeViewer.setContentProvider(new ArrayContentProvider());
		modeViewer.setLabelProvider(new RCPProductModeLabelProvider(
				getDashboard(), this));
		// Picking a row in the table runs ApplyModeChangeListener against the delivery package.
		addApplyingSelectionListener(modeViewer, new ApplyModeChangeListener());
		// The table offers only PACKAGE and LINEUP. PRODUCT can still become active through the
		// stored mode or a pending product error, and the switches below handle it.
		modeViewer.setInput(new DeliveryPackageRCPProductMode[] {
				DeliveryPackageRCPProductMode.PACKAGE,
				DeliveryPackageRCPProductMode.LINEUP });

		description = new TransLabel(getDashboard().getBranding(), group);
		description.setBackgroundContributor(group);
		// Two blank lines hold room for a two-line description until modelChanged sets the real
		// text.
		description.setText(" \n ");
		gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		description.setLayoutData(gd);

		return group;
	}

	@Override
	protected void modelUpdated(ModelObject... objects) {
		// Refreshes once even when several matching objects arrive in one update.
		for (Object object : objects) {
			if (object instanceof DeliveryPackageRCPProduct
					|| object instanceof DeliveryPackage) {
				modelChanged();
				break;
			}
		}
	}

	@Override
	protected void modelChanged() {
		// The refresh comes first so the label provider redraws rows before the active mode is
		// selected again. Setting the selection here keeps the table in line with the derived
		// mode, not with the user's last click.
		modeViewer.refresh(true);
		DeliveryPackageRCPProductMode mode = getActiveMode(getModelObject());
		modeViewer.setSelection(new StructuredSelection(mode));
		description.setText(getDescription(mode));
		Control newControl = null;
		switch (mode) {
		case PACKAGE:
			newControl = packageControl;
			break;
		case PRODUCT:
			newControl = productControl;
			break;
		case LINEUP:
			newControl = lineupControl;
			break;
		}
		// Lays out again only when the visible section actually changes, which avoids needless
		// relayouts on every model update.
		if (stackLayout.topControl != newControl) {
			stackLayout.topControl = newControl;
			stackComposite.layout(true);
		}
	}

	protected String getDescription(DeliveryPackageRCPProductMode mode) {
		switch (mode) {
		case PACKAGE:
			return "You have selected to deliver your RCP using a standard Eclipse "
					+ "package leveraging associated software and executables.";
		case PRODUCT:
			return "You have selected to deliver your RCP using your own .product file "
					+ "letting SDC automatically build executables and configure "
					+ "settings.";
		case LINEUP:
			return "You have selected to deliver your RCP using a line-up based "
					+ "installable unit produced by the p2 Product Publisher.";
		}
		// Reached only for a mode value that none of the cases above cover.
		return "";
	}

	@Override
	public DeliveryPackageRCPProductMode getActiveMode(DeliveryPackage dp) {
		if (dp == null || !dp.isRCPProductEnabled()) {
			return DeliveryPackageRCPProductMode.PACKAGE;
		}
		Map<?, ?> errors = dp.getDecorator(PendingErrors.class, dp)
				.getErrors();
		if (errors.containsKey("eclipse.custom.lineup.missing")) {
			return DeliveryPackageRCPProductMode.LINEUP;
		}
		if (errors.containsKey("eclipse.application.id.missing")
				|| errors.containsKey("eclipse.product.id.missing")
				|| errors.containsKey("eclipse.std.package.missing")) {
			return DeliveryPackageRCPProductMode.PACKAGE;
		}
		if (errors.containsKey("eclipse.custom.product.missing")) {
			return DeliveryPackageRCPProductMode.PRODUCT;
		}
		return dp.getRCPProduct().getProductMode();
	}

	/**
	 * The stack fills both directions and spans two columns of the parent grid. Each mode section
	 * is registered with the tab and parented on the stack, and the package section starts on top.
	 */
	public void createDetailsStack(ModelObjectSectionContainer tab,
			TransComposite parent) {
		stackComposite = new TransComposite("modedetails",
				getDashboard().getBranding(), parent);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		stackComposite.setLayoutData(gd);
		stackLayout = new StackLayout();
		// Zero margins let each section use the full area of the stack.
		stackLayout.marginHeight = stackLayout.marginWidth = 0;
		stackComposite.setLayout(stackLayout);
		// add package settings
		packageSection = new RCPProductModePackageSection(this, getDashboard());
		packageControl = tab.addTabSection(packageSection, stackComposite);
		stackLayout.topControl = packageControl;
		// add product settings
		productSection = new RCPProductModeProductSection(this, getDashboard());
		productControl = tab.addTabSection(productSection, stackComposite);
		// add lineup settings
		lineupSection = new RCPProductModeLineupSection(this, getDashboard());
		lineupControl = tab.addTabSection(lineupSection, stackComposite);
	}

	@Override
	public DeliveryPackage getDeliveryPackage() {
		return getModelObject();
	}

	/**
	 * Runs when the user selects a mode in the table. It returns null when the selection already
	 * equals the active mode, so nothing is applied. Otherwise it returns the package as changed.
	 * If the chosen section fails validation, the stored mode is left as it was, but the details
	 * stack still switches to that section.
	 */
	public class ApplyModeChangeListener implements
			IApplyModelChanges<DeliveryPackage> {

		@Override
		public ModelObject[] apply(DeliveryPackage dp) {
			DeliveryPackageRCPProduct rcpProd = dp.getRCPProduct();
			PendingErrors errors = getModelObject()
					.getDecorator(PendingErrors.class, dp);
			// Reads the first selected element, so this assumes the table has a selection when the
			// listener fires.
			DeliveryPackageRCPProductMode selected = (DeliveryPackageRCPProductMode) ((IStructuredSelection) modeViewer
					.getSelection()).getFirstElement();
			DeliveryPackageRCPProductMode previous = getActiveMode(dp);
			if (selected == previous) {
				return null;
			}
			Control newControl = null;
			switch (selected) {
			case PACKAGE:
				// Each section reloads from the model before validating, so validation sees the
				// package's current values rather than stale widget contents.
				packageSection.updateFromModel();
				if (packageSection.validateApplicationId()
						&& packageSection.validateEclipsePackage()
						&& packageSection.validateProductId()) {
					rcpProd.setProductMode(DeliveryPackageRCPProductMode.PACKAGE);
				}
				// The other two modes' pending errors are dropped, so getActiveMode no longer lets
				// them override the newly chosen mode.
				clearCustomLineupErrors(rcpProd, errors);
				clearProductErrors(dp, rcpProd, errors);
				newControl = packageControl;
				break;
			case PRODUCT:
				productSection.updateFromModel();
				if (productSection.validateProductDefinition()) {
					rcpProd.setProductMode(DeliveryPackageRCPProductMode.PRODUCT);
				}
				clearPackageErrors(rcpProd, errors);
				clearCustomLineupErrors(rcpProd, errors);
				newControl = productControl;
				break;
			case LINEUP:
				lineupSection.updateFromModel();
				if (lineupSection.validateCustomLineup()) {
					rcpProd.setProductMode(DeliveryPackageRCPProductMode.LINEUP);
				}
				clearPackageErrors(rcpProd, errors);
				clearProductErrors(dp, rcpProd, errors);
				newControl = lineupControl;
				break;
			}
			if (stackLayout.topControl != newControl) {
				stackLayout.topControl = newControl;
				stackComposite.layout(true);
			}
			// Redraws the rows so the labels reflect the updated mode and errors.
			modeViewer.refresh(true);
			return new ModelObject[] { dp };
		}

		// clearing the pending errors of the modes not selected

		protected void clearCustomLineupErrors(DeliveryPackageRCPProduct prod,
				PendingErrors errors) {
			// Map.remove returns non-null only if the error was pending. The lineup ID is reset
			// only in that case, so a complete lineup setting with no pending error is kept.
			if (errors.getErrors().remove(
					"eclipse.custom.lineup.missing") != null) {
				prod.setCustomP2LineupIUID(null);
			}
		}

		protected void clearProductErrors(DeliveryPackage dp,
				DeliveryPackageRCPProduct prod, PendingErrors errors) {
			if (errors.getErrors().remove(
					"eclipse.custom.product.missing") != null) {
				// Cast to IVersionedContentProvider; the package's content provider must implement
				// it.
				IVersionedContentProvider versionedContentProvider = (IVersionedContentProvider) dp
						.getContentProvider();
				// Deletes each plain file directly inside the local "productdef" folder and leaves
				// any subfolders alone. Then it resets the product definition, but only when a
				// custom-product error was pending.
				File root = versionedContentProvider.getFileFor("productdef");
				if (root != null && root.isDirectory()) {
					for (File file : root.listFiles()) {
						if (file.isFile()) {
							DataService.getInstance().removeLocalFile(
									dp.getRoot(),
									new Path("productdef/" + file.getName()));
						}
					}
				}
				prod.setProductDefinition(null);
			}
		}

		protected void clearPackageErrors(DeliveryPackageRCPProduct prod,
				PendingErrors errors) {
			if (errors
					.getErrors()
					.remove("eclipse.application.id.missing") != null) {
				prod.setApplicationID(null);
			}
			if (errors.getErrors().remove(
					"eclipse.product.id.missing") != null) {
				prod.setProductID(null);
			}
			// This error is dropped without resetting any stored value, unlike the application and
			// product ID errors above.
			errors.getErrors().remove(
					"eclipse.std.package.missing");
		}
	}	
}
