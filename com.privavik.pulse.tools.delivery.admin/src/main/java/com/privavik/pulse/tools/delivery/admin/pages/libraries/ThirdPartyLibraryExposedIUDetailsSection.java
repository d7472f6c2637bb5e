/*
 * Builds and drives the details panel for a single exposed software entry of a third-party library
 * version, and writes each edit back into the matching ThirdPartyLibrarySoftware record. Selecting
 * an exposed unit in the companion list finds or creates that record and syncs its entries with
 * the version's exposed units. The record then becomes this section's model object, and
 * modelChanged copies the matching entry into a title field, a Branding tab (image and
 * description), a Catalog tab (visibility flag and categories) and an Includes tab (other exposed
 * units to install alongside). Each widget edit runs a small apply-change object that mutates the
 * shared softwareIU entry and returns it as the changed model object. Branding images are copied
 * to a temporary file, scaled when needed, uploaded through the record's versioned content
 * provider, and then read back and shown scaled to 50x40.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.common.widgets.ui.ImageServices;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAccessControl;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransTabFolderRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.SizedImage;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.config.SystemWideSettings;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareIncludedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.ExposedSoftwareAccessControl;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.AbstractApplyModelChangesOnDrop;
import com.privavik.pulse.tools.delivery.admin.pages.BrowseImageAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.DropTargetCanvas;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Listens for selection changes on the exposed software list it is given. The selected unit, not
 * the section's own model object, picks which entry all widgets show and edit.
 */
public class ThirdPartyLibraryExposedIUDetailsSection extends ConsoleVersionedModelObjectSection<ThirdPartyLibrarySoftware> implements ISelectionChangedListener {
	/**
	 * Fixed choices fed to the categories viewer as its input. The checked strings are what
	 * ApplyCategoriesChange stores on the entry.
	 */
	private static final String[] DEFAULT_CATEGORIES = new String[]{

		"Application Development Frameworks",
		"Application Management",
		"Application Server",
		"Build and Deploy",
		"Code Management",
		"Collaboration",
		"Database",
		"Database Development",
		"Documentation",
		"Editor",
		"Entertainment",
		"General Purpose Tools",
		"Graphics",
		"IDE",
		"J2EE Development Platform",
		"Languages",
		"Logging",
		"Mobile and Device Development",
		"Modeling",
		"Modeling Tools",
		"Mylyn Connectors",
		"Network",
		"Other",
		"Process",
		"Programming Languages",
		"Reporting",
		"Rich Client Applications",
		"SCM",
		"Search",
		"Source Code Analyzer",
		"Systems Development",
		"Team Development",
		"Testing",
		"Tools",
		"UI",
		"UML",
		"Web",
		"Web Services",
		"Web, XML, Java EE and OSGi Enterprise Development",
		"XML"
	};
	
	/**
	 * Any character from this string makes TitleVerifyListener reject an insertion into the title
	 * field.
	 */
	private static String ILLEGAL_CHARS = "<>%&'\"";
	
	private final String[] extensions = new String[] 
			{ ".jpeg", ".jpg", ".png", ".gif", ".bmp", ".gif"};

	/**
	 * Supplies the branding for every widget built here and is passed to the tab pages and apply
	 * helpers.
	 */
	private final IAdminDashboard dashboard;

	private TransGroup mainGroup;
	/**
	 * Unit currently selected in the companion list, or null when nothing is selected; its
	 * installable unit ID is the key used to find softwareIU.
	 */
	private ExposedIU libraryIU;
	/**
	 * Per-software settings entry matched to libraryIU by ID. Every apply-change class and the
	 * image code read and mutate it.
	 */
	private ThirdPartyLibrarySoftwareExposedIU softwareIU;
	
	private TransLabel exposedIUID;
	private TransText titleText;
	private TransText descriptionText;
	private DropTargetCanvas imageTarget;
	private TransCheckbox catalogCheck;
	private ThirdPartyLibraryAlsoIncludeVisualization alsoIncludeVisualization;
	/**
	 * Version that owns libraryIU. selectionChanged sets it from the unit's parent, and it is
	 * handed to the also-include visualization.
	 */
	private ThirdPartyLibraryVersion libraryVersion;
	/**
	 * Record keyed by the version ID, created on first selection if absent. updateImage reads
	 * image content through its content provider.
	 */
	private ThirdPartyLibrarySoftware librarySoftware;
	
	private TransCheckboxTableViewer alsoIncludeViewer;
	private BrowseImageAction<ThirdPartyLibrarySoftware> browseLogo;
	private TransTableViewer exposedSoftwareViewer;
	private CTabFolder tabFolder;

	/**
	 * Maps tab identifiers to the tab items created in doCreateControls; only BRANDING, CATALOG
	 * and INCLUDES are put here.
	 */
	private Map<Tab,CTabItem> tabs = new HashMap<Tab, CTabItem>();
	private Set<ModelObjectSectionContainer> modelObjectSectionContainers = new HashSet<ModelObjectSectionContainer>();
	private ThirdPartyLibraryCategoriesVisualization categoriesVisualization;
	private TransCheckboxTableViewer categoriesViewer;

	/**
	 * Registers this section as a selection listener on the given section, and keeps that
	 * section's viewer so edits that change what the list shows can refresh it.
	 */
	public ThirdPartyLibraryExposedIUDetailsSection(IAdminDashboard dashboard, LibraryVersionExposedSoftwareSection section) {
		super(dashboard);
		section.addSelectionChangedListener(this);
		this.exposedSoftwareViewer = section.getSoftwareViewer();
		this.dashboard = dashboard;
	}
	
	public Control getControl() {
		return mainGroup;
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		ITransBrandingProvider branding = dashboard.getBranding();
		mainGroup = new TransGroup("thirdpartymaingroup", branding, parent);	
		mainGroup.setAccessControl(new ExposedSoftwareAccessControl());
		GridLayout mainGroupLayout = new GridLayout(2, false);
		mainGroupLayout = GridLayoutUtil.toGroupLayout(mainGroupLayout);
		mainGroup.setLayout(mainGroupLayout);
		GridData mainGroupData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		mainGroupData.widthHint = 100;
		mainGroupData.heightHint = 100;
		mainGroup.setLayoutData(mainGroupData);
		mainGroup.setText("No Software Selected");
		
		addLabel("Exposed ID:");
		// Empty label that modelChanged later fills with the exposed unit ID.
		exposedIUID = addLabel("");
		exposedIUID.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		addLabel("Title:");
		titleText = new TransText("swtitle", dashboard.getBranding(), mainGroup, SWT.SINGLE);
		titleText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The verify listener filters keystrokes and pastes before the modify listener applies the
		// title to the model.
		titleText.addVerifyListener(new TitleVerifyListener());
		addApplyingModifyListener(titleText, new ApplyTitleChange());
		
		tabFolder = new CTabFolder(mainGroup, SWT.BORDER|SWT.TOP);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		TransTabFolderRenderer renderer = new TransTabFolderRenderer(tabFolder, branding);
		tabFolder.setRenderer(renderer);
		renderer.setBackgroundContributor(mainGroup);
		
		// Each tab page's constructor calls back into the matching create*Controls method of this
		// section, so the widgets it builds land in fields of this outer object.
		createTabItem("Branding", Tab.BRANDING, new ThirdPartyExposedIUIBrandingTabPage(tabFolder));
		createTabItem("Catalog", Tab.CATALOG, new ThirdPartyExposedIUICatalogTabPage(tabFolder));
		createTabItem("Includes", Tab.INCLUDES, new ThirdPartyExposedIUIncludesTabPage(tabFolder));
		// Opens on the Branding tab.
		tabFolder.setSelection(0);
		
		clearUI();
		return mainGroup;
	}

	/**
	 * Builds the Branding tab: a 50x40 drop canvas that accepts URLs and files, an info label, and
	 * a scrolling description field. Browse and remove image actions are registered on mainGroup
	 * rather than on this composite.
	 */
	protected Control createBrandingControls(Composite parent) {
		TransComposite mainComposite = new TransComposite("thirdpartyexposediubranding", getDashboard().getBranding(), parent);
		GridLayout mainGroupLayout = new GridLayout(2, false);
		mainGroupLayout = GridLayoutUtil.toGroupLayout(mainGroupLayout);
		mainComposite.setLayout(mainGroupLayout);
		mainComposite.setBackgroundContributor(mainGroup);
		
		TransLabel label = addLabel("Image:", mainComposite);
		GridData labelData = new GridData(SWT.FILL, SWT.TOP, false, false);
		labelData.verticalIndent = 2;
		label.setLayoutData(labelData);

		TransComposite imageViewer = new TransComposite("swimagecomp", getDashboard().getBranding(), mainComposite);
		GridLayout imageViewerLayout = new GridLayout(2, false);
		imageViewerLayout = GridLayoutUtil.toNoMarginLayout(imageViewerLayout);
		imageViewerLayout.horizontalSpacing = 10;
		imageViewer.setLayout(imageViewerLayout);
		imageViewer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		imageViewer.setBackgroundContributor(mainGroup);
		imageTarget = new DropTargetCanvas("swimage", getDashboard().getBranding(), imageViewer, new Point(50,40));
		imageTarget.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        imageTarget.setBackgroundContributor(mainGroup);
		imageTarget.setAlwaysShowDropTitle(false);
		// Dropped images go through ApplyImageChangeOnDrop, which checks permission and file type
		// before saveImage runs.
		DropTarget dt = new DropTarget(imageTarget, DND.DROP_DEFAULT | DND.DROP_COPY);
		dt.setTransfer(new Transfer[] { URLTransfer.getInstance(), FileTransfer.getInstance() });		
		addApplyingDropListener(dt, new ApplyImageChangeOnDrop(getDashboard(), imageTarget));

		browseLogo = new ThirdPartyBrowseImageAction(imageTarget, getDashboard(), new ApplyImageChangeDialog(), this);
		mainGroup.addAction(browseLogo);
		mainGroup.addAction(new RemoveImageAction());
		
		TransLabel infoLabel = new TransLabel(getDashboard().getBranding(), imageViewer);		
		GridData infoLabelData = new GridData(SWT.FILL, SWT.TOP, true, true);
		infoLabelData.verticalIndent = 2;
		infoLabel.setLayoutData(infoLabelData);
		infoLabel.setText("Choose a 100x80 image to use for this software as seen by end-users. The image will be scaled if needed.");
		infoLabel.setForeground(new Color(infoLabel.getDisplay(), 90, 90, 90));

		infoLabel.setBackgroundContributor(mainGroup);
		
		TransLabel descriptionLabel = addLabel("Description:", mainComposite);
		GridData descLabelData = new GridData(SWT.FILL, SWT.TOP, false, false);
		descLabelData.verticalIndent = 2;
		descriptionLabel.setLayoutData(descLabelData);
		descriptionText = new TransText("swdescription", dashboard.getBranding(), mainComposite, TransText.getStyleConstantsForAutoWrapWithScrolling());
		GridData descriptionData = new GridData(SWT.FILL, SWT.FILL, true, true);
		descriptionData.heightHint = 65;
		descriptionText.setLayoutData(descriptionData);
		addApplyingModifyListener(descriptionText, new ApplyDescriptionChange());
		
		return mainComposite;
	}
	
	/**
	 * Creates a tab item showing the section's control and records both the item under its
	 * identifier and the section in modelObjectSectionContainers.
	 */
	private CTabItem createTabItem(String title, Tab tabId, ModelObjectSectionContainer section) {
		CTabItem item = new CTabItem(tabFolder, SWT.NONE);
		item.setText(title);
		item.setControl(section.getControl());
		tabs.put(tabId, item);
		modelObjectSectionContainers.add(section);
		return item;
	}
	
	public enum Tab {
		BRANDING,
		CATALOG,
		ACCESS,
		INCLUDES
	}
	
	/**
	 * Includes tab page; its control comes from createIncludesControls.
	 */
	public class ThirdPartyExposedIUIncludesTabPage extends ModelObjectSectionContainer {

		private Control control;

		public ThirdPartyExposedIUIncludesTabPage(Composite parent) {
			super(ThirdPartyLibraryExposedIUDetailsSection.this.getDashboard());
			control = createIncludesControls(parent);			
		}
		
		@Override
		public Control getControl() {
			return control;
		}
	}

	/**
	 * Catalog tab page; its control comes from createCatalogControls.
	 */
	public class ThirdPartyExposedIUICatalogTabPage extends ModelObjectSectionContainer {

		private Control control;

		public ThirdPartyExposedIUICatalogTabPage(Composite parent) {
			super(ThirdPartyLibraryExposedIUDetailsSection.this.getDashboard());
			control = createCatalogControls(parent);			
		}
		
		@Override
		public Control getControl() {
			return control;
		}
	}

	/**
	 * Branding tab page; its control comes from createBrandingControls.
	 */
	public class ThirdPartyExposedIUIBrandingTabPage extends ModelObjectSectionContainer {

		private Control control;

		public ThirdPartyExposedIUIBrandingTabPage(Composite parent) {
			super(ThirdPartyLibraryExposedIUDetailsSection.this.getDashboard());
			control = createBrandingControls(parent);			
		}
		
		@Override
		public Control getControl() {
			return control;
		}
	}
	
	/**
	 * Builds the Includes tab: an info label over a checkbox table from the also-include
	 * visualization. Check changes are applied by ApplyAlsoIncludeChange.
	 */
	protected Control createIncludesControls(Composite parent) {
		TransComposite mainComposite = new TransComposite("thirdpartyexposediuincludes", getDashboard().getBranding(), parent);
		mainComposite.setBackgroundContributor(mainGroup);
		
		GridLayout mainGroupLayout = new GridLayout();
		mainGroupLayout = GridLayoutUtil.toGroupWithTableLayout(mainGroupLayout);
		mainGroupLayout.verticalSpacing = 0;
		mainComposite.setLayout(mainGroupLayout);
		
		TransLabel infoLabel = addLabel("Include the following software when the selected software is installed:", mainComposite);
		GridData infoLabelData = new GridData(SWT.FILL, SWT.TOP, false, false);
		infoLabelData.horizontalIndent = 4;
		infoLabelData.verticalIndent = 4;
		infoLabel.setLayoutData(infoLabelData);
		
		alsoIncludeVisualization = new ThirdPartyLibraryAlsoIncludeVisualization(dashboard);
		alsoIncludeViewer = alsoIncludeVisualization.createViewer(mainComposite);
		alsoIncludeViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		addApplyingCheckStateListener(alsoIncludeViewer, new ApplyAlsoIncludeChange());
		alsoIncludeViewer.getTable().setBackgroundContributor(mainGroup);
        return mainComposite;
	}

	/**
	 * Builds the Catalog tab: the catalog visibility checkbox and a checkbox table holding
	 * DEFAULT_CATEGORIES. The table is enabled only while the checkbox is selected.
	 */
	protected Control createCatalogControls(Composite parent) {
		TransComposite mainComposite = new TransComposite("thirdpartyexposediudetails", getDashboard().getBranding(), parent);
		GridLayout mainGroupLayout = new GridLayout();
		mainGroupLayout = GridLayoutUtil.toGroupWithTableLayout(mainGroupLayout);
		mainGroupLayout.verticalSpacing = 0;
		mainComposite.setLayout(mainGroupLayout);
		mainComposite.setBackgroundContributor(mainGroup);
		
		catalogCheck = new TransCheckbox("swcatalog", dashboard.getBranding(), mainComposite);
		catalogCheck.setText("Visible in catalog if Secure Marketplace allows");
		GridData checkData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		checkData.verticalIndent = 4;
		checkData.horizontalIndent = 4;
		catalogCheck.setLayoutData(checkData);
		catalogCheck.setBackgroundContributor(mainGroup);
		addApplyingSelectionListener(catalogCheck, new ApplyCatalogCheckChange());
		
		TransLabel categoryLabel = addLabel("Assigned categories for software:", mainComposite);
		GridData categoryLabelData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		categoryLabelData.horizontalIndent = 4;
		categoryLabelData.verticalIndent = 6;
		categoryLabel.setLayoutData(categoryLabelData);
		
		categoriesVisualization = new ThirdPartyLibraryCategoriesVisualization(dashboard);
		categoriesViewer = categoriesVisualization.createViewer(mainComposite);
		categoriesViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		addApplyingCheckStateListener(categoriesViewer, new ApplyCategoriesChange());
		categoriesViewer.setInput(DEFAULT_CATEGORIES);
		categoriesViewer.getTable().setBackgroundContributor(mainGroup);
		
        return mainComposite;
	}

	private TransLabel addLabel(String text) {
		return addLabel(text, mainGroup);
	}
	
	/**
	 * Creates a label in the given parent that fills horizontally without grabbing space, styled
	 * with mainGroup's background.
	 */
	private TransLabel addLabel(String text, Composite parent) {
		TransLabel label = new TransLabel(dashboard.getBranding(), parent);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		label.setText(text);
		label.setBackgroundContributor(mainGroup);
		return label;
	}
	
	@Override
	protected void modelUpdated(ModelObject... persisted) {
		modelChanged();
	}

	@Override
	protected void modelChanged() {
		// No selection means an empty, disabled panel.
		if (libraryIU == null) {
			clearUI();
			return;
		}

		// Finds the entry whose ID equals the selected unit's installable unit ID; the search
		// stops at the first match.
		SortedSet<ThirdPartyLibrarySoftwareExposedIU> ius = getModelObject().getExposedIU();
		for (ThirdPartyLibrarySoftwareExposedIU iu : ius) {
			if (iu.getId().equals(libraryIU.getInstallableUnitId())) {
				softwareIU = iu;
				break;
			}
		}
		if (softwareIU == null) {
			clearUI();
			return;
		}
		
		String iuid = libraryIU.getInstallableUnitId();
		// Shows the ID without the feature group suffix, for example "org.x.feature.group" (19
		// characters) minus the 14-character suffix gives "org.x".
		if (iuid.endsWith(".feature.group")) {
			iuid = iuid.substring(0, iuid.length() - ".feature.group".length());
		}
		exposedIUID.setText(iuid);
		mainGroup.setText("Exposed Software: " + getTitleFromModel());
		titleText.setText(getTitleFromModel());
		descriptionText.setText(getDescriptionFromModel());
		// The catalog flag is held as presence of a FlagValue, so any non-null value means visible
		// in catalog.
		catalogCheck.setSelection(softwareIU.getCatalogAvailable() != null);
		// The categories table is enabled or disabled to match the checkbox that was just set.
		categoriesViewer.getTable().setEnabled(catalogCheck.getSelection());
		
		// Both visualizations are refreshed from the current entry so their checked rows reflect
		// the stored includes and categories.
		alsoIncludeVisualization.updateModel(librarySoftware, libraryVersion, softwareIU);
		categoriesVisualization.updateModel(softwareIU);
		
		updateImage();
		mainGroup.layout(true, true);
		mainGroup.redraw();
		enableDisableControls(true);
	}

	/**
	 * This never returns null. The entry's own title wins. Otherwise the library unit's title is
	 * used, and without one "".
	 */
	protected String getTitleFromModel() {
		String title = softwareIU.getTitle();
		if (title == null) {
			title = libraryIU.getTitle();
		}
		if (title == null) {
			title = "";
		}
		return title;
	}
	
	/**
	 * Uses the same precedence as the title: the entry's own description first, then the library
	 * unit's, then "". ApplyDescriptionChange stores null for blank text, so clearing the field
	 * falls back to the unit's description.
	 */
	protected String getDescriptionFromModel() {
		String description = softwareIU.getDescription();
		if (description == null) {
			description = libraryIU.getDescription();
		}
		if (description == null) {
			description = "";
		}
		return description;
	}	
	
	/**
	 * Resets every visible field to blank and disables the controls. It needs all tab widgets to
	 * exist already.
	 */
	private void clearUI() {
		mainGroup.setText("No Software Selected");
		exposedIUID.setText("");
		titleText.setText("");
		descriptionText.setText("");
		alsoIncludeViewer.setInput(null);
		imageTarget.setImage(null);
		enableDisableControls(false);
	}
	
	/**
	 * mainGroup is always set to the requested state. If its access control reports a different
	 * enabled state than requested, the child widgets are left unchanged, for example enabling
	 * while access control says disabled stops here.
	 */
	protected void enableDisableControls(boolean enabled) {
		mainGroup.setEnabled(enabled);
		ITransAccessControl control = mainGroup.findAccessControl();
		if (control != null && control.isEnabled(mainGroup) != enabled) {
			return;
		}
		exposedIUID.setEnabled(enabled);
		titleText.setEnabled(enabled);
		catalogCheck.setEnabled(enabled);
		alsoIncludeViewer.getTable().setEnabled(enabled);
		imageTarget.setEnabled(enabled);
	}
	/**
	 * Checks the text after the last dot against the extension list, ignoring case. For example
	 * "logo.PNG" gives ".PNG" and passes, "a.tar.gz" gives ".gz" and fails, and a name with no dot
	 * fails.
	 */
	public boolean isValidImageFile(String text) {
		int index = text.lastIndexOf('.');
		if (index == -1 || index == text.length()) {
			return false;
		}
		String fileExtension = text.substring(index);
		for (String extension : extensions) {
			if (fileExtension.equalsIgnoreCase(extension)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Drop handler for the image canvas: it saves the dropped stream as the entry's image once the
	 * permission check passes.
	 */
	public class ApplyImageChangeOnDrop extends AbstractApplyModelChangesOnDrop<VersionedModelObject> {
		public ApplyImageChangeOnDrop(IAdminDashboard dashboard, DropTargetCanvas canvas) {
			super(dashboard, canvas);
		}

		@Override
		public ModelObject[] processImageInput(InputStream imageInput, VersionedModelObject parent) {
			if (canApply(parent)) {
				if (saveImage(imageInput)) {
					updateImage();
					return new ModelObject[] {parent};
				}
			}
			return null;
		}
		
		@Override
		public boolean isValidImage(String path) {
			return isValidImageFile(path);
		}

		@Override
		public String getOpenFileWarningTitle() {
			return "Unable to Open File";
		}		
		
		@Override
		public String getOpenFileWarningMessage() {
			return "The file could not be opened that was dropped to the image drop target.";
		}        
		
		@Override
		public String getOpenFileWarningNotSupportedTitle() {
			return "Unsupported File Type";
		}
		
		@Override
		public String getOpenFileWarningNotSupportedMessage() {
			return "The file could not be added as it is not a valid image type.";
		}
		
		@Override
		public String getOpenFileWarningWebFileMessage() {
			return "The file could not be opened as it was dropped from an invalid source.";
		}		
		
		/**
		 * System administrators may always set the image. Others are allowed when no system-wide
		 * settings or group admin permissions exist; otherwise the third-party library import
		 * permission decides.
		 */
		public boolean canApply(VersionedModelObject parent) {
			if (AdminConsoleRoot.getRoot().isSystemAdmin()) {
				return true;
			}
			
			SystemWideSettings settings = AdminConsoleRoot.getRoot().getSystemWideSettings();
			if (settings == null || settings.getGroupAdminPermisssions() == null) {
				return true;			
			}
			
			return settings.getGroupAdminPermisssions().hasImportThirdPartyLibrary();
		}		
		
	}
	
	public class ApplyTitleChange implements IApplyModelChanges<VersionedModelObject> {
		@Override
		public ModelObject[] apply(VersionedModelObject parent) {
			// Blank text, or text equal to the library unit's own title, is stored as null so the
			// entry falls back to that title. For example, with unit title "Foo", typing " Foo "
			// trims to "Foo" and stores null.
			String text = titleText.getText().trim();
			if (text.length() == 0 || text.equals(libraryIU.getTitle())) {
				text = null;
			}
			softwareIU.setTitle(text);
			mainGroup.setText("Exposed Software: " + getTitleFromModel());
			// The list is refreshed because it displays the entry's title.
			exposedSoftwareViewer.refresh(true);
			return new ModelObject[]{softwareIU};
		}
	}
	
	public class ApplyDescriptionChange implements IApplyModelChanges<VersionedModelObject> {
		@Override
		public ModelObject[] apply(VersionedModelObject parent) {
			String text = descriptionText.getText().trim();
			if (text.length() == 0) {
				text = null;
			}
			softwareIU.setDescription(text);
			exposedSoftwareViewer.refresh(true);
			return new ModelObject[]{softwareIU};
		}
	}
	
	/**
	 * Replaces the whole included set with one new ID-only included entry for each checked row, so
	 * unchecked rows drop out.
	 */
	public class ApplyAlsoIncludeChange implements IApplyModelChanges<VersionedModelObject> {
		@Override
		public ModelObject[] apply(VersionedModelObject parent) {
			// A TreeSet keeps the included entries sorted and free of duplicates, as ordered by
			// their own comparison.
			SortedSet<ThirdPartyLibrarySoftwareIncludedIU> ius = new TreeSet<ThirdPartyLibrarySoftwareIncludedIU>();
			for (Object o : alsoIncludeViewer.getCheckedElements()) {
				ThirdPartyLibrarySoftwareExposedIU selected = (ThirdPartyLibrarySoftwareExposedIU) o;
				ThirdPartyLibrarySoftwareIncludedIU iu = new ThirdPartyLibrarySoftwareIncludedIU();
				iu.setId(selected.getId());
				ius.add(iu);
			}
			softwareIU.setIncludedIUs(ius);
			return new ModelObject[]{softwareIU};
		}
	}
	
	public class ApplyCatalogCheckChange implements IApplyModelChanges<VersionedModelObject> {
		@Override
		public ModelObject[] apply(VersionedModelObject parent) {
			if (catalogCheck.getSelection()) {
				// A new FlagValue marks the entry visible in the catalog, and null clears it. The
				// categories table follows the checkbox state.
				softwareIU.setCatalogAvailable(new FlagValue());
				categoriesViewer.getTable().setEnabled(true);
			} else {
				softwareIU.setCatalogAvailable(null);
				categoriesViewer.getTable().setEnabled(false);
			}
			return new ModelObject[]{softwareIU};
		}
	}
	
	public class ApplyCategoriesChange implements IApplyModelChanges<VersionedModelObject> {
		@Override
		public ModelObject[] apply(VersionedModelObject parent) {
			// Sorted set, so the stored categories are alphabetical and each appears once whatever
			// the check order.
			SortedSet<String> categories = new TreeSet<String>();
			for (Object o : categoriesViewer.getCheckedElements()) {
				categories.add((String) o);
			}
			softwareIU.setCategories(categories);
			return new ModelObject[]{softwareIU};
		}
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// An empty selection yields a null first element. Elements are assumed to be ExposedIU,
		// and a different type would raise a ClassCastException.
		libraryIU = (ExposedIU) ((IStructuredSelection) event.getSelection()).getFirstElement();
		if (libraryIU == null) {
			setModelObject(null);
		} else {
			// The unit's parent is assumed to be its ThirdPartyLibraryVersion; the software record
			// shares the version's ID.
			libraryVersion = (ThirdPartyLibraryVersion) libraryIU.getParent();
			librarySoftware = AdminConsoleRoot.getRoot().getThirdPartyLibrarySoftware(libraryVersion.getId());
			// First time this version is seen: one entry is created per exposed unit, each visible
			// in the catalog by default, and the record is stored through the data service.
			if (librarySoftware == null) {
				librarySoftware = new ThirdPartyLibrarySoftware();
				librarySoftware.setId(libraryVersion.getId());
				librarySoftware.setExposedIU(new TreeSet<ThirdPartyLibrarySoftwareExposedIU>());
				for (ExposedIU iu : libraryVersion.getExposed()) {
					ThirdPartyLibrarySoftwareExposedIU newExposed = new ThirdPartyLibrarySoftwareExposedIU();
					newExposed.setCatalogAvailable(new FlagValue());
					newExposed.setId(iu.getInstallableUnitId());
					librarySoftware.getExposedIU().add(newExposed);
				}
				try {
					DeliveryDataService.getInstance().create(librarySoftware);
				} catch (Exception e) {
					// A failure to create the record is rethrown unchecked, so the selection
					// change does not complete.
					throw new IllegalStateException(e);
				}
			} else { // sync
				// Adds an entry for each exposed unit whose ID has no match yet. Existing entries
				// are kept, and the record is persisted only if at least one entry was added.
				boolean persistNeeded = false;
				for (ExposedIU iu : libraryVersion.getExposed()) {
					boolean found = false;
					for (ThirdPartyLibrarySoftwareExposedIU ius : librarySoftware.getExposedIU()) {
						if (ius.getId().equals(iu.getInstallableUnitId())) {
							found = true;
							break;
						}
					}
					if (!found) {
						persistNeeded = true;
						ThirdPartyLibrarySoftwareExposedIU newExposed = new ThirdPartyLibrarySoftwareExposedIU();
						newExposed.setCatalogAvailable(new FlagValue());
						newExposed.setId(iu.getInstallableUnitId());
						librarySoftware.getExposedIU().add(newExposed);
					}
				}
				if (persistNeeded) {
					librarySoftware.persist(librarySoftware);
				}
			}
			setModelObject(librarySoftware);
		}
	}
	
	/**
	 * Copies the stream to a temporary file and measures it. If neither side is 32 pixels it
	 * scales the file to 32x32 and rewrites it as PNG. It then uploads the file to
	 * calculateImagePath through the content provider and records a 32x32 SizedImage on the entry.
	 * The input stream is closed in every case; any failure is logged, shown in an error dialog
	 * and reported as false.
	 */
	private boolean saveImage(InputStream imageInput) {
		try {
			File backingFile = File.createTempFile("exposedSoftware", "back");
			boolean failure = false;
			try {
				FileOutputStream fos = new FileOutputStream(backingFile);
				try { 
					StreamServices.copy(imageInput, fos);
				} finally {
					fos.close();
				}
				FileInputStream fis = new FileInputStream(backingFile);
				Point biggerThanMax;
				try {
					biggerThanMax = ImageServices.getImageBoundsNoCaching(fis);
				} finally {
					fis.close();
				}
				// If either dimension is already 32, for example 32x64, the copied file is
				// uploaded as is without scaling.
				if (biggerThanMax.x == 32 || biggerThanMax.y == 32) {
				} else {
					// rewrite the backing file as a 32x32 PNG
					Image scaledImage;
					try {
						fis = new FileInputStream(backingFile);
						scaledImage = ImageServices.createScaled(fis, 32, 32);
					} finally {
						fis.close();
					}
					// The old backing file is deleted before the loader saves the scaled PNG under
					// the same path.
					backingFile.delete();
					ImageLoader imageLoader = new ImageLoader();
					imageLoader.data = new ImageData[] { scaledImage.getImageData() };
					imageLoader.save(backingFile.getAbsolutePath(), SWT.IMAGE_PNG);
				}
			} catch (Exception e) {
				// On error the temporary file is removed before the exception reaches the outer
				// handler.
				backingFile.delete();
				throw e;
			} finally {
				imageInput.close();
			}
			if (failure) {
				if (backingFile.exists()) {
					backingFile.delete();
				}
				return false;
			}
			
			IVersionedContentProvider contentProvider = (IVersionedContentProvider) getModelObject().getContentProvider();
			InputStream fis = new FileInputStream(backingFile);
			try {
				String filePath = calculateImagePath();
				CancellableOutputStream out = contentProvider.getOutputStream(filePath);
				try { 
					StreamServices.copy(fis, out);
				} finally {
					out.close();
				}
				SizedImage si = new SizedImage();
				si.setPath(filePath);
				si.setSize(ImageSize.SIZE_32x32);
				// A checksum failure is only logged; the image is still attached to the entry.
				try {
					si.calculateChecksumIfNeeded(backingFile);
				} catch (IOException e) {
					DeliveryLog.admin().log(Level.WARNING, "Couldn't calculate the Group Logo Checksum", e);
				}
				softwareIU.setImage(si);
			} finally {
				fis.close();
				// The temporary file is deleted once its content has been copied to the content
				// provider, whether or not the copy succeeded.
				backingFile.delete();
			}
			exposedSoftwareViewer.refresh(true);
			return true;             					
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Unable to save the branding image on the server", e);
			TransMessageDialog.openError(
					new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()),
					imageTarget.getShell(),
					"Unable to Save Image", 
			"The image could not be saved to the third-party library at this time."); 
			return false;
		}
	}

	protected String calculateImagePath() {
		// Each entry has one fixed image path, for example "org.x.feature.group-image", so a new
		// image overwrites the previous content at that path.
		return softwareIU.getId() + "-image";
	}	
	
	private void updateImage() {
		// Loads the stored image through the record's content provider and scales it to 50x40 to
		// match the canvas. If loading fails, the error is only logged and the canvas keeps
		// whatever it showed before.
		if (softwareIU.getImage() != null) {
			try {
				IVersionedContentProvider versionedContentProvider = (IVersionedContentProvider) librarySoftware.getContentProvider();
				InputStream is = versionedContentProvider.getStream(softwareIU.getImage().getPath());
				try {
					Image oldImage  = ImageServices.createScaled(is, 50, 40);
					imageTarget.setImage(oldImage);
				} finally {
					is.close();
				}                
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Can not get image for exposed software", e); 
			}     
		} else {
			imageTarget.setImage(null);
		}
		mainGroup.redraw();
	}
	
	private final class TitleVerifyListener implements VerifyListener {
		public void verifyText(VerifyEvent e) {
			String text = e.text;
			// Empty insert text, as in a deletion, is always allowed.
			if (text.length() == 0) {
				e.doit = true;
				return;
			}
			char[] chars = text.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// One illegal character rejects the whole insertion, so pasting "a<b" inserts
				// nothing.
				if (ILLEGAL_CHARS.indexOf(chars[i]) != -1) {
					e.doit = false;
					return;
				}
			}
			e.doit = true;           
		}
	}

	private class ApplyImageChangeDialog implements IApplyModelChanges<ThirdPartyLibrarySoftware> {
		@Override
		public ModelObject[] apply(ThirdPartyLibrarySoftware parent) {
			// No file chosen in the browse dialog means nothing is applied.
			if (browseLogo.getfileSelected() == null) {
				return null;
			}

			DataInputStream dis = null;
			try {
				dis = new DataInputStream(new FileInputStream(browseLogo.getfileSelected()));
			} catch (FileNotFoundException e) {
				DeliveryLog.io().log(Level.WARNING, "Unable to read the specified file", e);
				TransMessageDialog.openWarning(
						new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()),
						imageTarget.getShell(),
						"Unable to Open File", 
						"The file specified could not be successfully opened to be added to the software."); 
				return null;
			}
			// saveImage closes the stream and shows its own error dialog on failure.
			if (saveImage(dis)) {
				updateImage();
				return new ModelObject[] {parent};
			} else {
				return null;
			}
		}
	}
	
	private final class ThirdPartyBrowseImageAction extends BrowseImageAction<ThirdPartyLibrarySoftware> {
		private ThirdPartyBrowseImageAction(
				DropTargetCanvas canvas,
				IAdminDashboard dashboard,
				IApplyModelChanges<ThirdPartyLibrarySoftware> applyImageChanges,
				ConsoleVersionedModelObjectSection<ThirdPartyLibrarySoftware> parentSection) {
			super(canvas, dashboard, applyImageChanges, parentSection);
		}
		
		@Override
		public boolean isEnabled() {
			// Browsing is offered only once an entry is selected and the base action is enabled.
			if (softwareIU == null || !super.isEnabled()) {
				return false;
			}
			return true;
		}
	}
	
	private class ApplyRemoveImage implements IApplyModelChanges<ThirdPartyLibrarySoftware> {
		@Override
		public ModelObject[] apply(ThirdPartyLibrarySoftware parent) {
			// Only the image reference on the entry is cleared; the content stored under
			// calculateImagePath is left as it is.
			softwareIU.setImage(null);
			updateImage();
			exposedSoftwareViewer.refresh(true);
			
			return new ModelObject[] {softwareIU};
		}
	}
	
	private class RemoveImageAction implements ITransAction {
		public Image getImage() {
			return Activator.getImage(ImageSize.SIZE_16x16, getDashboard().getConfiguration().get(AdminConsoleKeys.COMMON_REMOVE_16));
		}
		@Override
		public String getText() {
			return "Remove image from software";
		}
		@Override
		public boolean isEnabled() {
			// Removal is offered only when an entry is selected and it has an image.
			if (
					softwareIU == null
							|| softwareIU.getImage() == null
					) {
				return false;
			} else {
				return true;
			}
		}
		@Override
		public void run(int x, int y) {
			// The change is applied only after the user confirms the dialog.
			if (TransMessageDialog.openConfirm(
					new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()),
					imageTarget.getShell(), 
					"Remove Image", 
					"Are you sure you want to remove the image configured for this software?")) {
				applyChanges(new ApplyRemoveImage());
			}
		}
		
	}
}
