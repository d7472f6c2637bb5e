/*
 * Shows and edits which primary software pack a delivery package is based on, how the package
 * reacts to new pack versions, and whether end users may choose components at install time.
 * doCreateControls builds one group whose StackLayout switches between a full page for standalone
 * or principal packages and a compact page for secondary packages. modelChanged picks the page
 * from the current package and fills it. Radio, combo, toggle and checkbox edits go through
 * addApplyingSelectionListener with small apply objects that write version locks or flag values
 * back into the package. The section also listens to the data service for inbound model changes,
 * refreshes the version combo on the UI thread when versions of the primary pack appear or vanish,
 * and unregisters when the group is disposed.
 */
package com.privavik.pulse.tools.delivery.admin.myeclipse.softwarepack;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransRadio;
import com.privavik.pulse.client.trans.ui.TransRadioManager;
import com.privavik.pulse.client.trans.ui.TransToggle;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IImagesSource;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.MyEclipsePackVersionUtil;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.license.LicenseUtil;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.container.SoftwarePackActionContainer;
import com.privavik.pulse.tools.delivery.admin.contexts.IAccessControlContext;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.ApplyVersionsChange;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.DelegationAccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageSoftwarePackVersionsContentProvider;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsKeys;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.framework.Version;

/**
 * Section bound to a DeliveryPackage through the versioned-model base class; getModelObject
 * returns the package being edited, or null before one is set.
 */
public class MyEclipsePackageBasedOnVersionSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> implements
		IInboundModelObjectsListener {

	/**
	 * Single column identifier for the versions list.
	 */
	public enum VersionsColumn {
		VERSION
	};

	/**
	 * Only the dashboard is handed to the base class; all package data is read later from
	 * getModelObject.
	 */
	public MyEclipsePackageBasedOnVersionSection(IAdminDashboard dashboard,
			PackageDetailsPage page) {
		super(dashboard);
	}

	/**
	 * Root control returned by doCreateControls; every child uses it as background contributor,
	 * and its dispose listeners free the gray color and unregister the inbound listener.
	 */
	private TransGroup group;
	private TransLabel versionMessage;
	/**
	 * Its input is the displayed DeliveryPackage, or null until populateStandaloneAndPrincipal
	 * runs; receivedInboundModelChanges treats a null input as no package shown.
	 */
	private ComboViewer versionsViewer;
	private TransRadio unrestrictedRadio;
	private TransRadio versionsRadio;
	/**
	 * Keeps the unrestricted and locked radios mutually exclusive and ties the version combo's
	 * enablement to the locked radio.
	 */
	private TransRadioManager radioManager;

	private TransLabel basedOnImage;
	private TransComposite basedOnComposite;
	private TransLabel basedOnTitle;
	private TransComposite componentsComposite;
	private TransLabel componentsImage;
	private TransToggle componentsToggle;
	private TransLabel componentsLabel;
	private TransCheckbox allowComponentPresetsCheckbox;
	private TransLabel basedOnMessage;
	/**
	 * Layout data of the group; its heightHint is 100 for the secondary page and -1 (SWT.DEFAULT,
	 * natural height) for the standalone page.
	 */
	private GridData groupGridData;
	/**
	 * Kept so each populate method can relayout the whole parent after switching pages or changing
	 * the height hint.
	 */
	private Composite groupParent;
	/**
	 * topControl decides which of the two stacked composites is visible; only one is shown at a
	 * time.
	 */
	private StackLayout stackLayout;
	/**
	 * Page for standalone and principal packages: base pack, version policy and component options.
	 */
	private TransComposite standaloneComopsite;
	/**
	 * Compact page for secondary packages, showing only the pack image and the name it is based
	 * on.
	 */
	private TransComposite secondaryComposite;
	private TransLabel packImageLabel;
	private TransLabel basePackNameLabel;

	@Override
	protected Control doCreateControls(Composite groupParent) {
		// The group is created first because all later controls take their background from it and
		// hang off its layout.
		group = new TransGroup("basedongroup", getDashboard().getBranding(), //$NON-NLS-1$
				groupParent);
		groupGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		group.setLayoutData(groupGridData);

		stackLayout = new StackLayout();
		group.setLayout(stackLayout);

		// The title gets a placeholder argument here; modelChanged replaces it with the real title
		// or a fixed text once a package is known.
		group.setText(MessageFormat.format(
				getDashboard().getConfiguration().get(
						PackageDetailsKeys.PRIMARY_GROUP), "...")); //$NON-NLS-1$

		group.addAction(new DeliveryHelpAction(getDashboard(),
				AdminHelpLink.package_software_versions));
		// Stored for the later relayout calls in populateSecondary and
		// populateStandaloneAndPrincipal.
		this.groupParent = groupParent;

		standaloneComopsite = new TransComposite(
				"standaloneComposite", getDashboard().getBranding(), group); //$NON-NLS-1$
		standaloneComopsite.setBackgroundContributor(group);
		// Two-column group layout with no spacing, so the inner composites set their own gaps.
		GridLayout layout = GridLayoutUtil
				.toGroupLayout(new GridLayout(2, false));
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		standaloneComopsite.setLayout(layout);

		// Three columns: image, text rows, and the change hyperlink; the composite spans both
		// columns of the standalone page.
		basedOnComposite = new TransComposite(
				"basedon", getDashboard().getBranding(), standaloneComopsite); //$NON-NLS-1$
		basedOnComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
				false, 2, 1));
		GridLayout basedOnLayout = GridLayoutUtil
				.toNoMarginLayout(new GridLayout(3, false));
		basedOnLayout.marginTop = 4;
		basedOnLayout.marginBottom = 4;
		basedOnLayout.verticalSpacing = 4;
		basedOnLayout.horizontalSpacing = 6;
		basedOnComposite.setLayout(basedOnLayout);
		basedOnComposite.setBackgroundContributor(group);

		basedOnImage = new TransLabel(getDashboard().getBranding(),
				basedOnComposite);
		// The image spans five rows so the message, title, version text and both radio rows all
		// sit to its right.
		basedOnImage.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false,
				false, 1, 5));
		basedOnImage.setBackgroundContributor(group);

		basedOnMessage = new TransLabel(getDashboard().getBranding(),
				basedOnComposite);
		GridData messageData = new GridData(SWT.FILL, SWT.FILL, true, false);
		basedOnMessage.setLayoutData(messageData);
		basedOnMessage
				.setText("Based on major MyEclipse version"); //$NON-NLS-1$
		basedOnMessage.setBackgroundContributor(group);
		getDashboard().getToolkit().makeBold(basedOnMessage);

		// Spans two rows, next to the message and the title; clicking it runs
		// ChangeBasedOnListener to pick a different pack.
		TransHyperlink hyperlink = new TransHyperlink("changeproduct", //$NON-NLS-1$
				getDashboard().getBranding(), basedOnComposite);
		hyperlink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 2));
		hyperlink.addSelectionListener(new ChangeBasedOnListener());
		hyperlink.setText("Change..."); //$NON-NLS-1$
		hyperlink.setBackgroundContributor(group);

		basedOnTitle = new TransLabel(getDashboard().getBranding(),
				basedOnComposite);
		GridData titleData = new GridData(SWT.FILL, SWT.TOP, true, false);
		basedOnTitle.setLayoutData(titleData);
		Font font = getDashboard().getToolkit().createManagedFont(basedOnTitle,
				3, 0);
		basedOnTitle.setFont(font);
		basedOnTitle.setBackgroundContributor(group);

		// An SWT Color owns a native resource and is not freed with its widgets, so the dispose
		// listener below ties its lifetime to the group.
		final Color color = new Color(basedOnTitle.getDisplay(), 80, 80, 80);
		group.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				color.dispose();
			}
		});
		// Spans the two columns right of the image and wraps, so long text does not widen the
		// section.
		versionMessage = new TransLabel(getDashboard().getBranding(),
				basedOnComposite);
		GridData versionMessageData = GridLayoutUtil
				.toWrapData(new GridData(SWT.FILL,
						SWT.CENTER, true, false, 2, 1));
		versionMessageData.verticalIndent = 5;
		versionMessage.setLayoutData(versionMessageData);
		versionMessage
				.setText("How will new versions impact this package:"); //$NON-NLS-1$
		versionMessage.setBackgroundContributor(group);
		versionMessage.setForeground(color);

		// Choosing the unrestricted radio applies ApplyNoVersionsVersionsChange, which removes any
		// version lock.
		radioManager = new TransRadioManager();
		unrestrictedRadio = new TransRadio("unrestricted", getDashboard() //$NON-NLS-1$
				.getBranding(), basedOnComposite);
		GridData unrestrictedData = new GridData(SWT.FILL,
				SWT.CENTER, true, false, 2, 1);
		unrestrictedData.verticalIndent = 3;
		unrestrictedData.widthHint = 250;
		unrestrictedRadio.setLayoutData(unrestrictedData);
		unrestrictedRadio.setBackgroundContributor(group);
		unrestrictedRadio
				.setText("Unrestricted: Newly installed packs will schedule this package for promotion."); //$NON-NLS-1$
		addApplyingSelectionListener(unrestrictedRadio,
				new ApplyNoVersionsVersionsChange());
		radioManager.addManagedRadio(unrestrictedRadio);

		// Holds the locked radio and the combo side by side in one row of the based-on grid.
		TransComposite lockedComposite = new TransComposite("lockedcomp", //$NON-NLS-1$
				getDashboard().getBranding(), basedOnComposite);
		lockedComposite.setBackgroundContributor(group);
		GridData lockedData = new GridData(SWT.FILL,
				SWT.CENTER, false, false, 2, 1);
		lockedData.widthHint = 280;
		lockedComposite.setLayoutData(lockedData);
		GridLayout lockedLayout = GridLayoutUtil
				.toNoMarginLayout(new GridLayout(2, false));
		// On macOS the gap and top margin are zero and the radio gets a one-pixel indent, to line
		// the radio up with the combo there.
		lockedLayout.horizontalSpacing = Platform.OS_MACOSX.equals(Platform
				.getOS()) ? 0 : 4;
		lockedLayout.marginTop = Platform.OS_MACOSX.equals(Platform.getOS()) ? 0
				: 3;
		lockedComposite.setLayout(lockedLayout);

		versionsRadio = new TransRadio("versionsradio", getDashboard() //$NON-NLS-1$
				.getBranding(), lockedComposite);
		GridData versionsData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		if (Platform.OS_MACOSX.equals(Platform.getOS())) {
			versionsData.verticalIndent = 1;
		}
		versionsRadio.setLayoutData(versionsData);
		versionsRadio.setBackgroundContributor(group);
		versionsRadio.setText("Locked to version:"); //$NON-NLS-1$
		// One instance serves both the radio and the combo, so selecting the radio or picking a
		// combo entry both lock to whatever the combo shows.
		ApplyVersionsVersionsChange versionsChange = new ApplyVersionsVersionsChange();
		addApplyingSelectionListener(versionsRadio, versionsChange);
		radioManager.addManagedRadio(versionsRadio);

		// Read-only drop-down, so only versions supplied by the content provider can be chosen.
		versionsViewer = new ComboViewer(lockedComposite, SWT.DROP_DOWN
				| SWT.READ_ONLY | SWT.BORDER);
		versionsViewer.setLabelProvider(new PackVersionsLabelProvider());
		versionsViewer.setSorter(new PackVersionsSorter());
		versionsViewer.getCombo().setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false));
		addApplyingSelectionListener(versionsViewer, versionsChange);
		// The combo is registered as controlled by versionsRadio, so it follows that radio's
		// selection state.
		radioManager.setEnablementControls(versionsRadio, new Control[] {
				versionsViewer.getCombo() });
		TransCompatibility.setupControl(versionsViewer.getCombo());
		versionsViewer
				.setContentProvider(new PackageSoftwarePackVersionsContentProvider());
		// No package yet; populateStandaloneAndPrincipal sets the real input.
		versionsViewer.setInput(null);

		// Default until setInitialRadioSelection reads the package's stored versions.
		radioManager.setSelection(unrestrictedRadio);

		// Second block of the standalone page: components image on the left, heading, description,
		// toggle and presets checkbox on the right.
		componentsComposite = new TransComposite(
				"basedon", getDashboard().getBranding(), standaloneComopsite); //$NON-NLS-1$
		componentsComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP,
				true, false, 2, 1));
		GridLayout componentsLayout = GridLayoutUtil
				.toNoMarginLayout(new GridLayout(3, false));
		componentsLayout.marginTop = 4;
		componentsLayout.marginBottom = 4;
		componentsLayout.horizontalSpacing = 6;
		componentsLayout.verticalSpacing = 3;
		componentsComposite.setLayout(componentsLayout);
		componentsComposite.setBackgroundContributor(group);

		componentsImage = new TransLabel(getDashboard().getBranding(),
				componentsComposite);
		// Spans the three rows of heading, label-plus-toggle, and checkbox.
		componentsImage.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false,
				false, 1, 3));
		componentsImage.setBackgroundContributor(group);

		TransLabel componentsHeading = new TransLabel(getDashboard()
				.getBranding(), componentsComposite);
		GridData componentsHeadingData = GridLayoutUtil
				.toWrapData(new GridData(SWT.FILL,
						SWT.CENTER, true, false, 2, 1));
		componentsHeadingData.verticalIndent = 0;
		componentsHeading.setLayoutData(componentsHeadingData);
		componentsHeading
				.setText("Enable end-user selection of components"); //$NON-NLS-1$
		componentsHeading.setBackgroundContributor(group);
		getDashboard().getToolkit().makeBold(componentsHeading);

		componentsLabel = new TransLabel(getDashboard().getBranding(),
				componentsComposite);
		componentsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));
		componentsLabel.setBackgroundContributor(group);
		componentsLabel
				.setText("If enabled, users will be able to select additional MyEclipse components to install."); //$NON-NLS-1$
		componentsLabel.setForeground(color);

		// Toggling applies ApplyComponentsToggleChange, which also swaps the components image.
		componentsToggle = new TransToggle("components", getDashboard() //$NON-NLS-1$
				.getBranding(), componentsComposite);
		GridData componentsToggleData = new GridData(SWT.FILL, SWT.TOP, false,
				false);
		componentsToggleData.verticalIndent = 4;
		componentsToggle.setLayoutData(componentsToggleData);
		componentsToggle.setBackgroundContributor(group);
		componentsToggle.setMargin(3);
		addApplyingSelectionListener(componentsToggle,
				new ApplyComponentsToggleChange());

		// Only meaningful when the toggle is on; its text changes with the unified check in
		// populateStandaloneAndPrincipal.
		allowComponentPresetsCheckbox = new TransCheckbox("presets", //$NON-NLS-1$
				getDashboard().getBranding(), componentsComposite);
		allowComponentPresetsCheckbox
				.setText("Allow component preset selection at install time"); //$NON-NLS-1$
		allowComponentPresetsCheckbox.setBackgroundContributor(group);
		allowComponentPresetsCheckbox.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, true, 2, 1));
		addApplyingSelectionListener(allowComponentPresetsCheckbox,
				new ApplyAllowComponentPresetsChange());

		// listen to toggle change to enable/disable presets checkbox
		componentsToggle.addSelectionListener(new ControlEnablingListener(
				componentsToggle, allowComponentPresetsCheckbox));

		// The service is a shared singleton, so the removal on dispose is needed or it would keep
		// calling this section after its widgets are gone.
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		group.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				DeliveryDataService.getInstance().removeInboundModelObjectsListener(MyEclipsePackageBasedOnVersionSection.this);
			}
		});

		// secondary composite
		secondaryComposite = new TransComposite("secondaryComposite", //$NON-NLS-1$
				getDashboard().getBranding(), group);
		// Pack image on the left, and a one-column name stack on the right with the "Based on:"
		// caption above the bold pack name.
		secondaryComposite.setBackgroundContributor(group);
		GridLayout secondaryLayout = GridLayoutUtil
				.toGroupLayout(new GridLayout(2, false));
		secondaryLayout.horizontalSpacing = 5;
		secondaryComposite.setLayout(secondaryLayout);

		packImageLabel = new TransLabel(getDashboard().getBranding(),
				secondaryComposite);
		packImageLabel.setBackgroundContributor(group);
		GridData packImageData = new GridData(SWT.FILL, SWT.CENTER, false,
				false);
		packImageLabel.setLayoutData(packImageData);

		TransComposite namesComposite = new TransComposite("namesComposite", //$NON-NLS-1$
				getDashboard().getBranding(), secondaryComposite);
		namesComposite.setBackgroundContributor(group);
		namesComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true));
		GridLayout namesLayout = GridLayoutUtil
				.toNoMarginLayout(new GridLayout());
		namesLayout.verticalSpacing = 0;
		namesComposite.setLayout(namesLayout);

		TransLabel basedOnLabel = new TransLabel(getDashboard().getBranding(),
				namesComposite);
		basedOnLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true,
				false));
		basedOnLabel.setBackgroundContributor(group);
		basedOnLabel.setText("Based on:"); //$NON-NLS-1$

		basePackNameLabel = new TransLabel(getDashboard().getBranding(),
				namesComposite);
		basePackNameLabel.setBackgroundContributor(group);
		basePackNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
				false));
		getDashboard().getToolkit().makeBold(basePackNameLabel);

		// show standalone layout by default
		stackLayout.topControl = standaloneComopsite;

		// The standalone page is on top until modelChanged sees a secondary package.
		return group;
	}

	/**
	 * Called when the bound package changes; a null package leaves the controls untouched.
	 */
	@Override
	protected void modelChanged() {
		DeliveryPackage modelObject = getModelObject();
		if (modelObject == null) {
			return;
		}

		// Enablement comes from the delegation access check before the page is filled, so a
		// read-only principal still shows its values.
		setSectionEnablement(DelegationAccessControlUtil
				.isPrincipalSectionEnabled(modelObject));

		if (modelObject.isSecondaryPackage()) {
			// secondary
			populateSecondary(modelObject);
		} else {
			// standalone or principal
			populateStandaloneAndPrincipal(modelObject);
		}
	}

	/**
	 * Shows the secondary page with the based-on text of the principal package, looked up by id
	 * among ACTIVE packages, with that principal's decorator.
	 */
	private void populateSecondary(DeliveryPackage dp) {
		stackLayout.topControl = secondaryComposite;
		// Fixed 100-pixel height, since the compact page needs far less room than the standalone
		// one.
		groupGridData.heightHint = 100;

		DeliveryPackage packageByID = AdminConsoleRoot.getRoot()
				.getPackageByID(dp.getPrincipalPackageId().getId(),
						AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
		PackageDetailsDecorator decorator = packageByID
				.getDecorator(PackageDetailsDecorator.class, packageByID);
		String basedOn = decorator.getBasedOn();

		// strip the trailing parenthesized part unless the primary pack is
		// unified
		if (basedOn == null) {
			// Without a based-on value the name label is blanked, so an old name from an earlier
			// package is not left behind.
			DeliveryLog.io().log(
					Level.WARNING,
					"Can not find the based on value for " + packageByID.getId());
			basePackNameLabel.setText(""); //$NON-NLS-1$
		} else {
			// Cuts from the last opening parenthesis onward, keeping the space before it; for
			// example "Pack A (B)" becomes "Pack A ". Unified primary packs keep the full text.
			if (basedOn.indexOf("(") != -1 //$NON-NLS-1$
					&& !MyEclipsePackVersionUtil.isUnified(packageByID
							.getPrimaryPackReference())) {
				basedOn = basedOn.substring(0, basedOn.lastIndexOf("(")); //$NON-NLS-1$
			}
			basePackNameLabel.setText(basedOn);
		}

		group.setText("MyEclipse Settings"); //$NON-NLS-1$

		// The 64x64 image from the principal's decorator identifies the pack on the compact page.
		packImageLabel
				.setImage(decorator.getPackImage(ImageSize.SIZE_64x64));
		// Relayout with all descendants so the new top control and height hint take effect at
		// once.
		groupParent.layout(true, true);
	}

	/**
	 * Fills the standalone page from the package's primary pack reference and resets the height
	 * hint to natural size.
	 */
	private void populateStandaloneAndPrincipal(DeliveryPackage dp) {
		stackLayout.topControl = standaloneComopsite;
		groupGridData.heightHint = -1;
		SoftwarePack primaryPackReference = AdvancedTeamDelegationHelper
				.getPrimaryPackReference(dp);
		SoftwarePackVersionBranding branding = primaryPackReference
				.getBranding();
		basedOnImage.setImage(Activator.getImage(ImageSize.SIZE_48x48,
				new IImagesSource[] { branding }));
		// The checkbox enablement is set from the toggle's state here as well, so it matches the
		// loaded flag and not an earlier package.
		componentsToggle.setSelected(dp.hasUsersCanChooseComponents());
		updateComponentsImage();
		allowComponentPresetsCheckbox.setEnabled(componentsToggle
				.getSelection());
		allowComponentPresetsCheckbox.setSelection(dp
				.hasAllowComponentPresets());

		// Unified packs show the pack's version in the heading and the license choice as the title
		// line; other packs show a fixed heading, the branding title and the configured group
		// title.
		if (MyEclipsePackVersionUtil.isUnified(primaryPackReference)) {
			basedOnMessage.setText("MyEclipse " //$NON-NLS-1$
					+ primaryPackReference.getBranding().getVersion());

			Font font = getDashboard().getToolkit().createManagedFont(
					versionMessage, 2, 0);
			basedOnMessage.setFont(font);
			getDashboard().getToolkit().makeBold(basedOnMessage);

			String licenseText;
			// A skipped license shows a fixed note; otherwise the license id is shown, for example
			// "Selected license: L1".
			if (MyEclipsePackVersionUtil.isSkipLicense(dp)) {
				licenseText = "No MyEclipse license selected"; //$NON-NLS-1$
			} else {
				licenseText = "Selected license: " + dp.getLicense().getId(); //$NON-NLS-1$
			}
			basedOnTitle.setText(licenseText);
			// Reuses the smaller version-message font, so the license line is not drawn in the
			// large title font.
			basedOnTitle.setFont(versionMessage.getFont());

			group.setText("MyEclipse Settings"); //$NON-NLS-1$
			allowComponentPresetsCheckbox
					.setText("Install all components by default");

		} else {
			basedOnMessage.setText("Based on major MyEclipse version"); //$NON-NLS-1$
			basedOnMessage.setFont(getDashboard().getToolkit()
					.createManagedFont(versionMessage, 0, 0));
			getDashboard().getToolkit().makeBold(basedOnMessage);
			basedOnTitle.setText(branding.getTitle());
			allowComponentPresetsCheckbox
					.setText("Allow component preset selection at install time"); //$NON-NLS-1$

			// The larger font is put back here because the unified branch may have left the
			// smaller one on the title.
			basedOnTitle.setFont(getDashboard().getToolkit()
					.createManagedFont(versionMessage, 3, 0));

			group.setText(MessageFormat.format(
					getDashboard().getConfiguration().get(
							PackageDetailsKeys.PRIMARY_GROUP), branding
							.getTitle()));
		}

		// Input must be set before the next two calls; setInitialCheckedVersion selects from the
		// combo's elements, and with no lock it takes element 0.
		versionsViewer.setInput(dp);
		setInitialRadioSelection(dp);
		setInitialCheckedVersion(dp);

		// layout parent container
		groupParent.layout(true, true);
	}

	/**
	 * Disables both the group's actions (such as help) and all child controls, then relayouts.
	 */
	private void setSectionEnablement(boolean enabled) {
		group.setActionsEnabled(enabled);
		group.setChildrenEnabled(enabled);
		group.layout(true, true);
	}

	/**
	 * Called when a package is loaded and after each toggle change, so the image always matches
	 * the toggle.
	 */
	protected void updateComponentsImage() {
		if (componentsToggle.getSelection()) {
			componentsImage.setImage(getDashboard().getImages().get(
					SoftwarePackDetailsKeys.SOFTWARE_PACKAGE_COMPONENTS_ON));
		} else {
			componentsImage.setImage(getDashboard().getImages().get(
					SoftwarePackDetailsKeys.SOFTWARE_PACKAGE_COMPONENTS_OFF));
		}
	}

	/**
	 * Reads the primary pack entry of the package: no versions object, or a null or empty version
	 * set, means unrestricted; any stored version means locked.
	 */
	private void setInitialRadioSelection(DeliveryPackage dp) {
		DeliveryPackagePackVersions versions = AdvancedTeamDelegationHelper
				.getPrimaryPack(dp).getVersions();
		if (versions == null) {
			radioManager.setSelection(unrestrictedRadio);
		} else {
			SortedSet sortedVersions = versions.getVersions();
			if (sortedVersions == null || sortedVersions.isEmpty()) {
				radioManager.setSelection(unrestrictedRadio);
			} else {
				radioManager.setSelection(versionsRadio);
			}
		}
	}

	public class ChangeBasedOnListener extends SelectionAdapter implements
			SelectionListener {
		/**
		 * Opens the pack-change flow in an isolated child sequence machine with its own context
		 * provider and action container on the group's shell.
		 */
		public void widgetSelected(SelectionEvent e) {
			ISequenceMachine parentMachine = getDashboard().getContextProvider()
					.getSequenceMachine();
			ISequenceMachine machine = parentMachine
					.newIsolatedChildMachine("myeclipse.change.package.pack"); //$NON-NLS-1$
			IBaseContextProvider baseCtxProvider = InstallerContextProvider
					.createContext(machine);

			SoftwarePackActionContainer ctr = new SoftwarePackActionContainer(
					group.getShell());
			baseCtxProvider.setContainer(ctr);

			IScopedContextProvider scopedContext = baseCtxProvider
					.scopedContext(ctr, new String[0]);

			IInstallerInstanceContext instanceCtx = scopedContext
					.getContext(IInstallerInstanceContext.class);

			MInstallerInstance inst = instanceCtx.getInstallerInstance();

			ValidatedModelMarshaller m = ValidatedModelMarshaller.getInstance();

			// Stays null if loading fails; the catch block returns so the machine never runs
			// without a definition.
			MInstallerDefinition def = null;
			SoftwarePack primaryPackReference = AdvancedTeamDelegationHelper
					.getPrimaryPackReference(getModelObject());

			try {
				// The definition comes from a fixed entry in this bundle; any failure (missing
				// entry, URI or unmarshal error) is reported through the error service.
				def = m.unmarshalDefinition(Platform
						.getBundle("com.privavik.pulse.tools.delivery.admin.myeclipse") //$NON-NLS-1$
						.getEntry("/definitions/installer.xml").toURI()); //$NON-NLS-1$
			} catch (Exception e2) {
				DeliveryErrorService
						.getDefault()
						.handle(IStatus.ERROR,
								0,
								"No valid installer definition found for latest version of pack [" + primaryPackReference.getLatestVersion().getFamily() + "]", e2); //$NON-NLS-1$
				return;
			}
			// Merges the loaded definition into the child machine's installer instance before the
			// contexts are filled.
			inst.mergeWith(def);

			IAccessControlContext acp = scopedContext
					.getContext(IAccessControlContext.class);
			// Dialogs shown by the flow use the group as their parent control.
			acp.setParentControl(group);

			SoftwarePackContext context = scopedContext
					.getContext(SoftwarePackContext.class);

			// The family is looked up from the latest version's family id, so family and version
			// describe the same pack.
			context.setSoftwarePackFamily(AdminConsoleRoot.getRoot()
					.getPackFamilyByID(
							primaryPackReference.getLatestVersion().getFamily()));
			context.setSoftwarePack(primaryPackReference);
			// always use the latest version of the pack
			SoftwarePackVersion latest = primaryPackReference
					.getLatestVersion();
			context.setSoftwarePackVersion(latest);
			// Marks the pack as preset by this section rather than chosen by the user, and names
			// the package the flow should update.
			context.setExplicitSoftwarePack(false);
			context.setPackageToUpdate(getModelObject());

			// A null or empty license group leaves the context's license group unset.
			String licenseGroup = LicenseUtil.getLicenseGroup(latest,
					getModelObject());
			if (licenseGroup != null && licenseGroup.length() > 0) {
				context.setLicenseGroup(licenseGroup);
			}

			machine.run(baseCtxProvider, ctr);
		}

	}

	/**
	 * Keeps a control's enablement in step with a toggle; static, so it holds no reference to the
	 * section.
	 */
	public static class ControlEnablingListener extends SelectionAdapter {
		private final Control control;
		private final TransToggle toggle;

		public ControlEnablingListener(TransToggle toggle, Control control) {
			this.toggle = toggle;
			this.control = control;
		}

		/**
		 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		public void widgetSelected(SelectionEvent e) {
			// Events can arrive while widgets are being torn down, so disposed controls are
			// skipped.
			if (control.isDisposed() || toggle.isDisposed()) {
				return;
			}
			control.setEnabled(toggle.getSelection());
		}
	}

	/**
	 * Shows each combo entry as the version string from the pack version's branding.
	 */
	public class PackVersionsLabelProvider extends LabelProvider implements
			IBaseLabelProvider {
		public String getText(Object element) {
			return ((SoftwarePackVersion) element).getBranding().getVersion();
		}
	}

	/**
	 * Sorts newest first by comparing the second version with the first; for 1.5.0 and 2.0.0,
	 * 2.0.0 is listed first, so combo element 0 is the highest version.
	 */
	public class PackVersionsSorter extends ViewerSorter {
		public int compare(Viewer viewer, Object e1, Object e2) {
			SoftwarePackVersion pack1 = (SoftwarePackVersion) e1;
			SoftwarePackVersion pack2 = (SoftwarePackVersion) e2;

			return pack2.getVersion().compareTo(pack1.getVersion());
		}
	}

	/**
	 * Any changed package, pack or pack requirements object triggers one full modelChanged; the
	 * break avoids repeated refreshes for a batch.
	 */
	protected void modelUpdated(ModelObject... objects) {
		for (ModelObject o : objects) {
			if (o instanceof DeliveryPackage
					|| o instanceof SoftwarePack
					|| o instanceof DeliveryPackagePackRequirements) {
				modelChanged();
				break;
			}
		}
	}

	/**
	 * Locks to the combo's current selection: tags are cleared and the version set becomes that
	 * one version id, for example {"3.1.0"}.
	 */
	public class ApplyVersionsVersionsChange extends ApplyVersionsChange {
		protected void apply(DeliveryPackagePackVersions versions) {
			versions.setTags(null);
			SoftwarePackVersion next = (SoftwarePackVersion) ((IStructuredSelection) versionsViewer
					.getSelection()).getFirstElement();
			// With nothing selected, the tags are still cleared but the stored version set is left
			// as it was.
			if (next != null) {
				SortedSet set = new TreeSet();
				set.add(new IDValue(next.getVersion().toString()));
				versions.setVersions(set);
			}
		}
	}

	/**
	 * Clearing both tags and versions gives the null versions state that setInitialRadioSelection
	 * reads as unrestricted.
	 */
	public class ApplyNoVersionsVersionsChange extends ApplyVersionsChange {
		protected void apply(DeliveryPackagePackVersions versions) {
			versions.setTags(null);
			versions.setVersions(null);
		}
	}

	/**
	 * A FlagValue's presence means enabled and null means disabled; the changed package is
	 * returned as the only modified object.
	 */
	public class ApplyComponentsToggleChange implements
			IApplyModelChanges<DeliveryPackage> {
		public ModelObject[] apply(DeliveryPackage obj) {
			if (componentsToggle.getSelection()) {
				obj.setUsersCanChooseComponents(new FlagValue());
			} else {
				obj.setUsersCanChooseComponents(null);
			}
			updateComponentsImage();
			return new ModelObject[] { obj };
		}
	}

	/**
	 * Same presence-or-null flag pattern as the components toggle, for the presets option.
	 */
	public class ApplyAllowComponentPresetsChange implements
			IApplyModelChanges<DeliveryPackage> {
		public ModelObject[] apply(DeliveryPackage obj) {
			if (allowComponentPresetsCheckbox.getSelection()) {
				obj.setAllowComponentPresets(new FlagValue());
			} else {
				obj.setAllowComponentPresets(null);
			}
			return new ModelObject[] { obj };
		}
	}

	/**
	 * Uses the combo's input as the current package and refreshes only when added or removed pack
	 * versions belong to that package's primary pack.
	 */
	@Override
	public void receivedInboundModelChanges(Set<ModelObject> addedObjects,
			Set<ModelObject> removedObjects) {
		final DeliveryPackage input = (DeliveryPackage) versionsViewer
				.getInput();

		if (input == null) {
			// no package selected
			return;
		}

		final SoftwarePack primaryPackReference = AdvancedTeamDelegationHelper
				.getPrimaryPackReference(input);

		if (containsSoftwarePack(primaryPackReference, addedObjects)
				|| containsSoftwarePack(primaryPackReference, removedObjects)) {
			updateVersionsUiThread();
		}

	}

	/**
	 * Only SoftwarePackVersion objects count, matched by the id of their owning pack; an empty set
	 * or other object types give false.
	 */
	private boolean containsSoftwarePack(SoftwarePack pack,
			Set<ModelObject> set) {
		if (!set.isEmpty()) {
			for (ModelObject object : set) {
				if (object instanceof SoftwarePackVersion) {
					final SoftwarePackVersion version = (SoftwarePackVersion) object;
					if (pack.getId().equals(version.getSoftwarePack().getId())) {
						return true;
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Inbound changes may come from a non-UI thread, so the refresh is posted to the display with
	 * asyncExec.
	 */
	private void updateVersionsUiThread() {
		if (!versionsViewer.getControl().isDisposed()) {
			versionsViewer.getControl().getDisplay()
					.asyncExec(new Runnable() {
						public void run() {
							// Checked again inside the runnable because the combo can be disposed
							// between scheduling and running.
							if (!versionsViewer.getControl().isDisposed()) {
								versionsViewer.refresh(true);

								// After the refresh, radio and selection are rebuilt from the
								// model so a newly added or removed version is reflected.
								if (versionsViewer.getInput() != null) {
									setInitialRadioSelection(getModelObject());
									setInitialCheckedVersion(getModelObject());
								}
							}

						}
					});
		}
	}

	/**
	 * Without a lock the first combo entry is chosen, which is the newest because of the sorter,
	 * or nothing if the combo is empty.
	 */
	private void setInitialCheckedVersion(DeliveryPackage dp) {
		Object firstItem = null;

		DeliveryPackagePackVersions localVersions = AdvancedTeamDelegationHelper
				.getPrimaryPack(dp).getVersions();
		if (localVersions == null || localVersions.getVersions() == null
				|| localVersions.getVersions().isEmpty()) {
			firstItem = versionsViewer.getElementAt(0);
		} else {
			// With a lock, the last id of the sorted set is parsed as an OSGi Version and matched
			// against the pack's versions; for a lock of "2.0.0" with 1.0.0 and 2.0.0 available,
			// 2.0.0 is chosen.
			Version pack = new Version(
					localVersions.getVersions().last().getId());

			Iterator iterator = AdvancedTeamDelegationHelper
					.getPrimaryPackReference(dp).getVersions().iterator();
			while (iterator.hasNext()) {
				SoftwarePackVersion availableVersion = (SoftwarePackVersion) iterator
						.next();
				if (pack.equals(availableVersion.getVersion())) {
					firstItem = availableVersion;
					break;
				}
			}
		}

		// If no available version matches, the combo's current selection is left unchanged.
		if (firstItem != null) {
			versionsViewer.setSelection(new StructuredSelection(firstItem));
		}
	}
}
