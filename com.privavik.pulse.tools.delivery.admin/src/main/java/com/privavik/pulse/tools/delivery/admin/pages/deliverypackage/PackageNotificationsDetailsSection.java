/*
 * Builds and drives the editor for one notification of a delivery package: title, message,
 * show-after and valid-until fields on the left, and Details and Visibility tab composites on the
 * right. selectionChanged stores the chosen DeliveryPackageNotification, then enables and
 * populates the fields and every tab, or clears and disables them when the selection is empty.
 * Each edit goes through an IApplyModelChanges applier that validates the widget value, writes it
 * to the notification and returns the changed object. Validation errors are recorded on the
 * notification's PendingErrors decorator, shown on each field with ControlDecorations, and summed
 * up in the group's error message by showGroupError.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHeaderWithActions;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransRadio;
import com.privavik.pulse.client.trans.ui.TransTabFolderRenderer;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotification;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChangesOnDrop;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class PackageNotificationsDetailsSection
    extends ConsoleVersionedModelObjectSection<DeliveryPackage>
    implements ISelectionChangedListener
{
    /**
     * Root control returned by doCreateControls. Its enabled state gates setEnabled, and it shows
     * the summary error message.
     */
    private TransGroup group;

    private TransText titleText;
    private TransText messageText;

    /**
     * Date pickers. Only year, month and day are read from them; the appliers set the time of day
     * themselves.
     */
    private DateTime showAfter;
    private DateTime validUntil;

    private final IAdminDashboard dashboard;
	/**
	 * Notification being edited, set on each non-empty selection. It stays null until the first
	 * such selection and is kept, not reset, when the selection later becomes empty.
	 */
	private DeliveryPackageNotification notification;
	/**
	 * Keys into the notification's PendingErrors map. They must stay distinct, since removing one
	 * key must not drop another field's error.
	 */
	private final static String NOTIFICATION_TITLE_MISSING = "notification.title.error";
	private final static String NOTIFICATION_MESSAGE_MISSING = "notification.message.missing";
	private final static String NOTIFICATION_VALID_UNTIL_ERROR = "notification.valid.until.error";

	/**
	 * Public error keys for links and tags. This class only removes them, in clearFields,
	 * alongside its own keys.
	 */
	public static final String NOTIFICATION_LINK_INVALID = "notification.link.invalid";
	public static final String NOTIFICATION_TAGS_INVALID = "notification.tags.invalid";

    /**
     * One error decoration for each validated field, plus an information decoration on validUntil
     * for dates already past. All of them start hidden.
     */
    private ControlDecoration titleError;
    private ControlDecoration messageError;
    private ControlDecoration validUntilError;
    private ControlDecoration validUntilInfo;
    private CTabFolder tabFolder;
	/**
	 * Tab composites in the order they were added. setEnabled, clearFields, populate, checkErrors
	 * and validate each forward to every entry.
	 */
	private ArrayList<PackageNotificationsTabComposite> tabs;

    public PackageNotificationsDetailsSection(IAdminDashboard dashboard)
    {
        super(dashboard);
        this.dashboard = dashboard;
		this.tabs = new ArrayList<PackageNotificationsTabComposite>();
    }

    @Override
    protected Control doCreateControls(Composite parent)
    {
        // The group has two equal columns: the field composite on the left and the tab folder on
        // the right.
        group =
            new TransGroup("notificationsDetailsgroup", dashboard.getBranding(), parent); //$NON-NLS-1$
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        group.setLayoutData(data);
        GridLayout layout = new GridLayout(2,true);
        group.setLayout(layout);
        group.setText(dashboard.getConfiguration().get(
                PackageDetailsKeys.NOTIFICATIONS_DETAILS_GROUP_TITLE));
        group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.package_notification_details));

        TransComposite leftSideComposite = new TransComposite(
                "notificationsDetailsLeftComposite",
                dashboard.getBranding(), group); //$NON-NLS-1$
        leftSideComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Two columns of label then field. The headers span both columns.
        layout = new GridLayout(2, false);
        layout.horizontalSpacing = 10;
        leftSideComposite.setLayout(layout);
        leftSideComposite.setBackgroundContributor(group);
		
        TransHeaderWithActions messagingheader = new TransHeaderWithActions("messagingheader",
                dashboard.getBranding(), leftSideComposite, true);
        messagingheader.setBackgroundContributor(group);
        messagingheader.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        messagingheader.setText("Notification Messaging"); //$NON-NLS-1$
        
        TransLabel transLabel = new TransLabel(dashboard.getBranding(),
                leftSideComposite);
        transLabel.setText(dashboard.getConfiguration().get(
                PackageDetailsKeys.NOTIFICATION_TITLE_LABEL));
        transLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
            false));
        transLabel.setBackgroundContributor(group);
        
        titleText = new TransText("notificationsDetailsTitleText",
                dashboard.getBranding(),
                leftSideComposite, SWT.BORDER);
        titleText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        // Text edits reach the model through ApplyTitleChange, which validates before storing.
        addApplyingModifyListener(titleText, new ApplyTitleChange());
        
        titleError = new ControlDecoration(titleText, SWT.LEFT | SWT.TOP);
        titleError.hide();
        
		transLabel = new TransLabel(dashboard.getBranding(),
                leftSideComposite);
        transLabel.setText(dashboard.getConfiguration().get(
                PackageDetailsKeys.NOTIFICATION_MESSAGE_LABEL));
        transLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false,
            false));
        transLabel.setBackgroundContributor(group);

        messageText = new TransText("notificationsDetailsMessageText", dashboard.getBranding(), //$NON-NLS-1$
                leftSideComposite, TransText.getStyleConstantsForAutoWrapWithScrolling() | SWT.BORDER);
		// The message box takes the spare space in both directions and asks for 100 pixels of
		// height.
		data = new GridData(SWT.FILL, SWT.FILL, true, true);		
		data.heightHint = 100;
        messageText.setLayoutData(data);
        messageText.setTextDirection(SWT.LEFT_TO_RIGHT);
       
        // Tracks the caret so that a modification leaving it at position 0 puts it back; see
        // TextModifyListener.
        TextModifyListener listener = new TextModifyListener();
        messageText.addModifyListener(listener);
        addApplyingModifyListener(messageText, new ApplyMessageChange());
        
        messageError = new ControlDecoration(messageText, SWT.LEFT | SWT.TOP);
        messageError.hide();

        TransHeaderWithActions durationheader = new TransHeaderWithActions("durationheader",
                dashboard.getBranding(), leftSideComposite, true);
        durationheader.setBackgroundContributor(group);
        durationheader.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        durationheader.setText("Duration of Notification"); //$NON-NLS-1$
        
        TransLabel showAfterLabel = new TransLabel(dashboard.getBranding(),
                leftSideComposite);
        showAfterLabel.setText("Show after:"); //$NON-NLS-1$
        showAfterLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
            false));
        showAfterLabel.setBackgroundContributor(group);
        
        showAfter = new DateTime(leftSideComposite, SWT.DROP_DOWN);
        showAfter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Picker selections run ApplyShowAfterChange, except while the section is refreshing.
        DateTimeListener dateTimeListener = new DateTimeListener<DeliveryPackage>(new ApplyShowAfterChange());
        showAfter.addSelectionListener(dateTimeListener);
		TransCompatibility.setupControl(showAfter, false);
        
        transLabel = new TransLabel(dashboard.getBranding(),
                leftSideComposite);
        transLabel.setText("Valid until:"); //$NON-NLS-1$
        transLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
            false));
        transLabel.setBackgroundContributor(group);
        
        // On any platform other than win32, both date labels get an info decoration giving the
        // expected format. asyncExec runs it later on the UI thread, after this method has
        // returned.
        if (!"win32".equals(Platform.getOS())) { //$NON-NLS-1$
			group.getDisplay().asyncExec(new ShowInfoDecoratorsRunnable(showAfterLabel, transLabel));
        }
        
        validUntil = new DateTime(leftSideComposite, SWT.DATE | SWT.DROP_DOWN);       
        validUntil.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        DateTimeListener dateTimeValidUntilListener = new DateTimeListener<DeliveryPackage>(new ApplyValidUntilChange());
        validUntil.addSelectionListener(dateTimeValidUntilListener);
        TransCompatibility.setupControl(validUntil, false);
                
        // The error and info decorations sit at the same corner of validUntil.
        validUntilError = new ControlDecoration(validUntil, SWT.LEFT | SWT.TOP);
        validUntilError.hide();
        validUntilInfo = new ControlDecoration(validUntil, SWT.LEFT | SWT.TOP);
        validUntilInfo.hide();
		        
        tabFolder = new CTabFolder(group, SWT.TOP | SWT.BORDER);
        data = new GridData(SWT.FILL, SWT.FILL, true, true);
        tabFolder.setLayoutData(data);
        tabFolder.setRenderer(new TransTabFolderRenderer(tabFolder, dashboard.getBranding(), group));
                        
        // Each tab receives this section and the dashboard. createControls builds the tab's
        // control inside the folder before createTabItem wraps it.
        PackageNotificationDetailsTab details = new PackageNotificationDetailsTab("Details", this, getDashboard());
		details.createControls(tabFolder, group);
		createTabItem(tabFolder, details);
		
        PackageNotificationVisibilityTab visibility = new PackageNotificationVisibilityTab("Visibility", this, getDashboard());
		visibility.createControls(tabFolder, group);
		createTabItem(tabFolder, visibility);

        // Opens on the Details tab. Everything stays disabled until a notification is selected.
        tabFolder.setSelection(0);        
        setEnabled(false);
        return group;
    }
    
    /**
     * Wraps the tab's control in a CTabItem titled with getTitle. It also registers the tab in
     * tabs, so the tab takes part in enabling, clearing, population and validation.
     */
    public CTabItem createTabItem(CTabFolder tabFolder, PackageNotificationsTabComposite details)
	{		
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText(details.getTitle());
		tabItem.setControl(details.getControl());
		
		tabs.add(details);
		
		return tabItem;
	}

	public DeliveryPackageNotification getNotification() {
		return notification;
	}
	
	/**
	 * These overrides only delegate to the base class. They are public here, and the tab
	 * composites hold a reference to this section.
	 */
	@Override
	public <F extends VersionedModelObject> void addApplyingSelectionListener(
			ComboViewer combo,
			IApplyModelChanges<F> applier) {
		super.addApplyingSelectionListener(combo, applier);
	}

	@Override
	public <F extends VersionedModelObject> void addApplyingModifyListener(
			TransText text,
			IApplyModelChanges<F> applier) {
		super.addApplyingModifyListener(text, applier);
	}

	@Override
	public <F extends VersionedModelObject> void addApplyingDropListener(
			DropTarget target, IApplyModelChangesOnDrop<F> applier) {
		super.addApplyingDropListener(target, applier);
	}

	@Override
	public <F extends VersionedModelObject> void addApplyingSelectionListener(
			TransCheckbox checkBox, IApplyModelChanges<F> applier) {
		super.addApplyingSelectionListener(checkBox, applier);
	}

	@Override
	public <F extends VersionedModelObject> void addApplyingSelectionListener(
			Spinner spinner, IApplyModelChanges<F> applier) {
		super.addApplyingSelectionListener(spinner, applier);
	}

	@Override
	public <F extends VersionedModelObject> void addApplyingSelectionListener(
			TransRadio button, IApplyModelChanges<F> applier) {
		super.addApplyingSelectionListener(button, applier);
	}

	@Override
	public void applyChanges(IApplyModelChanges<DeliveryPackage> applier) {
		super.applyChanges(applier);
	}

	/**
	 * A control is enabled only when both the flag and the group are enabled. For example,
	 * setEnabled(true) while setSectionEnablement has disabled the group leaves every field and
	 * tab disabled.
	 */
	private void setEnabled(boolean enabled)
    {
        titleText.setEnabled(group.isEnabled() && enabled);
        messageText.setEnabled(group.isEnabled() && enabled);
        showAfter.setEnabled(group.isEnabled() && enabled);
        validUntil.setEnabled(group.isEnabled() && enabled);
        for (PackageNotificationsTabComposite tab: tabs)
        {
        	tab.setEnabled(group.isEnabled() && enabled);
        }
    }

    /**
     * Resets both texts, sets both pickers to today's date, hides the field errors and clears each
     * tab.
     */
    private void clearFields()
    {
        titleText.setText(""); //$NON-NLS-1$
        messageText.setText(""); //$NON-NLS-1$
        Calendar now = Calendar.getInstance();
        showAfter.setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        validUntil.setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

        titleError.hide();
        messageError.hide();
        validUntilError.hide();
        for (PackageNotificationsTabComposite tab: tabs)
        {
        	tab.clearFields();
        }

        // The notification is null only before the first non-empty selection. Otherwise all five
        // error keys are removed from the previous notification, and showGroupError hides the
        // summary if nothing else remains.
        if (notification != null)
        {
            PendingErrors errorDecorator =
            notification.getDecorator(PendingErrors.class, notification);
        	errorDecorator.removeError(NOTIFICATION_VALID_UNTIL_ERROR);
	        errorDecorator.removeError(NOTIFICATION_MESSAGE_MISSING);
	        errorDecorator.removeError(NOTIFICATION_TITLE_MISSING);
	        errorDecorator.removeError(NOTIFICATION_LINK_INVALID);        
	        errorDecorator.removeError(NOTIFICATION_TAGS_INVALID);

	        for (PackageNotificationsTabComposite tab: tabs)
	        {
		    	tab.clearFields();
	        }
	
	        showGroupError();
        }
    }

	/**
	 * A null message hides the decoration. Otherwise the text is set, the standard error image is
	 * loaded once, and the decoration is shown.
	 */
	@Override
	protected void showErrorDecorator(ControlDecoration decorator, String errorMessage) {
		if (errorMessage != null) {
			decorator.setDescriptionText(errorMessage);
			if (decorator.getImage() == null) {
				decorator.setImage(FieldDecorationRegistry.getDefault()
						.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
						.getImage());
			}
			decorator.show();
		} else {
			decorator.hide();
		}
	}

    /**
     * Same pattern as showErrorDecorator, but with the standard information image.
     */
    private void showInfoDecorator(ControlDecoration decorator, String message) {
		if (message != null) {
			decorator.setDescriptionText(message);
			if (decorator.getImage() == null) {
				decorator.setImage(FieldDecorationRegistry.getDefault()
						.getFieldDecoration(
								FieldDecorationRegistry.DEC_INFORMATION)
						.getImage());
			}
			decorator.show();
		} else {
			decorator.hide();
		}
	}

	/**
	 * Both hooks do nothing here; the fields are refreshed only through selectionChanged.
	 */
	@Override
    protected void modelUpdated(ModelObject... obj)
    {
    }

    @Override
    protected void modelChanged()
    {
    }

    /**
     * Turns the group's actions and children on or off together, then relays the group out so the
     * change is drawn.
     */
    private void setSectionEnablement(boolean administrator)
	{
		group.setActionsEnabled(administrator);
		group.setChildrenEnabled(administrator);
		group.layout(true);
	}
	
	/**
	 * The delegation check for the notifications section runs on every selection, before any field
	 * is touched. The event must carry a StructuredSelection, and only its first element is used.
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event) {		
		boolean sectionEnablement = DelegationAccessControlUtil.isPackageSectionAllowed(
				getModelObject(), DelegationAccessControlUtil.PackageDelegationSettings.NOTIFICATIONS);
		setSectionEnablement(sectionEnablement);
		IStructuredSelection s = (StructuredSelection) event.getSelection();
		setUpdating(true);
		if (s.isEmpty()) {
			clearFields();
			setEnabled(false);
		} else {
			notification = (DeliveryPackageNotification) s.getFirstElement();
			setEnabled(true);
			populate(notification);
		}
		setUpdating(false);
	}

    /**
     * Returns without change when either the notification or the package is null. Otherwise it
     * fills the fields from the model, populates each tab, then runs checkErrors before validate,
     * so restored values are validated and decorated.
     */
    private void populate(DeliveryPackageNotification notification)
    {
    	if (notification == null || getModelObject() == null)
    	{
    		return;
    	}
		titleText.setText(ensureNotNull(notification.getTitle()));
		String ensureNotNull = ensureNotNull(notification.getMessage());
		messageText.setText(ensureNotNull);

		// The stored values are epoch milliseconds, and only their calendar date reaches the
		// pickers. For example, a show-after of midnight on 5 May shows 5 May.
		Date date = new Date(notification.getShowAfter());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);	    	
		showAfter.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		calendar.setTime(new Date(notification.getValidUntil()));
		validUntil.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		for (PackageNotificationsTabComposite tab: tabs)
		{
			tab.populate();
		}

		checkErrors();
		validate();
		group.layout(true);
    }

	// changed scope
	@Override
	public String ensureNotNull(String in) {
		return super.ensureNotNull(in);
	}
	/**
	 * Restores the rejected input behind pending errors. A failed validator never writes to the
	 * notification, so the model still holds the previous value. A pending missing-title error
	 * therefore blanks the title the populate step just filled in.
	 */
	private void checkErrors() {
		PendingErrors errorDecorator =
			notification.getDecorator(PendingErrors.class, notification);
		Map<String, CommitError> errors = errorDecorator.getErrors();
        if (errors.containsKey(NOTIFICATION_MESSAGE_MISSING)) {
            messageText.setText("");     	             	            	             	            	 //$NON-NLS-1$
        }
        if (errors.containsKey(NOTIFICATION_TITLE_MISSING)) {
            titleText.setText("");      	             	            	 //$NON-NLS-1$
        }
        
        if (errors.containsKey(NOTIFICATION_VALID_UNTIL_ERROR)) {

        	// The data stored with this error is the rejected valid-until Calendar, so the picker
        	// shows the invalid date again instead of the saved one.
        	Calendar data = (Calendar) errors.get(NOTIFICATION_VALID_UNTIL_ERROR).getData();
        	validUntil.setDate(data.get(Calendar.YEAR), data.get(Calendar.MONTH), data.get(Calendar.DAY_OF_MONTH));
		}
        
        for (PackageNotificationsTabComposite tab: tabs)
        {
        	tab.checkErrors();
        }
     }

	/**
	 * Every error on the notification's PendingErrors decorator counts, including keys this class
	 * does not add. With no errors the message is hidden, with more than one a generic text is
	 * shown, and with exactly one that error's title is shown.
	 */
	void showGroupError() {
		PendingErrors errorDecorator =
		notification.getDecorator(PendingErrors.class, notification);
		Map<String, CommitError> errors = errorDecorator.getErrors();

		if (errors.size() == 0) {
			group.hideErrorMessage();
		} else if (errors.size() > 1) {
			group.setErrorMessage("You have multiple errors");
		} else {
			CommitError currentError =
					errors.get(errors.keySet().iterator().next());
			group.setErrorMessage(currentError.getTitle());
		}
	}

	/**
	 * Each validator refreshes the group message itself, so the summary is already current when
	 * the tabs validate.
	 */
	private void validate() {
		validateTitle();
		validateMessage();
		validateValidUntil();

        for (PackageNotificationsTabComposite tab: tabs)
        {
        	tab.validate();
        }
	}
	
	/**
	 * Rejects a valid-until date earlier than the show-after date: it records the error with the
	 * offending calendar as data, shows the decoration and returns false. Otherwise it clears that
	 * error and flags dates already past with the info decoration.
	 */
	public boolean validateValidUntil() {
		PendingErrors errorDecorator =
				notification.getDecorator(PendingErrors.class, notification);

		// Both calendars start from the current instant and only their dates are replaced, so the
		// comparison turns on the dates. For example, show after 10 March with valid until 9 March
		// fails, while the same day for both passes.
		Calendar showAfterCalendar = Calendar.getInstance();
		showAfterCalendar.set(showAfter.getYear(), showAfter.getMonth(),
				showAfter.getDay());
		
		Calendar validUntilCalendar = Calendar.getInstance();
		validUntilCalendar.set(validUntil.getYear(), validUntil.getMonth(),
				validUntil.getDay());
		
		if (validUntilCalendar.compareTo(showAfterCalendar) < 0) {
			errorDecorator.addError(NOTIFICATION_VALID_UNTIL_ERROR,
					"The valid until date is before the show after date", validUntilCalendar);
			
			showErrorDecorator(validUntilError,
					"The valid until date is before the show after date");
			showGroupError();
			return false;
		}
		errorDecorator.removeError(NOTIFICATION_VALID_UNTIL_ERROR);
		validUntilError.hide();

		// Midnight today. A valid-until of today keeps the current time of day, so it is not
		// before this value; only earlier dates get the info decoration.
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);

		if (validUntilCalendar.compareTo(now) < 0) {
			showInfoDecorator(
					validUntilInfo,
							"This notification will not be shown to users as this date has already passed");
		} else {
			validUntilInfo.hide();
		}
		showGroupError();

		return true;
	}
	
	/**
	 * A title that is empty or only whitespace fails. For example, "   " trims to length 0 and
	 * records NOTIFICATION_TITLE_MISSING.
	 */
	private boolean validateTitle() {
		PendingErrors errorDecorator =
				notification.getDecorator(PendingErrors.class, notification);

		if (titleText.getText().trim().length() == 0) {
			errorDecorator.addError(NOTIFICATION_TITLE_MISSING,
					"Notification title is required");
			showErrorDecorator(titleError, "Notification title is required");
			showGroupError();
			return false;
		}
		errorDecorator.removeError(NOTIFICATION_TITLE_MISSING);
		titleError.hide();
		showGroupError();
		return true;
	}

	/**
	 * Same rule as validateTitle, applied to the message text under NOTIFICATION_MESSAGE_MISSING.
	 */
	private boolean validateMessage() {
		PendingErrors errorDecorator =
				notification.getDecorator(PendingErrors.class, notification);

		if (messageText.getText().trim().length() == 0) {
			errorDecorator.addError(
					NOTIFICATION_MESSAGE_MISSING, "Notification message is required");
			showErrorDecorator(messageError,
					"Notification message is required");			
			showGroupError();
			return false;
		}
		errorDecorator.removeError(NOTIFICATION_MESSAGE_MISSING);
		messageError.hide();
		showGroupError();
		return true;
	}

	/**
	 * Records the caret after each modification that leaves it somewhere other than 0. When a
	 * modification leaves it at 0, the caret is moved back to the last recorded position. For
	 * example, typing until the caret is at 12 stores 12, and a later change that resets the caret
	 * to 0 puts it back at 12.
	 */
	private final class TextModifyListener implements ModifyListener {
	    private int position;

	    public void modifyText(ModifyEvent e) {
	        int currentCursorPosition = ((Text)e.widget).getCaretPosition();
	        if (currentCursorPosition != 0) {
	            setPosition(currentCursorPosition);
	        } else {
	            ((Text)e.widget).setSelection(getPosition());
	        }        
	    }

	    private void setPosition(int p) {
	        position = p;
	    }

	    private int getPosition() {
	        return position;
	    }
	}


	/**
	 * Applies the change on both normal and default selection of a date picker, unless the section
	 * is refreshing.
	 */
	private class DateTimeListener<F extends VersionedModelObject> extends ApplyModelChangesListener<F>
    implements SelectionListener
{

    public DateTimeListener(IApplyModelChanges<F> applier)
    {
        super(applier);
    }

    public void widgetSelected(SelectionEvent e) {
        if (!isRefreshing()) {
            apply();
        }
    }

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		  if (!isRefreshing()) {
	            apply();
	        }
	}
}

	/**
	 * Returns an empty array when nothing is selected or the text already equals the stored
	 * message. It returns null when validateMessage fails. Otherwise it stores the text and
	 * returns the notification.
	 */
	private final class ApplyMessageChange implements IApplyModelChanges<DeliveryPackage> {
		@Override
		public ModelObject[] apply(DeliveryPackage target) {
			if (notification == null) {
				return new ModelObject[0];
			}

			if (messageText.getText() != null
					&& messageText.getText().equals(
							notification.getMessage())) {
				return new ModelObject[0];
			}
			
			if (validateMessage()) {
				notification.setMessage(messageText.getText());
				return new ModelObject[] { notification };
			} else {
				return null;
			}
		}
	}

	/**
	 * Stores show-after as 00:00:00.000 of the picked day, but only when the date range validates
	 * and the value differs from the stored one. It returns null in both other cases.
	 */
	private final class ApplyShowAfterChange implements IApplyModelChanges<DeliveryPackage> {
		@Override
		public ModelObject[] apply(DeliveryPackage target) {
			if (notification == null) {
				return new ModelObject[0];
			}
						
			if (validateValidUntil()) {
				Calendar showAfterCalendar = Calendar.getInstance();
				showAfterCalendar.set(showAfter.getYear(), showAfter.getMonth(), 
										showAfter.getDay(), 0, 0, 0);
				showAfterCalendar.set(Calendar.MILLISECOND, 0);
				if (showAfterCalendar.getTimeInMillis() != notification.getShowAfter()) {
					notification.setShowAfter(showAfterCalendar.getTimeInMillis());
					return new ModelObject[] { notification };
				}
			}
			return null;
		}
	}
	
	/**
	 * After a valid range check it stores valid-until as 23:59:59.999 of the picked day, so the
	 * stored range covers that whole day. It also stores a changed show-after, because a
	 * show-after edit rejected while the range was invalid is saved here once the range is fixed.
	 */
	private final class ApplyValidUntilChange implements IApplyModelChanges<DeliveryPackage> {
		@Override
		public ModelObject[] apply(DeliveryPackage target) {
			if (notification == null) {
				return new ModelObject[0];
			}
	
					
			if (validateValidUntil()) {
				Calendar validUntilCalendar = Calendar.getInstance();
				validUntilCalendar.set(validUntil.getYear(), validUntil.getMonth(), 
										validUntil.getDay(), 23, 59, 59);
				validUntilCalendar.set(Calendar.MILLISECOND, 999);
				notification.setValidUntil(validUntilCalendar.getTimeInMillis());

				Calendar showAfterCalendar = Calendar.getInstance();
				showAfterCalendar.set(showAfter.getYear(), showAfter.getMonth(), 
										showAfter.getDay(), 0, 0, 0);
				showAfterCalendar.set(Calendar.MILLISECOND, 0);
				if (showAfterCalendar.getTimeInMillis() != notification.getShowAfter()) {
					notification.setShowAfter(showAfterCalendar.getTimeInMillis());
				}

				return new ModelObject[] { notification };
			}
			return null;
		}
	}
	
	/**
	 * Same contract as ApplyMessageChange: an empty array when there is no notification or the
	 * title is unchanged, null when validation fails, otherwise the updated notification.
	 */
	private final class ApplyTitleChange implements IApplyModelChanges<DeliveryPackage> {
		@Override
		public ModelObject[] apply(DeliveryPackage target) {
			if (notification == null) {
				return new ModelObject[0];
			}

			if (titleText.getText() != null
					&& titleText.getText().equals(
							notification.getTitle())) {
				return new ModelObject[0];
			}
			
			String changedTitle = titleText.getText();
			if (validateTitle()) {
				notification.setTitle(changedTitle);
				return new ModelObject[] { notification };
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Adds information decorations with the date format to the two date labels.
	 */
	private final class ShowInfoDecoratorsRunnable implements Runnable {
		private final TransLabel showAfterLabel;
		private final TransLabel validUntilLabel;

		private ShowInfoDecoratorsRunnable(TransLabel showAfterLabel,
				TransLabel validUntilLabel) {
			this.showAfterLabel = showAfterLabel;
			this.validUntilLabel = validUntilLabel;
		}

		@Override
		public void run() {
			// The runnable executes later, so the section may already be disposed; in that case no
			// decoration is created.
			if (showAfterLabel.isDisposed()) {
				return;
			}
			ControlDecoration showAfterDecorator = new ControlDecoration(showAfterLabel, SWT.LEFT
					| SWT.TOP);
			showInfoDecorator(showAfterDecorator, "The date format is mm/dd/yyyy");
			
            ControlDecoration validUntilDecorator = new ControlDecoration(validUntilLabel, SWT.LEFT
					| SWT.TOP);
            showInfoDecorator(validUntilDecorator, "The date format is mm/dd/yyyy");
		}
	}

}
