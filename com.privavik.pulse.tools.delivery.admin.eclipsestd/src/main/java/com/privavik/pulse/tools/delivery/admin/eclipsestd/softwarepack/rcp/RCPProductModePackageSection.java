/*
 * Edits the package-mode settings of an RCP product on a DeliveryPackage. It offers an Eclipse
 * base version and package picked from the "eclipse-discovery" software pack, plus product ID,
 * application ID and splash plug-in fields, each with a browse link backed by discovery. Edits go
 * through IApplyModelChanges handlers, which validate first and write to the model only on
 * success. Failures are recorded as keyed entries in the model's PendingErrors decorator and shown
 * both as control decorations and as the group's error. Model refreshes flow through modelUpdated,
 * modelChanged, updateValues, updateEclipseVersions and updateComponents. The section also
 * registers with DeliveryDataService for inbound pack changes while its controls exist.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransProgressDialog;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProduct;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProductMode;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoveredApplication;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoveredProduct;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoveredSplashBundle;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.CommitError;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.RcpPackageDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackVersionsContentProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class RCPProductModePackageSection extends ConsoleVersionedModelObjectSection<DeliveryPackage> implements
		IInboundModelObjectsListener {

	/**
	 * Keys under which this section's validation failures are stored in the PendingErrors
	 * decorator; the same key is added on failure and removed on success.
	 */
	public static final String ECLIPSE_PRODUCT_ID_MISSING = "eclipse.product.id.missing";
	public static final String ECLIPSE_APPLICATION_ID_MISSING = "eclipse.application.id.missing";
	public static final String ECLIPSE_STD_PACKAGE_MISSING = "eclipse.std.package.missing";

	/**
	 * Holds every control of the section and shows the combined error message computed by
	 * setGroupError.
	 */
	TransGroup group;
	private GridData groupGridData;

	private TransText productIdText;
	private TransText applicationIdText;
	private TransText splashText;
	private ComboViewer eclipseBaseVersions;
	private ComboViewer eclipseBaseComponents;
	private ControlDecoration eclipseBaseComponentsError;
	private ControlDecoration productIdError;
	private ControlDecoration applicationIdError;
	/**
	 * Consulted in modelChanged so that model refreshes only touch these controls while PACKAGE is
	 * the active product mode.
	 */
	private RCPProductModeSection parentSection;
	/**
	 * True only while updateFromModel runs, so isRefreshing reports the programmatic text and
	 * selection updates as a refresh.
	 */
	private boolean refreshing;

	/**
	 * The subset of PendingErrors keys that belongs to this section; every setGroupError call
	 * passes it so the group header reflects only these three errors.
	 */
	private static final String[] sectionErrors = { ECLIPSE_STD_PACKAGE_MISSING, ECLIPSE_PRODUCT_ID_MISSING, ECLIPSE_APPLICATION_ID_MISSING };

	public RCPProductModePackageSection(RCPProductModeSection parentSection, IAdminDashboard dashboard) {
		super(dashboard);

		this.parentSection = parentSection;
	}

	/**
	 * Builds a four-column grid. The image in the first column spans seven rows, the two headings
	 * span the other three columns, and each later row is a label, a field and a browse link.
	 * Creation order therefore decides cell placement, which is why addEclipseBaseControls is
	 * called right after the platform label. Ends by registering this section as an inbound
	 * listener for as long as the group lives.
	 */
	@Override
	protected Control doCreateControls(Composite parent) {
		group = new TransGroup("packageconfiggroup", getDashboard().getBranding(), parent);
		groupGridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		groupGridData.horizontalSpan = 2;
		group.setLayoutData(groupGridData);
		GridLayout layout = GridLayoutUtil.toGroupLayout(new GridLayout(4, false));
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 0;
		group.setLayout(layout);
		group.setText("RCP Delivered on top an Eclipse Package");
		group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.rcp_delivery_options));

		TransLabel imageLabel = new TransLabel(getDashboard().getBranding(), group);
		imageLabel.setBackgroundContributor(group);
		imageLabel.setImage(getDashboard().getImages().get(PackageDetailsKeys.RCP_MODE_PACKAGE));
		imageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 7));

		TransLabel label = new TransLabel(getDashboard().getBranding(), group);
		label.setText("Choose Eclipse Package and Product IDs");
		label.setBackgroundContributor(group);
		GridData labelGridData = new GridData(GridData.FILL, SWT.TOP, false, false, 3, 1);
		labelGridData.widthHint = 400;
		label.setLayoutData(labelGridData);
		getDashboard().getToolkit().makeBold(label);

		label = new TransLabel(getDashboard().getBranding(), group);
		label.setText("Configure the Eclipse product and application IDs for your software.");
		label.setBackgroundContributor(group);
		labelGridData = new GridData(GridData.FILL, SWT.TOP, false, false, 3, 1);
		labelGridData.widthHint = 400;
		labelGridData.verticalIndent = 6;
		label.setLayoutData(labelGridData);

		label = new TransLabel(getDashboard().getBranding(), group);
		label.setText("Eclipse platform:");
		label.setBackgroundContributor(group);
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = 8;
		label.setLayoutData(gridData);

		// Fills the field cell and the link cell of the platform row, so it must run between the
		// platform label and the product ID label.
		addEclipseBaseControls();

		label = new TransLabel(getDashboard().getBranding(), group);
		label.setText("Eclipse product ID:");
		label.setBackgroundContributor(group);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label.setLayoutData(padOnMac(gridData));

		productIdText = new TransText("productid", getDashboard().getBranding(), group, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData = padOnMac(gridData);
		gridData.horizontalIndent = 5;
		productIdText.setLayoutData(gridData);

		// Text changes are routed through the base-class helper to ApplyProductIDChange, which
		// validates before writing the product ID to the model.
		addApplyingModifyListener(productIdText, new ApplyProductIDChange());
		// Hidden until validateProductId finds the field empty.
		productIdError = new ControlDecoration(productIdText, SWT.TOP | SWT.LEFT);
		productIdError.hide();

		TransHyperlink productIdBrowseLink = new TransHyperlink("browseproduct",getDashboard().getBranding(), group);
		productIdBrowseLink.setBackgroundContributor(group);
		productIdBrowseLink.setText("Browse...");
		gridData = new GridData(SWT.END, SWT.CENTER, false, false);
		productIdBrowseLink.setLayoutData(padOnMac(gridData));
		productIdBrowseLink.addSelectionListener(new BrowseProductIDsSelectionListener());

		label = new TransLabel(getDashboard().getBranding(), group);
		label.setText("Eclipse application ID:");
		label.setBackgroundContributor(group);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label.setLayoutData(padOnMac(gridData));

		applicationIdText = new TransText("applicationid", getDashboard().getBranding(), group, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData = padOnMac(gridData);
		gridData.horizontalIndent = 5;
		applicationIdText.setLayoutData(gridData);

		addApplyingModifyListener(applicationIdText, new ApplyApplicationIDChange());
		applicationIdError = new ControlDecoration(applicationIdText, SWT.TOP | SWT.LEFT);
		applicationIdError.hide();
		
		TransHyperlink applicationIdBrowseLink = new TransHyperlink("browseapplication",getDashboard().getBranding(), group);
		applicationIdBrowseLink.setBackgroundContributor(group);
		applicationIdBrowseLink.setText("Browse...");
		gridData = new GridData(SWT.END, SWT.CENTER, false, false);
		applicationIdBrowseLink.setLayoutData(padOnMac(gridData));
		applicationIdBrowseLink.addSelectionListener(new BrowseApplicationIDsSelectionListener());
		
		label = new TransLabel(getDashboard().getBranding(), group);
		label.setText("Splash.bmp plugin:");
		label.setBackgroundContributor(group);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label.setLayoutData(padOnMac(gridData));

		splashText = new TransText("splashplugin", getDashboard().getBranding(), group, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData = padOnMac(gridData);
		gridData.horizontalIndent = 5;
		splashText.setLayoutData(gridData);

		addApplyingModifyListener(splashText, new ApplySplashPluginChange());
		
		TransHyperlink splashBrowseLink = new TransHyperlink("browseSplash",getDashboard().getBranding(), group);
		splashBrowseLink.setBackgroundContributor(group);
		splashBrowseLink.setText("Browse...");
		gridData = new GridData(SWT.END, SWT.CENTER, false, false);
		splashBrowseLink.setLayoutData(padOnMac(gridData));
		splashBrowseLink.addSelectionListener(new BrowseSplashBundlesSelectionListener());
		
		// Sets the hint texts and enables both combos; it is called again from modelChanged after
		// every refresh.
		updateControlsForRadioSelection(false);

		// The service is a singleton, so the dispose listener below removes this section again;
		// otherwise the service would keep calling into a section whose widgets are gone.
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		group.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				DeliveryDataService.getInstance().removeInboundModelObjectsListener(RCPProductModePackageSection.this);
			}
		});

		return group;
	}

	/**
	 * Adds a 5-pixel top indent on macOS only and returns the same GridData, so it can wrap a new
	 * GridData inline.
	 */
	private GridData padOnMac(GridData data){
		if("macosx".equals(Platform.getOS())){
			data.verticalIndent = 5;
		}
		return data;
	}

	/**
	 * Puts the version combo and the package combo side by side in one two-column composite that
	 * fills a single cell of the group. A blank label then takes the fourth column so the next row
	 * starts at the right cell. The macOS branches shrink margins and indents to 0 or 2 pixels;
	 * other platforms get 4 or 5.
	 */
	private void addEclipseBaseControls() {
		TransComposite com = new TransComposite("eclipsebase", getDashboard().getBranding(), group);
		com.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout layout = GridLayoutUtil.toNoMarginLayout(new GridLayout(2, false));
		layout.marginTop = 8;
		layout.marginWidth = "macosx".equals(Platform.getOS()) ? 0 : 5;
		layout.horizontalSpacing = "macosx".equals(Platform.getOS()) ? 0 : 4;
		com.setLayout(layout);
		com.setBackgroundContributor(group);
		eclipseBaseVersions = new ComboViewer(com, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.widthHint = 140;
		gridData.horizontalIndent = "macosx".equals(Platform.getOS()) ? 2 : 5;
		eclipseBaseVersions.getCombo().setLayoutData(gridData);
		// The input is the "eclipse-discovery" SoftwarePack set in updateEclipseVersions; entries
		// are shown by their branding version, newest first.
		eclipseBaseVersions.setContentProvider(new SoftwarePackVersionsContentProvider());
		eclipseBaseVersions.setLabelProvider(new VersionsLabelProvider());
		eclipseBaseVersions.setComparator(new VersionsComparator());
		addApplyingSelectionListener(eclipseBaseVersions, new ApplyVersionChange());
		TransCompatibility.setupControl(eclipseBaseVersions.getCombo());

		eclipseBaseComponents = new ComboViewer(com, SWT.DROP_DOWN | SWT.READ_ONLY);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalIndent = "macosx".equals(Platform.getOS()) ? 2 : 5;
		eclipseBaseComponents.getCombo().setLayoutData(gridData);
		// Its input is the version selected in the other combo; only components with a "package::"
		// id are listed.
		eclipseBaseComponents.setContentProvider(new PackagesContentProvider());
		eclipseBaseComponents.setLabelProvider(new PackagesLabelProvider());
		addApplyingSelectionListener(eclipseBaseComponents, new ApplyComponentsChange());
		TransCompatibility.setupControl(eclipseBaseComponents.getCombo());

		// Carries both kinds of package error: no version selected, and a selected version that
		// lacks the required component.
		eclipseBaseComponentsError = new ControlDecoration(eclipseBaseComponents.getControl(), SWT.TOP | SWT.LEFT);
		eclipseBaseComponentsError.hide();

		TransLabel spacer = new TransLabel(getDashboard().getBranding(), group);
		spacer.setText(" ");
		spacer.setBackgroundContributor(group);
		gridData = new GridData(SWT.END, SWT.CENTER, false, false);
		if("macosx".equals(Platform.getOS())){
			gridData.verticalIndent = 2;
		}
		spacer.setLayoutData(gridData);
	}
	
	/**
	 * Sets the hint texts and enables both combos; the boolean argument does not change what it
	 * does.
	 */
	public void updateControlsForRadioSelection(boolean productMode)
	{
		productIdText.setMessage("Your Eclipse product ID");
		applicationIdText.setMessage("Your Eclipse application ID");
		splashText.setMessage("Your plug-in containing splash.bmp");
		eclipseBaseVersions.getControl().setEnabled(true);
		eclipseBaseComponents.getControl().setEnabled(true);
	}
	
	/**
	 * With no version selected in the version combo it shows the select-package error and fails.
	 * Otherwise it checks that the component ID held
	 * by the model's eclipse-discovery pack exists in that version. A version with no component list
	 * fails the same way as a missing component. The selected version is stored as the error's
	 * data so it can be restored later.
	 */
	public boolean validateEclipsePackage() {
		// PendingErrors is fetched from the model object itself, so recorded errors outlive
		// control refreshes and are read again by updateValues and updateEclipseVersions.
		PendingErrors decorator = getModelObject().getDecorator(PendingErrors.class,
				getModelObject());
		boolean success = true;
		SoftwarePackVersion version = (SoftwarePackVersion) ((IStructuredSelection) eclipseBaseVersions.getSelection()).getFirstElement();
		// Returns before the decorator is touched, so only the decoration shows and the group
		// error is left as it was.
		if (version == null) {
			showErrorDecorator(
					eclipseBaseComponentsError,
					getDashboard().getConfiguration().get(
							PackageDetailsKeys.ECLIPSESTD_STANDARD_PACKAGE_SELECT_PACKAGE_ERROR));
			return false;
		}
		if (version.getComponents() != null) {
			// Takes the first component id required by the model's discovery pack. For example, if
			// it is "package::rcp" and the selected version lists that id, the error is removed,
			// the decoration is hidden and the method returns true.
			String id = getDiscoveryPack(AdvancedTeamDelegationHelper.getSecondaryPacks(getModelObject())).getRequirements().getComponents().first().getId();
			boolean foundComp = false;	
			for (SoftwarePackVersionComponent sftComp : version.getComponents().getComponents()) {
				if (sftComp.getId().equals(id)) {
					foundComp = true;
					break;
				}
			}
			if (foundComp) {
				decorator.removeError(ECLIPSE_STD_PACKAGE_MISSING);
				// Recomputes the group message from whatever section errors remain, so clearing
				// this key can still leave an ID error visible.
				setGroupError(decorator, group, sectionErrors);
				eclipseBaseComponentsError.hide();
				success = true;
			} else {
				// The failing version is stored as the error's data, and updateValues and
				// updateEclipseVersions reselect it from there because it was never written to the
				// model.
				decorator
						.addError(
								ECLIPSE_STD_PACKAGE_MISSING,
								getDashboard().getConfiguration().get(
										PackageDetailsKeys.ECLIPSESTD_STANDARD_PACKAGE_SELECT_PACKAGE_ERROR),
								version);
				showErrorDecorator(
						eclipseBaseComponentsError,
						getDashboard().getConfiguration().get(
								PackageDetailsKeys.ECLIPSESTD_STANDARD_PACKAGE_SELECT_PACKAGE_ERROR));
				setGroupError(decorator, group, sectionErrors);
				success = false;
			}
		} else {
			decorator
					.addError(
							ECLIPSE_STD_PACKAGE_MISSING,
							getDashboard().getConfiguration().get(
									PackageDetailsKeys.ECLIPSESTD_STANDARD_PACKAGE_SELECT_PACKAGE_ERROR),
							version);
			showErrorDecorator(
					eclipseBaseComponentsError,
					getDashboard().getConfiguration().get(
							PackageDetailsKeys.ECLIPSESTD_STANDARD_PACKAGE_SELECT_PACKAGE_ERROR));
			setGroupError(decorator, group, sectionErrors);
			success = false;
		}
		return success;
	}

	/**
	 * Only checks that the text is non-empty; it does not check the ID against discovered
	 * products.
	 */
	public boolean validateProductId() {
		PendingErrors decorator = getModelObject().getDecorator(PendingErrors.class,
				getModelObject());
		boolean success = true;
		if (productIdText.getText().length() == 0) {
			decorator.addError(ECLIPSE_PRODUCT_ID_MISSING, "Must provide a Product ID");
			showErrorDecorator(productIdError, "Must provide a Product ID");
			setGroupError(decorator, group, sectionErrors);
			success = false;
		} else {
			decorator.removeError(ECLIPSE_PRODUCT_ID_MISSING);
			productIdError.hide();
			setGroupError(decorator, group, sectionErrors);
			success = true;
		}
		return success;
	}

	/**
	 * Same contract as validateProductId, applied to the application ID field and its own error
	 * key.
	 */
	public boolean validateApplicationId() {
		PendingErrors decorator = getModelObject().getDecorator(PendingErrors.class,
				getModelObject());
		boolean success = true;
		if (applicationIdText.getText().length() == 0) {
			decorator.addError(ECLIPSE_APPLICATION_ID_MISSING, "Must provide an Application ID");
			showErrorDecorator(applicationIdError, "Must provide an Application ID");
			setGroupError(decorator, group, sectionErrors);
			success = false;
		} else {
			decorator.removeError(ECLIPSE_APPLICATION_ID_MISSING);
			applicationIdError.hide();
			setGroupError(decorator, group, sectionErrors);
			success = true;
		}
		return success;
	}	

	@Override
	protected void modelUpdated(ModelObject... modelObjects) {
		boolean packageDeliveryChanged = false;
		for (ModelObject mo : modelObjects) {
			if (mo instanceof DeliveryPackage) {
				packageDeliveryChanged = true;
				break;
			}
		}
		if (packageDeliveryChanged) {
			modelChanged();
		}
	}
	
	@Override
	protected void modelChanged() {
		DeliveryPackageRCPProduct rcpProduct = getModelObject().getRCPProduct();
		if (rcpProduct == null) {
			return;
		}		
		if (parentSection.getActiveMode(getModelObject()) != DeliveryPackageRCPProductMode.PACKAGE) {
			return;
		}
		updateValues(rcpProduct);
		validate(false);
		updateControlsForRadioSelection(false);
	}

	@Override
	public void updateFromModel() {
		refreshing = true;
		try {
			updateValues(getModelObject().getRCPProduct());
		} finally {
			refreshing = false;
		}
	}

	@Override
	protected boolean isRefreshing() {
		if (refreshing)
			return true;
		return super.isRefreshing();
	}

	protected void updateValues(DeliveryPackageRCPProduct rcpProduct) {

		// update the UI values to linked values on the model
		PendingErrors decorator = getModelObject().getDecorator(PendingErrors.class,
				getModelObject());
		boolean applicationIdMissing = decorator.getErrors().containsKey(ECLIPSE_APPLICATION_ID_MISSING);
		boolean productIdMissing = decorator.getErrors().containsKey(ECLIPSE_PRODUCT_ID_MISSING);
		if (rcpProduct.hasProductID() && !productIdMissing) {
			productIdText.setText(rcpProduct.getProductID());
		} else {
			productIdText.setText("");
		}
		if (rcpProduct.hasApplicationID() && !applicationIdMissing) {
			applicationIdText.setText(rcpProduct.getApplicationID());
		} else {
			applicationIdText.setText("");
		}
		// The splash plug-in has no error key and is never validated, so the field always mirrors
		// the model.
		if (rcpProduct.hasSplashPlugin()) {
			splashText.setText(rcpProduct.getSplashPlugin());
		} else {
			splashText.setText("");
		}
		updateEclipseVersions();
		// updateEclipseVersions has already restored the stored version. Here the package
		// selection is cleared as well, so the user has to pick a package that exists in that
		// version.
		if (decorator.getErrors().containsKey(ECLIPSE_STD_PACKAGE_MISSING)) {
			CommitError error = decorator.getErrors().get(ECLIPSE_STD_PACKAGE_MISSING);
			eclipseBaseComponents.setSelection(StructuredSelection.EMPTY);
			eclipseBaseVersions.setSelection(error.getData() == null ? new StructuredSelection()
					: new StructuredSelection(error.getData()));
		}
	}

	/**
	 * Skipped when there is no RCP product or it is disabled. Otherwise all three checks run,
	 * unlike the short-circuit chains in the apply handlers, so every decoration reflects the
	 * current state.
	 */
	private void validate(boolean isValidateEditor) {
		DeliveryPackageRCPProduct rcpProduct = getModelObject().getRCPProduct();
		if (rcpProduct == null || !rcpProduct.isEnabled()) {
			return;
		}
		validateEclipsePackage();
		validateApplicationId();
		validateProductId();
	}

	/**
	 * Replaces the discovery pack's required components with a one-element set holding the
	 * selected component's id. It needs a selection in the package combo, since the selected
	 * element is dereferenced.
	 */
	private void setPackComponentOnModel() {
		SoftwarePackVersionComponent component = (SoftwarePackVersionComponent) ((IStructuredSelection) eclipseBaseComponents
				.getSelection()).getFirstElement();
		String eclipseStandardBaseComponentID = component.getId();
		IDValue idValue = new IDValue(eclipseStandardBaseComponentID);
		SortedSet<IDValue> components = new TreeSet<IDValue>();
		components.add(idValue);
		getDiscoveryPack(getModelObject().getSecondaryPacks()).getRequirements().setComponents(
				components);
	}

	/**
	 * Replaces the discovery pack's versions with a single id built from the selected version's
	 * toString, and also forces the product mode to PACKAGE. It needs a selection in the version
	 * combo.
	 */
	private void setPackVersionOnModel() {
		SoftwarePackVersion version = (SoftwarePackVersion) ((IStructuredSelection) eclipseBaseVersions.getSelection())
				.getFirstElement();
		String eclipseStandardBaseVersionID = version.getVersion().toString();
		IDValue idValue = new IDValue(eclipseStandardBaseVersionID);
		SortedSet<IDValue> ids = new TreeSet<IDValue>();
		ids.add(idValue);
		getModelObject().getRCPProduct().setProductMode(DeliveryPackageRCPProductMode.PACKAGE);
		getDiscoveryPack(getModelObject().getSecondaryPacks()).getVersions().setVersions(ids);
	}

	/**
	 * Returns the secondary pack whose id is "eclipse-discovery". If none matches it falls back to
	 * the first pack in sort order, and an empty set makes first() throw NoSuchElementException.
	 */
	private DeliveryPackageReferencedPack getDiscoveryPack(SortedSet<DeliveryPackageReferencedPack> secondaryPacks) {
		for (DeliveryPackageReferencedPack secondaryPack : secondaryPacks) {
			if ("eclipse-discovery".equals(secondaryPack.getId())) { //$NON-NLS-1$
				return secondaryPack;
			}
		}
		return secondaryPacks.first();
	}

	/**
	 * Always resets the version list to the current "eclipse-discovery" pack from the console
	 * root. A pending package error takes priority over the model: the stored version is
	 * reselected and the model lookup is skipped.
	 */
	protected void updateEclipseVersions() {
		SoftwarePack standardPack = AdminConsoleRoot.getRoot().getPackByID("eclipse-discovery");
		eclipseBaseVersions.setInput(standardPack);
		PendingErrors decorator = getModelObject().getDecorator(PendingErrors.class,
				getModelObject());
		if (decorator.getErrors().containsKey(ECLIPSE_STD_PACKAGE_MISSING)) {
			group.setErrorMessage(getDashboard().getConfiguration().get(
					PackageDetailsKeys.ECLIPSESTD_STANDARD_PACKAGE_SELECT_PACKAGE_ERROR));
			CommitError error = decorator.getErrors().get(ECLIPSE_STD_PACKAGE_MISSING);
			eclipseBaseVersions.setSelection(error.getData() == null ? new StructuredSelection()
					: new StructuredSelection(error.getData()));
			updateComponents();
			return;
		} else {
			group.hideErrorMessage();
		}

		// get current selection.
		DeliveryPackage deliveryPackage = getModelObject();
		DeliveryPackageReferencedPack entry = null;
		for (DeliveryPackageReferencedPack pack : AdvancedTeamDelegationHelper.getSecondaryPacks(deliveryPackage)) {
			if ("eclipse-discovery".equals(pack.getId())) {
				entry = pack;
				break;
			}
		}
		// The version selected is the last id in the entry's sorted version set, matched by string
		// against each version's toString. For example, if the entry's last id is "4.3" and the
		// pack has a version whose toString is "4.3", that version is selected and its packages
		// are loaded. With no match the selection is cleared; with no entry it is left as it was.
		if (entry != null) {
			IDValue selectedVersion = entry.getVersions().getVersions().last();
			SoftwarePackVersion match = null;
			for (SoftwarePackVersion version : standardPack.getVersions()) {
				if (selectedVersion.getId().equals(version.getVersion().toString())) {
					match = version;
					break;
				}
			}
			if (match != null) {
				eclipseBaseVersions.setSelection(new StructuredSelection(match));
				updateComponents();
			} else {
				eclipseBaseVersions.setSelection(new StructuredSelection());
			}
		}
	}

	/**
	 * Resets the package list to the selected version's components and then selects the component
	 * that matches the model's first required id. A null version empties the list, because the
	 * content provider returns no elements for non-version input.
	 */
	private void updateComponents() {
		SoftwarePackVersion version = (SoftwarePackVersion) ((IStructuredSelection) eclipseBaseVersions.getSelection())
				.getFirstElement();
		eclipseBaseComponents.setInput(version);

		if (version != null) {
			DeliveryPackageReferencedPack entry = null;
			for (DeliveryPackageReferencedPack pack : AdvancedTeamDelegationHelper.getSecondaryPacks(getModelObject())) {
				if ("eclipse-discovery".equals(pack.getId())) {
					entry = pack;
					break;
				}
			}

			if (entry != null) {
				String selectedComId = entry.getRequirements().getComponents().first().getId();
				SoftwarePackVersionComponent component = version.getComponentByID(selectedComId);
				// If the model's component is not offered by this version, no package is selected,
				// which is the state validateEclipsePackage rejects.
				if (component != null) {
					eclipseBaseComponents.setSelection(new StructuredSelection(component));
				}
			}
		} else {
			eclipseBaseComponents.setSelection(new StructuredSelection());
		}
	}

	public class ApplyProductIDChange implements IApplyModelChanges<VersionedModelObject> {
		/**
		 * Returns the changed object when the ID is non-empty. It returns null otherwise, and in
		 * that case setProductID is never called, so the model keeps its previous product ID.
		 */
		public ModelObject[] apply(VersionedModelObject object) {
			PendingErrors errors = getModelObject().getDecorator(PendingErrors.class,
					getModelObject());
			boolean productIDError = errors.getErrors().containsKey(ECLIPSE_PRODUCT_ID_MISSING);
			
			if (validateProductId()) {
				getModelObject().getRCPProduct().setProductID(productIdText.getText());
				if (productIDError) {
					//if we previously had a product id error, this could have other package errors
					// and we need to ensure these are synced to model
					if(validateApplicationId()){
						if(validateEclipsePackage()){
							setPackVersionOnModel();
							setPackComponentOnModel();
						}
					}
				}
				return new ModelObject[] { object };
			} else {
				return null;
			}
		}

	}

	public class ApplyApplicationIDChange implements IApplyModelChanges<VersionedModelObject> {
		/**
		 * Mirrors ApplyProductIDChange with the roles of the two ID fields swapped.
		 */
		public ModelObject[] apply(VersionedModelObject object) {
			PendingErrors errors = getModelObject().getDecorator(PendingErrors.class,
					getModelObject());
			boolean applicationIDError = errors.getErrors().containsKey(ECLIPSE_APPLICATION_ID_MISSING);
			if (validateApplicationId()) {
				getModelObject().getRCPProduct().setApplicationID(applicationIdText.getText());
				if (applicationIDError) {
					//if we previously had an application id error, this could have other package errors
					// and we need to ensure these are synced to model
					if(validateProductId()){
						if(validateEclipsePackage()){
							setPackVersionOnModel();
							setPackComponentOnModel();
						}
					}
				}
				return new ModelObject[] { object };
			} else {
				return null;
			}
		}

	}

	public class ApplySplashPluginChange implements IApplyModelChanges<VersionedModelObject> {
		/**
		 * Writes the text with no validation, so an empty field is stored as an empty splash
		 * plug-in.
		 */
		public ModelObject[] apply(VersionedModelObject object) {
			getModelObject().getRCPProduct().setSplashPlugin(splashText.getText());
			return new ModelObject[] { object };
		}
	}
	
	/**
	 * Handles a package pick. If the package error was pending before this call, the selected
	 * version had never been written to the model, so it is written now together with the
	 * component.
	 */
	private class ApplyComponentsChange implements IApplyModelChanges<DeliveryPackage> {
		@Override
		public ModelObject[] apply(DeliveryPackage dp) {
			PendingErrors errors = getModelObject().getDecorator(PendingErrors.class,
					getModelObject());
			boolean packError = errors.getErrors().containsKey(ECLIPSE_STD_PACKAGE_MISSING);
			if (validateEclipsePackage()) {
				setPackComponentOnModel();
				if (packError) {
					// also flush the version back to the model
					setPackVersionOnModel();
				}
				return new ModelObject[] { dp };
			} else {
				return null;
			}
		}
	}
	
	private class ApplyVersionChange implements IApplyModelChanges<DeliveryPackage> {
		@Override
		public ModelObject[] apply(DeliveryPackage dp) {
			// Read before validation so the failure branch can load this version's packages even
			// though the model still holds the old version.
			SoftwarePackVersion version = (SoftwarePackVersion) ((IStructuredSelection) eclipseBaseVersions.getSelection())
					.getFirstElement();
			if (validateEclipsePackage()) {
				setPackVersionOnModel();
				// updating version update components,
				// without TransListener and will not trigger model change
				// so set temp component
				IDValue comp = getDiscoveryPack(AdvancedTeamDelegationHelper.getSecondaryPacks(getModelObject())).getRequirements().getComponents().first();
			    setUpdating(true);
			    try{
			    	eclipseBaseComponents.setSelection(new StructuredSelection(comp));
			    	updateComponents();			    	
			    }finally{
			    	setUpdating(false);
			    }
			    // A false result here returns null even though the version change is already on
			    // the model.
			    if(!validateApplicationId()){
			    	//need application and product IDs present as well for package mode
			    	return null;
			    }
			    if(!validateProductId()){
			    	return null;
			    }
				return new ModelObject[] { dp };
			} else {
				// Validation failed because the new version lacks the required package. Loading
				// its packages lets the user pick one, and that pick reaches
				// ApplyComponentsChange, which writes both version and package because the error
				// is now pending. setUpdating keeps this reload from firing the component handler.
				setUpdating(true);
				try{
					eclipseBaseComponents.setInput(version);
					updateComponents();
				}finally{
					setUpdating(false);
				}
				return null;
			}
		}
	}
	
	/**
	 * Discovery runs only when needsToRun says so, inside a forked, cancelable progress dialog. An
	 * exception is logged and ends the action, and "Skip" cancels it without showing results. A
	 * confirmed choice is set into the text field, which fires its modify listener and so goes
	 * through ApplyProductIDChange.
	 */
	private final class BrowseProductIDsSelectionListener implements SelectionListener {
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			DiscoverRcpIUsRunnable discoverRunnable = new DiscoverRcpIUsRunnable(getDashboard(),
					getModelObject(),
					"Discovering product IDs in configured software for package "
							+ getModelObject().getBranding().getTitle(), group.getShell());

			TransProgressDialog dialog = null;
			if (discoverRunnable.needsToRun()) {
				dialog = new TransProgressDialog(group.getShell(), "Discovering Product IDs", "Skip to hide progress. You can return later.", "Skip");
				try {
					dialog.run(true, true, discoverRunnable);
				} catch (Exception ex) {
					DeliveryLog.io().log(Level.SEVERE, "Unable to discover Product ID IUs", ex);
					return;
				}
			}
			RcpPackageDecorator rcpDecorator = getModelObject().getDecorator(RcpPackageDecorator.class,
					getModelObject());
			// dialog is null when discovery did not need to run; in that case cached results on
			// the RcpPackageDecorator are used directly.
			if (dialog != null && dialog.isCanceled()) {
				return;
			}
			
			if (rcpDecorator.isShowBrowse() == false) {
				return;
			}
			SortedSet<DiscoveredProduct> discoveredProducts = rcpDecorator.getDiscoveredProducts();
			if (discoveredProducts == null || discoveredProducts.isEmpty()) {
				new TransMessageDialog(new TransDialogBrandingProvider(getDashboard()), group.getShell(), "No Product IDs Found",
						 "No product IDs were found in software currently added to this package. "
								+ "Have you added your software via a third-party library?", 4, new String[] {
								"Continue" }, 1).open();
				return;
			}
			BrowseProductsDialog browseDialog = new BrowseProductsDialog(new TransDialogBrandingProvider(getDashboard()), group.getShell(), discoveredProducts,
					"Select Product ID", "Select the product ID you want to use for your RCP package.", "Discovered product IDs","browseProductID");
			if (browseDialog.open() == Window.OK) {
				DiscoveredProduct df = browseDialog.getSelectedObject();
				productIdText.setText(df.getId());
				// The product's application is copied only into an empty application field, so an
				// ID the user already entered is never overwritten.
				if (df.getApp() != null && df.getApp().length() > 0
						&& applicationIdText.getText().length() == 0) {
					applicationIdText.setText(df.getApp());
				}
			}
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}
	
	/**
	 * Same discovery, cancel and browse flow as the product ID link. The chosen id replaces the
	 * application field, which then goes through ApplyApplicationIDChange.
	 */
	private final class BrowseApplicationIDsSelectionListener implements SelectionListener {
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			DiscoverRcpIUsRunnable discoverRunnable = new DiscoverRcpIUsRunnable(getDashboard(),
					getModelObject(),
					"Discovering applicatin IDs in configured software for package "
							+ getModelObject().getBranding().getTitle(), group.getShell());

			TransProgressDialog dialog = null;
			if (discoverRunnable.needsToRun()) {
				dialog = new TransProgressDialog(group.getShell(), "Discovering Application IDs", "Skip to hide progress. You can return later.", "Skip");
				try {
					dialog.run(true, true, discoverRunnable);
				} catch (Exception ex) {
					DeliveryLog.io().log(Level.SEVERE, "Unable to discover application id IUs", ex);
					return;
				}
			}
			RcpPackageDecorator rcpDecorator = getModelObject().getDecorator(RcpPackageDecorator.class,
					getModelObject());
			if (dialog != null && dialog.isCanceled()) {
				return;
			}
			
			if (rcpDecorator.isShowBrowse() == false) {
				return;
			}
			SortedSet<DiscoveredApplication> discoveredApplications = rcpDecorator.getDiscoveredApplications();
			if (discoveredApplications == null || discoveredApplications.isEmpty()) {
				new TransMessageDialog(new TransDialogBrandingProvider(getDashboard()), group.getShell(), "No Application IDs Found",
						 "No application IDs were found in software currently added to this package. "
								+ "Have you added your software via a third-party library?", 4, new String[] {
								"Continue" }, 1).open();
				return;
			}
			BrowseApplicationsDialog browseDialog = new BrowseApplicationsDialog(new TransDialogBrandingProvider(getDashboard()), group.getShell(), discoveredApplications,
					"Select Application ID IU", "Select the application ID you want to use for your RCP package.", "Discovered application IDs","browseApplicationId");
			if (browseDialog.open() == Window.OK) {
				DiscoveredApplication df = browseDialog.getSelectedObject();
				applicationIdText.setText(df.getId());
			}
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}
	
	/**
	 * Same discovery, cancel and browse flow as the product ID link, listing discovered splash
	 * bundles. The chosen id goes into the splash field and is saved unvalidated by
	 * ApplySplashPluginChange.
	 */
	private final class BrowseSplashBundlesSelectionListener implements SelectionListener {
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			DiscoverRcpIUsRunnable discoverRunnable = new DiscoverRcpIUsRunnable(getDashboard(),
					getModelObject(),
					"Discovering splash plug-ins in configured software for package "
							+ getModelObject().getBranding().getTitle(), group.getShell());

			TransProgressDialog dialog = null;
			if (discoverRunnable.needsToRun()) {
				dialog = new TransProgressDialog(group.getShell(), "Discovering Splash Plug-ins", "Skip to hide progress. You can return later.", "Skip");
				try {
					dialog.run(true, true, discoverRunnable);
				} catch (Exception ex) {
					DeliveryLog.io().log(Level.SEVERE, "Unable to discover Splash Bundles", ex);
					return;
				}
			}
			
			RcpPackageDecorator rcpDecorator = getModelObject().getDecorator(RcpPackageDecorator.class,
					getModelObject());
			if (dialog != null && dialog.isCanceled()) {
				return;
			}
			
			if (rcpDecorator.isShowBrowse() == false) {
				return;
			}
			SortedSet<DiscoveredSplashBundle> discoveredSplashBundles = rcpDecorator.getDiscoveredSplashBundles();
			if (discoveredSplashBundles == null || discoveredSplashBundles.isEmpty()) {
				new TransMessageDialog(new TransDialogBrandingProvider(getDashboard()), group.getShell(), "No Splash Plug-ins Found",
						 "No splash.bmp containing plug-ins were found in software currently added to this package. "
								+ "Have you added your software via a third-party library?", 4, new String[] {
								"Continue" }, 1).open();
				return;
			}
			BrowseSplashsDialog browseDialog = new BrowseSplashsDialog(new TransDialogBrandingProvider(getDashboard()), group.getShell(), discoveredSplashBundles,
					"Select Splash Plug-in", "Select the Splash Plug-in you want to use for your RCP package.", "Discovered Splash Plug-ins","browseSplashBundle");
			if (browseDialog.open() == Window.OK) {
				DiscoveredSplashBundle df = browseDialog.getSelectedObject();
				splashText.setText(df.getId());
			}
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}
	
	/**
	 * Shows the version's branding version string; any other element falls back to LabelProvider's
	 * default text.
	 */
	private static class VersionsLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof SoftwarePackVersion) {
				SoftwarePackVersion version = (SoftwarePackVersion) element;
				return version.getBranding().getVersion();
			}
			return super.getText(element);
		}
	}

	/**
	 * Shows a component's branding title; any other element falls back to LabelProvider's default
	 * text.
	 */
	private static class PackagesLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof SoftwarePackVersionComponent) {
				SoftwarePackVersionComponent component = (SoftwarePackVersionComponent) element;
				return component.getBranding().getTitle();
			}
			return super.getText(element);
		}
	}

	/**
	 * Passes the arguments to SoftwarePackVersion.compareTo in swapped order, which reverses the
	 * version's own ordering so the version that compares highest is listed first.
	 */
	private static class VersionsComparator extends ViewerComparator {
		public int compare(Viewer viewer, Object e1, Object e2) {
			// descending order
			if (e1 instanceof SoftwarePackVersion && e2 instanceof SoftwarePackVersion) {
				return ((SoftwarePackVersion) e2).compareTo((SoftwarePackVersion) e1);
			} else
				return super.compare(viewer, e1, e2);
		}
	}

	/**
	 * Filters the selected version's components down to those whose id starts with "package::". A
	 * version without a component list yields an empty array, and so does any non-version input,
	 * including null.
	 */
	private class PackagesContentProvider implements IStructuredContentProvider {
		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object input) {
			if (input instanceof SoftwarePackVersion) {
				SoftwarePackVersion version = (SoftwarePackVersion) input;
				List<SoftwarePackVersionComponent> packages = new ArrayList<SoftwarePackVersionComponent>();
				if (version.getComponents() != null) {
					for (SoftwarePackVersionComponent component : version.getComponents().getComponents()) {
						String componentID = component.getId();
						if (componentID.startsWith("package::")) {
							packages.add(component);
						}
					}
				}
				return packages.toArray();
			} else {
				return new Object[0];
			}
		}
	}

	/**
	 * Reacts only when an "eclipse-discovery" version was added or removed. The refresh is
	 * deferred to the display thread with asyncExec, and only after checking that the combo still
	 * exists.
	 */
	public void receivedInboundModelChanges(Set<ModelObject> addedChildren, Set<ModelObject> removedChildren) {
		if (containsDiscoveryPackVersion(addedChildren) || containsDiscoveryPackVersion(removedChildren)) {
			if (eclipseBaseVersions != null && !eclipseBaseVersions.getControl().isDisposed()) {
				eclipseBaseVersions.getControl().getDisplay().asyncExec(new Runnable() {
					public void run() {
						// may have been disposed in the interim
						if (!eclipseBaseVersions.getControl().isDisposed() && eclipseBaseVersions.getInput() != null) {
							setModelObject(getModelObject());
						}
					}
				});
			}
		}
	}

	/**
	 * Matches on the version object's own id being "eclipse-discovery"; objects of any other type
	 * are skipped.
	 */
	private boolean containsDiscoveryPackVersion(Set<ModelObject> children) {
		for (Iterator<ModelObject> i = children.iterator(); i.hasNext();) {
			ModelObject mo = i.next();
			if (mo instanceof SoftwarePackVersion && ((SoftwarePackVersion)mo).getId().equals("eclipse-discovery")) {
				return true;
			}
		}
		return false;
	}
}
