/*
 * Edits a delivery package's branding in the admin console: title, short title, an optional
 * version and a description. doCreateControls builds the widgets once, and modelChanged copies the
 * current package's branding into them. Each text field and checkbox is wired to an apply helper
 * that validates the UI value and writes it back to the DeliveryPackageBranding. Validation
 * results are stored as keyed entries in the package's shared PendingErrors decorator, marked per
 * field with ControlDecoration icons and summarised on the group by setGroupError. Version widgets
 * exist only when showVersion is true, so code that touches them runs either under that check or
 * from listeners registered only in that case.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.WebAddressReserved;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.persist.ApplyDeliveryPackageBrandingChanges;
import com.privavik.pulse.tools.delivery.admin.modules.CreateDeliveryPackageBrandingKeys;
import com.privavik.pulse.tools.delivery.admin.modules.DeliveryPackageShortTitleValidator;
import com.privavik.pulse.tools.delivery.admin.modules.DeliveryPackageTitleValidator;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.Map;
import java.util.SortedSet;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackageBrandingOverviewSection
extends ConsoleVersionedModelObjectSection<DeliveryPackage> {

	/**
	 * Keys under which this section records its errors in the package's PendingErrors map;
	 * checkErrors and setGroupError look entries up by these same keys.
	 */
	private static final String BRANDING_VERSION_MISSING = "branding.version.missing"; //$NON-NLS-1$
	private static final String BRANDING_SHORT_TITLE_MISSING = "branding.short.title.missing"; //$NON-NLS-1$
	private static final String BRANDING_SHORT_TITLE_RESERVED = "branding.short.title.reserved"; //$NON-NLS-1$
	private static final String BRANDING_SHORT_TITLE_NOT_UNIQUE = "branding.short.title.not.unique"; //$NON-NLS-1$
	private static final String BRANDING_TITLE_IN_USE = "branding.title.in.use"; //$NON-NLS-1$
	private static final String BRANDING_TITLE_TOO_LONG = "branding.title.too.long"; //$NON-NLS-1$
	private static final String BRANDING_TITLE_REQUIRED = "branding.title.required"; //$NON-NLS-1$
	private static final String BRANDING_TITLE_ILLEGAL = "branding.title.illegal"; //$NON-NLS-1$

	/**
	 * Every error key this section owns; setGroupError passes it to getLocalErrors so that errors
	 * recorded by other sections in the shared map do not count toward this group's message.
	 */
	private static final String[] sectionErrors=new String[]{
		BRANDING_TITLE_ILLEGAL, 
		BRANDING_TITLE_REQUIRED,
		BRANDING_TITLE_TOO_LONG,
		BRANDING_TITLE_IN_USE,
		BRANDING_SHORT_TITLE_MISSING,
		BRANDING_SHORT_TITLE_RESERVED,
		BRANDING_SHORT_TITLE_NOT_UNIQUE,
		BRANDING_VERSION_MISSING
	};
	
	private TransText titleText;
	private TransText shortTitleText;
	private TransText versionText;
	private TransText descriptionText;
	private TransGroup group;

	private DeliveryPackageTitleValidator titleValidator;
	private DeliveryPackageShortTitleValidator shortTitleValidator;
	/**
	 * Text of the most recent title error, set by checkErrors and validatePackageTitle and shown
	 * by setGroupError when a title error is the section's only error.
	 */
	private String titleErrorMessage;

	private ControlDecoration titleError;
	private ControlDecoration shortTitleError;
	private ControlDecoration shortTitleInfo;
	private ControlDecoration versionError;

	private ApplyTitleChange applyTitleChange;
	private TransCheckbox enableShortTitleCheckbox;

	private TransCheckbox enableVersionCheckbox;

	private ApplyShortTitleChange applyShortTitleChange;

	/**
	 * Holds the ApplyVersionChange instance wired to versionText; it stays null when showVersion
	 * is false.
	 */
	private ApplyVersionChange applyEnableShortTitleChange;

	private ControlDecoration enableShortTitleInfo;

	/**
	 * Fixed at construction; when false, enableVersionCheckbox, versionText and versionError are
	 * never created and stay null.
	 */
	private final boolean showVersion;

	public PackageBrandingOverviewSection( IAdminDashboard dashboard, final boolean showVersion ) {
		super( dashboard );
		this.showVersion = showVersion;
	}

	@Override
	protected Control doCreateControls( Composite p ) {
        
		group = new TransGroup( "configurationgroup", getDashboard().getBranding(), p ); //$NON-NLS-1$
		
		group.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true ) );
		// Two columns: a label or checkbox on the left and its text field on the right; the
		// description rows span both columns.
		GridLayout layout=GridLayoutUtil.toGroupLayout(new GridLayout(2,false));
		layout.verticalSpacing=4;
		group.setLayout(layout);
		
		group.setText( getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_GROUP) ); 
		group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.package_overview_branding));
		
		TransLabel titleLabel=new TransLabel(getDashboard().getBranding(), group);
		titleLabel.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false));
		titleLabel.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_MESSAGE_TITLE));
		
		titleText=new TransText("title", getDashboard().getBranding(), group, SWT.BORDER|SWT.SINGLE); //$NON-NLS-1$
		titleText.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		//we do not allow linebreaks
		titleText.addVerifyListener(new TitleVerifyListener());
        
		// Error marker for the title, hidden until checkErrors, resetSection or
		// validatePackageTitle report a problem.
		titleError = new ControlDecoration(titleText, SWT.TOP | SWT.LEFT );
		titleError.hide();

		applyTitleChange =new ApplyTitleChange();
		// Kept in a field so modelChanged can re-apply the title when the field text differs from
		// the stored title.
		addApplyingModifyListener(titleText, applyTitleChange);
        
		enableShortTitleCheckbox=new TransCheckbox("enableshorttitle", getDashboard().getBranding(), group); //$NON-NLS-1$
		enableShortTitleCheckbox.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_MESSAGE_SHORT_TITLE));
		enableShortTitleCheckbox.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false));
		// Info marker shown when no calculated short title is available and the checkbox is
		// therefore locked on.
		enableShortTitleInfo = new ControlDecoration( enableShortTitleCheckbox, SWT.TOP | SWT.LEFT );
		enableShortTitleInfo.hide();
		// Toggling this checkbox switches the short title between calculated mode (unchecked) and
		// manual mode (checked).
		addApplyingSelectionListener(enableShortTitleCheckbox, new ApplyEnableShortTitleChange());        
		
		shortTitleText=new TransText("shorttitle", getDashboard().getBranding(), group, SWT.BORDER|SWT.SINGLE); //$NON-NLS-1$
		shortTitleText.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		// Rejects keystrokes the short-title validator refuses before they reach the field.
		shortTitleText.addVerifyListener(new ShortTitleVerifyListener());
        
		shortTitleError = new ControlDecoration(shortTitleText, SWT.TOP | SWT.LEFT );
		shortTitleError.hide();
		// A second marker on the same field: shortTitleError carries validation errors, while
		// shortTitleInfo carries hints from the verify listener, so one does not overwrite the
		// other.
		shortTitleInfo = new ControlDecoration( shortTitleText, SWT.TOP | SWT.LEFT );
		shortTitleInfo.hide();
		applyShortTitleChange =new ApplyShortTitleChange();
		addApplyingModifyListener(shortTitleText, applyShortTitleChange);

		// Version widgets are created only on request, so every later use of them must be guarded
		// by showVersion.
		if( showVersion ) {
			enableVersionCheckbox=new TransCheckbox("enableversion", getDashboard().getBranding(), group); //$NON-NLS-1$
			enableVersionCheckbox.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_MESSAGE_VERSION));
			enableVersionCheckbox.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false));
			addApplyingSelectionListener(enableVersionCheckbox, new ApplyEnableVersionChange());

			
			versionText=new TransText("version", getDashboard().getBranding(), group, SWT.BORDER|SWT.SINGLE); //$NON-NLS-1$
			versionText.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
			versionError = new ControlDecoration(versionText, SWT.TOP | SWT.LEFT );
			versionError.hide();
			applyEnableShortTitleChange =new ApplyVersionChange();
			addApplyingModifyListener(versionText, applyEnableShortTitleChange);

		}
        
		TransLabel descriptionLabel=new TransLabel(getDashboard().getBranding(), group);
		descriptionLabel.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false, 2, 1));
		descriptionLabel.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_MESSAGE_DESCRIPTION));
        
		// Multi-line wrapping text; the 50 pixel height hint gives it a usable minimum size while
		// it still fills spare vertical space.
		descriptionText=new TransText("description", getDashboard().getBranding(), group, TransText.getStyleConstantsForAutoWrapWithScrolling()|SWT.BORDER); //$NON-NLS-1$
		GridData gridData=new GridData(SWT.FILL,SWT.FILL,false,true, 2, 1);
		gridData.heightHint=50;
		descriptionText.setLayoutData(GridLayoutUtil.toWrapData(gridData));
		addApplyingModifyListener(descriptionText, new ApplyDescriptionChange());

		// Validators are created after the widgets; they are used only by listeners and
		// modelChanged, which run after this method returns.
		titleValidator = new DeliveryPackageTitleValidator( getDashboard().getConfiguration() );
		shortTitleValidator = new DeliveryPackageShortTitleValidator(); 

		return group;
	}

	/**
	 * Update package branding 
	 */
	@Override
	protected void modelChanged() {
		
		// With no package or no branding, resetSection clears the fields and records the
		// required-field errors instead of showing stale values.
		DeliveryPackage pack=getModelObject();
		if( pack == null ) {
			resetSection();
			return;
		}
		
		// Delegation access decides whether this user may edit branding; it enables the whole
		// group here and is also applied to individual widgets below.
		boolean sectionEnabled = DelegationAccessControlUtil.isPackageSectionAllowed( pack, DelegationAccessControlUtil.PackageDelegationSettings.BRANDING );
		setSectionEnablement( sectionEnabled );
		
		DeliveryPackageBranding branding=pack.getBranding();
		if( branding == null ) {
			resetSection();
			return;
		}

		titleText.setText(ensureNotNull(branding.getTitle()));
		titleText.setEnabled(sectionEnabled);
		// A calculated short title whose active value is null means the calculation produced
		// nothing, so the checkbox is forced on and locked and the field is opened for manual
		// entry with an info hint. Otherwise the disabled field shows the stored short title and
		// the checkbox stays free.
		if( branding.hasCalculateShortTitle() ) {
			String shortTitle;
			if (branding.getActiveShortTitle()==null) {
				enableShortTitleCheckbox.setSelection(true);
				enableShortTitleCheckbox.setEnabled(false);
				shortTitleText.setEnabled(sectionEnabled);
				
				showInfoDecorator(enableShortTitleInfo, getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_I18N_TITLE_ERROR_TEXT));

				shortTitle= branding.getShortTitle()==null ? "" : branding.getShortTitle();				 //$NON-NLS-1$
			} else {
				shortTitleText.setEnabled(false);
				enableShortTitleCheckbox.setSelection(false);
				enableShortTitleCheckbox.setEnabled(sectionEnabled);
				shortTitle= branding.getShortTitle()==null ? "" : branding.getShortTitle();				 //$NON-NLS-1$
			}
			shortTitleText.setText(shortTitle);			
		} else {
			// Manual short title: the field is editable and shows the active short title.
			shortTitleText.setEnabled(sectionEnabled);
			enableShortTitleCheckbox.setSelection(true);
			enableShortTitleCheckbox.setEnabled(sectionEnabled);
			shortTitleText.setText(branding.getActiveShortTitle());			
		}

		if( showVersion ) {
			String version;
			// Calculated version: the field is disabled and shows calculateVersion. Manual
			// version: the stored value is shown, falling back to the calculated value when it is
			// null or empty.
			if (branding.hasCalculateVersion()) {
				versionText.setEnabled(false);
				enableVersionCheckbox.setSelection(false);
				version = calculateVersion(pack);
			} else {
				versionText.setEnabled(sectionEnabled);
				enableVersionCheckbox.setSelection(true);
				version = branding.getVersion();
				if( version == null || version.length() == 0 ) {
					version = calculateVersion(pack);
				}
			}
			versionText.setText(ensureNotNull(version));
		}
		
		descriptionText.setText(ensureNotNull(branding.getDescription()));

		// checkErrors first restores pending errors, possibly putting rejected text back into the
		// fields. The title is then revalidated, and when it is valid but differs from the stored
		// title it is written back through applyTitleChange.
		checkErrors();
		if (validatePackageTitle()) {
			if (!branding.getTitle().equals(titleText.getText())) {
				applyChanges(applyTitleChange);
			}
		}
		// Short-title sync and validation come last so they see the final title and checkbox
		// state.
		syncTitles(branding, sectionEnabled);
		validateShortTitle();
	}	
	
	private void setSectionEnablement( boolean sectionEnabled ) {
		group.setActionsEnabled( sectionEnabled );
		group.setChildrenEnabled( sectionEnabled );
		// Relayout of the group and all its descendants after enablement changes.
		group.layout( true, true );
	}

	/**
	 * Resolves the version to display when the version is calculated. A secondary package whose
	 * principal is found uses the principal as its base. If the base's last secondary pack is
	 * eclipse-discovery, that pack's version is used; when the pack is not known at all, "1.0.0"
	 * is returned. Only a null result falls through to getMyEclipseVersion, so an empty string
	 * from getEclipseVersion is returned unchanged.
	 */
	private String calculateVersion(DeliveryPackage pack) {
		String result=null;
		DeliveryPackage base=pack;
		if (pack.isSecondaryPackage()) {
			//we are dealing with secondary package
			DeliveryPackage principal=AdminConsoleRoot.getRoot().getPackageByID(pack.getPrincipalPackageId().getId(),AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE );
			// When the principal cannot be found, base stays the secondary package itself.
			if (principal!=null) {
				//this is a regular secondary package
				base=principal;
			}
		}
		if (isEclipseStandard(base)) {
			DeliveryPackageReferencedPack eclipseSecondary=AdvancedTeamDelegationHelper.getSecondaryPacks(base).last();
			result=getEclipseVersion(eclipseSecondary);
			if (result==null) {
				return "1.0.0"; //$NON-NLS-1$
			}
		}
		if (result==null) {
			result=getMyEclipseVersion(base);
		}
		return result;
	}
	
	/**
	 * Takes the id of the last selected version of the primary pack and returns the branding
	 * version of the primary pack version whose version string equals that id. With no selected
	 * versions it uses the branding version of the last entry of the primary pack reference's
	 * versions. Returns an empty string when no version matches.
	 */
	private String getMyEclipseVersion(DeliveryPackage shallow) {
		SortedSet<? extends IDValue> versions=AdvancedTeamDelegationHelper.getPrimaryPack(shallow).getVersions().getVersions();
		if (versions==null || versions.isEmpty()) {
			return AdvancedTeamDelegationHelper.getPrimaryPackReference(shallow).getVersions().last().getBranding().getVersion();
		}
		String bestInternalVersion=versions.last().getId();
		for (SoftwarePackVersion citizen: shallow.getPrimaryPackReference().getVersions()) {
			if (citizen.getVersion().toString().equals(bestInternalVersion)) {
				return citizen.getBranding().getVersion();
			}
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Is the package based on an Eclipse Standard base, i.e. is its last secondary pack the Eclipse discovery pack.
	 */
	private boolean isEclipseStandard(DeliveryPackage shallow) {
		SortedSet<? extends DeliveryPackageReferencedPack> secondary=AdvancedTeamDelegationHelper.getSecondaryPacks(shallow);
		if( secondary != null && !secondary.isEmpty() ) {
			DeliveryPackageReferencedPack pack=secondary.last();
			// Only the last entry of the sorted secondary packs is checked.
			if (pack!=null && pack.getId().equals("eclipse-discovery")) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Retrieve the Eclipse package version.
	 */
	private String getEclipseVersion(DeliveryPackageReferencedPack eclipseSecondary) {
		// Null when the pack is unknown; calculateVersion turns that into "1.0.0".
		SoftwarePack pack=AdminConsoleRoot.getRoot().getPackByID("eclipse-discovery"); //$NON-NLS-1$
		if( pack == null ) 
			return null;
		for (SoftwarePackVersion citizen: pack.getVersions()) {
			// Matches on the last version id selected on the referenced pack; an empty string is
			// returned when no version of the pack has that id.
			if (eclipseSecondary.getVersions().getVersions().last().getId().equals(citizen.getVersion().toString())) {
				return citizen.getBranding().getVersion();				
			}
		}
		
		return ""; //$NON-NLS-1$
	}

	/**
	 * Replays errors already stored in PendingErrors onto the widgets, restoring the rejected text
	 * from each error's data. Title errors are exclusive and checked in the order illegal,
	 * required, too long, in use. The short-title checks are independent, so when several are
	 * present the last one sets both the text and the marker. Needs a non-null model object;
	 * modelChanged calls it only after its null check.
	 */
	@SuppressWarnings("nls")
	public void checkErrors() {
		
		PendingErrors errors = getModelObject().getDecorator( PendingErrors.class, getModelObject() );
		Map<String, CommitError> allErrors=errors.getErrors();
		
		if (allErrors.containsKey(BRANDING_TITLE_ILLEGAL)) {
			titleText.setText((String)allErrors.get(BRANDING_TITLE_ILLEGAL).getData());
			titleErrorMessage = getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_TITLE_ILLEGAL_ERROR_TEXT);
			showErrorDecorator(titleError, getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_TITLE_ILLEGAL_ERROR_TEXT));
		} else if (allErrors.containsKey(BRANDING_TITLE_REQUIRED)) {
			titleText.setText("");
			titleErrorMessage = getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_TITLE_MISSING_ERROR_TEXT);
			showErrorDecorator(titleError, getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_TITLE_MISSING_ERROR_TEXT));
		} else if (allErrors.containsKey(BRANDING_TITLE_TOO_LONG)) {
			titleText.setText((String)allErrors.get(BRANDING_TITLE_TOO_LONG).getData());
			titleErrorMessage = getDashboard().getConfiguration().get(CreateDeliveryPackageBrandingKeys.ERROR_TITLE_TOO_LONG);
			showErrorDecorator(titleError, getDashboard().getConfiguration().get(CreateDeliveryPackageBrandingKeys.ERROR_TITLE_TOO_LONG));
		} else if (allErrors.containsKey(BRANDING_TITLE_IN_USE)) {
			titleText.setText((String)allErrors.get(BRANDING_TITLE_IN_USE).getData());
			titleErrorMessage = getDashboard().getConfiguration().get(CreateDeliveryPackageBrandingKeys.ERROR_TITLE_IN_USE);
			showErrorDecorator(titleError, getDashboard().getConfiguration().get(CreateDeliveryPackageBrandingKeys.ERROR_TITLE_IN_USE));
		} else {
			// No stored title error, so any earlier title marker is cleared.
			titleError.hide();
		}

		// Verify-listener hints are cleared on every replay; only stored errors are shown again.
		shortTitleInfo.hide();
		if (allErrors.containsKey(BRANDING_SHORT_TITLE_MISSING)) {
			shortTitleText.setText("");
			showErrorDecorator(shortTitleError, getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_SHORT_TITLE_MISSING_ERROR_TEXT));
		}
		if (allErrors.containsKey(BRANDING_SHORT_TITLE_NOT_UNIQUE)) {
			CommitError commitError = allErrors.get( BRANDING_SHORT_TITLE_NOT_UNIQUE );
			shortTitleText.setText( (String) commitError.getData() );
			showErrorDecorator(shortTitleError, commitError.getTitle());
		}
		if (allErrors.containsKey(BRANDING_SHORT_TITLE_RESERVED)) {
			CommitError commitError = allErrors.get( BRANDING_SHORT_TITLE_RESERVED );
			shortTitleText.setText( (String) commitError.getData() );
			showErrorDecorator(shortTitleError, "Short title is a reserved word and can not be used");
		}

		if (showVersion) {
			if (allErrors.containsKey( BRANDING_VERSION_MISSING )) {
				versionText.setText("");
				showErrorDecorator(versionError, getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_VERSION_MISSING_ERROR_TEXT));
			}
		}
		setGroupError(errors);
	}

	/**
	 * Clears every field and, when a package exists, records title, short title and version as
	 * missing, so the group reports errors instead of looking valid. The field markers are shown
	 * whether or not a package is set.
	 */
	protected void resetSection() {
		titleText.setText(""); //$NON-NLS-1$
		shortTitleText.setText(""); //$NON-NLS-1$
		if( showVersion ) {
			versionText.setText( "" ); //$NON-NLS-1$
		}
		descriptionText.setText(""); //$NON-NLS-1$
		
		if( getModelObject() != null ) {
			PendingErrors errors = getModelObject().getDecorator( PendingErrors.class, getModelObject() );
			errors.addError(BRANDING_TITLE_REQUIRED, 
					getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_TITLE_MISSING_ERROR_TEXT),""); //$NON-NLS-1$
			errors.addError(BRANDING_SHORT_TITLE_MISSING, 
					getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_SHORT_TITLE_MISSING_ERROR_TEXT));
			errors.addError(BRANDING_VERSION_MISSING, 
					getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_VERSION_MISSING_ERROR_TEXT));
			setGroupError(errors);
		}
		
		showErrorDecorator(titleError, getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_TITLE_MISSING_ERROR_TEXT));
		showErrorDecorator(shortTitleError, getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_SHORT_TITLE_MISSING_ERROR_TEXT));
		// the version decoration only exists when the version is shown
		if( showVersion ) {
			showErrorDecorator(versionError, getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_VERSION_MISSING_ERROR_TEXT));
		}
	}

	/**
	 * Removes all four title keys so that a new validation run leaves at most the one error it
	 * adds.
	 */
	private void removeTitleErrors(final PendingErrors errors) {
		errors.removeError( BRANDING_TITLE_ILLEGAL );
		errors.removeError( BRANDING_TITLE_REQUIRED );
		errors.removeError( BRANDING_TITLE_TOO_LONG );
		errors.removeError( BRANDING_TITLE_IN_USE );
	}

	@Override
	protected void modelUpdated( ModelObject... updatedObjects ) {
		for( ModelObject o : updatedObjects ) {
			if( o instanceof DeliveryPackage || o instanceof DeliveryPackageBranding ) {
				modelChanged();
				break;
			}
		}
	}
	
	/**
	 * Sets the general section error state according to the PendingErrors section errors.
	 */
	private void setGroupError(final PendingErrors errors) {
		// Zero local errors hide the message, more than one shows the generic multiple-errors
		// text, and a single title error shows titleErrorMessage. Otherwise the one remaining key
		// chooses its message; for example short title missing together with version missing
		// counts as two errors and shows the generic text.
		Map<String, CommitError> localErrors=getLocalErrors(errors.getErrors(),sectionErrors);
		if (localErrors.size()==0) {
			group.hideErrorMessage();
		} else if (localErrors.size()>1) {
			group.setErrorMessage( getDashboard().getConfiguration().get( AdminConsoleKeys.COMMON_GROUP_MULTIPLE_ERRORS ) );
		} else if (localErrors.containsKey(BRANDING_TITLE_ILLEGAL)
				|| localErrors.containsKey( BRANDING_TITLE_REQUIRED )
				|| localErrors.containsKey( BRANDING_TITLE_TOO_LONG )
				|| localErrors.containsKey( BRANDING_TITLE_IN_USE )) {
			group.setErrorMessage( titleErrorMessage );
		} else { 
			// Only one entry is present in this branch, so at most one of these checks sets the
			// message.
			if (localErrors.containsKey(BRANDING_SHORT_TITLE_NOT_UNIQUE)) {
				CommitError commitError = localErrors.get( BRANDING_SHORT_TITLE_NOT_UNIQUE );
				group.setErrorMessage( commitError.getTitle() );
			}
			if (localErrors.containsKey(BRANDING_SHORT_TITLE_MISSING)) {
				group.setErrorMessage( getDashboard().getConfiguration().get( PackageDetailsKeys.BRANDING_SHORT_TITLE_MISSING_ERROR_TEXT ) );
			}
			if (localErrors.containsKey(BRANDING_SHORT_TITLE_RESERVED)) {
				group.setErrorMessage( "Short title is reserved" ); //$NON-NLS-1$
			}
			if (localErrors.containsKey(BRANDING_VERSION_MISSING)) {
				group.setErrorMessage( getDashboard().getConfiguration().get( PackageDetailsKeys.BRANDING_VERSION_MISSING_ERROR_TEXT ) );
			}
		}
	}

	private boolean validatePackageTitle() {
		
		// The validator returns null when the title is valid, or a TextKey that is compared by
		// identity below.
		TextKey message = titleValidator.validate(titleText.getText(), getModelObject());
		PendingErrors errors = getModelObject().getDecorator( PendingErrors.class, getModelObject() );
		// Old title errors are removed before the new result is recorded, so a corrected title
		// clears its previous error.
		removeTitleErrors( errors );
		if (message!=null) {
			String text=getDashboard().getConfiguration().get(message);
			if (message==CreateDeliveryPackageBrandingKeys.ERROR_TITLE_ILLEGAL_CHARS) {
				// The field text is stored as error data so checkErrors can put the rejected title
				// back into the field later.
				errors.addError( BRANDING_TITLE_ILLEGAL, 
						text, titleText.getText() );
				// For illegal characters the group message uses a different key from the field
				// marker text.
				message=PackageDetailsKeys.BRANDING_TITLE_ILLEGAL_ERROR_TEXT;
			} else if (message==CreateDeliveryPackageBrandingKeys.ERROR_TITLE_REQUIRED) {
				errors.addError( BRANDING_TITLE_REQUIRED, 
						text, titleText.getText() );
			} else if (message==CreateDeliveryPackageBrandingKeys.ERROR_TITLE_TOO_LONG) {
				errors.addError( BRANDING_TITLE_TOO_LONG, 
						text, titleText.getText() );
			} else if (message==CreateDeliveryPackageBrandingKeys.ERROR_TITLE_IN_USE) {
				errors.addError( BRANDING_TITLE_IN_USE, 
						text, titleText.getText() );
			}
			titleErrorMessage = getDashboard().getConfiguration().get(message);
			setGroupError(errors);
			showErrorDecorator(titleError, text);
			return false;
		} else {
			setGroupError(errors);
			titleError.hide();
			return true;
		}		
	}
	
	/**
	 * Unchecked means the version is calculated, which is never an error. When checked, only an
	 * empty field fails, and false is returned in that case alone. Reads enableVersionCheckbox, so
	 * it is valid only when showVersion is true.
	 */
	private boolean validateVersion()  {
		PendingErrors errors = getModelObject().getDecorator( PendingErrors.class, getModelObject() );
		if (!enableVersionCheckbox.getSelection()) {
			versionError.hide();
			errors.removeError( BRANDING_VERSION_MISSING );
		} else if (versionText.getText().length()==0) {
			errors.addError( BRANDING_VERSION_MISSING, 
					getDashboard().getConfiguration().get( PackageDetailsKeys.BRANDING_VERSION_MISSING_ERROR_TEXT ) );
			showErrorDecorator(versionError, getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_VERSION_MISSING_ERROR_TEXT));
			setGroupError(errors);
			return false;
		} else {
			errors.removeError( BRANDING_VERSION_MISSING );
			versionError.hide();
		}
		setGroupError(errors);
		return true;
	}

	/**
	 * Validates the short title entered in the ui field.
	 */
	private boolean validateShortTitle()  {
		PendingErrors errors = getModelObject().getDecorator( PendingErrors.class, getModelObject() );
		// All short-title keys are cleared first; the checks below run in order and the first one
		// that fails records its error and returns false.
		errors.removeError( BRANDING_SHORT_TITLE_MISSING );
		errors.removeError( BRANDING_SHORT_TITLE_RESERVED );
		errors.removeError( BRANDING_SHORT_TITLE_NOT_UNIQUE );
		if (!enableShortTitleCheckbox.getSelection()) {
			shortTitleInfo.hide();
			shortTitleError.hide();
		} else if (shortTitleText.getText().trim().length()==0) {
			shortTitleInfo.hide();
			errors.addError(BRANDING_SHORT_TITLE_MISSING, 
				getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_SHORT_TITLE_MISSING_ERROR_TEXT));
			showErrorDecorator(shortTitleError, getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_SHORT_TITLE_MISSING_ERROR_TEXT));
			setGroupError(errors);
			return false;
		} else if (!AdminConsoleRoot.getRoot().isPackageShortTitleUnique( shortTitleText.getText(), getModelObject() ) ) {
			errors.addError( BRANDING_SHORT_TITLE_NOT_UNIQUE, 
				getDashboard().getConfiguration().get( PackageDetailsKeys.BRANDING_SHORT_TITLE_NOT_UNIQUE ),
				shortTitleText.getText() );
			showErrorDecorator(shortTitleError, getDashboard().getConfiguration().get( PackageDetailsKeys.BRANDING_SHORT_TITLE_NOT_UNIQUE ));
			setGroupError( errors );
			return false;
		} else if( WebAddressReserved.isReserved( shortTitleText.getText() ) ) {
			errors.addError( BRANDING_SHORT_TITLE_RESERVED, 
			"Short title is a reserved word and can not be used", //$NON-NLS-1$
			shortTitleText.getText() );
			showErrorDecorator(shortTitleError, "Short title is a reserved word and can not be used"); //$NON-NLS-1$
			setGroupError( errors );
			return false;
		} else {
			shortTitleInfo.hide();
			shortTitleError.hide();
		}
		setGroupError( errors );
		return true;
	}
	
	public void showInfoDecorator(ControlDecoration decorator, String message) {
		// Uses JFace's shared information icon, unlike showErrorDecorator, which uses the error
		// icon.
		decorator.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION).getImage());
		decorator.setDescriptionText(message);
		decorator.show();
	}
	
	@Override
	public void showErrorDecorator(ControlDecoration decorator, String message) {
        // A null message hides the marker instead of showing an error without text.
        if (message != null) { 
        	decorator.setDescriptionText(message);
        	decorator.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
        	decorator.show();
        } else {
        	decorator.hide();
        }
	}

	/**
	 * Either shift value to shorttitle or ensure that the shorttitle is initialized with a calculated value.
	 */
	private boolean syncTitles( DeliveryPackageBranding branding, boolean sectionEnabled ) {
		String activeTitle = branding.getActiveShortTitle();
		if( enableShortTitleCheckbox.getSelection() ) {
			enableShortTitleInfo.hide();
		} else {
			try {
				DeliveryPackage pack = getModelObject();
				if (activeTitle==null) {
					shortTitleText.setEnabled(sectionEnabled);
					enableShortTitleCheckbox.setEnabled(false);
					enableShortTitleCheckbox.setSelection(true);
					showInfoDecorator(enableShortTitleInfo, getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_I18N_TITLE_ERROR_TEXT));
					
					return true;
				}
				
				// A calculated title already used by another package cannot be kept, so the user
				// is required to enter one manually.
				if( !AdminConsoleRoot.getRoot().isPackageShortTitleUnique( activeTitle, getModelObject() ) ) {
					if( pack != null ) {
						boolean isPackageSectionAllowed=DelegationAccessControlUtil.isPackageSectionAllowed( pack, DelegationAccessControlUtil.PackageDelegationSettings.BRANDING );
						shortTitleText.setEnabled(isPackageSectionAllowed&&sectionEnabled);
					} else {
						shortTitleText.setEnabled(true&&sectionEnabled);		
					}
					enableShortTitleCheckbox.setEnabled(false);
					enableShortTitleCheckbox.setSelection(true);
					
					showInfoDecorator(enableShortTitleInfo, "The calculated shortitle is already in use.\nYou are required to manually configure the short title for this package, or change the package title."); //$NON-NLS-1$
					return false;
				}
				// The field is updated with the updating flag raised, and the flag is lowered in
				// finally even if setText throws.
				setUpdating(true);
				try {
					shortTitleText.setText(activeTitle);
				} finally {
					setUpdating(false);
				}
				enableShortTitleInfo.hide();
			} finally {
				setUpdating(false);
			}
			return false;
		}
		// In manual mode the checkbox may be unchecked only when a calculated short title exists.
		if( branding.calculateShortTitle() == null ) {
			enableShortTitleCheckbox.setEnabled(false);
			showInfoDecorator(enableShortTitleInfo, getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_I18N_TITLE_ERROR_TEXT));			
		} else {
			enableShortTitleCheckbox.setEnabled(sectionEnabled);
			enableShortTitleInfo.hide();
		}
		return false;
	}
	
	
	/**
	 * Writes the short title only when validateShortTitle passes; invalid text stays in the field
	 * and in PendingErrors, not in the branding.
	 */
	private final class ApplyShortTitleChange extends ApplyDeliveryPackageBrandingChanges {

		@Override
		protected void apply( DeliveryPackageBranding branding ) {
			if (validateShortTitle()) {
				branding.setShortTitle(shortTitleText.getText());
			} 
		}
	}

	private final class ApplyDescriptionChange extends ApplyDeliveryPackageBrandingChanges {

		@Override
		public void apply( DeliveryPackageBranding branding ) {
			// An empty description is stored as null rather than as an empty string.
			String text = descriptionText.getText();
			if (text.length()==0) {
				branding.setDescription(null);
			} else {
				branding.setDescription(text);
			}
		}
	}

	private final class ApplyTitleChange
	extends ApplyDeliveryPackageBrandingChanges {

		@Override
		public void apply( DeliveryPackageBranding branding ) {
			// The title is trimmed before it is stored. When syncTitles reports that no calculated
			// short title exists, the calculated flag is cleared and the field's text becomes the
			// manual short title.
			if (validatePackageTitle()) {
				group.hideErrorMessage();
				branding.setTitle( titleText.getText().trim());
				if( syncTitles( branding, true ) ) { 
					branding.setCalculateShortTitle( null );
					branding.setShortTitle(shortTitleText.getText());
				}
	
				// The short title is checked again because syncTitles may have changed both the
				// field and the checkbox.
				validateShortTitle();
			} 
		}
	}

	private final class ApplyEnableVersionChange extends ApplyDeliveryPackageBrandingChanges {

		@Override
		public void apply( DeliveryPackageBranding branding ) {
			// Checked means a manual version: the flag is cleared and the stored version is kept,
			// or seeded with the calculated one when empty. Unchecked sets the calculated flag,
			// clears the stored version and only displays calculateVersion.
			versionText.setEnabled(enableVersionCheckbox.getSelection());
			String version;
			if (enableVersionCheckbox.getSelection()) {
				branding.setCalculateVersion( null );
				version= branding.getVersion();
				if( version == null || version.length() == 0 ) {
					version = calculateVersion(getModelObject());
					branding.setVersion(version);
				}
			} else {
				branding.setCalculateVersion( new FlagValue() );
				version=calculateVersion(getModelObject());
				branding.setVersion( null );
			}
			setUpdating(true);
			try {
				// The field is refreshed with the updating flag raised, then validated so the
				// missing-version error follows the new mode.
				versionText.setText(version);
			} finally {
				setUpdating(false);
			}
			validateVersion();
		}
	}

	private final class ApplyEnableShortTitleChange
	extends ApplyDeliveryPackageBrandingChanges {

		@Override
		public void apply( DeliveryPackageBranding branding ) {
			// Checked switches to a manual short title: a null active value becomes an empty
			// string, and an empty one is replaced by the calculated short title. Unchecked sets
			// the calculated flag; when that yields no active short title, the checkbox is forced
			// back on and locked, and the current field text is kept as the manual value.
			PendingErrors errors = getModelObject().getDecorator( PendingErrors.class, getModelObject() );
			
			shortTitleText.setEnabled(enableShortTitleCheckbox.getSelection());
			String shortTitle = null;
			if (enableShortTitleCheckbox.getSelection()) {
				branding.setCalculateShortTitle( null );
				shortTitle = branding.getActiveShortTitle();
				if( shortTitle == null ) {
					shortTitle = ""; //$NON-NLS-1$
				} else if (shortTitle.length() == 0) {
					shortTitle = branding.calculateShortTitle();
				}
			} else {
				branding.setCalculateShortTitle(new FlagValue());
				shortTitle = branding.getActiveShortTitle();
				if (shortTitle==null) {
					enableShortTitleCheckbox.setSelection(true);
					enableShortTitleCheckbox.setEnabled(false);
					
					DeliveryPackage pack = getModelObject();
					if( pack != null ) {
						boolean isPackageSectionAllowed=DelegationAccessControlUtil.isPackageSectionAllowed( pack, DelegationAccessControlUtil.PackageDelegationSettings.BRANDING );
						shortTitleText.setEnabled(isPackageSectionAllowed);
					} else {
						shortTitleText.setEnabled(true);
					}
					shortTitle = shortTitleText.getText();
				}							
			}
			// In both modes the resolved value is stored on the branding and echoed into the
			// field.
			branding.setShortTitle( shortTitle );
			setUpdating(true);
			try {
				shortTitleText.setText(shortTitle);
			} finally {
				setUpdating(false);
			}
			validateShortTitle();
			setGroupError( errors );
		}
	}

	private final class ApplyVersionChange
	extends ApplyDeliveryPackageBrandingChanges {

		@Override
		protected void apply( DeliveryPackageBranding branding ) {
			// The version is stored only when validation passes; an empty manual version is left
			// in the field and recorded as an error.
			if( validateVersion() ) {
				String version = versionText.getText();
				branding.setVersion( version );
			}
		}
	}
	
	private final class TitleVerifyListener implements VerifyListener {
		
		public void verifyText(VerifyEvent e) {
			//no line breaks in package title.
			e.text=e.text.replaceAll("\\s*[\\n\\r\\t]+\\s*", " "); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private class ShortTitleVerifyListener implements VerifyListener {

		public void verifyText(VerifyEvent e) {

			// Validates only the inserted text in e.text, not the whole resulting field value.
			TextKey message = shortTitleValidator.validate(e.text);
			if (message!=null) {
				//visual verifier based on invalid input.				
				showInfoDecorator(shortTitleInfo, getDashboard().getConfiguration().get(message));
				// Cancels the insertion and leaves the info hint up until the next validation
				// hides it.
				e.doit= false;
			} 
		}
	}

}
