/*
 * A wizard page that gathers the title, the optional short title and the associated delivery
 * groups for a new delivery package, and writes them into the DeliveryPackageBrandingContext when
 * the user moves forward. createBodyContents builds the widgets and fills them from that context,
 * so values entered earlier come back when the page is shown again. The text, checkbox and table
 * listeners ask the container to refresh its buttons after each change. isComplete delegates to
 * validate, which first re-syncs the short title whenever the title changes and then checks the
 * title, the groups and the short title. The short-title checkbox selects the mode: selected means
 * manual entry, unselected means the short title is calculated from the title.
 */
package com.privavik.pulse.tools.delivery.admin.jetbrains.modules;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.WebAddressReserved;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.DeliveryGroupBasedAccessControl;
import com.privavik.pulse.tools.delivery.admin.contexts.DeliveryPackageBrandingContext;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;
import com.privavik.pulse.tools.delivery.admin.modules.DeliveryPackageShortTitleValidator;
import com.privavik.pulse.tools.delivery.admin.modules.DeliveryPackageTitleValidator;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CreateJetBrainsDeliveryPackageBrandingPage extends TitledContentPage {
	
	private TransText titleText;
	private ControlDecoration titleError;
	private TransCheckboxTableViewer groupsViewer;
	private ControlDecoration groupsError;
	private DeliveryPackageTitleValidator titleValidator;
	/**
	 * Set in createBodyContents and used afterwards to resolve TextKey values into display
	 * strings, so the validators and listeners depend on that method having run.
	 */
	private IConfigurationContext context;
	
	/**
	 * Selected means the user types the short title; unselected means it is calculated from the
	 * title, which is why goForward stores the inverse as the calculate flag.
	 */
	private TransCheckbox enableShortTitleCheckbox;
	private ControlDecoration enableShortTitleInfo;
	private TransText shortTitleText;
	private ControlDecoration shortTitleError;
	private ControlDecoration shortTitleInfo;
	/**
	 * Last trimmed title that validate saw; syncTitles runs only when the title becomes a
	 * different non-empty value.
	 */
	private String currentTitle = "";

	public CreateJetBrainsDeliveryPackageBrandingPage() {
		super(JetBrainsDeliveryPackageKeys.TITLE);
	}
	
	@Override
	public boolean canGoBack() {
    	// Every step except the first may go back.
    	if (!getContextProvider().getSequenceMachine().isFirstStep())
    		return true;
    	// from the first step, going back is only allowed in a branched sequence
    	// where no explicit software pack was given
    	if (getContainer().isBranched() && !getContextProvider().getContext(SoftwarePackContext.class).isExplicitSoftwarePack())
    		return true;
    	return false;
	}
	
	@Override
	public boolean isComplete() {
		return validate();
	}

	@Override
	public SequenceResult goForward() {
		// set the branding information
		DeliveryPackageBrandingContext deliveryBranding = getContextProvider().getContext(DeliveryPackageBrandingContext.class);
		String title = titleText.getText().trim();
		// An empty title leaves any value already in the context untouched rather than clearing
		// it.
		if (title != null && title.length() > 0) {
			deliveryBranding.setTitle(title);
		}
		
		String shortTitle = shortTitleText.getText().trim();
		// As with the title, a blank short title keeps the previous context value.
		if (shortTitle.length() > 0) {
			deliveryBranding.setShortTitle(shortTitle);
		}
		
		deliveryBranding.setCalculateShortTitle(!enableShortTitleCheckbox.getSelection());
		
    	// Only group ids are stored, and the collected set replaces whatever groups the context
    	// held before.
    	Set groupIds = new HashSet();
    	for (Object object : groupsViewer.getCheckedElements())
    		groupIds.add(((DeliveryGroup)object).getId());
    	deliveryBranding.setGroups(groupIds);
        
        // Clears any leftover notice from syncTitles so it does not linger if the page is shown
        // again.
        this.enableShortTitleInfo.hide();
		return SequenceResult.createNext();
	}
	
	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}
	
	@Override
	protected void createBodyContents(Composite parent) {
		IShellBrandingContext branding = getContextProvider().getContext(IShellBrandingContext.class);
		// Fetched before the validator is built, because DeliveryPackageTitleValidator and every
		// later text lookup need it.
		context = getContextProvider().getContext(IConfigurationContext.class);
		DeliveryPackageBrandingContext deliveryBranding = getContextProvider().getContext(DeliveryPackageBrandingContext.class);
		
		titleValidator = new DeliveryPackageTitleValidator(context);
		
		TransComposite composite = new TransComposite("createpackagebrandingbody", branding, parent);
		// Two columns: labels or the checkbox on the left, inputs on the right; the intro message
		// spans both.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginBottom = 10;
		layout.verticalSpacing = 10;
		
		composite.setLayout(layout);
		
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(data);
		composite.setAccessControl(new GroupsAccessControl());
		
		SoftwarePackContext softwarePackContext = getContextProvider().getContext(SoftwarePackContext.class);
		String message;
		// For a secondary package the message names the principal package, its title being
		// substituted into the localized pattern by MessageFormat.
		if (softwarePackContext.isCreateSecondary()) {
			DeliveryPackage principalPackage = softwarePackContext.getPrincipalPackage();
			message = MessageFormat.format(context.get(JetBrainsDeliveryPackageKeys.SECONDARY_MESSAGE), 
					principalPackage.getBranding().getTitle());
		} else 
			message = context.get(JetBrainsDeliveryPackageKeys.MESSAGE);
		TransLabel label = new TransLabel(branding, composite);
		label.setText(message);
		data = new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1);
		label.setLayoutData(data);
		getToolkit().adjustForFullWidth(label);

		TransLabel titleLabel = getToolkit().createDirectLabel(composite, "Package title:"); //$NON-NLS-1$
		data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		data.verticalIndent = 10;
		titleLabel.setLayoutData(data);
		titleText = new TransText("title", branding, composite, SWT.TRANSPARENT | SWT.BORDER);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.widthHint = 100;
		data.horizontalIndent = 6;
		data.verticalIndent = 10;
		titleText.setLayoutData(data);
		// Restores a title entered earlier so that moving back and forth keeps the user's input.
		if (deliveryBranding.getTitle() != null) {
			titleText.setText(deliveryBranding.getTitle());
		}
		// Stays hidden until validateTitle reports an error.
		titleError = new ControlDecoration(titleText, SWT.LEFT | SWT.TOP);
		titleError.hide();
		titleText.addModifyListener(new TitleModifyListener());
		titleText.addTraverseListener(new ChooseTraverseListener(this));
		// Keeps the title on a single line when text with line breaks is pasted.
		titleText.addVerifyListener(new TitleVerifyListener());
		
		String shortTitleLabelText = "Short title:";
		enableShortTitleCheckbox = new TransCheckbox("enableshorttitle", branding, composite);
		enableShortTitleCheckbox.setText(shortTitleLabelText);
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		enableShortTitleCheckbox.setLayoutData(data);
		enableShortTitleInfo = new ControlDecoration(enableShortTitleCheckbox, SWT.LEFT
				| SWT.TOP);
		enableShortTitleInfo.hide();
		enableShortTitleCheckbox.addSelectionListener(new EnableShortTitleSelectionListener());
		// Context flag true (calculate) maps to an unchecked box, false to a checked one.
		enableShortTitleCheckbox.setSelection(!deliveryBranding.isCalculateShortTitle());
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.widthHint = 100;
		data.horizontalIndent = 6;
		data.verticalIndent = 10;
		shortTitleText = new TransText("shorttitle", branding, composite, SWT.SINGLE | SWT.BORDER);
		shortTitleText.setLayoutData(data);
		// Added before the text is restored, so a restored short title also passes through the
		// character check.
		shortTitleText.addVerifyListener(new DeliveryPackageShortTitleVerifyListener());
		if (deliveryBranding.getShortTitle() != null) {
			shortTitleText.setText(deliveryBranding.getShortTitle());
		}
		// Added after the restore, so filling in the stored value does not trigger a button
		// refresh.
		shortTitleText.addModifyListener(new ShortTitleModifyListener());
		// The field is editable only in manual mode.
		shortTitleText.setEnabled(!deliveryBranding.isCalculateShortTitle());
		
		shortTitleError = new ControlDecoration(shortTitleText, SWT.LEFT | SWT.TOP);
		shortTitleError.hide();
		
		// A second decoration on the same field; the verify listener uses it for notices, while
		// shortTitleError shows validation failures.
		shortTitleInfo = new ControlDecoration(shortTitleText, SWT.LEFT | SWT.TOP);
		shortTitleInfo.hide();
		
	
		TransLabel groupsLabel = getToolkit().createDirectLabel(composite, "Associated groups:"); //$NON-NLS-1$
		data = new GridData(SWT.LEFT, SWT.TOP, false, false);
		groupsLabel.setLayoutData(data);
		
		DeliveryGroupVisualization visualization = new DeliveryGroupVisualization(branding);
		groupsViewer= visualization.createViewer(composite);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.horizontalIndent = 6;
		groupsViewer.getTable().setLayoutData(data);
		groupsViewer.setContentProvider(new ArrayContentProvider());
		groupsViewer.addCheckStateListener(new DeliveryGroupCheckListener());
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		// Only active groups that the table's access control lets the user see are offered.
		SortedSet<DeliveryGroup> groups = AccessControlUtil.selectVisible(root.getDeliveryGroups(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE), groupsViewer.getTable());
		groupsViewer.setInput(groups);
		
		boolean editable = isGroupSelectionEnabled(softwarePackContext);
		groupsViewer.getTable().setEnabled(editable);
		
		groupsError = new ControlDecoration(groupsViewer.getTable(), SWT.LEFT | SWT.TOP);
		groupsError.hide();
		// Groups stored in the context take priority; ids that no longer match a visible group are
		// simply left unchecked.
		if (deliveryBranding.getGroups() != null) {
			Set<DeliveryGroup> checkedElements = new HashSet<DeliveryGroup>();
		    for (DeliveryGroup deliveryGroup : groups) {
		        if (deliveryBranding.getGroups().contains(deliveryGroup.getId()))
	        		checkedElements.add(deliveryGroup);
            }
		    if (!checkedElements.isEmpty())
		    	groupsViewer.setCheckedElements(checkedElements.toArray());
		} else if (softwarePackContext.isCreateSecondary() && !editable) {
			Set<DeliveryGroup> checkedElements = getPrincipalPackageAvailableGroups(softwarePackContext.getPrincipalPackage(), groups);
			if (!checkedElements.isEmpty())
				groupsViewer.setCheckedElements(checkedElements.toArray());
		}
	}

	/**
	 * Intersects the principal's groups with the offered ones by id, returning the offered
	 * instances so setCheckedElements matches the viewer's elements; e.g. principal {A, B} and
	 * offered {B, C} give {B}.
	 */
	private Set<DeliveryGroup> getPrincipalPackageAvailableGroups(DeliveryPackage dp, SortedSet<DeliveryGroup> availableGroups) {
		SortedSet<DeliveryGroup> associatedGroupsFor = AdminConsoleRoot.getRoot().getAssociatedGroupsFor(dp);
		
		Set<DeliveryGroup> result = new TreeSet<DeliveryGroup>();
		outer:
		for (DeliveryGroup deliveryGroup : associatedGroupsFor) {
			for (DeliveryGroup dg : availableGroups) {
				if (deliveryGroup.getId().equals(dg.getId())) {
					result.add(dg);
					// Stops scanning the offered groups after the first id match and moves on to
					// the next principal group.
					continue outer;
				}
			}
		}
		return result;
	}

	/**
	 * System admins and non-secondary packages can always edit groups; otherwise the delegation
	 * policy of the principal package decides.
	 */
	private boolean isGroupSelectionEnabled(SoftwarePackContext softwarePackContext) {
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		boolean editable;
		if (softwarePackContext.isCreateSecondary() && !root.isSystemAdmin()) {
			DeliveryPackage principalPackage = softwarePackContext.getPrincipalPackage();
			// Looks up the principal package by id, then its delegation policy by id, and asks
			// whether group assignment is allowed.
			editable = root.getDelegationPolicy(root.getPrincipalDeliveryPackages().getPrincipalPackage(principalPackage.getId()).getDelegationPolicy().getId()).hasGroupAssignment();
		} else 
			editable = true;
		return editable;
	}
	
	/**
	 * Has side effects: it may rewrite the short title and lock the checkbox before validating.
	 */
	private boolean validate() {
		// For example, changing "Foo" to "Foo " trims to the same value and does not re-sync,
		// whereas a new non-empty title does.
		if (titleText.getText().trim().length() > 0
				&& !titleText.getText().trim().equals(currentTitle)) {
			
			currentTitle = titleText.getText().trim();
			syncTitles();
		}
		else {
			// Clearing the title still updates currentTitle, so typing the same title again
			// triggers a fresh sync.
			currentTitle = titleText.getText().trim();	
		}
		
		// Short-circuits, so the short-title decorations are not updated while the title or groups
		// are invalid.
		return validateTitle() && validateShortTitle();
		
	}
	
	private boolean validateTitle() {
		// The validator returns a TextKey describing the problem, or null when the title is
		// acceptable.
		TextKey titleErrorKey = titleValidator.validate(titleText.getText(), null);
		String errorMessage = null;
		if (titleErrorKey != null)
			errorMessage = context.get(titleErrorKey);
		boolean res = updateDecoratorWithError(titleError, errorMessage);
		
		// Non-admins must pick at least one group, otherwise they could not manage the package
		// they create.
		if (!AdminConsoleRoot.getRoot().isSystemAdmin()) {
			errorMessage = null;
			if (groupsViewer.getCheckedElements().length == 0)
				errorMessage = "You must choose at least one group to allow you to manage this new package.";
			// The decoration update comes first so the groups error is shown even when the title
			// has already failed.
			res = updateDecoratorWithError(groupsError, errorMessage) && res;
			
		}
		return res;
	}

	private boolean validateShortTitle() {
		
		// In calculated mode the short title is not checked here; syncTitles handles that case.
		if (!enableShortTitleCheckbox.getSelection()) {
			shortTitleInfo.hide();
			shortTitleError.hide();
			return true;
		}
		// Checks in order: not blank, unique among packages, not a reserved web address word; the
		// first failure sets the error text.
		if (shortTitleText.getText().trim().length() == 0) {
			shortTitleInfo.hide();
			showErrorDecorator(shortTitleError,context
					.get(PackageDetailsKeys.BRANDING_SHORT_TITLE_MISSING_ERROR_TEXT));
			return false;
		}
		//Check for uniqueness
		boolean isUnique = AdminConsoleRoot.getRoot().isPackageShortTitleUnique(shortTitleText.getText(), null);
		if (!isUnique) {
			showErrorDecorator(shortTitleError, context.get(PackageDetailsKeys.BRANDING_SHORT_TITLE_NOT_UNIQUE));
			return false;
		}
		boolean isReserved = WebAddressReserved.isReserved(shortTitleText.getText());
		if (isReserved) {
			
			showErrorDecorator(shortTitleError, "Short title is a reserved word and can not be used");
			return false;
		}
		shortTitleInfo.hide();
		shortTitleError.hide();
		return true;
		
	}

	/**
	 * Reports every control as enabled.
	 */
	private final class GroupsAccessControl extends DeliveryGroupBasedAccessControl {

		@Override
		public boolean isEnabled(Control control) {
			return true;
		}

	}

	private final class EnableShortTitleSelectionListener implements
			SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			// The field becomes editable exactly when manual mode is selected.
			shortTitleText.setEnabled(enableShortTitleCheckbox.getSelection());

			String calculatedTitle = null;
			// Switching to manual mode leaves calculatedTitle null, so the field is cleared at the
			// end; switching to calculated mode fills it from the title.
			if (!enableShortTitleCheckbox.getSelection()) {
				
				calculatedTitle = DeliveryPackageBranding
						.calculateShortTitle(titleText.getText());
				
				// If no short title can be calculated from the title, or the calculated one is
				// already in use, the user is forced back to manual entry. The checkbox is locked
				// so automatic calculation cannot be chosen again, and the current text is kept.
				if (calculatedTitle == null
						|| !AdminConsoleRoot.getRoot().isPackageShortTitleUnique(calculatedTitle, null)) {
					enableShortTitleCheckbox.setSelection(true);
					enableShortTitleCheckbox.setEnabled(false);
					shortTitleText.setEnabled(true);
					calculatedTitle = shortTitleText.getText();
				}
			}
			// Writing the text also runs the verify and modify listeners for the short-title
			// field.
			shortTitleText.setText((calculatedTitle == null) ? "" : calculatedTitle);
			getContainer().updateButtons();

		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	/**
	 * Title edits only trigger a button refresh; validation and short-title syncing happen in
	 * validate.
	 */
	private final class TitleModifyListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			getContainer().updateButtons();			
		}
	}

	private final class ShortTitleModifyListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			getContainer().updateButtons();
		}
	}

	/**
	 * Works on e.text, the inserted segment only, e.g. "a\n b" typed or pasted becomes "a b".
	 */
	private final class TitleVerifyListener implements VerifyListener {
		public void verifyText(VerifyEvent e) {
			//strip newlines and tabs (leaving one space behind to ensure
			//that words following are separated from those in front of the
			//new line)
			e.text = e.text.replaceAll("\\s*[\\n\\r\\t]+\\s*", " ");
		}	
	}
	
	/**
	 * Rejects an insertion that the short-title validator flags and shows its message as a notice;
	 * e.text is only the inserted segment, not the whole field.
	 */
	public class DeliveryPackageShortTitleVerifyListener implements VerifyListener {

		@Override
		public void verifyText(VerifyEvent e) {
			TextKey res = new DeliveryPackageShortTitleValidator().validate(e.text);
			
			if (res != null) {
				// The notice is not hidden here; validateShortTitle hides it once the short title
				// passes.
				showInfoDecorator(shortTitleInfo, context.get(res));
				e.doit = false;		
			}
			
		}
		
	}
	
	/**
	 * Shows the standard information icon with the given text as its tooltip description.
	 */
	public void showInfoDecorator(ControlDecoration decoration, String text) {
		decoration.setImage(FieldDecorationRegistry.getDefault()
				.getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION)
				.getImage());
		decoration.setDescriptionText(text);
		decoration.show();
	}
	
	/**
	 * A null text hides the decoration, so callers can pass an optional error message directly.
	 */
	public void showErrorDecorator(ControlDecoration decoration, String text) {
		if (text != null) {
			decoration.setDescriptionText(text);
			decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(
					FieldDecorationRegistry.DEC_ERROR).getImage());
			decoration.show();
		} else {
			decoration.hide();
		}
	}
		/**
		 * Keeps the short-title mode consistent with the current title; validate ignores the
		 * returned value.
		 */
		private boolean syncTitles() {
			// Null means no short title can be derived from this title.
			String calculateShortTitle = DeliveryPackageBranding.calculateShortTitle(titleText.getText());
			if (!enableShortTitleCheckbox.getSelection()) {
				//we have auto titling enabled, check if we are valid
				if (calculateShortTitle == null) {
					//title cannot be used as short title, enable short title
					//and disable checkbox
					shortTitleText.setEnabled(true);
					enableShortTitleCheckbox.setEnabled(false);
					enableShortTitleCheckbox.setSelection(true);
					showInfoDecorator(enableShortTitleInfo, context
							.get(PackageDetailsKeys.BRANDING_I18N_TITLE_ERROR_TEXT));
					return true;
				}
				boolean isUnique = AdminConsoleRoot.getRoot().isPackageShortTitleUnique(calculateShortTitle, null);
				// A unique calculated value replaces the short-title text.
				if (isUnique) {
					shortTitleText.setText(calculateShortTitle);
					enableShortTitleInfo.hide();
					
				} else {
					shortTitleText.setEnabled(true);
					enableShortTitleCheckbox.setEnabled(false);
					enableShortTitleCheckbox.setSelection(true);
					showInfoDecorator(enableShortTitleInfo, "The calculated shortitle is already in use.\nYou are required to manually configure the short title for this package, or change the package title.");
					return false;
				}
			} else {
				// In manual mode the checkbox is enabled only when the current title could produce
				// a calculated short title.
				if (calculateShortTitle == null) {
					
					enableShortTitleCheckbox.setEnabled(false);
					showInfoDecorator(enableShortTitleInfo, context
							.get(PackageDetailsKeys.BRANDING_I18N_TITLE_ERROR_TEXT));
				} else {
					enableShortTitleCheckbox.setEnabled(true);
					enableShortTitleInfo.hide();
				}			
				
			}
			return false;
		}
	
	/**
	 * Checkbox table of delivery groups with a single name column and a case-insensitive name
	 * comparison.
	 */
	private class DeliveryGroupVisualization extends TraditionalTransTableVisualization<DeliveryGroup, DeliveryGroupColumn> {
		
		private TransCheckboxTableViewer viewer;

		public DeliveryGroupVisualization(ITransBrandingProvider branding) {
			super("deliverygroups",branding, DeliveryGroupColumn.class);
		}

		@Override
		protected String getText(DeliveryGroup element, DeliveryGroupColumn column) {
			switch (column) {
			case TITLE:
				return element.getName();
			default:
				// Only TITLE has text; any other column returns no text.
				return null;
			}
		}

		@Override
		protected int compare(DeliveryGroup obj1, DeliveryGroup obj2) {
			return obj1.getName().compareToIgnoreCase(obj2.getName());
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(DeliveryGroupColumn column, TransTableViewer viewer) {
			// Weight 50 on the only column lets it take the full table width.
			return new ColumnWeightData(50);
		}

		@Override
		protected String getColumnHeader(DeliveryGroupColumn column) {
			return column.getHeader();
		}
		
		protected int getStyleBits() {
			// SWT.CHECK is needed for the checkbox viewer used to select groups.
			return SWT.CHECK | SWT.BORDER;
		}

		protected int getRowHeight() {
			return 18;
		}

		@Override
		public TransCheckboxTableViewer createViewer(Composite parent) {
			// Stored in the field because setupViewer builds the columns on this viewer.
			viewer = new TransCheckboxTableViewer("exposedsoftware", branding, getRenderer(), parent, getStyleBits());
			setupViewer(parent);
			return viewer;
		}
		
		protected ITransTableRenderer getRenderer() {
			TransTableRowRenderer renderer = new TransTableRowRenderer(getRowHeight());
			// The header row is not shown, so the "Title" header set in setupViewer stays
			// invisible.
			renderer.setShowHeader(false);
			return renderer;
		}
		
		protected void setupViewer(Composite parent) {
			// Creates one viewer column per enum constant, applying label provider, alignment,
			// header and layout data when present.
			for (DeliveryGroupColumn column : DeliveryGroupColumn.values()) {
				TransTableViewerColumn c = new TransTableViewerColumn(viewer, SWT.NONE);
				c.setLabelProvider(this.getLabelProvider(column));
				c.getColumn().setAlignment(getColumnAlignment(column));			
				String columnHeader = getColumnHeader(column);
				if (columnHeader != null)
					c.getColumn().setText(columnHeader);
				ColumnLayoutData layoutData = getColumnLayoutData(column, viewer);
				if (layoutData != null)
					c.getColumn().setLayoutData(layoutData);
			}
			
			// Lets the table take its background from the parent when the parent supplies one.
			if (parent instanceof ITransBackgroundContributor)
				viewer.getTable().setBackgroundContributor((ITransBackgroundContributor)parent);
			
			viewer.setSorter(new TraditionalViewerSorter());
		}

		
	}
	
	/**
	 * Checking or unchecking a group requests a button refresh, which matters because non-admins
	 * need at least one checked group.
	 */
	private class DeliveryGroupCheckListener implements ICheckStateListener {

		@Override
		public void checkStateChanged(CheckStateChangedEvent event) {
			getContainer().updateButtons();
		}
		
	}

		/**
		 * Columns of the group table; only TITLE exists, and its header text is returned by
		 * getColumnHeader.
		 */
		private static enum DeliveryGroupColumn {
			TITLE("Title");

			private String header;

			private DeliveryGroupColumn(String header) {
				this.header = header;
			}
			
			public String getHeader() {
				return header;
			}
		}
		
}
