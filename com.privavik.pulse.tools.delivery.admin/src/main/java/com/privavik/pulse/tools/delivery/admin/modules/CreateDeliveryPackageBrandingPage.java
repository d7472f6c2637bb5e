/*
 * A wizard page that collects a new delivery package's title, an optional hand-entered short title
 * and the delivery groups it belongs to, and copies them into DeliveryPackageBrandingContext when
 * the user moves forward. createBodyContents must run first: it builds every widget, stores them
 * in fields and pre-fills them from the branding context. Text, checkbox and group-check listeners
 * ask the container to refresh its buttons, and isComplete runs validate. validate recalculates
 * the short title only when the trimmed title changes, tracked in currentTitle, and then sets or
 * clears error decorations. goForward reads the widgets back and writes ids and flags into the
 * context.
 */
package com.privavik.pulse.tools.delivery.admin.modules;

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
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Wizard step whose widgets and decorations are held in fields shared by validation, title
 * synchronisation and the listeners.
 */
public class CreateDeliveryPackageBrandingPage extends TitledContentPage {

    private TransText titleText;
    private ControlDecoration titleError;
	private TransCheckboxTableViewer groupsViewer;
    private ControlDecoration groupsError;
    private DeliveryPackageTitleValidator titleValidator;
    /**
     * Configuration context used to turn TextKey values into display text; createBodyContents
     * shadows this name with a local SoftwarePackContext, hence the explicit this.context there.
     */
    private IConfigurationContext context;
    private TransCheckbox enableShortTitleCheckbox;
    /**
     * Information marker on the short-title checkbox, shown when the calculated short title cannot
     * be used and manual entry is forced.
     */
    private ControlDecoration enableShortTitleInfo;
    private TransText shortTitleText;
    private ControlDecoration shortTitleError;
    /**
     * Shares its position with shortTitleError on the same text field, so code showing one of them
     * usually hides the other first.
     */
    private ControlDecoration shortTitleInfo;
    /**
     * Last trimmed title seen by validate; starts empty so the first non-empty title always
     * triggers syncTitles.
     */
    private String currentTitle = ""; //$NON-NLS-1$

    public CreateDeliveryPackageBrandingPage() {
        super(CreateDeliveryPackageBrandingKeys.TITLE);
    }

    /**
     * Back is allowed from any step after the first. On the first step it is allowed only in a
     * branched container, and only when no software pack was chosen explicitly.
     */
    public boolean canGoBack() {
        if(!getContextProvider().getSequenceMachine().isFirstStep())
            return true;
        else {
            if(!getContainer().isBranched())
                return false;

            SoftwarePackContext softwareContext = getContextProvider().getContext(SoftwarePackContext.class);
            if(!softwareContext.isExplicitSoftwarePack())
                return true;
            else
                return false;
        }
    }

    @Override
    public boolean isComplete() {
    	// Completeness is not a pure query: validate may rewrite the short-title field and change
    	// decorations each time it is asked.
    	return validate();
    }

    public SequenceResult goForward() {
        DeliveryPackageBrandingContext context = getContextProvider().getContext(DeliveryPackageBrandingContext.class);

        // An empty title leaves any title already in the context unchanged, and the same holds for
        // the short title below.
        String title = titleText.getText().trim();
        if(title != null && title.length() > 0)
            context.setTitle(title);

        String shortTitle = shortTitleText.getText().trim();
        if(shortTitle.length() > 0)
            context.setShortTitle(shortTitle);

        // The context stores the inverse of the checkbox: checked means the user types the short
        // title, so calculation is off.
        context.setCalculateShortTitle(!enableShortTitleCheckbox.getSelection());
        // Only group ids are stored, which is why createBodyContents maps ids back to group
        // objects when the page is rebuilt.
        Set groups = new HashSet();
        for(Object group : groupsViewer.getCheckedElements())
            groups.add(((DeliveryGroup)group).getId());
        context.setGroups(groups);

        enableShortTitleInfo.hide();

        return SequenceResult.createNext();
    }

    public SequenceResult goBackward() {
        return SequenceResult.createBack();
    }

    protected void createBodyContents(Composite parent) {
        IShellBrandingContext shellBranding = getContextProvider().getContext(IShellBrandingContext.class);
        context = getContextProvider().getContext(IConfigurationContext.class);
        DeliveryPackageBrandingContext brandingContext = getContextProvider().getContext(DeliveryPackageBrandingContext.class);
        
        titleValidator = new DeliveryPackageTitleValidator(context);

        TransComposite composite = new TransComposite("createpackagebrandingbody", shellBranding, parent); //$NON-NLS-1$
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.marginBottom = 10;
        layout.verticalSpacing = 10;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        composite.setAccessControl(new GroupsAccessControl());

        // Local SoftwarePackContext shadowing the field of the same name; it decides the intro
        // message, whether groups can be edited, and the default checked groups.
        SoftwarePackContext context = getContextProvider().getContext(SoftwarePackContext.class);
        String message;
        if(context.isCreateSecondary()) {
            DeliveryPackage pack = context.getPrincipalPackage();
            // For a secondary package the localized message receives the principal package's title
            // as its first argument.
            message = MessageFormat.format(this.context.get(CreateDeliveryPackageBrandingKeys.SECONDARY_MESSAGE), pack.getBranding().getTitle());
        } else
            message = this.context.get(CreateDeliveryPackageBrandingKeys.MESSAGE);

        TransLabel messageLabel = new TransLabel(shellBranding, composite);
        messageLabel.setText(message);
        messageLabel.setLayoutData(new GridData(GridData.FILL, SWT.NONE, true, false, 2, 1));
        getToolkit().adjustForFullWidth(messageLabel);

        TransLabel titleLabel = getToolkit().createDirectLabel(composite, "Package title:");
        GridData gd = new GridData(SWT.LEAD, SWT.CENTER, false, false);
        gd.verticalIndent = 10;
        titleLabel.setLayoutData(gd);

        titleText = new TransText("title", shellBranding, composite, SWT.TRANSPARENT | SWT.BORDER);
        gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gd.widthHint = 100;
        gd.horizontalIndent = 6;
        gd.verticalIndent = 10;
        titleText.setLayoutData(gd);
        if(brandingContext.getTitle() != null)
            titleText.setText(brandingContext.getTitle());
        titleError = new ControlDecoration(titleText, SWT.LEFT | SWT.TOP);
        titleError.hide();
        titleText.addModifyListener(new TitleModifyListener());
        titleText.addTraverseListener(new TitledContentPage.ChooseTraverseListener(this));
    	// Keeps the title on one line by collapsing tabs and line breaks as text is typed or
    	// pasted.
    	titleText.addVerifyListener(new TitleVerifyListener());

        enableShortTitleCheckbox = new TransCheckbox("enableshorttitle", shellBranding, composite); //$NON-NLS-1$
        enableShortTitleCheckbox.setText("Short title:"); //$NON-NLS-1$
        enableShortTitleCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        enableShortTitleInfo = new ControlDecoration(enableShortTitleCheckbox, SWT.LEFT | SWT.TOP);
        enableShortTitleInfo.hide();
        enableShortTitleCheckbox.addSelectionListener(new EnableShortTitleSelectionListener());
        // The listener is already attached, but in SWT a programmatic setSelection does not fire
        // selection events, so restoring the saved mode does not clear the short-title field.
        enableShortTitleCheckbox.setSelection(!brandingContext.isCalculateShortTitle());

        gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gd.widthHint = 100;
        gd.horizontalIndent = 6;
        gd.verticalIndent = 10;
        shortTitleText = new TransText("shorttitle", shellBranding, composite, SWT.BORDER | SWT.SINGLE | SWT.DROP_DOWN); //$NON-NLS-1$
        shortTitleText.setLayoutData(gd);
        shortTitleText.addVerifyListener(new DeliveryPackageShortTitleVerifyListener());
        if(brandingContext.getShortTitle() != null)
            shortTitleText.setText(brandingContext.getShortTitle());
        shortTitleText.addModifyListener(new ShortTitleModifyListener());
        // The field can be edited only in manual mode, mirroring the restored checkbox state.
        shortTitleText.setEnabled(!brandingContext.isCalculateShortTitle());
        shortTitleError = new ControlDecoration(shortTitleText, SWT.LEFT | SWT.TOP);
        shortTitleError.hide();
        shortTitleInfo = new ControlDecoration(shortTitleText, SWT.LEFT | SWT.TOP);
        shortTitleInfo.hide();

		getToolkit().createDirectLabel(composite, "Associated groups:").setLayoutData( //$NON-NLS-1$
		        new GridData(SWT.LEAD, SWT.TOP, false, false));
		groupsViewer = new DeliveryGroupVisualization(shellBranding).createViewer(composite);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalIndent = 6;
		groupsViewer.getTable().setLayoutData(gd);
		groupsViewer.setContentProvider(new ArrayContentProvider());
		groupsViewer.addCheckStateListener(new DeliveryGroupCheckListener());

		// Only active groups that the table's access control marks visible are offered; everything
		// later, including restored checks, works from this filtered set.
		SortedSet groups = AdminConsoleRoot.getRoot().getDeliveryGroups(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
		SortedSet visibleGroups = AccessControlUtil.selectVisible(groups, groupsViewer.getTable());
		groupsViewer.setInput(visibleGroups);
        boolean enableGroupSelection = isGroupSelectionEnabled(context);
        groupsViewer.getTable().setEnabled(enableGroupSelection);
        groupsError = new ControlDecoration(groupsViewer.getTable(), SWT.LEFT | SWT.TOP);
        groupsError.hide();
		// Restores checks by id; saved ids whose groups are not visible are silently dropped, and
		// nothing is checked if none match.
		if(brandingContext.getGroups() != null) {
			Set checkedGroups = new HashSet();
			for(Iterator i = visibleGroups.iterator(); i.hasNext();) {
				DeliveryGroup group = (DeliveryGroup)i.next();
				if(brandingContext.getGroups().contains(group.getId()))
					checkedGroups.add(group);
			}

			if(!checkedGroups.isEmpty())
				groupsViewer.setCheckedElements(checkedGroups.toArray());
		} else if(context.isCreateSecondary() && !enableGroupSelection) {
			Set checkedGroups = getPrincipalPackageAvailableGroups(context.getPrincipalPackage(), visibleGroups);
			if(!checkedGroups.isEmpty())
				groupsViewer.setCheckedElements(checkedGroups.toArray());
		}
    }

    /**
     * Matches principal-package groups to visible groups by id and returns the visible instances,
     * so setCheckedElements receives the same objects as the viewer input. Groups not visible are
     * skipped; for example, principal groups with ids 1, 2 and 5 against visible ids 2 and 5 yield
     * the two visible objects. The labelled continue stops scanning once a match is found.
     */
    private Set<DeliveryGroup> getPrincipalPackageAvailableGroups(DeliveryPackage dp, SortedSet<DeliveryGroup> visibleGroups) {
    	SortedSet groups = AdminConsoleRoot.getRoot().getAssociatedGroupsFor(dp);
    	Set availableGroups = new TreeSet();
    	outer:
    	for(Iterator i = groups.iterator(); i.hasNext();) {
    		DeliveryGroup group = (DeliveryGroup)i.next();

    		for(Iterator j = visibleGroups.iterator(); j.hasNext();) {
    			DeliveryGroup visibleGroup = (DeliveryGroup)j.next();
    			if(group.getId().equals(visibleGroup.getId())) {
    				availableGroups.add(visibleGroup);
    				continue outer;
    			}
    		}
    	}
    	
    	return availableGroups;
    }

    /**
     * Group selection is always allowed for system administrators and for primary packages. For a
     * non-admin creating a secondary package, it depends on whether the principal package's
     * delegation policy allows group assignment.
     */
    private boolean isGroupSelectionEnabled(SoftwarePackContext context) {
        AdminConsoleRoot root = AdminConsoleRoot.getRoot();

        if(context.isCreateSecondary() && !root.isSystemAdmin()) {
            DeliveryPackage dp = context.getPrincipalPackage();
            return root.getDelegationPolicy(root.getPrincipalDeliveryPackages()
                    .getPrincipalPackage(dp.getId()).getDelegationPolicy().getId()).hasGroupAssignment();
        }

        return true;
    }

    /**
     * Example: typing "Sales" after an empty start calls syncTitles once; later checks with the
     * same text skip it. Clearing the field resets currentTitle to "" without syncing, so retyping
     * "Sales" syncs again. Because of the && below, short-title decorations are left unrefreshed
     * while the title is invalid.
     */
    private boolean validate() {
    	if(titleText.getText().trim().length() > 0 && !titleText.getText().trim().equals(currentTitle)) {
    		currentTitle = titleText.getText().trim();
    		syncTitles();
    	} else
    		currentTitle = titleText.getText().trim();
    	
        return validateTitle() && validateShortTitle();
    }

    private boolean validateTitle(){
        // The validator returns null when the title is acceptable, otherwise a key that is
        // translated into the decoration text.
        TextKey result = titleValidator.validate(titleText.getText(), null);
        String message = null;
        if(result != null)
            message = context.get(result);

        boolean enabled = updateDecoratorWithError(titleError, message);

        // Non-administrators must check at least one group. The decorator call comes before && so
        // the groups marker is refreshed even when the title has already failed.
        if(!AdminConsoleRoot.getRoot().isSystemAdmin()) {
            message = null;
            if(groupsViewer.getCheckedElements().length == 0)
                message = "You must choose at least one group to allow you to manage this new package.";

            enabled = updateDecoratorWithError(groupsError, message) && enabled;
        }

        return enabled;
    }

    /**
     * In calculated mode there is nothing to check and both markers are cleared. In manual mode
     * the checks run in order: non-empty trimmed text, uniqueness, then the reserved-word list.
     * The uniqueness and reserved-word checks use the untrimmed text, and the first failure wins.
     */
    private boolean validateShortTitle() {
        if(!enableShortTitleCheckbox.getSelection()) {
            this.shortTitleInfo.hide();
            this.shortTitleError.hide();
            return true;
        }

        if(shortTitleText.getText().trim().length() == 0) {
            shortTitleInfo.hide();
            this.showErrorDecorator(shortTitleError, context.get(PackageDetailsKeys.BRANDING_SHORT_TITLE_MISSING_ERROR_TEXT));
            return false;
        }

        if(!AdminConsoleRoot.getRoot().isPackageShortTitleUnique(shortTitleText.getText(), null)) {
            showErrorDecorator(shortTitleError, context.get(PackageDetailsKeys.BRANDING_SHORT_TITLE_NOT_UNIQUE));
            return false;
        }

        if(WebAddressReserved.isReserved(shortTitleText.getText())) {
            showErrorDecorator(shortTitleError, "Short title is a reserved word and can not be used");
            return false;
        }
        
        shortTitleInfo.hide();
        this.shortTitleError.hide();

        return true;
    }

    /**
     * Uses the platform's standard information icon so the marker looks different from error
     * markers on the same field.
     */
    public void showInfoDecorator(final ControlDecoration info, String message) {
        Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION).getImage();
        info.setImage(image);
        info.setDescriptionText(message);
        info.show();
    }

    /**
     * A null message hides the marker, so callers can pass the result of a lookup directly without
     * testing it.
     */
    public void showErrorDecorator(ControlDecoration error, String message) {
        if(message != null) {
            error.setDescriptionText(message);
            Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
            error.setImage(image);
            error.show();
        } else {
            error.hide();
        }
    }

    /**
     * Derives the short title from the current title. In calculated mode a usable value is copied
     * into the field; a null or taken value forces manual mode with the checkbox locked on and an
     * explanation. In manual mode the checkbox is only locked or unlocked. The boolean result is
     * ignored by validate and is true only when a null value forces manual mode.
     */
    private boolean syncTitles() {
    	String shortTitle = DeliveryPackageBranding.calculateShortTitle(titleText.getText());

        if (!enableShortTitleCheckbox.getSelection()) {
        	if(shortTitle == null) {
        		shortTitleText.setEnabled(true);
                enableShortTitleCheckbox.setEnabled(false);
                enableShortTitleCheckbox.setSelection(true);
                
                showInfoDecorator(enableShortTitleInfo, context.get(PackageDetailsKeys.BRANDING_I18N_TITLE_ERROR_TEXT));
        		return true;
        	}
        	
            if (!AdminConsoleRoot.getRoot().isPackageShortTitleUnique(shortTitle, null)) {
            	// The field keeps whatever it already held; the user must edit it or change the
            	// title.
            	shortTitleText.setEnabled(true);
            	enableShortTitleCheckbox.setEnabled(false);
            	enableShortTitleCheckbox.setSelection(true);
            	showInfoDecorator(enableShortTitleInfo, "The calculated shortitle is already in use.\nYou are required to manually configure the short title for this package, or change the package title.");
            } else {
            	shortTitleText.setText(shortTitle);
                enableShortTitleInfo.hide();
            }
        } else {
        	// Manual entry is already on. The checkbox stays locked only while the title yields no
        	// calculated short title, or one that is already taken.
        	if(shortTitle == null) {
        		enableShortTitleCheckbox.setEnabled(false);
        		showInfoDecorator(enableShortTitleInfo, context.get(PackageDetailsKeys.BRANDING_I18N_TITLE_ERROR_TEXT));
        	} else if(!AdminConsoleRoot.getRoot().isPackageShortTitleUnique(shortTitle, null)) {
        		enableShortTitleCheckbox.setEnabled(false);
        		showInfoDecorator(enableShortTitleInfo, "The calculated shortitle is already in use.\nYou are required to manually configure the short title for this package, or change the package title.");
        	} else {
        		enableShortTitleCheckbox.setEnabled(true);
        		enableShortTitleInfo.hide();
        	}
        }
        
        return false;
    }
    
    private final class TitleModifyListener implements ModifyListener {
        public void modifyText(ModifyEvent e) {
            // Every title edit asks the container to refresh its buttons.
            getContainer().updateButtons();
        }
    }

    private class DeliveryGroupCheckListener implements ICheckStateListener {

        public void checkStateChanged(CheckStateChangedEvent event) {
            getContainer().updateButtons();
        }
    }

    /**
     * Reports every control as enabled; the groups table's enabled state is set directly from
     * isGroupSelectionEnabled instead.
     */
    private final class GroupsAccessControl extends DeliveryGroupBasedAccessControl {

        @Override
        public boolean isEnabled(Control control) {
            return true;
        }
    }
    
	/**
	 * The group table has a single column; getText and setupViewer work from this enum's values.
	 */
	private enum DeliveryGroupColumn {
		TITLE("Title");
		
		private String header;

		DeliveryGroupColumn(String colName){
			this.header = colName;
		}
		
		public String getHeader() {
			return header;
		}
	}
	
	/**
	 * Checkbox table of delivery groups without a visible header, sorted by group name.
	 */
	private class DeliveryGroupVisualization extends TraditionalTransTableVisualization<DeliveryGroup, DeliveryGroupColumn> {

		private TransCheckboxTableViewer viewer;

		public DeliveryGroupVisualization(ITransBrandingProvider brandingProvider) {
			super("deliverygroups", brandingProvider, DeliveryGroupColumn.class); //$NON-NLS-1$
		}


		
		@Override
		protected String getText(DeliveryGroup element, DeliveryGroupColumn column) {
			switch(column) {
				case TITLE:
					// Any column other than TITLE would get null as its cell text.
					return element.getName();
			}
			return null;
		}

		@Override
		protected int compare(DeliveryGroup e1, DeliveryGroup e2) {
			// Case-insensitive order, so "alpha" sorts before "Beta".
			return e1.getName().compareToIgnoreCase(e2.getName());
		}


		
		@Override
		protected ColumnLayoutData getColumnLayoutData(DeliveryGroupColumn column, TransTableViewer viewer) {
			return new ColumnWeightData(50);
		}


		@Override
		protected String getColumnHeader(DeliveryGroupColumn column) {
			return column.getHeader();
		}
		
		@Override
		protected int getStyleBits() {
			return SWT.BORDER | SWT.CHECK;
		}

		@Override
		protected int getRowHeight() {
			// Passed to the row renderer built in getRenderer.
			return 18;
		}

		@Override
		public TransCheckboxTableViewer createViewer(Composite parent) {
			// The viewer is stored before setupViewer runs because setupViewer adds its columns to
			// this field.
			viewer = new TransCheckboxTableViewer("exposedsoftware", branding, getRenderer(), parent, getStyleBits()); //$NON-NLS-1$
	
			setupViewer(parent);
	
			return viewer;
		}

		@Override
		protected ITransTableRenderer getRenderer() {
			TransTableRowRenderer renderer = new TransTableRowRenderer(getRowHeight());
			// The header is hidden, so the "Title" header text set in setupViewer is never
			// displayed.
			renderer.setShowHeader(false);
			
			return renderer;
		}

		@Override
		protected void setupViewer(Composite parent) {
			for(DeliveryGroupColumn column  : DeliveryGroupColumn.values()) {
				TransTableViewerColumn viewerColumn = new TransTableViewerColumn(viewer, SWT.NONE);
				viewerColumn.setLabelProvider(getLabelProvider(column));
				viewerColumn.getColumn().setAlignment(getColumnAlignment(column));
	
				String header = getColumnHeader(column);
				if(header != null)
					viewerColumn.getColumn().setText(header);
				
				ColumnLayoutData cld = getColumnLayoutData(column, viewer);
				if(cld != null)
					viewerColumn.getColumn().setLayoutData(cld);
			}
			// The table takes its background from the parent only when the parent can supply one.
			if(parent instanceof ITransBackgroundContributor)
				viewer.getTable().setBackgroundContributor((ITransBackgroundContributor)parent);
	
			// The sorter uses compare above, so rows stay in name order whatever order the input
			// set has.
			viewer.setSorter(new TraditionalTransTableVisualization.TraditionalViewerSorter(this));
		}
		
	}
	
	/**
	 * Checks only the inserted fragment (e.text), not the resulting field text. When the fragment
	 * is rejected the edit is cancelled and the reason is shown as information rather than an
	 * error.
	 */
	public class DeliveryPackageShortTitleVerifyListener implements VerifyListener {
		public void verifyText(VerifyEvent e) {
			DeliveryPackageShortTitleValidator validator = new DeliveryPackageShortTitleValidator();
			TextKey message = validator.validate(e.text);
			if(message != null) {
				showInfoDecorator(shortTitleInfo, context.get(message));
				e.doit = false;
			}
		}
	}

	private final class TitleVerifyListener implements VerifyListener {
		public void verifyText(VerifyEvent e) {
			// Any run of tabs, carriage returns or newlines, together with the whitespace around
			// it, becomes one space. For example "Foo\r\n  Bar" becomes "Foo Bar", while plain
			// double spaces are kept.
			e.text = e.text.replaceAll("\\s*[\\n\\r\\t]+\\s*", " ");
	    }
	}

	private final class ShortTitleModifyListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
            // Short-title edits also ask the container to refresh its buttons.
            getContainer().updateButtons();
        }
	}

	private final class EnableShortTitleSelectionListener implements SelectionListener {
		/**
		 * Checking the box switches to manual entry and clears the field, because s stays null.
		 * Unchecking fills the field with the value calculated from the title. If the title yields
		 * no short title, the box is forced back on and locked, and the existing text is kept.
		 */
		public void widgetSelected(SelectionEvent e) {
            shortTitleText.setEnabled(enableShortTitleCheckbox.getSelection());
            String s = null;
            if(!enableShortTitleCheckbox.getSelection()) {
                s = DeliveryPackageBranding.calculateShortTitle(titleText.getText());
                if(s == null) {
                    enableShortTitleCheckbox.setSelection(true);
                    enableShortTitleCheckbox.setEnabled(false);
                    shortTitleText.setEnabled(true);

                    s = shortTitleText.getText();
                }
            }
            shortTitleText.setText(s == null ? "" : s);
            getContainer().updateButtons();
        }

        /**
         * Default selection has no separate behaviour for this checkbox.
         */
        public void widgetDefaultSelected(SelectionEvent e) {
        }
	}
}
