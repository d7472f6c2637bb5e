/*
 * An input dialog for a commit or promote comment that also lists the model object's earlier
 * commit comments and can ask whether to build installers. createDialogArea stacks up to three
 * sections above the comment table: a build section chosen by BuildInstallersMode, a notifications
 * notice for a DeliveryPackage in PROMOTE mode, and a table of the object's version history from
 * DeliveryDataService, newest first. Opening a row in that table copies its comment into the input
 * text. buttonPressed copies the toggle state into buildInstallers before the superclass handles
 * the button, so callers read shouldBuildInstallers after the dialog returns.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import static com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator.NotificationsState.NOTIFICATIONS_COMMITED;
import static com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator.NotificationsState.NOTIFICATIONS_PROMOTED;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot.VersionedModelObjectFilter;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransInputDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.client.trans.ui.TransToggle;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.model.OpenPackageDetailsTab;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackNode;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator.NotificationsState;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff.DeliveryPackageDiffCalculator;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff.NotificationChange;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff.VersionedModelObjectChanges;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Version;

/**
 * A comment dialog that expands on the normal {@link TransInputDialog} to
 * include previous comments (history) for a model object and to optionally
 * prompt for a build of installers.
 */
class CommentWithHistoryInputDialog extends TransInputDialog {

	/**
	 * Package-private flag set by CtrlTraverseListener on the first Return traversal; once true,
	 * the listener leaves every later traversal untouched.
	 */
	boolean enter_pressed = false;

	/**
	 * Whose history the table lists; the notifications link listener casts it to DeliveryPackage,
	 * which holds because that link only exists when createDialogArea saw a DeliveryPackage in
	 * PROMOTE mode.
	 */
	private final VersionedModelObject modelObject;

	/**
	 * Decides which build section createDialogArea adds and whether buttonPressed reads
	 * buildToggle.
	 */
	private final BuildInstallersMode buildOption;

	private final IAdminDashboard dashboard;

	private TransTableViewer commentViewer;

	/**
	 * Only created by showPromptForBuild, so it stays null unless buildOption is PROMPT_FOR_BUILD,
	 * the only mode in which buttonPressed reads it.
	 */
	private TransToggle buildToggle;

	/**
	 * Result returned by shouldBuildInstallers; it becomes true only in PROMPT_FOR_BUILD when OK
	 * is pressed with the toggle on, so FORCE_BUILD and NO_BUILD leave it false.
	 */
	private boolean buildInstallers = false;

	private final CommentDialogMode dialogMode;

	/**
	 * Used only by showPromptForBuild to look up principal and secondary packages; null skips that
	 * lookup and keeps the default texts.
	 */
	private DeliveryPackage deliveryPackage;

	/**
	 * Columns of the previous-comments table; PreviousCommentsVisualization switches on them for
	 * cell text, header and width.
	 */
	private enum PreviousCommentsColumn {
		COMMENT, DATE
	}

	/**
	 * Only stores the arguments; no widgets exist until the dialog calls createDialogArea.
	 */
	public CommentWithHistoryInputDialog(ITransDialogBrandingProvider dialogBrandingProvider,
			Shell parentShell, String dialogTitle, String dialogMessage, String initialValue,
			IInputValidator validator, VersionedModelObject modelObject, IAdminDashboard dashboard,
			BuildInstallersMode buildOption, CommentDialogMode dialogMode, DeliveryPackage deliveryPackage) {
		super(dialogBrandingProvider, parentShell, dialogTitle, dialogMessage, initialValue, validator);
		this.modelObject = modelObject;
		this.buildOption = buildOption;
		this.dashboard = dashboard;
		this.dialogMode = dialogMode;
		this.deliveryPackage = deliveryPackage;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// The build section is created before the notifications section and the table, so it sits
		// above them in the dialog area.
		if (buildOption == BuildInstallersMode.FORCE_BUILD) {
			showForceBuild(composite);
		} else if (buildOption == BuildInstallersMode.PROMPT_FOR_BUILD) {
			showPromptForBuild(composite);
		}

		// Both conditions are required; the cast here and the one in
		// OpenNotificationsSectionListner depend on the instanceof check.
		if (modelObject instanceof DeliveryPackage && dialogMode == CommentDialogMode.PROMOTE) {
			showNotificationSection((DeliveryPackage) modelObject, composite);
		}

		// Fixed 78 pixel height that grabs only horizontal space, so the comment text below keeps
		// the extra vertical room.
		commentViewer = new PreviousCommentsVisualization(getBranding()).createViewer(composite);
		GridData commentViewerGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		commentViewerGridData.heightHint = 78;
		commentViewer.getControl().setLayoutData(commentViewerGridData);
		// The content provider must be set before setInput, which triggers getElements; that
		// method ignores the input and reads the modelObject field.
		commentViewer.setContentProvider(new PreviousCommentsContentProvider());
		commentViewer.addOpenListener(new SetCommentOpenListener());
		commentViewer.setInput(modelObject);

		// Lets CtrlTraverseListener inspect Return presses in the comment text.
		getText().addTraverseListener(new CtrlTraverseListener());

		return dialogArea;
	}

	private void showNotificationSection(DeliveryPackage dp, Composite parent) {
		// The package's decorator state decides whether any notice is shown; every state other
		// than promoted or committed notifications returns before building widgets.
		NotificationsState notificationState = dp
				.getDecorator(PackageDetailsDecorator.class, dp).getNotificationsState();

		// if nothing here.. nothing to show
		if (notificationState != NOTIFICATIONS_PROMOTED && notificationState != NOTIFICATIONS_COMMITED) {
			return;
		}

		// if promoted, are there any other changes? if so leave the message out
		if (notificationState == NOTIFICATIONS_PROMOTED) {
			// With notifications already promoted, the notice is shown only when notifications are
			// the sole difference from the last major version on the server; any failure to fetch
			// or diff logs a warning and shows nothing.
			try {
				Version version = AdminConsoleRoot.getRoot().getPackageVersion(dp);
				// Builds the major-version string from the current version, so version 3.2 asks
				// the server for "3.0".
				String mv = "" + version.getMajor() + ".0";
				DeliveryPackage last = (DeliveryPackage) DeliveryDataService.getInstance()
						.getVersionedFromServer(dp, mv);

				DeliveryPackageDiffCalculator diffCalc = new DeliveryPackageDiffCalculator(dp, last);
				for (VersionedModelObjectChanges changes : diffCalc.getDiffs()) {
					// A single change that is not a NotificationChange is enough to hide the
					// notice.
					if (!(changes instanceof NotificationChange)) {
						return; // there is another change so we leave the
								// promote message out
					}
				}
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING,
						"Unable to get delivery package " + dp.getBranding().getTitle() + " from server.", e); //$NON-NLS-1$//$NON-NLS-2$
				return;
			}
		}

		// create our new section composite
		TransComposite comp = new TransComposite("pushcomposite", //$NON-NLS-1$
				getBranding(), parent);

		// setup our layout
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Three columns: the icon spans two rows in column one, the title and link share the first
		// row, and the description spans columns two and three on the second row.
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 3;
		comp.setLayout(layout);

		// create the icon label
		TransLabel iconLabel = new TransLabel(getBranding(), comp);
		iconLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true, 1, 2));
		iconLabel.setImage(
				dashboard.getImages().get(OutgoingChangesKeys.PUSH_NOTIFICATIONS_LIVE_IMAGE));

		// In the promoted case linkText stays empty, so the hyperlink is still created and wired
		// but shows no text.
		String title = "";
		String description = "";
		String linkText = "";
		// the title
		if (notificationState == NOTIFICATIONS_COMMITED) {
			title = "Directly push notifications?"; //$NON-NLS-1$
			description = "You have changed notifications that can be pushed live without requiring you to re-promote the package, or release other changes at this time. To push live notificaitons without users receiving an update, go to the package Notifications area."; //$NON-NLS-1$
			linkText = "Go to Notifications";
		} else {
			title = "Continue with promote?";
			description = "You have already pushed live your notification changes, and you have no other changes committed. Promoting will allow new installers to include the notifications but otherwise promotion is not required."; //$NON-NLS-1$
		}

		TransLabel titleLabel = new TransLabel(getBranding(), comp);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		titleLabel.setText(title);
		titleLabel.setFont(dashboard.getToolkit().createManagedFont(titleLabel, SWT.NORMAL, SWT.BOLD));

		// link to notifications

		TransHyperlink gotoLabel = new TransHyperlink("goToNotificationsLink", //$NON-NLS-1$
				getBranding(), comp);
		gotoLabel.setText(linkText);
		gotoLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false));
		gotoLabel.addSelectionListener(new OpenNotificationsSectionListner(this));

		// description
		TransLabel descLabel = new TransLabel(getBranding(), comp);
		descLabel.setText(description);
		// Color holds a native resource, so disposeWith frees it when the parent composite is
		// disposed.
		Color color = new Color(parent.getDisplay(), 80, 80, 80);
		disposeWith(parent, color);
		descLabel.setForeground(color);
		descLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
	}

	/**
	 * Creates the UI to display that the promotion build step must be executed.
	 * 
	 * @param parentComposite
	 */
	private void showForceBuild(Composite parentComposite) {
		// create our new section composite
		TransComposite comp = new TransComposite("buildcomp", getBranding(), //$NON-NLS-1$
				parentComposite);

		// setup our layout
		GridLayout layout = new GridLayout(3, false);
		// Same three-column grid as the other sections: icon spanning two rows, then title and
		// subtitle each spanning the remaining two columns.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 3;
		comp.setLayout(layout);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// the icon
		Image image = dashboard.getImages()
				.get(OutgoingChangesKeys.PROMOTE_CHANGES_COMMIT_BUILD_IMAGE);
		TransLabel iconLabel = new TransLabel(getBranding(), comp);
		iconLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 2));
		iconLabel.setImage(image);

		// the title
		String title = dashboard.getConfiguration()
				.get(OutgoingChangesKeys.PROMOTE_CHANGES_COMMIT_MUST_BUILD_INSTALLERS);
		TransLabel titleLabel = new TransLabel(getBranding(), comp);
		GridData gd = new GridData(SWT.LEFT, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		titleLabel.setLayoutData(gd);
		titleLabel.setText(title);

		// subtitle
		String subtitle = dashboard.getConfiguration()
				.get(OutgoingChangesKeys.PROMOTE_CHANGES_COMMIT_MUST_BUILD_INSTALLERS_SUBTITLE);
		TransLabel subtitleLabel = new TransLabel(getBranding(), comp);
		GridData subGd = new GridData(SWT.FILL, SWT.FILL, true, false);
		subGd.horizontalSpan = 2;
		// The width hint makes the subtitle wrap instead of widening the dialog to the full text
		// length.
		subGd.widthHint = 200;
		subtitleLabel.setLayoutData(subGd);
		Color grey = new Color(parentComposite.getDisplay(), 80, 80, 80);
		disposeWith(parentComposite, grey);
		subtitleLabel.setForeground(grey);
		subtitleLabel.setText(subtitle);
	}

	/**
	 * Creates the UI to display that the promotion build step may be executed.
	 * 
	 * @param parentComposite
	 */
	private void showPromptForBuild(Composite parentComposite) {
		// create our new section composite
		TransComposite comp = new TransComposite("buildcomp", getBranding(), //$NON-NLS-1$
				parentComposite);

		// setup our layout
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 3;
		comp.setLayout(layout);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Configured default texts, replaced below only for a principal package whose delegation
		// policy promotes at least one active secondary package.
		String titleTemplate = dashboard.getConfiguration()
				.get(OutgoingChangesKeys.PROMOTE_CHANGES_COMMIT_OPTIONAL_BUILD_INSTALLERS);
		String subtitleTemplate = dashboard.getConfiguration()
				.get(OutgoingChangesKeys.PROMOTE_CHANGES_COMMIT_OPTIONAL_BUILD_INSTALLERS_SUBTITLE);
		String warningSubtitleTemplate = null;

		if (deliveryPackage != null 
				&& AdminConsoleRoot.getRoot().isPrincipalPackage(deliveryPackage.getId())) {
			PrincipalPackage pp = AdminConsoleRoot.getRoot()
					.getPrincipalPackage(deliveryPackage.getId());
			DelegationPolicy delegation = AdminConsoleRoot.getRoot()
					.getDelegationPolicy(pp.getDelegationPolicy().getId());
			// A missing delegation policy, or one that does not promote secondary packages, keeps
			// the default texts and adds no warning.
			if (delegation != null && delegation.hasPromoteSecondaryPackages()) {
				int secondaryPackageCount = AdminConsoleRoot.getRoot()
						.getSecondaryPackagesFor(deliveryPackage.getId(),
								VersionedModelObjectFilter.ACTIVE)
						.size();
				if (secondaryPackageCount > 0) {
					// Replaces the layout data of the whole dialog area with a 550 pixel width
					// hint so the longer principal-package texts have room.
					GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
					gd.widthHint = 550;
					parentComposite.setLayoutData(gd);

					// hasInstallPrimaryPackage picks the "all installers" wording over the
					// "secondary installers" wording; both subtitles get the count as argument
					// {0}.
					if (delegation.hasInstallPrimaryPackage()) {
						titleTemplate = dashboard.getConfiguration().get(
								OutgoingChangesKeys.OUTGOING_CHANGES_PROMOTE_PRINCIPAL_BUILD_ALL_INSTALLERS);
						subtitleTemplate = dashboard.getConfiguration().get(OutgoingChangesKeys.OUTGOING_CHANGES_PROMOTE_PRINCIPAL_BUILD_ALL_INSTALLERS_SUBTITLE);
						// MessageFormat replaces {0} with the count, so a template "Builds {0}
						// packages" with three secondary packages yields "Builds 3 packages".
						subtitleTemplate = MessageFormat.format(subtitleTemplate, secondaryPackageCount);
					} else {
						titleTemplate = dashboard.getConfiguration().get(
								OutgoingChangesKeys.OUTGOING_CHANGES_PROMOTE_PRINCIPAL_BUILD_SECONDARY_INSTALLERS);
						subtitleTemplate = dashboard.getConfiguration()
								.get(OutgoingChangesKeys.OUTGOING_CHANGES_PROMOTE_PRINCIPAL_BUILD_SECONDARY_INSTALLERS_SUBTITLE);
						subtitleTemplate = MessageFormat.format(subtitleTemplate, secondaryPackageCount);
					}
					// The warning text is set only in this branch, so its non-null value below
					// marks the principal case.
					warningSubtitleTemplate = dashboard.getConfiguration().get(
							OutgoingChangesKeys.OUTGOING_CHANGES_PROMOTE_PRINCIPAL_BUILD_SECONDARY_INSTALLERS_WARNING);
					warningSubtitleTemplate = MessageFormat.format(warningSubtitleTemplate,
							secondaryPackageCount);
				}
			}
		}
		// if warning is made then use it
		if (warningSubtitleTemplate != null) {
			// The warning row comes first: its icon spans two rows and its label spans the other
			// two columns and two rows, pushing the build row underneath.
			Image warningImage = dashboard.getImages().get(AdminConsoleKeys.NOTIFICATION_WARNING_IMAGE);

			// the icon
			TransLabel iconWarningLabel = new TransLabel(getBranding(), comp);
			iconWarningLabel.setLayoutData(
					new GridData(SWT.CENTER, SWT.CENTER, false, false, /* hspan */1, /* vspan */2));
			iconWarningLabel.setImage(warningImage);

			TransLabel subtitleWarningLabel = new TransLabel(getBranding(), comp);
			GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 2);
			gd.widthHint = 150;
			subtitleWarningLabel.setLayoutData(gd);
			Color grey = new Color(comp.getDisplay(), 80, 80, 80);
			disposeWith(parentComposite, grey);
			subtitleWarningLabel.setForeground(grey);
			subtitleWarningLabel.setText(warningSubtitleTemplate);
		}

		// the icon
		Image image = dashboard.getImages()
				.get(OutgoingChangesKeys.PROMOTE_CHANGES_COMMIT_BUILD_IMAGE);
		TransLabel iconLabel = new TransLabel(getBranding(), comp);
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, false, false, 1, 2);
		// The 10 pixel indent on the icon and title separates the build row from a warning row
		// above; it is applied even when there is no warning.
		gridData.verticalIndent = 10;
		iconLabel.setLayoutData(gridData);
		iconLabel.setImage(image);

		// the title
		TransLabel titleLabel = new TransLabel(getBranding(), comp);
		gridData = new GridData(SWT.LEFT, SWT.FILL, true, false);
		gridData.verticalIndent = 10;
		titleLabel.setLayoutData(gridData);
		titleLabel.setText(titleTemplate);
		titleLabel.setFont(dashboard.getToolkit().createManagedFont(titleLabel, SWT.NORMAL, SWT.BOLD));

		// the toggle
		buildToggle = new TransToggle("buildnow", getBranding(), comp); //$NON-NLS-1$
		gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 2);
		buildToggle.setLayoutData(gridData);
		buildToggle.setMargin(3);
		buildToggle.setEnabledText("Yes"); //$NON-NLS-1$
		buildToggle.setDisabledText("No"); //$NON-NLS-1$
		buildToggle.setSelected(buildInstallers);
		buildToggle.setText("Build Installers"); //$NON-NLS-1$

		// subtitle
		TransLabel subtitleLabel = new TransLabel(getBranding(), comp);
		// Lands in column two of the second row, because the icon and toggle both span two rows.
		GridData subGd = new GridData(SWT.FILL, SWT.FILL, true, false);
		subGd.widthHint = 200;
		subtitleLabel.setLayoutData(subGd);
		Color grey = new Color(comp.getDisplay(), 80, 80, 80);
		disposeWith(parentComposite, grey);
		subtitleLabel.setForeground(grey);
		subtitleLabel.setText(subtitleTemplate);
	}

	/**
	 * Ties a Color's lifetime to owner; showPromptForBuild creates colors on comp's display but
	 * registers them with parentComposite, which is disposed along with comp.
	 */
	private static void disposeWith(Composite owner, final Color color) {
		owner.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				color.dispose();
			}
		});
	}

	/**
	 * Style for the comment text: auto-wrap with scrolling, as given by TransText.
	 */
	protected int getInputTextStyle() {
		return TransText.getStyleConstantsForAutoWrapWithScrolling();
	}

	/**
	 * The comment text fills and grabs space in both directions, starting from a 75 pixel height
	 * hint.
	 */
	protected GridData getTextLayoutData() {
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.heightHint = 75;
		return layoutData;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// The toggle is read before delegating, since the superclass handling of OK may close the
		// dialog and dispose it.
		if (buildOption == BuildInstallersMode.PROMPT_FOR_BUILD) {
			if (buttonId == IDialogConstants.OK_ID) {
				buildInstallers = buildToggle.getSelection();
			} else {
				// Any button other than OK resets the choice, so cancelling never asks for a
				// build.
				buildInstallers = false;
			}
		}

		super.buttonPressed(buttonId);
	}

	/**
	 * Indicates whether or not installers should be built if this option
	 * existed in the dialog
	 * 
	 * @return <code>true</code> iff installers should be built
	 */
	public boolean shouldBuildInstallers() {
		// Meant to be read after the dialog closes; true only for PROMPT_FOR_BUILD, OK pressed and
		// the toggle set to Yes.
		return buildInstallers;
	}

	public enum BuildInstallersMode {
		/** The UI will not display anything regarding the build option */
		NO_BUILD,
		/**
		 * The UI will display that building installers is mandatory while
		 * promoting changes for the selected package
		 */
		FORCE_BUILD,
		/**
		 * The UI will display the build installers option. The user can choose
		 * whether or not to build the installers
		 */
		PROMPT_FOR_BUILD;
	}

	/**
	 * Handles Return in the comment text: plain Return keeps its traversal, while Ctrl+Return has
	 * doit cleared and detail set to TRAVERSE_NONE so the traversal is dropped.
	 */
	private final class CtrlTraverseListener implements TraverseListener {
		@Override
		public void keyTraversed(TraverseEvent e) {
			// Only the first Return traversal is ever examined, because enter_pressed is never
			// reset.
			if (enter_pressed == true) {
				return;
			}
	        if (e.detail == SWT.TRAVERSE_RETURN) {
	            enter_pressed = true;
				boolean ctrl_pressed = (e.stateMask & SWT.CTRL) != 0;
				e.doit = !ctrl_pressed;
				if (!e.doit) {
					e.detail = SWT.TRAVERSE_NONE;
				}
			}
		}
	}

	/**
	 * Opening a previous-comments row replaces the whole input text with that commit's comment
	 * through setValue.
	 */
	public class SetCommentOpenListener implements IOpenListener {

		@Override
		public void open(OpenEvent event) {
			// Uses the viewer's current selection rather than the event's, and returns on an empty
			// selection.
			ISelection selection = commentViewer.getSelection();
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			if (structuredSelection.isEmpty()) {
				return;
			}

			Object element = structuredSelection.getFirstElement();
			// Elements that are not Commit objects are ignored.
			if (element instanceof Commit) {
				Commit c = (Commit) element;
				setValue(c.getComment());
			}
		}
	}

	/**
	 * Two-column table of Commit rows showing comment and commit time, ordered newest first by
	 * compare.
	 */
	private class PreviousCommentsVisualization
			extends TraditionalTransTableVisualization<Commit, PreviousCommentsColumn> {

		public PreviousCommentsVisualization(ITransBrandingProvider brandingProvider) {
			super("previouscomments", brandingProvider, //$NON-NLS-1$
					PreviousCommentsColumn.class);
		}

		@Override
		protected String getText(Commit element, PreviousCommentsColumn column) {
			switch (column) {
			case COMMENT:
				return element.getComment();
			case DATE:
				// The value goes to Date(long), so it is read as milliseconds since the epoch;
				// zero counts as never committed and shows a blank cell.
				long time = element.getCommittedOn();
				if (time == 0) {
					return ""; //$NON-NLS-1$
				}
				try {
					// SimpleDateFormat with no pattern uses the default pattern of the default
					// locale.
					DateFormat format = new SimpleDateFormat();
					Date date = new Date(time);
					return format.format(date);
				} catch (NumberFormatException e) {
					return ""; //$NON-NLS-1$
				}
			default:
				return null;
			}
		}

		@Override
		protected int compare(Commit o1, Commit o2) {
			// Compares o2 to o1, giving descending time order: times 2000 and 1000 put the 2000
			// commit first.
			Long l1 = new Long(o1.getCommittedOn());
			Long l2 = new Long(o2.getCommittedOn());
			return l2.compareTo(l1);
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(PreviousCommentsColumn column,
				TransTableViewer viewer) {
			switch (column) {
			case COMMENT:
				// The comment column takes all remaining width with weight 100 and stays
				// resizable, while the date column fits its content.
				return new ColumnWeightData(100, true);
			case DATE:
				return new TransColumnFitTightData();
			default:
				return null;
			}
		}

		@Override
		protected String getColumnHeader(PreviousCommentsColumn column) {
			switch (column) {
			case COMMENT:
				return "Comment"; //$NON-NLS-1$
			case DATE:
				return "Date"; //$NON-NLS-1$
			default:
				return ""; //$NON-NLS-1$
			}
		}

	}

	/**
	 * Supplies the table rows straight from the service; nothing is cached, so inputChanged and
	 * dispose have nothing to do.
	 */
	private final class PreviousCommentsContentProvider implements IStructuredContentProvider {

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Ignores inputElement and queries the modelObject field, with a new service call each
			// time the viewer asks for elements.
			History history = DeliveryDataService.getInstance().getVersionHistoryFor(modelObject);
			// A null history, a null version list or an empty one each gives an empty table.
			if (history == null || history.getVersions() == null || history.getVersions().isEmpty()) {
				return new Object[0];
			}
			return history.getVersions().toArray();
		}
	}

	/**
	 * Listener added to the 'goto notifications' hyperlink that will cancel the
	 * dialog and goto the notifications section for the selected package.
	 */
	private final class OpenNotificationsSectionListner implements SelectionListener {

		/**
		 * The dialog to cancel; it is the same instance as the enclosing dialog, which is passed
		 * in as this.
		 */
		private final CommentWithHistoryInputDialog dialog;

		public OpenNotificationsSectionListner(CommentWithHistoryInputDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Cancels first so the dialog closes before navigating; the cast is valid because this
			// listener is only added for a DeliveryPackage in PROMOTE mode.
			this.dialog.cancelPressed();
			OpenPackageDetailsTab details = new OpenPackageDetailsTab((DeliveryPackage) modelObject,
					PackageDetailsPage.Tab.NOTIFICATIONS);
			// Selects the package's node and opens its Notifications tab through the dashboard
			// navigation manager.
			dashboard.getNavigationManager().selectAndReveal(SoftwarePackNode.class, details);
		}

		/**
		 * Default selection does nothing; only widgetSelected navigates.
		 */
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	/**
	 * Enum used to denote the context in which this dialog is being used.
	 */
	public static enum CommentDialogMode {
		/**
		 * PROMOTE enables the notifications notice for a DeliveryPackage; COMMIT never shows it.
		 */
		COMMIT, PROMOTE;
	}
}
