/*
 * Builds the details panel for the security policy picked in the master list and keeps it in step
 * with that policy. A selection from the master section sets the model object. modelChanged then
 * refills the end-users, updates and advanced tabs, reconciles the title and site-list errors with
 * the policy's PendingErrors decorator, and refreshes the group's error banner. Widget edits reach
 * the model through small IApplyModelChanges classes. Each one writes a FlagValue marker, or null,
 * into the policy and returns the changed objects, or returns null after recording a validation
 * error. The widget fields are filled only when each tab builds its contents, so populate and
 * several helpers need those tabs to exist, and the sites set is shared by the tab, the add and
 * remove listeners and the apply classes.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import static com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys.COMMON_ADD_16;
import static com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys.COMMON_REMOVE_16;
import static com.privavik.pulse.tools.delivery.admin.pages.policies.SecurityPoliciesKeys.*;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAccessControl;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransClickableLabel;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHeaderWithActions;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransInputDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransRadio;
import com.privavik.pulse.client.trans.ui.TransRadioManager;
import com.privavik.pulse.client.trans.ui.TransTabVerticalFolder;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyAllowDelayed;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyAllowFromSites;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyEndUserFromSite;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyOnExpiration;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyOnUpdate;
import com.privavik.pulse.common.delivery.model.policy.UpdateFrequency;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.PoliciesReadOnlyAccessControl;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.CommitError;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;

import java.text.MessageFormat;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Acts both as the details section and as the selection listener of the master section, so
 * selectionChanged below is the entry point that swaps the shown policy. Tab widgets live in
 * fields of this outer class, so the inner tab and apply classes share them without passing
 * references around.
 */
public class SecurityPolicyDetailsSection extends ConsoleVersionedModelObjectSection<SecurityPolicy> implements ISelectionChangedListener {
	/**
	 * Keys of the PendingErrors map for this section. checkErrors, validateTitle, the site
	 * listeners and the apply classes add and remove entries under exactly these strings, so
	 * renaming one must be done everywhere at once.
	 */
	private static final String SECURITY_POLICY_SITES_MISSING = "security.policy.sites.missing";
    private static final String SECURITY_POLICY_TITLE_MISSING = "security.policy.title.missing";
    private static final String SECURITY_POLICY_TITLE_NOT_UNIQUE = "security.policy.title.not.unique";
    private static final String SECURITY_POLICY_ADMIN_PASSWORD_MISSING = "security.policy.admin.password.missing";
    private static final String SECURITY_POLICY_MARKETPLACE_CATALOG_MISSING = "security.policy.marketplace.catalog.missing";
    /**
     * Keys whose presence feeds the group banner in setGroupErrorMessage. The order matters: the
     * first key found supplies the banner text, and a second hit replaces it with the common
     * multiple-errors text.
     */
    private static final String[] DELIVERY_GROUP_ERRORS = new String[] {
    	SECURITY_POLICY_SITES_MISSING,
    	SECURITY_POLICY_TITLE_MISSING,
    	SECURITY_POLICY_TITLE_NOT_UNIQUE,
    	SECURITY_POLICY_ADMIN_PASSWORD_MISSING,
    	SECURITY_POLICY_MARKETPLACE_CATALOG_MISSING
    };
	/**
	 * Characters WithinVerifyListener accepts for the delay field; an insert holding any other
	 * character is rejected as a whole.
	 */
	private static final String INT_CHARS = "0123456789";

    private IAdminDashboard dashboard;
	private TransGroup 		mainGroup;
	private TransText title;
	private ControlDecoration titleError;
	private TransTableViewer policiesViewer;
	private TransToggleWithDetails onExpirationToggle;
	private TransToggleWithDetails onUpdateToggle;
	private TransRadioManager onUpdateManager;
	private TransRadio asDesiredRadio;
	private TransRadio allowDelayedRadio;
	private TransText within;
	private TransToggleWithDetails endUserFromSiteToggle;
	private TransRadioManager endUserFromSiteManager;
	private TransRadio allowAllRadio;
	private TransRadio allowRestrictedRadio;
	private ControlDecoration allowRestrictedDecorator;
	private TransTableViewer allowedSites;
	private ControlDecoration allowSitesError;
	private TransClickableLabel removeSite;
	/**
	 * Working list of allowed sites shown in the table. EndUsersTab.populate assigns it either the
	 * set from getAllowFromSites().getSites() or a fresh empty TreeSet. The add and remove
	 * listeners edit it, and the apply classes write it back with setSites.
	 */
	private SortedSet<IDValue> sites;
	/**
	 * Filled by populateTabs during doCreateControls; modelChanged loops over it, so a model
	 * change before the controls exist has no tabs to visit.
	 */
	private IPolicyTab[] policyTabs;
	public TransHeaderWithActions includedSoftwareHeader;
	/**
	 * Kept in a field so checkErrors can run the same change object through applyChanges when the
	 * shown title has drifted from the model.
	 */
	private ApplyTitleChange applyTitleChange;
	protected TransComposite endUserFromCatalogComposite;
	protected TransLabel secureCatalogMessage;
	protected TransHyperlink secureCatalogLink;
	private TransToggleWithDetails nonSecureMarketplaceToggle;
	public TransToggleWithDetails endUserUpgradeComponentsToggle;
	private TransToggleWithDetails advancedUpdatesDialogToggle;
	public TransToggleWithDetails dropinsToggle;
	private ComboViewer updateCheckCombo;
	private TransCheckbox forceUpdatesCheckbox;
	private TransCheckbox forceRestartCheckbox;
	public TransToggleWithDetails enableSupportToggle;
	private TransLabel jetbrainsWarning;

    /**
     * Registers with the master section before any controls exist, and keeps its viewer so
     * ApplyTitleChange can refresh the list after a rename. Only the SecurityPoliciesMasterSection
     * subtype is handed this section as its pack-load listener.
     */
    public SecurityPolicyDetailsSection(IAdminDashboard dashboard, PoliciesMasterSection masterSection) {
        super(dashboard);
        this.dashboard = dashboard;
        masterSection.addSelectionChangedListener(this);
        this.policiesViewer = masterSection.getPoliciesViewer();
        if (masterSection instanceof SecurityPoliciesMasterSection) {
        	((SecurityPoliciesMasterSection) masterSection).setPackLoadListener(this);
        }
    }

    /**
     * Lays out the group in two rows: a two-column container holding the title row and the warning
     * label, then a vertical tab folder filling the rest. The folder's tabs create their own
     * widgets and fill them from the model.
     */
    @Override
    protected Control doCreateControls(Composite parent) {
    	ITransBrandingProvider brandingProvider = dashboard.getBranding();
        TransGroup mainGroup = new TransGroup("policydetailsgroup", brandingProvider, parent);
    	// The read-only access control is attached to the group, so child widgets can look it up;
    	// UpdatesTab later fetches it with findAccessControl from its left composite.
    	mainGroup.setAccessControl(new PoliciesReadOnlyAccessControl() );
    	
    	GridLayout layout = GridLayoutUtil.toNoMarginLayout( new GridLayout(1, true));
    	layout.verticalSpacing = 8;
    	mainGroup.setLayout( layout );
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL );
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        // The group spans three columns of the parent's grid and grabs spare space both ways, so
        // it takes the whole width of the page row.
        gd.horizontalSpan = 3;
    	mainGroup.setLayoutData( gd );
    	mainGroup.setText(dashboard.getConfiguration().get(DETAILS_GROUP) );
    	mainGroup.addAction( new DeliveryHelpAction( getDashboard(), AdminHelpLink.security_selected_security_policy ) );
    	this.mainGroup = mainGroup;
    	
    	TransComposite container = new TransComposite( "brandingcomp", brandingProvider, mainGroup);
    	container.setLayout( GridLayoutUtil.toNoMarginLayout( new GridLayout(2, true)));
    	gd = new GridData( SWT.FILL, SWT.FILL, false, false, 1, 1 );
    	container.setLayoutData(gd);
    	// Every child composite and label below takes its background from mainGroup, so they blend
    	// with the group's branding.
    	container.setBackgroundContributor( mainGroup );
    	
    	TransComposite left = new TransComposite( "brandingleft", brandingProvider, container);
    	GridLayout leftLayout = GridLayoutUtil.toLeftColumnLayout( new GridLayout(2, false));
    	leftLayout.marginBottom = 0;
		left.setLayout( leftLayout );
    	gd = new GridData( SWT.FILL, SWT.FILL, true, true);
    	left.setLayoutData(gd);
    	left.setBackgroundContributor( mainGroup );
    	
    	TransLabel label = new TransLabel( brandingProvider, left );
    	label.setBackgroundContributor( mainGroup );
    	gd = new GridData( SWT.FILL, SWT.CENTER, false, false);
    	// A fixed 48-pixel width with centered text keeps the title label narrow beside the text
    	// field.
    	gd.widthHint = 48;
    	label.setAlignment(SWT.CENTER);
    	label.setLayoutData(gd);
    	label.setText(dashboard.getConfiguration().get(SecurityPoliciesKeys.TITLE_LABEL) );

    	title = new TransText("SecurityPolicyTitle", dashboard.getBranding(), left, SWT.BORDER | SWT.SINGLE);
    	gd = new GridData( SWT.FILL, SWT.CENTER, true, false);
 		gd.widthHint = 50;
 		title.setLayoutData(gd);
    	// The verify listener rewrites typed or pasted text before it lands, keeping the title on
    	// one line.
    	title.addVerifyListener( new TitleVerifyListener() );
 		
    	this.applyTitleChange = new ApplyTitleChange();
    	// Each edit of the title runs ApplyTitleChange through the base class's applying listener,
    	// so validation happens keystroke by keystroke.
    	addApplyingModifyListener( title, applyTitleChange );

    	// The decoration sits at the top-left corner of the title field and stays hidden until
    	// showErrorDecorator gives it a message.
    	titleError = new ControlDecoration(title, SWT.LEFT | SWT.TOP);
 		titleError.hide();
 		
        TransComposite right = new TransComposite( "brandingright", brandingProvider, container);
        GridLayout rightLayout = GridLayoutUtil.toRightColumnLayout( new GridLayout());
        rightLayout.marginBottom = 0;
		right.setLayout( rightLayout );
    	gd = new GridData( SWT.FILL, SWT.FILL, true, false);
    	right.setLayoutData(gd);
    	right.setBackgroundContributor( mainGroup );
    	
 		// The warning label goes in the right column, aligned to its trailing bottom corner.
 		createJetbrainsWarning(right, brandingProvider);
 		
		TransTabVerticalFolder folder = new TransTabVerticalFolder("brandingtabs", brandingProvider, 24);
        folder.setShowTopLine(true);
		folder.createControls( mainGroup );
		folder.setBackgroundContributor( mainGroup );
		gd = new GridData( SWT.FILL, SWT.FILL, true, true);
		folder.getControl().setLayoutData(gd);
		// populateTabs creates the three tab objects; the folder then asks each for its title,
		// image and contents.
		folder.setTabs( populateTabs() );
    
	    return mainGroup;
    }
    
    /**
     * Builds a warning icon with its tooltip text. It is made visible only when a root model
     * exists and returns a pack family for the family id. With no root yet, the label keeps its
     * default visibility until updateJetbrainsWarning runs.
     */
    private void createJetbrainsWarning(TransComposite parent, ITransBrandingProvider branding)  {
		jetbrainsWarning = new TransLabel(branding, parent);
		jetbrainsWarning.setImage(dashboard.getImages().get( AdminConsoleKeys.NOTIFICATION_WARNING_IMAGE));
		jetbrainsWarning.setToolTipText(dashboard.getConfiguration().get( PoliciesKeys.JETBRAINS_WARNING_MESSAGE ));
		GridData gd = new GridData( SWT.TRAIL, SWT.BOTTOM, true, false);
		jetbrainsWarning.setLayoutData(gd);
		jetbrainsWarning.setCropEnabled(true);
		
		if (AdminConsoleRoot.getRoot() != null) {
			jetbrainsWarning.setVisible(AdminConsoleRoot.getRoot().getPackFamilyByID(JetBrainsPackVersionUtil.INTELLIJ_FAMILY) != null);
		}
    }
    
    /**
     * Fixes the tab order as end users, updates, advanced. The same array doubles as the list
     * modelChanged refills.
     */
    private TransTabVerticalFolder.ITransTab[] populateTabs() {
    	policyTabs = new IPolicyTab[3];
    	policyTabs[0] = new EndUsersTab();
    	policyTabs[1] = new UpdatesTab(); 
    	policyTabs[2] = new AdvancedTab();	
    	
		return policyTabs;
    }

	
    /**
     * Returns null until doCreateControls has run, which updateJetbrainsWarning relies on not
     * happening.
     */
    public Control getControl() {
	    return mainGroup;
    }

	/**
	 * An empty selection is ignored, so the panel keeps showing the last policy. With several rows
	 * selected, only the first element is shown. The cast assumes the master only holds
	 * SecurityPolicy objects.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection sel = (IStructuredSelection) event.getSelection();
		if(sel.isEmpty()) {
			return;
		}
		 
        setModelObject((SecurityPolicy) sel.getFirstElement());
	}

	/**
	 * The order is deliberate. Tabs are refilled first, then laid out again, since enablement and
	 * visibility may change sizes. Then errors are reconciled against the freshly shown widgets,
	 * and last the banner is recomputed from the error map they leave behind.
	 */
	@Override
	protected void modelChanged() {
		SecurityPolicy policy = getModelObject();
		for(IPolicyTab tab: policyTabs) {
			tab.populate();
		}
		mainGroup.layout(true, true);
		
		// Each policy's PendingErrors decorator is looked up the same way throughout this class,
		// keyed by the policy itself.
		PendingErrors pullDependencyErrors = policy.getDecorator(PendingErrors.class, getModelObject());
		checkErrors(policy, pullDependencyErrors, pullDependencyErrors.getErrors());
	
		setGroupErrorMessage();
	}
	
	/**
	 * Restores the error display from recorded errors. A missing title blanks the field. A
	 * non-unique title shows the rejected text stored as the error's data. For example, an entry
	 * for TITLE_NOT_UNIQUE with data "Default" puts "Default" in the field rather than the
	 * policy's saved title. With neither key, the saved title is shown.
	 */
	private void checkErrors(SecurityPolicy policy, PendingErrors errors, Map<String, CommitError> map) {
    	if (map.containsKey(SECURITY_POLICY_TITLE_MISSING)) {
    		CommitError err = map.get(SECURITY_POLICY_TITLE_MISSING);
    		title.setText("");
    		showErrorDecorator(titleError, err.getTitle());
    	} else if (map.containsKey(SECURITY_POLICY_TITLE_NOT_UNIQUE)) {
    		CommitError err = map.get(SECURITY_POLICY_TITLE_NOT_UNIQUE);
    		String text = ensureNotNull((String) err.getData());
    		title.setText(text);
    		showErrorDecorator(titleError, err.getTitle());
    	} else {
    		title.setText(policy.getTitle());
    	}
		
    	// A recorded missing-sites error means the user chose restricted sites with an empty list,
    	// so the radios are forced back to restricted and the table emptied to match.
    	if (map.containsKey(SECURITY_POLICY_SITES_MISSING)) {
    		CommitError err = map.get(SECURITY_POLICY_SITES_MISSING);
    		allowRestrictedRadio.setSelection(true);
    		allowAllRadio.setSelection(false);
    		showErrorDecorator(allowSitesError, err.getTitle());
    		allowedSites.setInput( new TreeSet<IDValue>());
    	} else {
    		allowSitesError.hide();
    	}
    	
    	// Validation runs on the field text just set, which rewrites the title error entries and
    	// decoration as a side effect.
    	if (validateTitle(policy, errors, title.getText())) {
    	    if (! policy.getTitle().equals(title.getText())) {
    	        // shown title differs from the model - push it
    	        applyChanges(applyTitleChange);
    	    }
    	}
    	
    	// Called last because the restricted-sites warning depends on the non-secure toggle and
    	// the policy, both already filled by the tabs.
    	updateAllowSiteRestrictedDecoratorIfNeeded();
	}

	/**
	 * Only SecurityPolicy objects whose id equals the shown policy's id trigger a refresh. Other
	 * types and other policies are skipped. With no policy shown, nothing happens. Two matching
	 * objects in one call would refill the panel twice.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void modelUpdated(ModelObject... objects) {
		SecurityPolicy ours = getModelObject();
		for(ModelObject newOnes: objects) {
			if(!(newOnes instanceof SecurityPolicy))
				continue;
			if(ours != null && ((SecurityPolicy)newOnes).getId().equals(ours.getId())) {
				modelChanged();
			}
		}
	}

	/**
	 * A null message hides the decoration; otherwise the text is set and the standard JFace error
	 * image is attached the first time only, then the decoration is shown.
	 */
	public void showErrorDecorator(ControlDecoration decorator, String message) {
		if(message == null) {
			decorator.hide();
		} else {
			decorator.setDescriptionText(message);
			
			if(decorator.getImage() == null)
				decorator.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration( FieldDecorationRegistry.DEC_ERROR ).getImage());
			
			decorator.show();
		}
	}
	
	/**
	 * Recomputes the banner from the error map each time, so callers just update the map and call
	 * this.
	 */
	private void setGroupErrorMessage() {
		// get the latest errors from the pending errors and display them here
		PendingErrors pullDependencyErrors = getModelObject().getDecorator(PendingErrors.class,  getModelObject());
		@SuppressWarnings("rawtypes")
        Map map = pullDependencyErrors.getErrors();
		String message = null;
		// Walks the keys in array order. With only TITLE_MISSING present, its title becomes the
		// message. With SITES_MISSING and TITLE_MISSING both present, the first hit stores the
		// sites message, and the second replaces it with the multiple-errors text and stops.
		for(String key: DELIVERY_GROUP_ERRORS) {
			if(map.containsKey(key)) {
				if(message != null) {
					message = dashboard.getConfiguration().get(AdminConsoleKeys.COMMON_GROUP_MULTIPLE_ERRORS );
					break;
				}
				message = pullDependencyErrors.getErrors().get(key).getTitle();
			}
		}
		
		// The restricted-sites warning is shown only when there is no real error to display.
		if(message == null && warnAboutRestrictedSites()) {
			message = "Restricted sites will not be enforced.";
		}
		
		if(message == null) {
			mainGroup.hideErrorMessage();
		} else
			mainGroup.setErrorMessage( message);
	}
	
	/**
	 * Uses the decoration's description text as its state: the warning message while shown, ""
	 * once cleared. The banner is recomputed only when that state flips, which avoids redundant
	 * updates on every populate.
	 */
	private void updateAllowSiteRestrictedDecoratorIfNeeded() {
		if(warnAboutRestrictedSites()) {
			// Kept identical to the text compared on the next line, since any difference would
			// re-show the decoration on every call.
			String desiredMsg = "Restricting sites is disabled when non-secure\npublic marketplaces are used.";
			if(!desiredMsg.equals(allowRestrictedDecorator.getDescriptionText())) {
				allowRestrictedDecorator.setDescriptionText(desiredMsg);
				// The warning image is attached once and reused on later shows.
				if(allowRestrictedDecorator.getImage() == null) {
					Image image = FieldDecorationRegistry.getDefault().getFieldDecoration( FieldDecorationRegistry.DEC_WARNING ).getImage();
					allowRestrictedDecorator.setImage(image);
				}

				allowRestrictedDecorator.show();
				setGroupErrorMessage();
			}
		} else if(!"".equals(allowRestrictedDecorator.getDescriptionText())) {
			allowRestrictedDecorator.hide();
			allowRestrictedDecorator.setDescriptionText("");
			setGroupErrorMessage();
		}
	}
	
	/**
	 * Reads the toggle widget rather than the model, so it reflects the current UI state. It needs
	 * the end-users tab built, because nonSecureMarketplaceToggle is created there. All three
	 * conditions must hold: non-secure on, an end-user-from-site element present, and restricted
	 * sites chosen.
	 */
	protected boolean warnAboutRestrictedSites() {
		SecurityPolicy policy = getModelObject();
		
		return nonSecureMarketplaceToggle.getSelection() && policy.hasEndUserFromSite() && policy.getEndUserFromSite().hasAllowFromSites();
	}
	
	/**
	 * Checks emptiness first, then uniqueness through the root model. For each check it adds or
	 * removes its error key, so at most one title key stays pending. ApplyTitleChange passes
	 * trimmed text while checkErrors passes the raw field text. Returns true only when both checks
	 * pass.
	 */
	private boolean validateTitle(SecurityPolicy policy, PendingErrors pullDependencyErrors, String newTitle) {
		if (newTitle.length() == 0) {
			String value = getDashboard().getConfiguration().get(GROUP_ERROR_TITLE_REQUIRED);
			pullDependencyErrors.addError(SECURITY_POLICY_TITLE_MISSING, value);
			setGroupErrorMessage();
			showErrorDecorator(titleError, value);
			return false;
		}
		pullDependencyErrors.removeError(SECURITY_POLICY_TITLE_MISSING);
		boolean isUnique = AdminConsoleRoot.getRoot().isSecurityPolicyTitleUnique(newTitle, policy);
		if (! isUnique) {
			String value = getDashboard().getConfiguration().get(GROUP_ERROR_TITLE_NOT_UNIQUE);
			// The rejected title is stored as the error's data; checkErrors reads it back with
			// getData to refill the field.
			pullDependencyErrors.addError(SECURITY_POLICY_TITLE_NOT_UNIQUE, value, newTitle);
			setGroupErrorMessage();
			showErrorDecorator(titleError, value);
			return false;
		}
		pullDependencyErrors.removeError(SECURITY_POLICY_TITLE_NOT_UNIQUE);
	    titleError.hide();
	    return true;
	}

	/**
	 * Posts the visibility check to the UI thread with asyncExec, so this can be called from any
	 * thread once the controls exist. Nothing is queued if the display is gone or disposed.
	 */
	public void updateJetbrainsWarning() {
		Display display = getControl().getDisplay();
		if (display != null && ! display.isDisposed()) {
			display.asyncExec(new UpdateJetbrainsWarningRunnable());
		}
	}

	/**
	 * Holds the expiration, support-bundle and component-change toggles; each toggle applies its
	 * own change class when clicked.
	 */
	public class AdvancedTab implements IPolicyTab {

		public String getTitle() {
			return dashboard.getConfiguration().get(TAB_ADVANCED_TITLE);
		}

		public Font getFont() {
			return null;
		}

		public Image getImage() {
			return dashboard.getImages().get(TAB_ADVANCED_IMAGE);
		}

		public Control createContents(TransComposite viewPanel, final ITransBackgroundContributor bgContributor) {
			ITransBrandingProvider branding = dashboard.getBranding();
			TransComposite container = new TransComposite( "advancedbody", branding, viewPanel);
			GridLayout gridLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout(2, true));
			gridLayout.horizontalSpacing = 8;
			container.setLayout(gridLayout);
			container.setBackgroundContributor(bgContributor);
			
	    	TransComposite left = new TransComposite( "advancedleft", branding, container);
	    	GridLayout leftLayout = GridLayoutUtil.toNoMarginLayout( new GridLayout());
			leftLayout.verticalSpacing = 18;
			left.setLayout( leftLayout );
	    	GridData gd = new GridData( SWT.FILL, SWT.FILL, true, true);
	    	left.setLayoutData(gd);
	    	left.setBackgroundContributor( bgContributor );

            TransComposite right = new TransComposite( "advancedright", branding, container);
            GridLayout rightLayout = GridLayoutUtil.toNoMarginLayout( new GridLayout());
            rightLayout.verticalSpacing = 12;
    		right.setLayout( rightLayout );
    		gd = new GridData( SWT.FILL, SWT.FILL, true, true);
    		right.setLayoutData(gd);
    		right.setBackgroundContributor( bgContributor );
			
			// Expiration toggle in the left column; on means allow use after expiry, as written by
			// ApplyOnExpirationChange.
			onExpirationToggle = new TransToggleWithDetails("onexpiration",dashboard, 
													   left,
													   ON_EXPIRATION_IMAGE,
													   ON_EXPIRATION_TITLE,
													   ON_EXPIRATION_SUBTITLE);
			gd = new GridData( SWT.FILL, SWT.FILL, true, false);
			onExpirationToggle.setLayoutData(gd);
			onExpirationToggle.setBackgroundContributor(bgContributor);
			
			addApplyingSelectionListener(onExpirationToggle, new ApplyOnExpirationChange());
			
			enableSupportToggle = new TransToggleWithDetails("supportbundles",dashboard, 
					   left,
					   ADVANCED_ENABLE_SUPPORT_ICON,
					   ADVANCED_ENABLE_SUPPORT_TITLE,
					   ADVANCED_ENABLE_SUPPORT_SUBTITLE);
			gd = new GridData( SWT.FILL, SWT.FILL, true, false);
			enableSupportToggle.setLayoutData(gd);
			enableSupportToggle.setBackgroundContributor(bgContributor);

			addApplyingSelectionListener(enableSupportToggle, new ApplyEnableSupportChange());
			
			endUserUpgradeComponentsToggle = new TransToggleWithDetails("changecomponents",dashboard, 
					   right,
					   END_USER_CHANGE_COMPONENTS_IMAGE,
					   END_USER_CHANGE_COMPONENTS_TITLE,
					   END_USER_CHANGE_COMPONENTS_SUBTITLE);
			gd = new GridData( SWT.FILL, SWT.FILL, true, false);
			endUserUpgradeComponentsToggle.setLayoutData(gd);
			endUserUpgradeComponentsToggle.setBackgroundContributor(bgContributor);

			addApplyingSelectionListener(endUserUpgradeComponentsToggle, new ApplyAllowUpgradeComponentsChange());

			// populate is wrapped in setUpdating(true) and setUpdating(false) only when no refresh
			// is already running. That way the flag is cleared only by the code that set it, and a
			// nested call inside modelChanged leaves it alone.
			boolean refresh = !isRefreshing();
			if(refresh)
				setUpdating( true );
			populate();
			if(refresh)
				setUpdating( false );

			return container;
		}
		
		/**
		 * Returns early if the tab's widgets do not exist yet or no policy is set. The expiration
		 * toggle is on unless a deny-use flag is present. No onExpiration element gives off,
		 * allow-use gives on, and deny-use gives off.
		 */
		public void populate() {
			SecurityPolicy policy = getModelObject();
			if(onExpirationToggle == null || policy == null)
				return;
			
			boolean selection = policy.hasOnExpiration() && ! policy.getOnExpiration().hasDenyUse();
			onExpirationToggle.setSelected(selection);
			endUserUpgradeComponentsToggle.setSelected(policy.hasEndUserChangeBaseLineup());
			enableSupportToggle.setSelected(policy.hasSupportEnabled());
		}
		
	}
	
	/**
	 * Holds the marketplace, dropins and advanced-dialog toggles on the left, and the site-access
	 * toggle with its radios and site table on the right.
	 */
	public class EndUsersTab implements IPolicyTab {

		public String getTitle() {
			return dashboard.getConfiguration().get(TAB_END_USERS_TITLE);
		}

		public Font getFont() {
			return null;
		}

		public Image getImage() {
			return dashboard.getImages().get(TAB_END_USERS_IMAGE);
		}

		public Control createContents(TransComposite viewPanel, final ITransBackgroundContributor bgContributor) {
			ITransBrandingProvider branding = dashboard.getBranding();
			TransComposite container = new TransComposite( "endusersbody", branding, viewPanel);
			GridLayout gridLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout(2, true));
			gridLayout.horizontalSpacing = 8;
			container.setLayout(gridLayout);
			container.setBackgroundContributor(bgContributor);

	    	TransComposite left = new TransComposite( "endusersleft", branding, container);
	    	GridLayout leftLayout = GridLayoutUtil.toNoMarginLayout( new GridLayout());
			leftLayout.verticalSpacing = 18;
			left.setLayout( leftLayout );
	    	GridData gd = new GridData( SWT.FILL, SWT.FILL, true, true);
	    	left.setLayoutData(gd);
	    	left.setBackgroundContributor( bgContributor );

			// Flipping this toggle also changes whether the restricted-sites warning applies;
			// ApplyNonSecureChange refreshes it.
			nonSecureMarketplaceToggle = new TransToggleWithDetails("nonsecure",dashboard, 
										left,
										END_USER_FROM_NON_SECURE_IMAGE,
										END_USER_FROM_NON_SECURE_TITLE,
										END_USER_FROM_NON_SECURE_SUBTITLE );
			gd = new GridData( SWT.FILL, SWT.FILL, true, false);
			nonSecureMarketplaceToggle.setLayoutData(gd);
			nonSecureMarketplaceToggle.setBackgroundContributor( bgContributor );

			addApplyingSelectionListener(nonSecureMarketplaceToggle, new ApplyNonSecureChange());

			dropinsToggle = new TransToggleWithDetails("dropins",dashboard, 
											left,
											DROPINS_IMAGE,
											DROPINS_TITLE,
											DROPINS_SUBTITLE);
			gd = new GridData( SWT.FILL, SWT.FILL, true, false);
			dropinsToggle.setLayoutData(gd);
			dropinsToggle.setBackgroundContributor( bgContributor );

			addApplyingSelectionListener(dropinsToggle, new ApplyDropinsChange());

			advancedUpdatesDialogToggle = new TransToggleWithDetails("advancedupdates",dashboard, 
										   left,
										   ADVANCED_UPDATES_IMAGE,
										   ADVANCED_UPDATES_TITLE,
										   ADVANCED_UPDATES_SUBTITLE);
			gd = new GridData( SWT.FILL, SWT.FILL, true, false);
			advancedUpdatesDialogToggle.setLayoutData(gd);
			advancedUpdatesDialogToggle.setBackgroundContributor( bgContributor );
			
			addApplyingSelectionListener(advancedUpdatesDialogToggle, new ApplyAdvancedUpdatesChange());

            TransComposite right = new TransComposite( "brandingright", branding, container);
            GridLayout rightLayout = GridLayoutUtil.toNoMarginLayout( new GridLayout());
    		right.setLayout( rightLayout );
    		gd = new GridData( SWT.FILL, SWT.FILL, true, true);
    		right.setLayoutData(gd);
    		right.setBackgroundContributor( bgContributor );
    		
			endUserFromSiteToggle = new TransToggleWithDetails("allowfromsite",dashboard, 
											     right,
											     END_USER_FROM_SITE_IMAGE,
											     END_USER_FROM_SITE_TITLE,
											     END_USER_FROM_SITE_SUBTITLE);
			gd = new GridData( SWT.FILL, SWT.FILL, true, false);
			endUserFromSiteToggle.setLayoutData(gd);
			endUserFromSiteToggle.setBackgroundContributor( bgContributor );
			
			addApplyingSelectionListener(endUserFromSiteToggle, new ApplyAllowFromSiteChange());

			// The sub-composite is indented 58 pixels to sit under the toggle's text rather than
			// its icon, with two columns: table on the left, add and remove labels on the right.
			TransComposite rightSide = new TransComposite( "siteocmp", branding, right);
			GridLayout siteLayout = GridLayoutUtil.toNoMarginLayout( new GridLayout(2, false));
			siteLayout.horizontalSpacing = 5;
			siteLayout.verticalSpacing = 5;
			rightSide.setLayout( siteLayout );
	    	gd = new GridData( SWT.FILL, SWT.FILL, true, true);
	    	gd.horizontalIndent = 58;
	    	rightSide.setLayoutData(gd);
	    	rightSide.setBackgroundContributor( bgContributor );

	    	// Both radios are registered with this manager, which the add and remove listeners use
	    	// to select the restricted radio from code.
	    	endUserFromSiteManager = new TransRadioManager();
			allowAllRadio = new TransRadio("allowallsites", dashboard.getBranding(), rightSide );
			gd = new GridData( SWT.FILL, SWT.CENTER, false, false, 2, 1);
			allowAllRadio.setLayoutData(gd);
			allowAllRadio.setBackgroundContributor( bgContributor );
			allowAllRadio.setText( dashboard.getConfiguration().get(SecurityPoliciesKeys.ALLOW_ALL_LABEL) );
			endUserFromSiteManager.addManagedRadio( allowAllRadio );
			
			addApplyingSelectionListener(allowAllRadio, new ApplyEndUserChangesAllowAllChange());

			allowRestrictedRadio = new TransRadio("restrictedsites", dashboard.getBranding(), rightSide );
			gd = new GridData( SWT.LEFT, SWT.CENTER, false, false, 2, 1);
			gd.verticalIndent = 5;
			allowRestrictedRadio.setLayoutData(gd);
			allowRestrictedRadio.setBackgroundContributor( bgContributor );
			allowRestrictedRadio.setText( dashboard.getConfiguration().get(SecurityPoliciesKeys.ALLOW_RESTRICTED_LABEL) );
			endUserFromSiteManager.addManagedRadio( allowRestrictedRadio );
			
			addApplyingSelectionListener(allowRestrictedRadio, new ApplyEndUserChangesAllowRestrictedChange());
			
			// Warning decoration on the restricted radio, driven by
			// updateAllowSiteRestrictedDecoratorIfNeeded through its description text.
			allowRestrictedDecorator = new ControlDecoration(allowRestrictedRadio, SWT.LEFT | SWT.TOP);
			allowRestrictedDecorator.hide();

			// The table spans two rows in the first column, so the add and remove labels stack
			// beside it in the second column.
			SitesVisualization sitesVisualization = new SitesVisualization(dashboard.getBranding());
			allowedSites = sitesVisualization.createViewer(rightSide);
			gd = new GridData( SWT.FILL, SWT.FILL, true, true, 1, 2 );
			gd.horizontalIndent = 17;
			gd.heightHint = 100;
			allowedSites.getTable().setLayoutData(gd);
			allowedSites.getTable().setBackgroundContributor( bgContributor );
			// ArrayContentProvider also accepts a Collection, so the SortedSet can be passed
			// straight to setInput.
			allowedSites.setContentProvider( new ArrayContentProvider() );
			
			// Error decoration for an empty restricted list, shown by showErrorDecorator and
			// hidden when sites are added or the mode changes.
			allowSitesError = new ControlDecoration(allowedSites.getControl(), SWT.LEFT | SWT.TOP);
			allowSitesError.hide();
			
			TransClickableLabel addSite = new TransClickableLabel("addsite", dashboard.getBranding(),  rightSide );
			addSite.setLayoutData( new GridData(SWT.FILL, SWT.TOP, false, false));
			addSite.setImage(dashboard.getImages().get(COMMON_ADD_16));
			String desiredLabel = dashboard.getConfiguration().get(SecurityPoliciesKeys.ALLOW_RESTRICTED_ADD_SITE);
			addSite.setToolTipText(desiredLabel );
			addSite.setBackgroundContributor( bgContributor );
			
			addSite.addSelectionListener( new AddSiteSelectionListener() );
			
			removeSite = new TransClickableLabel("removesite", dashboard.getBranding(),  rightSide );
			gd = new GridData( SWT.FILL, SWT.TOP, false, false);
			removeSite.setLayoutData(gd);
			removeSite.setImage(dashboard.getImages().get(COMMON_REMOVE_16));
			desiredLabel = dashboard.getConfiguration().get(SecurityPoliciesKeys.ALLOW_RESTRICTED_REMOVE_SITE);
			removeSite.setToolTipText(desiredLabel );
			removeSite.setBackgroundContributor( bgContributor );
			// Starts disabled and is enabled only while a table row is selected, through
			// SitesSelectionChangedListener.
			removeSite.setEnabled(false);
			
			removeSite.addSelectionListener( new RemoveSiteSelectionListener() );
			
			allowedSites.addSelectionChangedListener( new SitesSelectionChangedListener() );
			
			// The toggle drives the enablement of both radios, the table and the add label;
			// removeSite is not in this list and follows table selection only.
			endUserFromSiteToggle.setEnablementControls(allowAllRadio,
														allowRestrictedRadio,
														allowedSites.getTable(), 
														addSite);
			
			boolean refresh = !isRefreshing();
			if(refresh)
				setUpdating( true );
			populate();
			if(refresh)
				setUpdating( false );

			return container;
		}
		
		/**
		 * The site toggle is on when an end-user-from-site element exists without the none flag.
		 * If on, the radios mirror the allow-all and allow-from-sites flags and sites takes the
		 * stored list or an empty set. If off, allow-all is shown and sites is reset empty, while
		 * the table still shows any sites the policy keeps.
		 */
		public void populate() {
			SecurityPolicy policy = getModelObject();
			if(endUserFromSiteToggle == null || policy == null)
				return;
			boolean selection = policy.hasEndUserFromSite() && ! policy.getEndUserFromSite().hasNone();
			endUserFromSiteToggle.setSelected(selection);
			endUserFromSiteToggle.updateEnablement();
			if(selection) {
				SecurityPolicyEndUserFromSite endUserFromSite = policy.getEndUserFromSite();
				boolean allowAll = endUserFromSite.hasAllowAll(); 
				allowAllRadio.setSelection(allowAll);
				boolean allowSites = endUserFromSite.hasAllowFromSites();
				allowRestrictedRadio.setSelection(allowSites);
				if(allowSites) {
					sites = endUserFromSite.getAllowFromSites().getSites();
					allowedSites.setInput(sites);
				} else {
					sites = new TreeSet<IDValue>();
					allowedSites.setInput(sites);
				}
			} else {
				allowAllRadio.setSelection(true);
				allowRestrictedRadio.setSelection(false);
				sites = new TreeSet<IDValue>();
				// The stored sites are shown only when the whole chain is present and non-empty;
				// any missing link shows the empty set instead.
				if(!policy.hasEndUserFromSite() || policy.getEndUserFromSite().getAllowFromSites() == null 
						|| policy.getEndUserFromSite().getAllowFromSites().getSites() == null || policy.getEndUserFromSite().getAllowFromSites().getSites().isEmpty())
					allowedSites.setInput(sites);
				else
					allowedSites.setInput(policy.getEndUserFromSite().getAllowFromSites().getSites());
			}

			// These toggles are filled whichever branch ran above, and then the warning decoration
			// is updated, since it depends on the non-secure toggle just set.
			nonSecureMarketplaceToggle.setSelected(policy.hasFromNonSecure());
			advancedUpdatesDialogToggle.setSelected(policy.hasAdvancedUpdatesDialog());
			dropinsToggle.setSelected(policy.hasEndUserFromDropins());
			updateAllowSiteRestrictedDecoratorIfNeeded();
		}
		
	}

	/**
	 * Holds the on-update toggle with its as-desired and delayed radios on the left, and the
	 * update interval combo and two behaviour checkboxes on the right.
	 */
	public class UpdatesTab implements IPolicyTab {

		public String getTitle() {
			return dashboard.getConfiguration().get(TAB_UPDATES_TITLE);
		}

		public Font getFont() {
			return null;
		}

		public Image getImage() {
			return dashboard.getImages().get(TAB_UPDATES_IMAGE);
		}

		public Control createContents(TransComposite viewPanel, final ITransBackgroundContributor bgContributor) {
			ITransBrandingProvider branding = dashboard.getBranding();
			TransComposite container = new TransComposite( "updatesbody", branding, viewPanel);
			GridLayout gridLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout(2, true));
			gridLayout.horizontalSpacing = 8;
			container.setLayout(gridLayout);
			container.setBackgroundContributor(bgContributor);
			
	    	TransComposite left = new TransComposite( "updatesleft", branding, container);
	    	GridLayout leftLayout = GridLayoutUtil.toNoMarginLayout( new GridLayout());
			leftLayout.verticalSpacing = 14;
			left.setLayout( leftLayout );
	    	GridData gd = new GridData( SWT.FILL, SWT.FILL, true, true);
	    	left.setLayoutData(gd);
	    	left.setBackgroundContributor( bgContributor );

            TransComposite right = new TransComposite( "updatesright", branding, container);
            GridLayout rightLayout = GridLayoutUtil.toNoMarginLayout( new GridLayout());
            rightLayout.verticalSpacing = 12;
    		right.setLayout( rightLayout );
    		gd = new GridData( SWT.FILL, SWT.FILL, true, true);
    		right.setLayoutData(gd);
    		right.setBackgroundContributor( bgContributor );
			
			onUpdateToggle = new TransToggleWithDetails("onupdate", dashboard, 
											  left,
											  ON_UPDATE_IMAGE,
											  ON_UPDATE_TITLE,
											  ON_UPDATE_SUBTITLE);
			gd = new GridData( SWT.FILL, SWT.FILL, true, false);
			onUpdateToggle.setLayoutData(gd);
			onUpdateToggle.setBackgroundContributor( bgContributor );

			addApplyingSelectionListener(onUpdateToggle, new ApplyOnUpdateChange());

			// Placed in the left column under the toggle, indented 58 pixels. It has three
			// columns: the as-desired radio spans all three, then the delayed radio, the day-count
			// field and the days label share one row.
			TransComposite rightSide = new TransComposite( "onupdatecomp", branding, left);
			GridLayout siteLayout = GridLayoutUtil.toNoMarginLayout( new GridLayout(3, false));
			siteLayout.horizontalSpacing = 5;
			siteLayout.verticalSpacing = 2;
			rightSide.setLayout( siteLayout );
	    	gd = new GridData( SWT.FILL, SWT.FILL, true, false);
	    	gd.horizontalIndent = 58;
	    	rightSide.setLayoutData(gd);
	    	rightSide.setBackgroundContributor( bgContributor );

	    	onUpdateManager = new TransRadioManager();
			asDesiredRadio = new TransRadio("updateasdesired", dashboard.getBranding(), rightSide );
			gd = new GridData( SWT.FILL, SWT.CENTER, false, false, 3, 1);
			asDesiredRadio.setLayoutData(gd);
			asDesiredRadio.setBackgroundContributor( bgContributor );
			asDesiredRadio.setText( dashboard.getConfiguration().get(SecurityPoliciesKeys.AS_DESIRED_LABEL) );
			onUpdateManager.addManagedRadio( asDesiredRadio );
			
			addApplyingSelectionListener(asDesiredRadio, new ApplyOnUpdateAsDesiredChange());

			allowDelayedRadio = new TransRadio("updatedelayed", dashboard.getBranding(), rightSide );
			gd = new GridData( SWT.FILL, SWT.CENTER, false, false );
			allowDelayedRadio.setLayoutData(gd);
			allowDelayedRadio.setBackgroundContributor( bgContributor );
			allowDelayedRadio.setText( dashboard.getConfiguration().get(SecurityPoliciesKeys.ALLOW_DELAYED_WITHIN_LABEL) );
			onUpdateManager.addManagedRadio( allowDelayedRadio );
			
			addApplyingSelectionListener(allowDelayedRadio, new ApplyOnUpdateAllowDelayedChange());
			
			within = new TransText("updatewithin", dashboard.getBranding(), rightSide, SWT.RIGHT | SWT.TRANSPARENT );
			gd = new GridData( SWT.FILL, SWT.CENTER, false, false );
			gd.widthHint = 30;
			within.setLayoutData(gd);
			// The hint "1" shown in an empty field matches the value the apply classes write when
			// the field is blank.
			within.setMessage("1");
			within.addVerifyListener( new WithinVerifyListener() );
			// Typing a day count selects the delayed radio through WithinModifyListener.
			within.addModifyListener( new WithinModifyListener() );
			
			addApplyingModifyListener(within, new ApplyOnUpdateAllowDelayedWithinChange());

			TransLabel days = new TransLabel( dashboard.getBranding(), rightSide );
			days.setBackgroundContributor( bgContributor );
			days.setLayoutData(new GridData( SWT.FILL, SWT.CENTER, false, false ));
			days.setText( dashboard.getConfiguration().get(SecurityPoliciesKeys.ALLOW_DELAYED_DAYS_LABEL) );
			
			// The toggle controls enablement of both radios, the day field and the days label
			// together.
			onUpdateToggle.setEnablementControls(allowDelayedRadio, asDesiredRadio, within, days);
			
			TransComposite advancedComp = new TransComposite("advencedupdatescomposite", branding, right );
			advancedComp.setBackgroundContributor( bgContributor );
			GridLayout advancedLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout(2, false));
			advancedLayout.horizontalSpacing = 4;
			advancedLayout.verticalSpacing = 3;
			advancedComp.setLayout( advancedLayout );
			advancedComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			
			PageToolkit toolkit = dashboard.getToolkit();
			// The image spans seven rows, one for each of the widgets that follow: two heading
			// labels, the interval label, the combo, the behaviour label and two checkboxes.
			final TransLabel image = toolkit.createDirectLabel( advancedComp, dashboard.getImages().get(UPDATE_CHECK_IMAGE) );
			image.setLayoutData( new GridData(SWT.FILL, SWT.TOP, false, true, 1, 7));
			image.setBackgroundContributor( bgContributor );
			
	    	final TransLabel additionalUpdatesLabel = toolkit.createDirectLabel( advancedComp, "Additional update settings" );
	    	GridData label4Data = new GridData( SWT.FILL, SWT.CENTER, true, false);
	    	additionalUpdatesLabel.setLayoutData(label4Data);
	    	additionalUpdatesLabel.setBackgroundContributor( bgContributor );
			
			Font font = toolkit.createManagedFont( additionalUpdatesLabel, SWT.NORMAL, 1);
			additionalUpdatesLabel.setFont(font);
			
	    	final TransLabel questionLabel = toolkit.createDirectLabel( advancedComp, "Configure additional settings for the delivery of your packages." );
	    	GridData label5Data = new GridData( SWT.FILL, SWT.CENTER, true, false);
	    	questionLabel.setLayoutData(label5Data);
	    	questionLabel.setBackgroundContributor( bgContributor );
			
	    	// The Color is created here and must be freed by hand, so a dispose listener on the
	    	// label frees it when the label goes.
	    	final Color color = new Color( questionLabel.getDisplay(), 80, 80, 80);
	    	questionLabel.setForeground( color );
	    	questionLabel.addDisposeListener(new DisposeListener() {
	    		public void widgetDisposed(DisposeEvent e) {
	    			color.dispose();
	    		}
	    	});
		
	    	final TransLabel updatesCheckLabel = toolkit.createDirectLabel( advancedComp, "Default Updates Interval:" );
	    	label5Data = new GridData( SWT.FILL, SWT.CENTER, true, false);
	    	label5Data.verticalIndent = 5;
	    	updatesCheckLabel.setLayoutData(label5Data);
	    	updatesCheckLabel.setBackgroundContributor( bgContributor );
			
	    	
	    	updateCheckCombo = new ComboViewer(advancedComp, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
	    	GridData gd2 = new GridData( SWT.FILL, SWT.CENTER, true, false);
	    	// On macOS the indent is 0, elsewhere 2 pixels; the same rule is repeated for both
	    	// checkboxes below.
	    	gd2.horizontalIndent = "macosx".equals(Platform.getOS()) ? 0 : 2;
	    	TransCompatibility.setupControl(updateCheckCombo.getCombo());
	    	updateCheckCombo.getCombo().setLayoutData(gd2);
	    	updateCheckCombo.setContentProvider(new ArrayContentProvider());
	    	updateCheckCombo.setLabelProvider(new UpdateCheckLabelProvider() );
	    	// The combo lists every UpdateFrequency value, labelled by UpdateCheckLabelProvider.
	    	updateCheckCombo.setInput(UpdateFrequency.values() );
	    	
	    	// The combo and the force-updates checkbox share ApplyUpdateCheckChange, which writes
	    	// both settings whichever one changed.
	    	addApplyingSelectionListener(updateCheckCombo, new ApplyUpdateCheckChange());
	    	
	    	// The access control found from the left composite is applied to the combo's control
	    	// by hand, once, at creation time.
	    	ITransAccessControl ac = left.findAccessControl();
	    	updateCheckCombo.getControl().setEnabled( ac.isEnabled(updateCheckCombo.getControl() ));
	    	updateCheckCombo.getControl().setVisible( ac.isVisible(updateCheckCombo.getControl() ));

	    	final TransLabel updatesLabel = toolkit.createDirectLabel( advancedComp, "Check for Updates Behavior:" );
	    	updatesLabel.setBackgroundContributor( bgContributor );

	    	label5Data = new GridData( SWT.LEFT, SWT.CENTER, false, false);
	    	label5Data.verticalIndent = 5;
	    	updatesLabel.setLayoutData(label5Data);

	    	forceUpdatesCheckbox = new TransCheckbox( "forceUpdatesCheckbox", branding, advancedComp );
	    	forceUpdatesCheckbox.setText("Check for updates on package startup");
	    	forceUpdatesCheckbox.setBackgroundContributor(bgContributor);
	    	GridData checkboxGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
	    	checkboxGridData.horizontalIndent = "macosx".equals(Platform.getOS()) ? 0 : 2;
	    	forceUpdatesCheckbox.setLayoutData(checkboxGridData);
	    	
	    	addApplyingCheckStateListener( forceUpdatesCheckbox, new ApplyUpdateCheckChange() );
	    	
	    	forceRestartCheckbox = new TransCheckbox( "forceRestartChecbox", branding, advancedComp );
	    	forceRestartCheckbox.setText("Require restart after all package updates");
	    	forceRestartCheckbox.setBackgroundContributor(bgContributor);
	    	checkboxGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
	    	checkboxGridData.horizontalIndent = "macosx".equals(Platform.getOS()) ? 0 : 2;
	    	forceRestartCheckbox.setLayoutData(checkboxGridData);
	    	
	    	addApplyingCheckStateListener( forceRestartCheckbox, new ApplyForceRestartChange() );
	    	
			boolean refresh = !isRefreshing();
			if(refresh)
				setUpdating( true );
			populate();
			if(refresh)
				setUpdating( false );

			return container;
		}
		
		/**
		 * The toggle is on when an onUpdate element exists without the immediate flag. For
		 * example, allow-delayed with within "7" gives toggle on, delayed radio on and field "7".
		 * No element, or the immediate flag, gives toggle off, field "1" and as-desired selected.
		 * A null frequency shows DAILY.
		 */
		public void populate() {
			SecurityPolicy policy = getModelObject();
			if(onUpdateToggle == null || policy == null)
				return;
			boolean selection = policy.hasOnUpdate() && ! policy.getOnUpdate().hasImmediate();
			onUpdateToggle.setSelected(selection);
			onUpdateToggle.updateEnablement();
			if(selection) {
				SecurityPolicyOnUpdate onUpdate = policy.getOnUpdate();
				boolean allowDelayed = onUpdate.hasAllowDelayed(); 
				allowDelayedRadio.setSelection(allowDelayed);
				if(allowDelayed) {
					SecurityPolicyAllowDelayed allowDelayedObject = onUpdate.getAllowDelayed();
					within.setText(ensureNotNull(allowDelayedObject.getWithin()));
				} else {
					within.setText("1");
					// Setting false again follows the setText above, which may fire
					// WithinModifyListener and select the delayed radio.
					allowDelayedRadio.setSelection(false);
				}
				asDesiredRadio.setSelection(onUpdate.hasAsDesired());
			} else {
				// The radios are set after the text for the same reason, so their final state is
				// not undone by the modify listener.
				within.setText("1");
				asDesiredRadio.setSelection(true);
				allowDelayedRadio.setSelection(false);
			}
			
			UpdateFrequency freq = policy.getUpdateFrequency();
			if (freq == null) {
				updateCheckCombo.setSelection(new StructuredSelection(UpdateFrequency.DAILY));
			} else {
				updateCheckCombo.setSelection(new StructuredSelection(freq));
			}
			
			// Each checkbox reflects only whether its flag object is present, not its contents.
			forceUpdatesCheckbox.setSelection(policy.getForceUpToDate() != null);
			forceRestartCheckbox.setSelection(policy.getForceRestart() != null);
		}
		
	}
	/**
	 * Adds populate to the folder's tab contract, so modelChanged can refill every tab without
	 * knowing its type.
	 */
	public interface IPolicyTab extends TransTabVerticalFolder.ITransTab {

		void populate();
		
	}
	
	/**
	 * Switches to restricted mode first and then opens the input dialog. On OK, the entered text
	 * becomes a new IDValue in sites and the missing-sites error is cleared. The banner is
	 * recomputed and the list written to the model. Cancelling changes nothing but the radio.
	 */
	private class AddSiteSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			endUserFromSiteManager.setSelection(allowRestrictedRadio);
			TransDialogBrandingProvider  brandingProvider = new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard());
			String title = getDashboard().getConfiguration().get(SecurityPoliciesKeys.ALLOW_RESTRICTED_ADD_SITE_TITLE);
			String message = getDashboard().getConfiguration().get(SecurityPoliciesKeys.ALLOW_RESTRICTED_ADD_SITE_MESSAGE);
			String example = getDashboard().getConfiguration().get(SecurityPoliciesKeys.ALLOW_RESTRICTED_ADD_SITE_EXAMPLE);
			TransInputDialog inputDialog = new SitesInputDialog(brandingProvider, allowRestrictedRadio.getShell(), title, message, null, new AllowedSiteValidator(), example);
			int result = inputDialog.open();
			if (result == Dialog.OK) {
				String value = inputDialog.getValue();
				sites.add(new IDValue(value));
				allowedSites.setInput(sites);
				PendingErrors pullDependencyErrors = getModelObject().getDecorator(PendingErrors.class,  getModelObject());
				pullDependencyErrors.removeError(SECURITY_POLICY_SITES_MISSING);
				allowSitesError.hide();
				setGroupErrorMessage();
				applyChanges(new ApplyAllowedSitesChange());
			}
		}
	}
	/**
	 * Asks for confirmation, with the selected site's id placed into the message through
	 * MessageFormat. If the removal leaves the list empty, the missing-sites error is recorded and
	 * shown and no change is applied. Otherwise the shorter list is written to the model.
	 */
	private class RemoveSiteSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			endUserFromSiteManager.setSelection(allowRestrictedRadio);
			IStructuredSelection sel = (IStructuredSelection) allowedSites.getSelection();
			IDValue selection = (IDValue) sel.getFirstElement();
			String title = getDashboard().getConfiguration().get(SecurityPoliciesKeys.ALLOW_RESTRICTED_REMOVE_SITE_TITLE);
			String message = getDashboard().getConfiguration().get(SecurityPoliciesKeys.ALLOW_RESTRICTED_REMOVE_SITE_MESSAGE);
			message = MessageFormat.format(message, selection.getId());
			boolean confirm = MessageDialog.openConfirm(removeSite.getShell(), title, message);
			if (confirm) {
				sites.remove(selection);
				allowedSites.setInput(sites);
				if (sites.isEmpty()) {
					PendingErrors pullDependencyErrors = getModelObject().getDecorator(PendingErrors.class,  getModelObject());
					pullDependencyErrors.addError(SECURITY_POLICY_SITES_MISSING, getDashboard().getConfiguration().get(GROUP_ERROR_SITES));
					showErrorDecorator(allowSitesError, getDashboard().getConfiguration().get(GROUP_ERROR_SITES));
					setGroupErrorMessage();
				} else {
					applyChanges(new ApplyAllowedSitesChange());
				}
			}
		}
	}
	
	/**
	 * For example, typing or pasting "a\n\tb" yields "a b", and "x \r\n y" yields "x y".
	 */
	private final class TitleVerifyListener implements VerifyListener {
		public void verifyText(VerifyEvent e) {
			//replace line ends and tabs with a single space, collapsing adjacent ones
			//limit the title to a single line
			e.text = e.text.replaceAll( "\\s*[\\n\\r\\t]+\\s*", " ");		
		}
	}
	
	/**
	 * Writes the non-secure flag from the toggle, then refreshes the restricted-sites warning,
	 * which depends on this toggle.
	 */
	private final class ApplyNonSecureChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			if (nonSecureMarketplaceToggle.getSelection())
				policy.setEndUserFromNonSecure(new FlagValue());
			else
				policy.setEndUserFromNonSecure(null);
			
			updateAllowSiteRestrictedDecoratorIfNeeded();
			
			return new ModelObject[] {policy};
		}
	}

	/**
	 * Creates the expiration element on demand, then sets exactly one of allow-use or deny-use so
	 * populate reads back the same state.
	 */
	private final class ApplyOnExpirationChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			SecurityPolicyOnExpiration onExpiration = policy.getOnExpiration();
			if(onExpiration == null) {
				onExpiration = new SecurityPolicyOnExpiration();
				policy.setOnExpiration(onExpiration);
			}

			if (onExpirationToggle.getSelection()) {
				onExpiration.setAllowUse(new FlagValue());
				onExpiration.setDenyUse(null);
			} else {
				onExpiration.setAllowUse(null);
				onExpiration.setDenyUse(new FlagValue());
			}
			
			return new ModelObject[] {policy};
		}
	}

	/**
	 * The model flag is inverted: toggle on removes the hide flag, toggle off sets it.
	 */
	private final class ApplyAdvancedUpdatesChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			if(advancedUpdatesDialogToggle.getSelection())
				policy.setHideAdvancedUpdatesDialog(null);
			else
				policy.setHideAdvancedUpdatesDialog(new FlagValue());

			return new ModelObject[] {policy};
		}
	}
	
	/**
	 * With the toggle on, the allow-all flag follows its radio. In restricted mode the site list
	 * is written, but with no sites the error is recorded and null returned before anything else
	 * is written. With the toggle off, the none flag is set, both alternatives are cleared and any
	 * missing-sites error is dropped.
	 */
	private final class ApplyAllowFromSiteChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			SecurityPolicyEndUserFromSite endUserFromSite = policy.getEndUserFromSite();
			PendingErrors pullDependencyErrors = getModelObject().getDecorator(PendingErrors.class,  getModelObject());
			if (endUserFromSite == null) {
				endUserFromSite = new SecurityPolicyEndUserFromSite();
				policy.setEndUserFromSite(endUserFromSite);
			}
			if(endUserFromSiteToggle.getSelection()) {
				endUserFromSite.setAllowAll(allowAllRadio.getSelection() ? new FlagValue() : null);
				if(allowRestrictedRadio.getSelection()) {
					SecurityPolicyAllowFromSites allowFromSites = endUserFromSite.getAllowFromSites();
					if (allowFromSites == null) {
						allowFromSites = new SecurityPolicyAllowFromSites();
						endUserFromSite.setAllowFromSites(allowFromSites);
					}
					if (sites == null || sites.isEmpty()) {
						pullDependencyErrors.addError(SECURITY_POLICY_SITES_MISSING, getDashboard().getConfiguration().get(GROUP_ERROR_SITES));
						showErrorDecorator(allowSitesError, getDashboard().getConfiguration().get(GROUP_ERROR_SITES));
						setGroupErrorMessage();
						updateAllowSiteRestrictedDecoratorIfNeeded();
						return null;
					}
					
					allowFromSites.setSites(sites);
				}
				// Reached only when the restricted branch did not return early, so the none flag
				// is cleared whenever access is enabled and valid.
				endUserFromSite.setNone(null);
			} else {
				endUserFromSite.setNone(new FlagValue());
				endUserFromSite.setAllowAll(null);
				endUserFromSite.setAllowFromSites(null);
				allowSitesError.hide();
				pullDependencyErrors.removeError(SECURITY_POLICY_SITES_MISSING);
				setGroupErrorMessage();
			}
			
			updateAllowSiteRestrictedDecoratorIfNeeded();
			
			return new ModelObject[] {policy};
		}
	}

	/**
	 * Sets allow-all and clears both the restricted list and the none flag, so exactly one mode is
	 * stored. The missing-sites error no longer applies and is dropped.
	 */
	private final class ApplyEndUserChangesAllowAllChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			SecurityPolicyEndUserFromSite endUserFromSite = policy.getEndUserFromSite();
			if (endUserFromSite == null) {
				endUserFromSite = new SecurityPolicyEndUserFromSite();
				policy.setEndUserFromSite(endUserFromSite);
			}
			endUserFromSite.setAllowAll(new FlagValue());
			
			PendingErrors pullDependencyErrors = getModelObject().getDecorator(PendingErrors.class,  getModelObject());
			pullDependencyErrors.removeError(SECURITY_POLICY_SITES_MISSING);
			allowSitesError.hide();
			setGroupErrorMessage();
			
			endUserFromSite.setAllowFromSites(null);
			endUserFromSite.setNone(null);
			
			updateAllowSiteRestrictedDecoratorIfNeeded();
			
			return new ModelObject[] {policy};
		}
	}

	/**
	 * With no sites yet, an empty set is created so the add listener has one to fill, and the
	 * error is recorded before returning null. Otherwise the allow-all and none flags are cleared
	 * and the list written.
	 */
	private final class ApplyEndUserChangesAllowRestrictedChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			PendingErrors pullDependencyErrors = getModelObject().getDecorator(PendingErrors.class,  getModelObject());
			SecurityPolicyEndUserFromSite endUserFromSite = policy.getEndUserFromSite();
			if (endUserFromSite == null) {
				endUserFromSite = new SecurityPolicyEndUserFromSite();
				policy.setEndUserFromSite(endUserFromSite);
			}
			
			if (sites == null || sites.isEmpty()) {
				sites = new TreeSet<IDValue>();
				pullDependencyErrors.addError(SECURITY_POLICY_SITES_MISSING, getDashboard().getConfiguration().get(GROUP_ERROR_SITES));
				showErrorDecorator(allowSitesError, getDashboard().getConfiguration().get(GROUP_ERROR_SITES));
				setGroupErrorMessage();
				updateAllowSiteRestrictedDecoratorIfNeeded();
				return	null;
			}
			
			SecurityPolicyAllowFromSites allowFromSites = endUserFromSite.getAllowFromSites();
			if (allowFromSites == null) {
				allowFromSites = new SecurityPolicyAllowFromSites();
				endUserFromSite.setAllowFromSites(allowFromSites);
			}
			
			endUserFromSite.setAllowAll(null);
			endUserFromSite.setNone(null);
			pullDependencyErrors.removeError(SECURITY_POLICY_SITES_MISSING);
			allowSitesError.hide();
			setGroupErrorMessage();
			allowFromSites.setSites(sites);
			
			updateAllowSiteRestrictedDecoratorIfNeeded();
			
			return new ModelObject[] {policy};
		}
	}
	
	/**
	 * With the toggle off, only the immediate flag remains. With it on, as-desired follows its
	 * radio and delayed mode keeps or creates its element. A blank day field is stored as "1", so
	 * "  " becomes "1" and " 3 " becomes "3". The field is enabled only while delayed mode is
	 * chosen.
	 */
	private final class ApplyOnUpdateChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			SecurityPolicyOnUpdate onUpdate = policy.getOnUpdate();
			if(onUpdate == null) {
				onUpdate = new SecurityPolicyOnUpdate();
				policy.setOnUpdate(onUpdate);
			}
			if (onUpdateToggle.getSelection()) {
				onUpdate.setAsDesired(asDesiredRadio.getSelection() ? new FlagValue() : null);
				if (allowDelayedRadio.getSelection()) {
					SecurityPolicyAllowDelayed allowDelayed = onUpdate.getAllowDelayed();
					if (allowDelayed == null) {
						allowDelayed = new SecurityPolicyAllowDelayed();
						onUpdate.setAllowDelayed(allowDelayed);
					}

					// The day field may be gone if the updates tab was disposed; then no day count
					// is stored.
					if (within != null && !within.isDisposed()) {
						String value = within.getText().trim();
						allowDelayed.setWithin(value.length() != 0 ? value : "1");
						within.setEnabled(true);
					} else {
						allowDelayed.setWithin(null);
					}
				} else {
					onUpdate.setAllowDelayed(null);
					within.setEnabled(false);
				}
				onUpdate.setImmediate(null);
			} else {
				onUpdate.setImmediate(new FlagValue());
				onUpdate.setAsDesired(null);
				onUpdate.setAllowDelayed(null);
			}
			return new ModelObject[] {policy};
		}
	}
	
	/**
	 * Selecting as-desired clears delayed and immediate modes and disables the day field.
	 */
	private final class ApplyOnUpdateAsDesiredChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			SecurityPolicyOnUpdate onUpdate = policy.getOnUpdate();
			if(onUpdate == null) {
				onUpdate = new SecurityPolicyOnUpdate();
				policy.setOnUpdate(onUpdate);
			}
			onUpdate.setAsDesired(new FlagValue());
			within.setEnabled(false);
			onUpdate.setAllowDelayed(null);
			onUpdate.setImmediate(null);
			return new ModelObject[] {policy};
		}
	}
	
	/**
	 * Selecting delayed mode creates the element if needed, stores the trimmed day count or "1",
	 * enables the field and clears the other two modes.
	 */
	private final class ApplyOnUpdateAllowDelayedChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			SecurityPolicyOnUpdate onUpdate = policy.getOnUpdate();
			if(onUpdate == null) {
				onUpdate = new SecurityPolicyOnUpdate();
				policy.setOnUpdate(onUpdate);
			}

			SecurityPolicyAllowDelayed allowDelayed = onUpdate.getAllowDelayed();
			if (allowDelayed == null) {
				allowDelayed = new SecurityPolicyAllowDelayed();
				onUpdate.setAllowDelayed(allowDelayed);
			}
			if (within != null && !within.isDisposed()) {
				String value = within.getText().trim();
				allowDelayed.setWithin(value.length() != 0 ? value : "1");
			} else {
				allowDelayed.setWithin(null);
			}
			within.setEnabled(true);
			onUpdate.setAsDesired(null);
			onUpdate.setImmediate(null);

			return new ModelObject[] { policy };
		}
	}
	
	/**
	 * Expects delayed mode to already exist in the policy; it only rewrites the day count, using
	 * "1" for a blank field.
	 */
	private final class ApplyOnUpdateAllowDelayedWithinChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			SecurityPolicyAllowDelayed allowDelayed = policy.getOnUpdate().getAllowDelayed();
			String value = within.getText().trim();
			allowDelayed.setWithin(value.length() != 0 ? value : "1");
			return new ModelObject[] {policy};
		}
	}
	
	/**
	 * Expects the policy to already hold an end-user-from-site element. It writes sites into the
	 * allow-from-sites element, creating that on demand, and clears the other two modes.
	 */
	private final class ApplyAllowedSitesChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			SecurityPolicyEndUserFromSite endUserFromSite = policy.getEndUserFromSite();
			SecurityPolicyAllowFromSites allowFromSites = endUserFromSite.getAllowFromSites();
			if (allowFromSites == null) {
				allowFromSites = new SecurityPolicyAllowFromSites();
				endUserFromSite.setAllowFromSites(allowFromSites);
			}
			allowFromSites.setSites(sites);
			endUserFromSite.setAllowAll(null);
			endUserFromSite.setNone(null);
			updateAllowSiteRestrictedDecoratorIfNeeded();
			return new ModelObject[] {policy};
		}
	}
		
	/**
	 * Works on the trimmed field text. If validation fails it returns null with the error already
	 * shown. Otherwise it stores the title, refreshes the master list so the new name appears
	 * there, and recomputes the banner.
	 */
	private final class ApplyTitleChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			PendingErrors errors = getModelObject().getDecorator(PendingErrors.class,  getModelObject());
			String newTitle = title.getText().trim();
			if (! validateTitle(policy, errors, newTitle)) {
				return null;
			} 
			policy.setTitle( newTitle );
			policiesViewer.refresh();
			setGroupErrorMessage();

			return new	ModelObject[] { policy };
		}
	}
	
	/**
	 * Runs later on the UI thread, so it checks again that the label and root model exist before
	 * setting visibility.
	 */
	private final class UpdateJetbrainsWarningRunnable implements Runnable
	{
		public void run() {
			if (jetbrainsWarning != null) {
				if (AdminConsoleRoot.getRoot() != null) {
					jetbrainsWarning.setVisible(AdminConsoleRoot.getRoot().getPackFamilyByID(JetBrainsPackVersionUtil.INTELLIJ_FAMILY) != null);
				}
			}
		}
	}
	
	/**
	 * Only getText matters here; the other methods do nothing, or return false or null, since
	 * labels never change and have no images.
	 */
	private final class UpdateCheckLabelProvider implements ILabelProvider
	{

		public void removeListener(ILabelProviderListener listener) {}

		public boolean isLabelProperty(Object element, String property)
		{
			return false;
		}

		public void dispose() {}

		public void addListener(ILabelProviderListener listener) {}

		/**
		 * Maps each UpdateFrequency to its configured label; any other element gets an empty
		 * string.
		 */
		public String getText(Object element)
		{
			if (element instanceof UpdateFrequency) {
				UpdateFrequency freq = (UpdateFrequency) element;
				switch (freq) {
					case HOURLY:
						return getDashboard().getConfiguration().get(SecurityPoliciesKeys.UPDATE_CHECK_HOURLY_LABEL);
					case DAILY:
						return getDashboard().getConfiguration().get(SecurityPoliciesKeys.UPDATE_CHECK_DAILY_LABEL);
					case WEEKLY:
						return getDashboard().getConfiguration().get(SecurityPoliciesKeys.UPDATE_CHECK_WEEKLY_LABEL);
				}
			}
			
			return "";
		}

		public Image getImage(Object element)
		{
			return null;
		}

	}
	
	/**
	 * The site table has one column, whose header text comes from the configured key.
	 */
	private enum SitesColumns {
		SITE(SecurityPoliciesKeys.ALLOW_RESTRICTED_COLUMN);
		
		private TextKey headerKey;
		
		private SitesColumns(TextKey headerKey) {
			this.headerKey = headerKey;
		}
		
		public TextKey getHeaderKey() {
			return headerKey;
		} 
	}
	
	/**
	 * Enables the remove label only while a row is selected in the site table.
	 */
	private class SitesSelectionChangedListener implements ISelectionChangedListener {

		public void selectionChanged(SelectionChangedEvent event) {
			ISelection selection = event.getSelection();
			removeSite.setEnabled(!selection.isEmpty());
		}

	}
	
	/**
	 * Builds the bordered site table; each row shows the site's id.
	 */
	private class SitesVisualization extends TraditionalTransTableVisualization<IDValue, SitesColumns> {
		public SitesVisualization(ITransBrandingProvider brandingProvider) {
			super("sites", brandingProvider, SitesColumns.class);
		}

		@Override
		protected int getStyleBits() {
			return SWT.BORDER;
		}

		@Override
		protected String getText(IDValue element, SitesColumns enumValue) {
			switch(enumValue) {
			case SITE:
				return element.getId();
			default:
				return null;
			}
		}

		/**
		 * Rows sort by id with String.compareTo, which is case-sensitive, so "B" sorts before "a".
		 */
		@Override
		protected int compare(IDValue e1, IDValue e2) {
			return e1.getId().compareTo(e2.getId());
		}
		
		@Override
		protected ColumnLayoutData getColumnLayoutData(SitesColumns column,
				TransTableViewer viewer) {
			switch(column) {
			default:
				// With only one column, it takes the full weight of 100.
				return new ColumnWeightData(100);
			}
		}
		
		@Override
		protected String getColumnHeader(SitesColumns column) {
			return dashboard.getConfiguration().get(column.getHeaderKey());
		}
		
	}

	/**
	 * Any change to the day field, including text set from code, selects the delayed radio through
	 * onUpdateManager unless it is already selected.
	 */
	private class WithinModifyListener implements ModifyListener {

		public void modifyText(ModifyEvent e) {
			if (allowDelayedRadio != null && !allowDelayedRadio.getSelection()) {
				onUpdateManager.setSelection(allowDelayedRadio);
			}
		}
		
	}
	
	/**
	 * A standard input dialog with one extra label showing example input below the usual area.
	 */
	private class SitesInputDialog extends TransInputDialog {
		
		private String example;

		public SitesInputDialog(
				ITransDialogBrandingProvider brandingProvider, 
				Shell parentShell, 
				String dialogTitle, 
				String message,
				String initialValue, 
				IInputValidator validator, 
				String example) {
			super(brandingProvider, parentShell, dialogTitle, message, initialValue, validator);
			this.example = example;
		}
		
		@Override
		protected Control createDialogArea(Composite parent) {
			TransComposite dialogArea = (TransComposite) super.createDialogArea(parent);
			TransLabel exampleLabel = new TransLabel(getBranding(), dialogArea);
			exampleLabel.setText(example);
			GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			// 300 dialog units keep the example label wide enough to read whatever the font size.
			gridData.widthHint = convertHorizontalDLUsToPixels(300);
			exampleLabel.setLayoutData(gridData);
			return dialogArea;
		}

	}

	/**
	 * Rejects an insert if any of its characters is not a digit. For example, pasting "12a" is
	 * rejected whole, while a deletion, whose text is empty, always passes.
	 */
	private class WithinVerifyListener implements VerifyListener {

		public void verifyText(VerifyEvent e)
		{
			char[] chars = e.text.toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				if (INT_CHARS.indexOf(chars[i]) == -1)
				{
					e.doit = false;
					break;
				}
			}
		}
		
	}

	/**
	 * Writes both the interval and the force-updates flag. A combo with nothing selected stores
	 * DAILY, matching the default shown by populate. Either widget being null skips its part.
	 */
	private final class ApplyUpdateCheckChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			if (updateCheckCombo != null) {
				ISelection sel = updateCheckCombo.getSelection();
				if (sel instanceof IStructuredSelection) {
					IStructuredSelection selection = (IStructuredSelection) sel;
					UpdateFrequency frequency = (UpdateFrequency) selection.getFirstElement();
					policy.setUpdateFrequency(frequency == null ? UpdateFrequency.DAILY : frequency);
				}
			}
		
			if (forceUpdatesCheckbox != null) {
				policy.setForceUpToDate(forceUpdatesCheckbox.getSelection() ? new FlagValue() : null);
			}
			
			return new ModelObject[] {policy};
		}
	}
	
	/**
	 * The restart flag is present exactly when the checkbox is ticked.
	 */
	private final class ApplyForceRestartChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			
			policy.setForceRestart(forceRestartCheckbox.getSelection() ? new FlagValue() : null);
			
			return new ModelObject[] {policy};
		}
	}

	/**
	 * The support flag follows the toggle: present when on, null when off.
	 */
	private final class ApplyEnableSupportChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			if(enableSupportToggle.getSelection())
				policy.setSupport( new FlagValue() );
			else
				policy.setSupport(null);
			
			return new ModelObject[] {policy};
		}
	}
	
	/**
	 * The dropins flag follows the toggle the same way.
	 */
	private final class ApplyDropinsChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			if(dropinsToggle.getSelection())
				policy.setEndUserFromDropins( new FlagValue() );
			else
				policy.setEndUserFromDropins(null);
			
			return new ModelObject[] {policy};
		}
	}
	
	
	/**
	 * The component-change flag follows the toggle the same way.
	 */
	private final class ApplyAllowUpgradeComponentsChange implements IApplyModelChanges<SecurityPolicy> {
		public ModelObject[] apply(SecurityPolicy policy) {
			if(endUserUpgradeComponentsToggle.getSelection())
				policy.setEndUserChangeBaseLineup( new FlagValue() );
			else
				policy.setEndUserChangeBaseLineup(null);
			
			return new ModelObject[] {policy};
		}
	}
	

	/**
	 * Returns an error message for invalid input and null for valid input. Text that trims to
	 * empty gets the required message. Any space character, even leading or trailing, gets the
	 * invalid message, so " a" is refused. Other whitespace characters are not tested.
	 */
	private class AllowedSiteValidator implements IInputValidator {

		@Override
		public String isValid(String newText) {
			boolean valid = newText.trim().length() != 0;
			if (!valid) {
				return getDashboard().getConfiguration().get(ERROR_ALLOWED_SITE_REQUIRED);
			} 
			
			for (char c : newText.toCharArray()) {
				if (c == ' ') {
					return getDashboard().getConfiguration().get(ERROR_ALLOWED_SITE_INVALID);
				}
			}
			
			return null;
		}
		
	}

}
