/*
 * Builds and drives the notification details tab of a delivery package editor: an image drop area
 * with browse and remove actions, a link field, a severity combo and a tags field. Each editable
 * control is registered with the parent section together with an IApplyModelChanges object. Its
 * apply method validates the control's value, writes it into the notification from
 * parentSection.getNotification() and returns the changed model objects, or null when nothing is
 * applied. Invalid link and tags text is kept as pending errors on the notification, so populate
 * can put it back into the fields and validate can show the matching decorations. Images are
 * size-checked through a temporary file and then written to the package's versioned content
 * provider.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.common.widgets.ui.ImageServices;
import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransHeaderWithActions;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.SizedImage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotification;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotificationSeverity;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.AbstractApplyModelChangesOnDrop;
import com.privavik.pulse.tools.delivery.admin.pages.BrowseImageAction;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * createControls must run before any other method, since populate, validate, clearFields,
 * setEnabled and the inner apply classes all dereference the widgets it creates.
 */
public class PackageNotificationDetailsTab extends PackageNotificationsTabComposite {

	/**
	 * Suffixes accepted by isValidImageFile; each includes the leading dot and is compared
	 * ignoring case.
	 */
	private final String[] extensions = { ".jpeg", ".jpg", ".png", ".gif",
			".bmp", ".gif" };

	private TransComposite composite;
	private final PackageNotificationsDetailsSection parentSection;
	private final IAdminDashboard dashboard;

	private ComboViewer severityViewer;

	private TransText linkText;
	private ControlDecoration linkError;

	private TransText tagsText;
	private ControlDecoration tagsError;

	/**
	 * Shows the current notification image at 48x48 and receives drops; its shell is also the
	 * parent of every dialog opened here.
	 */
	private DropTargetCanvas iconTargetCanvas;
	private BrowseImageAction<DeliveryPackage> browseIconAction;

	/**
	 * Last value passed to setEnabled; RemoveImageAction.isEnabled reads it, so the remove action
	 * is off while the section is disabled even when an image exists.
	 */
	private boolean sectionEnabled = false;

	// Workarounds for Osx
	private Color gray;
	/**
	 * gray and comboForeground are assigned only on macOS; on other systems they stay null when
	 * passed to TransCompatibility.setControlEnabled.
	 */
	private Color comboForeground;
	private TransHeaderWithActions taylorHeader;

	public PackageNotificationDetailsTab(String name,
			PackageNotificationsDetailsSection parentSection,
			IAdminDashboard dashboard) {
		super(name);
		this.parentSection = parentSection;
		this.dashboard = dashboard;
	}

	/**
	 * Lays the widgets out in a two-column grid, with a label on the left, its control on the
	 * right, and headers spanning both columns. Each editable control is registered with
	 * parentSection together with the apply object for its value.
	 */
	public void createControls(Composite parent,
			ITransBackgroundContributor contributor) {

		composite = new TransComposite("detailscomposite",
				dashboard.getBranding(), parent);

		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setBackgroundContributor(contributor);
		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 11;
		composite.setLayout(gl);

		taylorHeader = new TransHeaderWithActions("tailorheader",
				dashboard.getBranding(), composite, true);
		taylorHeader.setBackgroundContributor(contributor);
		taylorHeader.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false, 2, 1));
		taylorHeader.setText("Tailor Notification");

		TransLabel iconLabel = new TransLabel(dashboard.getBranding(),
				composite);
		iconLabel.setText("Image:");
		GridData iconLabelGridData = new GridData(SWT.FILL, SWT.TOP, false,
				false);
		iconLabelGridData.verticalIndent = 4;
		iconLabel.setLayoutData(iconLabelGridData);
		iconLabel.setBackgroundContributor(contributor);

		TransComposite iconDropComposite = new TransComposite(
				"dropimagecomposite", dashboard.getBranding(), composite);
		iconDropComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				false));
		iconDropComposite.setLayout(new GridLayout(2, false));
		iconDropComposite.setBackgroundContributor(contributor);

		iconTargetCanvas = new DropTargetCanvas("icontargetcanvas",
				dashboard.getBranding(), iconDropComposite, new Point(48, 48));
		iconTargetCanvas.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, false));
		iconTargetCanvas.setBackgroundContributor(contributor);

		// Accepts URL and file transfers; the dropped data reaches
		// ApplyNotificationIconChangeOnDrop through the parent section's applying drop listener.
		DropTarget iconCanvasDropTarget = new DropTarget(iconTargetCanvas,
				DND.DROP_DEFAULT | DND.DROP_COPY);

		iconCanvasDropTarget.setTransfer(new Transfer[] {
				URLTransfer.getInstance(), FileTransfer.getInstance() });

		parentSection.addApplyingDropListener(iconCanvasDropTarget,
				new ApplyNotificationIconChangeOnDrop(dashboard,
						iconTargetCanvas));

		TransLabel fileDropText = new TransLabel(dashboard.getBranding(),
				iconDropComposite);
		fileDropText.setBackgroundContributor(contributor);
		GridData fileDropTextGridData = new GridData(SWT.FILL, SWT.CENTER,
				true, false);
		fileDropTextGridData.widthHint = 100;
		fileDropText.setLayoutData(fileDropTextGridData);
		fileDropText
				.setText("Drop an image here to change the notification image, it can not be bigger than 512x512 pixels.\n\nIf no image is provided, the package image will be used.");

		// The browse action hands the chosen file to ApplyIconBrowse; both image actions live on
		// the tailor header, which setEnabled redraws.
		this.browseIconAction = new BrowseImageAction<DeliveryPackage>(
				iconTargetCanvas, dashboard, new ApplyIconBrowse(), parentSection);
		taylorHeader.addAction(browseIconAction);
		RemoveImageAction removeAction = new RemoveImageAction();
		taylorHeader.addAction(removeAction);

		TransLabel linkLabel = new TransLabel(dashboard.getBranding(),
				composite);
		linkLabel.setText(dashboard.getConfiguration().get(
				PackageDetailsKeys.NOTIFICATION_LINK_LABEL));
		linkLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false));
		linkLabel.setBackgroundContributor(contributor);

		linkText = new TransText("notificationDetailsLinkText",
				dashboard.getBranding(), composite, SWT.BORDER);
		linkText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Each text field gets its own TextModifyListener, so the remembered caret positions of
		// the two fields stay separate.
		TextModifyListener linkModifyListener = new TextModifyListener();
		linkText.addModifyListener(linkModifyListener);

		parentSection.addApplyingModifyListener(linkText, new ApplyLinkChange());

		// Stays hidden until validateLink shows it through showErrorDecorator, which also supplies
		// its icon the first time.
		linkError = new ControlDecoration(linkText, SWT.TOP | SWT.LEFT);
		linkError.hide();

		TransHeaderWithActions categorizeHeader = new TransHeaderWithActions(
				"categorizeheader", dashboard.getBranding(), composite, true);
		categorizeHeader.setBackgroundContributor(contributor);
		categorizeHeader.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false, 2, 1));
		categorizeHeader.setText("Categorize Notification");

		TransLabel severityLabel = new TransLabel(dashboard.getBranding(),
				composite);
		severityLabel.setText(dashboard.getConfiguration().get(
				PackageDetailsKeys.NOTIFICATION_SEVERITY_LABEL));
		severityLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false));
		severityLabel.setBackgroundContributor(contributor);

		severityViewer = new ComboViewer(composite);
		severityViewer.getCombo().setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false));
		severityViewer
				.setLabelProvider(new PackageNotificationSeverityLabelProvider());
		severityViewer.setContentProvider(new ArrayContentProvider());
		// The input is every severity constant; PackageNotificationSeverityLabelProvider turns
		// each one into a configured label.
		severityViewer.setInput(DeliveryPackageNotificationSeverity.values());
		TransCompatibility.setupControl(severityViewer.getCombo());

		parentSection.addApplyingSelectionListener(severityViewer,
				new ApplySeverityChange());

		TransLabel tagsLabel = new TransLabel(dashboard.getBranding(),
				composite);
		tagsLabel.setText("Tags:");
		tagsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false));
		tagsLabel.setBackgroundContributor(contributor);

		tagsText = new TransText("notificationtags", dashboard.getBranding(),
				composite, SWT.BORDER);
		tagsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		TextModifyListener tagsModifyListener = new TextModifyListener();
		tagsText.addModifyListener(tagsModifyListener);

		parentSection.addApplyingModifyListener(tagsText,
				new ApplyTagsChange());

		tagsError = new ControlDecoration(tagsText, SWT.TOP | SWT.LEFT);
		tagsError.hide();

		// macOS combo colour workarounds
		if ("macosx".equals(Platform.getOS())) {
			// Any Throwable from the colour lookups is swallowed, leaving both colours null.
			try {
				gray = TransCompatibility.getManagedColor(severityViewer
						.getCombo(), 90, 90, 90);
				comboForeground = TransCompatibility
						.getForeGroundColor(severityViewer.getControl());
			} catch (Throwable throwable) {
				// no-op
			}
		}

	}

	@Override
	public Control getControl() {
		return composite;
	}

	@Override
	public void populate() {
		DeliveryPackageNotification notification = parentSection
				.getNotification();
		if (notification == null) {
			return;
		}
		linkText.setText(parentSection.ensureNotNull(notification.getLink()));
		if (notification.hasTags()) {
			// Joins the tags with commas and no spaces in iteration order. For example, tags news
			// and promo give "news,promo", which validateTags splits again on commas.
			String tags = "";
			boolean first = true;
			for (String tag : notification.getTags()) {
				if (first) {
					first = false;
					tags = tag;
				} else {
					tags = tags + "," + tag;
				}
			}
			tagsText.setText(tags);
		} else {
			tagsText.setText("");
		}
		severityViewer.setSelection(new StructuredSelection(notification
				.getSeverity()));
		updateDropCanvas();

		checkErrors();

		validate();

	}

	/**
	 * Dereferences the notification without a null check, so callers need a current notification.
	 * The stored image path is read through the model object's content provider, cast to
	 * IVersionedContentProvider, and decoded at 48x48. A read failure is logged and leaves the
	 * canvas empty, as does a notification with no image.
	 */
	public void updateDropCanvas() {
		DeliveryPackageNotification notification = parentSection
				.getNotification();
		SizedImage image = notification.getImage();
		if (image != null) {
			try {
				IVersionedContentProvider provider = (IVersionedContentProvider) parentSection
						.getModelObject().getContentProvider();
				InputStream stream = provider.getStream(image.getPath());
				Image tempImage = Activator.getImage(ImageSize.SIZE_48x48,
						stream);
				iconTargetCanvas.setImage(tempImage);
			} catch (IOException ioe) {
				DeliveryLog.io().log(Level.SEVERE,
						"Unable to load image for notification", ioe);
				iconTargetCanvas.setImage(null);
			}
		} else {
			iconTargetCanvas.setImage(null);
		}
	}

	@Override
	public void checkErrors() {

		final PendingErrors pendingErrors = parentSection.getNotification()
				.getDecorator(PendingErrors.class, parentSection.getNotification());

		Map<String, CommitError> errors = pendingErrors.getErrors();
		if (errors.containsKey("notification.link.invalid")) {
			CommitError link = errors.get("notification.link.invalid");
			linkText.setText(parentSection.ensureNotNull((String) link
					.getData()));
		}
		if (errors.containsKey("notification.tags.invalid")) {
			CommitError tags = errors.get("notification.tags.invalid");
			tagsText.setText(parentSection.ensureNotNull((String) tags
					.getData()));
		}

	}

	@Override
	public void validate() {
		validateLink();
		validateTags();
	}

	@Override
	public void clearFields() {

		iconTargetCanvas.setImage(null);
		linkText.setText("");
		severityViewer.setSelection(new StructuredSelection(
				DeliveryPackageNotificationSeverity.INFO));
		tagsText.setText("");

		linkError.hide();
		tagsError.hide();

	}

	@Override
	public void setEnabled(boolean enabled) {
		iconTargetCanvas.setEnabled(enabled);
		linkText.setEnabled(enabled);
		TransCompatibility.setControlEnabled(severityViewer.getControl(), gray,
				comboForeground, enabled);
		tagsText.setEnabled(enabled);
		this.sectionEnabled = enabled;
		browseIconAction.setEnabled(enabled);
		taylorHeader.redraw();
	}

	/**
	 * Returns true for empty text, or for an absolute URI that also converts to a URL, and removes
	 * the pending error in those cases. Otherwise it records the text as a pending error and shows
	 * the decoration. Every branch ends with parentSection.showGroupError so the section sees the
	 * updated error set. Example: a bare host name with no scheme parses to a relative URI and
	 * fails the isAbsolute test.
	 */
	private boolean validateLink() {

		final PendingErrors pendingErrors = parentSection.getNotification()
				.getDecorator(PendingErrors.class, parentSection.getNotification());

		String link = linkText.getText();
		// An empty link is valid; ApplyLinkChange stores it as null.
		if (link.length() == 0) {
			pendingErrors.removeError("notification.link.invalid");
			linkError.hide();
			parentSection.showGroupError();
			return true;
		}

		try {

			URI notiLinkUri = URIUtil.fromString(link);
			if (!notiLinkUri.isAbsolute()) {
				pendingErrors.addError("notification.link.invalid",
						"Notification URL invalid", link);
				showErrorDecorator(linkError,
						"Notification link is not a valid URL");
				parentSection.showGroupError();
				return false;
			}

			// throws if the URI can't be turned into a URL
			notiLinkUri.toURL();
			pendingErrors.removeError("notification.link.invalid");
			linkError.hide();
			parentSection.showGroupError();

		} catch (Exception e) {
			pendingErrors.addError("notification.link.invalid",
					"Notification URL invalid", link);
			showErrorDecorator(linkError,
					"Notification link is not a valid URL");
			parentSection.showGroupError();
			return false;
		}

		return true;

	}

	/**
	 * Splits on commas, trims each token, and rejects the whole text at the first token that
	 * repeats an earlier one, contains a space, or has a character that is not a letter or digit.
	 * Examples: "news, promo" passes as news and promo; "news,news" fails on the repeat; "big
	 * sale" fails on the inner space; "sale-1" fails on the hyphen. The duplicates flag is set by
	 * any of these failures, not only by repeats.
	 */
	private boolean validateTags() {

		PendingErrors pendingErrors = parentSection.getNotification()
				.getDecorator(PendingErrors.class, parentSection.getNotification());

		String tagsTxt = tagsText.getText();
		if (tagsTxt.length() == 0) {
			pendingErrors.removeError("notification.tags.invalid");
			tagsError.hide();
			parentSection.showGroupError();
			return true;
		}

		// StringTokenizer skips empty tokens, so "a,,b" yields only a and b.
		StringTokenizer tokenizer = new StringTokenizer(tagsTxt, ",");
		SortedSet<String> noDuplicates = new TreeSet<String>();
		boolean duplicates = false;
		while (tokenizer.hasMoreElements()) {
			String tag = tokenizer.nextToken().trim();
			if (noDuplicates.contains(tag) || tag.contains(" ")
					|| !isAlphanumeric(tag)) {
				duplicates = true;
				break;
			}
			noDuplicates.add(tag);
		}

		if (duplicates) {
			pendingErrors.addError("notification.tags.invalid",
					"Tags are invalid.", tagsTxt);
			showErrorDecorator(tagsError, "Tags must be comma separated, "
					+ "unique, alphanumeric and without punctuation. "
					+ "Fix the specified tags.");
			parentSection.showGroupError();
			return false;
		}
		pendingErrors.removeError("notification.tags.invalid");
		tagsError.hide();
		parentSection.showGroupError();
		return true;

	}
	
	/**
	 * Uses Character.isLetterOrDigit, so letters and digits of any script pass; an empty string
	 * returns true.
	 */
	private boolean isAlphanumeric(String str)
	{
	    for (char c : str.toCharArray())
	    {
	        if (!Character.isLetterOrDigit(c)) return false;
	    }
	    return true;
	}	

	/**
	 * A null message hides the decoration instead. The standard error icon from
	 * FieldDecorationRegistry is set only when the decoration has no image yet, so later calls
	 * just change the text.
	 */
	private void showErrorDecorator(ControlDecoration decoration,
			String message) {
		if (message != null) {
			decoration.setDescriptionText(message);
			if (decoration.getImage() == null) {
				FieldDecoration dec = FieldDecorationRegistry.getDefault()
						.getFieldDecoration(
								FieldDecorationRegistry.DEC_ERROR);
				decoration.setImage(dec.getImage());
			}
			decoration.show();
		} else {
			decoration.hide();
		}
	}

	/**
	 * Copies the stream to a temporary file because the data is read twice: once to measure the
	 * bounds and once to upload. The incoming stream is closed in every case. An image wider or
	 * taller than 512 pixels, for example 600x400, gets an error dialog and returns false with the
	 * temp file deleted. Any exception is logged, reported in a dialog and also returns false. On
	 * success the bytes go to the notification's calculated image path and the notification's
	 * image is replaced.
	 */
	private boolean saveImage(InputStream stream) {
		try {
			File tempFile = File.createTempFile("notification", "back");
			boolean error = false;
			try {
				FileOutputStream tempOutputStream = new FileOutputStream(
						tempFile);
				try {
					StreamServices.copy(stream, tempOutputStream);
				} finally {
					tempOutputStream.close();
				}

				FileInputStream tempInputStream = new FileInputStream(tempFile);
				Point size = null;
				try {
					size = ImageServices.getImageBoundsNoCaching(tempInputStream);
				} finally {
					tempInputStream.close();
				}
				if (size.x > 512 || size.y > 512) {
					TransMessageDialog
							.openError(
									new TransDialogBrandingProvider(dashboard),
									iconTargetCanvas.getShell(),
									"Invalid Notification Image",
									"The image can not be bigger than 512x512 pixels. Please scale image and re-add.");
					error = true;
				}
			} catch (Exception e) {
				tempFile.delete();
				throw e;
			} finally {
				stream.close();
			}
			if (error) {
				if (tempFile.exists()) {
					tempFile.delete();
				}
				return false;
			}

			// Reached only for an accepted image; the temp file is opened a second time for the
			// upload.
			IVersionedContentProvider provider = (IVersionedContentProvider) parentSection
					.getModelObject().getContentProvider();

			InputStream tempInputStream = new FileInputStream(tempFile);
			try {
				String notificationImagePath = parentSection.getNotification()
						.calculateNotificationImagePath();
				CancellableOutputStream databaseOutputStream = provider
						.getOutputStream(notificationImagePath);
				try {
					StreamServices.copy(tempInputStream, databaseOutputStream);
					// Runs while the temp file still exists, because the checksum is calculated
					// from it and the finally below deletes it.
					updateImageNotification(notificationImagePath, tempFile);
				} finally {
					databaseOutputStream.close();
				}
			} finally {
				tempInputStream.close();
				// The temp file is removed after the upload attempt, whether or not the upload
				// succeeded.
				tempFile.delete();
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING,
					"Unable to save notification image to local storage", e);
			TransMessageDialog
					.openError(
							new TransDialogBrandingProvider(dashboard
									.getBranding(), this.dashboard),
							iconTargetCanvas.getShell(),
							"Error Saving Notification Image",
							"Unable to save notification image on local storage. Please verify the image and try again.");
			return false;
		}
		return true;
	}

	/**
	 * Replaces the notification's image with a new 48x48 SizedImage pointing at path. A checksum
	 * failure is only logged, and the image is still set.
	 */
	private void updateImageNotification(String path, File tempFile) {
		DeliveryPackageNotification notification = parentSection
				.getNotification();
		SizedImage image = new SizedImage();
		image.setSize(ImageSize.SIZE_48x48);
		image.setPath(path);
		try {
			image.calculateChecksumIfNeeded(tempFile);
		} catch (IOException e) {
			DeliveryLog
					.admin()
					.log(Level.WARNING,
							"Couldn't calculate the Group Logo Checksum", e);
		}

		notification.setImage(image);
	}

	/**
	 * Takes the suffix from the last dot and matches it ignoring case. For example, "photo.PNG"
	 * gives ".PNG", which matches ".png"; "archive.tar.gif" gives ".gif"; and a name with no dot
	 * returns false.
	 */
	public boolean isValidImageFile(String fileName) {

		int pos = fileName.lastIndexOf('.');
		if (pos == -1 || pos == fileName.length()) {
			return false;
		}
		String ext = fileName.substring(pos);
		for (String extension : extensions) {
			if (ext.equalsIgnoreCase(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drop handler for the icon canvas; it receives the dropped image as a stream and supplies its
	 * message texts through the getters below.
	 */
	private class ApplyNotificationIconChangeOnDrop extends
			AbstractApplyModelChangesOnDrop<DeliveryPackage> {

		protected ApplyNotificationIconChangeOnDrop(
				IAdminDashboard dashboard, DropTargetCanvas dropTargetCanvas) {
			super(dashboard, dropTargetCanvas);
		}

		@Override
		public ModelObject[] processImageInput(
				InputStream newImageInputStream, DeliveryPackage domainObject) {
			if (!canApply(domainObject)) {
				return null;
			}
			boolean saved = saveImage(newImageInputStream);
			if (saved) {
				updateDropCanvas();
				return new ModelObject[] { domainObject.getBranding() };
			}
			return null;
		}

		@Override
		public boolean isValidImage(String fileName) {
			return isValidImageFile(fileName);
		}

		@Override
		public String getOpenFileWarningTitle() {
			return "Error Saving Image";
		}

		@Override
		public String getOpenFileWarningMessage() {
			return "Unable to save image on local storage. Please check the image and try again.";
		}

		@Override
		public String getOpenFileWarningNotSupportedMessage() {
			return dashboard.getConfiguration().get(
					PackageDetailsKeys.IMAGERY_NOT_SUPPORTED_FILE_ERROR);
		}

		@Override
		public String getOpenFileWarningWebFileMessage() {
			return dashboard.getConfiguration().get(
					PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_WEB_ERROR);
		}

		@Override
		public String getOpenFileWarningNotSupportedTitle() {
			return dashboard.getConfiguration().get(
					PackageDetailsKeys.IMAGERY_NOT_SUPPORTED_FILE_TITLE);
		}
		
		/**
		 * Checks run in order. A system admin may always apply. The principal package is refused
		 * for everyone else. A secondary package needs the notifications delegation setting
		 * allowed. Any other package is allowed.
		 */
		public boolean canApply(DeliveryPackage dp) {
			
			if ( AdminConsoleRoot.getRoot().isSystemAdmin() ) return true;
			
			if ( AdminConsoleRoot.getRoot().isPrincipalPackage(dp.getId()) )
				return false;
			
			if ( dp.isSecondaryPackage() && !DelegationAccessControlUtil.isPackageSectionAllowed(dp, 
					DelegationAccessControlUtil.PackageDelegationSettings.NOTIFICATIONS) )
				return false;
			
			return true;
			
		}		
		
	}

	/**
	 * Returns an empty array when there is no notification and null when validateLink fails.
	 * Otherwise it stores the link, with empty text stored as null, and returns the notification.
	 */
	private final class ApplyLinkChange implements
			IApplyModelChanges<DeliveryPackage> {

		public ApplyLinkChange() {
		}

		public ModelObject[] apply(DeliveryPackage domainObject) {

			if (parentSection.getNotification() == null) {
				return new ModelObject[0];
			}
			if (validateLink()) {
				// the URL is valid
				if (linkText.getText().length() == 0) {
					parentSection.getNotification().setLink(null);
				} else {
					parentSection.getNotification().setLink(linkText.getText());
				}
				return new ModelObject[] { parentSection.getNotification() };
			}
			return null;

		}

	}

	/**
	 * Remembers the caret position after each modification that leaves the caret away from the
	 * start. When a modification leaves it at position 0, it moves the caret back to the
	 * remembered position; before any edit that position is 0.
	 */
	private final class TextModifyListener implements ModifyListener {

		private int position;

		public void modifyText(ModifyEvent e) {
			if (((Text) e.widget).getCaretPosition() != 0) {
				setPosition(((Text) e.widget).getCaretPosition());
			} else {
				((Text) e.widget).setSelection(getPosition());
			}
		}

		private void setPosition(int position) {
			this.position = position;
		}

		private int getPosition() {
			return position;
		}
	}

	private final class ApplySeverityChange implements
			IApplyModelChanges<DeliveryPackage> {

		/**
		 * Stores the first element of the combo selection as the severity. Returns an empty array
		 * when no notification is selected.
		 */
		public ModelObject[] apply(DeliveryPackage domainObject) {

			if (parentSection.getNotification() == null) {
				return new ModelObject[0];
			}

			IStructuredSelection selSeverity = (IStructuredSelection) severityViewer
					.getSelection();

			DeliveryPackageNotificationSeverity severity = (DeliveryPackageNotificationSeverity) selSeverity
					.getFirstElement();
			parentSection.getNotification().setSeverity(severity);
			return new ModelObject[] { parentSection.getNotification() };

		}

	}

	private class PackageNotificationSeverityLabelProvider extends
			LabelProvider {

		@Override
		public String getText(Object element) {
			String severityLabel = "";

			if (element instanceof DeliveryPackageNotificationSeverity) {
				DeliveryPackageNotificationSeverity severity = (DeliveryPackageNotificationSeverity) element;
				switch (severity) {
				case INFO:
					severityLabel = dashboard.getConfiguration().get(
							PackageDetailsKeys.NOTIFICATION_INFO_LABEL);
					break;
				case WARNING:
					severityLabel = dashboard.getConfiguration().get(
							PackageDetailsKeys.NOTIFICATION_WARNING_LABEL);
					break;
				case SEVERE:
					severityLabel = dashboard.getConfiguration().get(
							PackageDetailsKeys.NOTIFICATION_SEVERE_LABEL);
					break;
				}
			}

			return severityLabel;
		}

	}

	/**
	 * After validateTags passes, the tokens are trimmed and lower-cased into a sorted set, so
	 * "Promo, news" becomes {news, promo}. If that equals the stored tags it returns null, meaning
	 * no change. Empty text clears the tags to null. Otherwise the notification is returned.
	 */
	private final class ApplyTagsChange implements
			IApplyModelChanges<DeliveryPackage> {

		public ApplyTagsChange() {
		}

		public ModelObject[] apply(DeliveryPackage domainObject) {

			if (parentSection.getNotification() == null) {
				return new ModelObject[0];
			}

			if (validateTags()) {
				// all the tags are valid

				if (tagsText.getText().length() > 0) {

					// extract the tags from the text
					StringTokenizer tokenizer = new StringTokenizer(tagsText
							.getText(), ",");
					SortedSet<String> noDuplicates = new TreeSet<String>();
					while (tokenizer.hasMoreElements()) {
						noDuplicates.add(tokenizer.nextToken().trim()
								.toLowerCase());
					}

					// if tags didn't change, abort
					if (parentSection.getNotification().getTags() != null
							&& parentSection.getNotification().getTags()
									.equals(noDuplicates)) {
						return null;
					}

					parentSection.getNotification().setTags(noDuplicates);

				} else {
					parentSection.getNotification().setTags(null);
				}
				return new ModelObject[] { parentSection.getNotification() };
			}
			return null;

		}

	}

	/**
	 * Returns null when no file was chosen, or when the file cannot be opened, which also shows a
	 * warning with configured texts. Otherwise saveImage receives the stream and closes it; after
	 * a successful save the canvas is reloaded and the package branding is returned.
	 */
	private class ApplyIconBrowse implements
			IApplyModelChanges<DeliveryPackage> {

		public ModelObject[] apply(DeliveryPackage domainObject) {

			if (browseIconAction.getfileSelected() == null) {
				return null;
			}

			boolean saved = false;
			DataInputStream iconStream = null;

			try {
				iconStream = new DataInputStream(new FileInputStream(
						browseIconAction.getfileSelected()));
			} catch (FileNotFoundException e) {
				DeliveryLog.io().log(Level.WARNING,
						"Unable to read the specified file", e);
				TransMessageDialog
						.openWarning(
								new TransDialogBrandingProvider(
										dashboard.getBranding(), dashboard),
								iconTargetCanvas.getShell(),
								dashboard
										.getConfiguration()
										.get(
												PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_TITLE),
								dashboard
										.getConfiguration()
										.get(
												PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_ERROR));
				return null;
			}

			if (iconStream != null) {
				saved = saveImage(iconStream);
			}
			if (saved) {
				updateDropCanvas();
				return new ModelObject[] { domainObject.getBranding() };
			}
			return null;
		}
	}

	/**
	 * Expects the notification to have an image; RemoveImageAction is enabled only in that case.
	 * It deletes the local file at the image path under the package root, clears the image so the
	 * canvas empties, and returns the package.
	 */
	private class ApplyRemoveImage implements
			IApplyModelChanges<DeliveryPackage> {

		public ModelObject[] apply(DeliveryPackage dp) {

			String imgPath = parentSection.getNotification().getImage()
					.getPath();

			DataService.getInstance().removeLocalFile(dp.getRoot(),
					new Path(imgPath));

			parentSection.getNotification().setImage(null);

			updateDropCanvas();

			return new ModelObject[] { dp };

		}

	}

	private class RemoveImageAction implements ITransAction {

		public Image getImage() {
			return Activator.getImage(ImageSize.SIZE_16x16, dashboard
					.getConfiguration().get(AdminConsoleKeys.COMMON_REMOVE_16));
		}

		public String getText() {
			return dashboard
					.getConfiguration()
					.get(
							PackageDetailsKeys.IMAGERY_REMOVE_IMAGE_ACTION_TEXT);
		}

		/**
		 * Asks for confirmation first; only on confirm is ApplyRemoveImage handed to
		 * parentSection.applyChanges.
		 */
		public void run(int activeTabIdx, int activeTabCnt) {
			boolean proceed = TransMessageDialog
					.openConfirm(
							new TransDialogBrandingProvider(dashboard),
							iconTargetCanvas.getShell(),
							dashboard
									.getConfiguration()
									.get(
											PackageDetailsKeys.IMAGERY_REMOVE_IMAGE_CONFIRM_TITLE),
							dashboard
									.getConfiguration()
									.get(
											PackageDetailsKeys.IMAGERY_REMOVE_IMAGE_CONFIRM_MESSAGE));
			if (proceed) {
				parentSection.applyChanges(new PackageNotificationDetailsTab.ApplyRemoveImage());
			}

		}

		/**
		 * True only while the section is enabled and a notification with an image is selected.
		 */
		public boolean isEnabled() {

			if (!sectionEnabled) {
				return false;
			}

			DeliveryPackageNotification notification = PackageNotificationDetailsTab.this.parentSection
					.getNotification();
			
			if ( notification != null && notification.getImage() != null ) {
				return true;
			}
			
			return false;
			
		}

	}

}
