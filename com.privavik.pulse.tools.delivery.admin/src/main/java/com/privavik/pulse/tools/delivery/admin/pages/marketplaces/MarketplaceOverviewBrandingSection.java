/*
 * Lets an admin edit a marketplace's branding: its name, description and logo image.
 * doCreateControls builds the widgets and wires each edit to an IApplyModelChanges object. The
 * base class applies that object to the current Marketplace, and the object returns the changed
 * MarketplaceBranding, or null when nothing should be applied. modelChanged copies the model back
 * into the widgets, then checkErrors and validateName reconcile the name field with the
 * PendingErrors decorator on the marketplace. Images from a drop or from the browse action go
 * through saveImage, which writes 64x64 and 32x32 PNG copies through the marketplace content
 * provider and records them as SizedImage entries.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.common.widgets.ui.ImageServices;
import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.SizedImage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceBranding;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.modules.CreateDeliveryPackageBrandingKeys;
import com.privavik.pulse.tools.delivery.admin.pages.AbstractApplyModelChangesOnDrop;
import com.privavik.pulse.tools.delivery.admin.pages.BrowseImageAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.CommitError;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.DropTargetCanvas;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;
import com.privavik.pulse2.common.util.StreamServices;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Allows editing of the overview branding for a marketplace.
 */
public class MarketplaceOverviewBrandingSection extends ConsoleVersionedModelObjectSection<Marketplace> {

	/**
	 * Keys under which name errors are kept in the marketplace's PendingErrors. validateName
	 * writes them together with the rejected text, and checkErrors reads them back to restore that
	 * text.
	 */
	private static final String BRANDING_TITLE_IN_USE = "branding.title.in.use";
	private static final String BRANDING_TITLE_REQUIRED = "branding.title.required";
	private static final String BRANDING_TITLE_ILLEGAL = "branding.title.illegal";
	
	/**
	 * Holds the section's actions and the error message line that validateName and checkErrors set
	 * or hide.
	 */
	private TransGroup group;
	private TransText nameText;
	private DropTargetCanvas target;
	private TransText descriptionText;
	/**
	 * isValidImageFile compares the suffix from the last dot against these, ignoring case. For
	 * example, "Logo.PNG" gives ".PNG", which matches ".png".
	 */
	private final String[] extensions = new String[] { ".jpeg", ".jpg", ".png", ".gif", ".bmp", ".gif" };
	/**
	 * Paths relative to the marketplace content provider. Every saved image overwrites the same
	 * two PNG files, one per size.
	 */
	private final String brandingImageRelativePath = "images/branding.png";
	private final String brandingImageRelativePath32 = "images/branding32.png";
	private BrowseImageAction<Marketplace> browse;
	/**
	 * Built in doCreateControls. validateName calls it and gets back an error key, or null when
	 * the name is acceptable.
	 */
	private MarketplaceNameValidator validator;
	/**
	 * Held in a field so the name text's modify listener and the section refer to the same
	 * instance.
	 */
	private ApplyNameChange applyNameChange;

	public MarketplaceOverviewBrandingSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		// The group uses a two-column grid with labels on the left and editors on the right. The
		// description label and text span both columns.
		group = new TransGroup("marketplacebranding", getDashboard()
				.getBranding(), parent);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout groupLayout = GridLayoutUtil.toGroupLayout(new GridLayout(2, false));
		groupLayout.verticalSpacing = 4;
		group.setLayout(groupLayout);
		group.setText("Branding"); //$NON-NLS-1$

		TransLabel nameLabel = new TransLabel(getDashboard().getBranding(), group);
		nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		nameLabel.setText("Name:"); //$NON-NLS-1$
		nameText = new TransText("name", getDashboard().getBranding(), group, //$NON-NLS-1$
				SWT.BORDER | SWT.SINGLE);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		applyNameChange = new ApplyNameChange();
		
		// Name edits go through ApplyNameChange, which writes the name to the model only after
		// validateName accepts it.
		addApplyingModifyListener(nameText, applyNameChange);

		TransLabel logoLabel = new TransLabel(getDashboard().getBranding(), group);
		logoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		logoLabel.setText("Marketplace Logo:"); //$NON-NLS-1$
		TransComposite logoComposite = new TransComposite("logocomp", getDashboard().getBranding(), group);
		logoComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		logoComposite.setLayout(new GridLayout(2, false));

		// This canvas is the visible logo slot. modelChanged and updateUI fill it with the
		// branding's 64x64 image.
		this.target = new DropTargetCanvas("droptarget", //$NON-NLS-1$
				getDashboard().getBranding(), logoComposite, new Point(32, 32));
		target.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		target.setBackgroundContributor(group);

		// Accepts URL and file drops as copies. ApplyImageChangeOnDrop receives the dropped data
		// and passes an InputStream to processImageInput.
		DropTarget dt = new DropTarget(target, DND.DROP_COPY | DND.DROP_DEFAULT);
		dt.setTransfer(new Transfer[] { URLTransfer.getInstance(), FileTransfer.getInstance() });
		addApplyingDropListener(dt, new ApplyImageChangeOnDrop(getDashboard(),
                target));

		TransLabel labImageInfo = new TransLabel(getDashboard().getBranding(), logoComposite);
		GridData gdLabImageInfo = new GridData(SWT.FILL, SWT.CENTER, true, false);
		String imageryDescription = "Drop a 64x64 icon here to customize how the marketplace appears when installing software."; //$NON-NLS-1$
		labImageInfo.setText(imageryDescription);
		labImageInfo.setLayoutData(gdLabImageInfo);

		TransLabel descLabel = new TransLabel(getDashboard().getBranding(), group);
		descLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		descLabel.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.BRANDING_MESSAGE_DESCRIPTION));
		descriptionText = new TransText("description", getDashboard().getBranding(), group,
		        SWT.BORDER|TransText.getStyleConstantsForAutoWrapWithScrolling());
		GridData descriptionTextGridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		// Fixes the description box at 80 pixels high. The wrap-with-scrolling style lets longer
		// text scroll inside that height.
		descriptionTextGridData.heightHint = 80;
		descriptionText.setLayoutData(GridLayoutUtil.toWrapData(descriptionTextGridData));
		addApplyingModifyListener(descriptionText, new ApplyDescriptionChange());

		// The browse action gets AddImageApplying, which reads the chosen path back through
		// browse.getfileSelected.
		this.browse = new BrowseImageAction<Marketplace>(target, getDashboard(),
		        new AddImageApplying(), MarketplaceOverviewBrandingSection.this);

		group.addAction(browse);
		group.addAction(new RemoveImageAction());

		// Built from the dashboard configuration. That configuration also supplies the message
		// texts shown for each error key.
		validator = new MarketplaceNameValidator(getDashboard().getConfiguration());

		group.addAction(new TransSeparator());
		group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.marketplace_branding));

		return group;
	}

	@Override
	protected void modelUpdated(ModelObject... objects) {
		for (ModelObject o : objects) {
			if (o instanceof MarketplaceBranding) {
				modelChanged();
				return;
			}
		}
	}
	
	@Override
	protected void modelChanged() {
		Marketplace marketplace = getModelObject();
		if (marketplace == null) {
			return;
		}
		MarketplaceBranding branding = marketplace.getBranding();
		nameText.setText(ensureNotNull(branding.getName()));
		descriptionText.setText(ensureNotNull(branding.getDescription()));
		Image icon = Activator.getImage(ImageSize.SIZE_64x64, branding);
		target.setImage(icon);
		checkErrors();
		validateName();
	}

	/**
	 * Evaluate the PendingErrors to see if there is information for displaying the Branding Name error.
	 */
	public void checkErrors() {
	    // The checks run in order: illegal, then required, then in use, and only the first key
	    // present takes effect. Illegal and in-use put the rejected text (the error's data) back
	    // into the field, while required empties it. Only the in-use case sets the group message
	    // here.
	    PendingErrors errors = getModelObject().getDecorator(PendingErrors.class, getModelObject());
	    Map<String, CommitError> brandingErrors = errors.getErrors();
	    
	    if(brandingErrors.containsKey(BRANDING_TITLE_ILLEGAL)) {
	        nameText.setText((String)brandingErrors.get(BRANDING_TITLE_ILLEGAL).getData());
	    } else if(brandingErrors.containsKey(BRANDING_TITLE_REQUIRED)) {
	        nameText.setText(""); //$NON-NLS-1$
	    } else if(brandingErrors.containsKey(BRANDING_TITLE_IN_USE)) {
	        nameText.setText((String)brandingErrors.get(BRANDING_TITLE_IN_USE).getData());
	        group.setErrorMessage(getDashboard().getConfiguration().get(CreateDeliveryPackageBrandingKeys.ERROR_TITLE_IN_USE));
	    }
	    
        return;
    }
	
	/**
	 * Returns false if the temp copy fails (after a warning) or if any resize or write throws.
	 * Otherwise it returns the AND of both createSizedImage results. The non-short-circuit & means
	 * the 32x32 entry is still tried after the 64x64 one fails: with success already false,
	 * createSizedImage still runs. The outer finally deletes the temp file on every path,
	 * including the early returns.
	 */
	private boolean saveImage(InputStream is) {
        File f = null;
        OutputStream os = null;
        boolean success = true;

        try {
            try {
                // Copies the incoming stream into a temporary file so it can be read again for
                // each size and for the checksum.
                f = File.createTempFile("marketplaceImage", "back"); //$NON-NLS-1$ //$NON-NLS-2$
                os = new FileOutputStream(f);
                StreamServices.copy(is, os);
            } catch (IOException e) {
                DeliveryLog.io().log(Level.WARNING,
                        "Unable to create the temp image file", e); //$NON-NLS-1$
                TransMessageDialog.openWarning(
                        new TransDialogBrandingProvider(getDashboard()
                                .getBranding(), getDashboard()), target
                                .getShell(), getDashboard().getConfiguration()
                                .get(PackageDetailsKeys.IMAGERY_CANT_SAVE_FILE_TITLE),
                        getDashboard().getConfiguration().get(PackageDetailsKeys.IMAGERY_CANT_SAVE_FILE_ERROR));
                return false;
            } finally {
                // os is closed before the resize steps read f, so every copied byte is in the file
                // by then.
                try {
                    if (os != null)
                        os.close();
                } catch (IOException e) {
                    // Ignored
                }
            }

            try {
                // Each size is written first and then recorded. createSizedImage computes the
                // entry's checksum from the temp copy f passed to it.
                resizeImage(f, brandingImageRelativePath, new Point(64, 64));
                success = success & createSizedImage(brandingImageRelativePath, f, ImageSize.SIZE_64x64);
                resizeImage(f, brandingImageRelativePath32, new Point(32, 32));
                success = success & createSizedImage(brandingImageRelativePath32, f, ImageSize.SIZE_32x32);
            } catch (Exception e) {
                return false;
            }

        } finally {
            if (f != null && f.exists())
                f.delete();
        }

        return success;
    }

    /**
     * Only size.x is passed to ImageServices.resizeImage; both callers use square sizes. The
     * result is always written as PNG. If opening or writing the stream fails, the method logs,
     * shows an error dialog and rethrows. The finally closes the stream, and a failure while
     * closing also propagates.
     */
    private void resizeImage(File f, String relativePath, Point size)
            throws IOException {
        BufferedImage resized = ImageServices.resizeImage(f, size.x);

        // The content provider must implement IVersionedContentProvider. Any other type throws
        // ClassCastException, which saveImage's catch turns into false.
        IVersionedContentProvider contentProvider = (IVersionedContentProvider) getModelObject()
                .getContentProvider();

        OutputStream resizedImageStream = null;
        try {
            resizedImageStream = contentProvider.getOutputStream(relativePath);
            ImageIO.write(resized, "PNG", resizedImageStream); //$NON-NLS-1$
        } catch (IOException e) {
            DeliveryLog.io().log(Level.WARNING,
                    "Unable to save the branding image on the local storage", //$NON-NLS-1$
                    e);
            TransMessageDialog.openError(
                    new TransDialogBrandingProvider(getDashboard()
                            .getBranding(), getDashboard()), target.getShell(),
                    getDashboard().getConfiguration().get(
                           PackageDetailsKeys.IMAGERY_CANT_SAVE_FILE_TITLE),
                    getDashboard().getConfiguration().get(
                            PackageDetailsKeys.IMAGERY_CANT_SAVE_FILE_ERROR));
            throw e;
        } finally {
            if (resizedImageStream != null)
                resizedImageStream.close();
        }
    }
	
	/**
	 * There is at most one SizedImage per size. An existing entry of that size is replaced by a
	 * new entry, which gets a checksum from the temp file.
	 */
	private boolean createSizedImage(String relativePath, File tmpFile,
            ImageSize size) {
        SizedImage image = null;

        MarketplaceBranding branding = getModelObject().getBranding();

        // If the branding has images already, drop any image of this size so the new one
        // replaces it.
        if (branding.getImages() != null) {
            // Breaking right after the remove stops the loop before its iterator is used again on
            // the changed collection. At most one entry of the given size is removed.
            for (SizedImage tmpImage : branding.getImages()) {
                if (tmpImage.getSize() == size) {
                    branding.getImages().remove(tmpImage);
                    break;
                }
            }
        } else {
            // A new TreeSet keeps entries sorted. ApplyRemoveImage later takes first() from this
            // set.
            branding.setImages(new TreeSet<SizedImage>());
        }

        image = new SizedImage();
        image.setPath(relativePath);
        image.setSize(size);

        // If the checksum fails, the branding ends up with no entry of this size, because the old
        // one was already removed above.
        try {
            image.calculateChecksumIfNeeded(tmpFile);
        } catch (IOException e) {
            DeliveryLog.admin().log(
                    Level.WARNING,
                    "Couldn't calculate the Branding Image Checksum", e); //$NON-NLS-1$
            TransMessageDialog
                    .openWarning(
                            new TransDialogBrandingProvider(getDashboard()
                                    .getBranding(), getDashboard()), target
                                    .getShell(), getDashboard()
                                    .getConfiguration()
                                    .get(PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_TITLE),
                            getDashboard()
                                    .getConfiguration()
                                    .get(PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_ERROR));
            return false;
        }

        branding.getImages().add(image);

        return true;
    }

    public boolean isValidImageFile(String path) {
        // Worked cases: "logo" has no dot, so pos is -1 and the result is false. "a.tar.Jpg" gives
        // ".Jpg", which matches ".jpg".
        int pos = path.lastIndexOf('.');

        if (pos == -1 || pos == path.length()) {
            // Case when there is no extension, we will guess that we can't
            // handle it.
            return false;
        }

        String tmp = path.substring(pos);

        for (String extension : extensions) {
            if (tmp.equalsIgnoreCase(extension))
                return true;
        }

        return false;
    }

    public void updateUI() {
        // Reloads the 64x64 branding image into the canvas and redraws the group. It expects a
        // marketplace to be set.
        Marketplace marketplace = getModelObject();

        Image icon = Activator.getImage(ImageSize.SIZE_64x64, marketplace
                .getBranding());
        target.setImage(icon);
        group.redraw();
    }
    
    /**
     * @return true if no errors in the name field
     */
    private boolean validateName() {
        // Clears all three name keys before adding at most one, so only the current error stays
        // pending. Error keys are compared by identity with the MarketplaceKeys constants. For an
        // illegal name, PendingErrors keeps the marketplace message, but the group shows
        // BRANDING_TITLE_ILLEGAL_ERROR_TEXT. A key outside the three cases records nothing, yet
        // still shows its message and returns false.
        PendingErrors pendingErrors = getModelObject().getDecorator(PendingErrors.class, getModelObject());
        TextKey error = validator.validate(nameText.getText(), getModelObject());
        removeTitleErrors(pendingErrors);
        if(error != null) {
            if(error == MarketplaceKeys.MARKETPLACE_NAME_ILLEGAL_ERROR) {
                pendingErrors.addError(BRANDING_TITLE_ILLEGAL, getDashboard().getConfiguration().get(error), nameText.getText());
                error = PackageDetailsKeys.BRANDING_TITLE_ILLEGAL_ERROR_TEXT;
            } else if(error == MarketplaceKeys.MARKETPLACE_NAME_MISSING_ERROR) {
                pendingErrors.addError(BRANDING_TITLE_REQUIRED, getDashboard().getConfiguration().get(error), nameText.getText());
            } else if(error == MarketplaceKeys.MARKETPLACE_NAME_IN_USE_ERROR) {
                pendingErrors.addError(BRANDING_TITLE_IN_USE, getDashboard().getConfiguration().get(error), nameText.getText());
            }
            group.setErrorMessage(getDashboard().getConfiguration().get(error));
            return false;
        } else {
            group.hideErrorMessage();
            return true;
        }
    }
    
    public void removeTitleErrors(PendingErrors pendingErrors) {
        // Removes all three keys, so a corrected name leaves no stale entries for checkErrors to
        // restore.
        pendingErrors.removeError(BRANDING_TITLE_ILLEGAL);
        pendingErrors.removeError(BRANDING_TITLE_REQUIRED);
        pendingErrors.removeError(BRANDING_TITLE_IN_USE);
    }
    
	/**
	 * Connects drag-and-drop to this section. processImageInput saves the stream and returns the
	 * branding as changed, or null when the save failed. The getters supply the configured warning
	 * texts the base class shows for bad input.
	 */
	private class ApplyImageChangeOnDrop extends AbstractApplyModelChangesOnDrop<Marketplace> {

		protected ApplyImageChangeOnDrop(IAdminDashboard dashboard,
                DropTargetCanvas canvas) {
            super(dashboard, canvas);
        }

        @Override
		public ModelObject[] processImageInput(InputStream is,
		        Marketplace marketplace) {
            // The canvas is refreshed only after both sizes were saved successfully.
            if (saveImage(is)) {
                updateUI();
                return new ModelObject[] { marketplace.getBranding() };
            }
            return null;
        }

        @Override
        public boolean isValidImage(String path) {
            return isValidImageFile(path);
        }

        @Override
        public String getOpenFileWarningTitle() {
            return getDashboard().getConfiguration().get(PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_TITLE);
        }

        @Override
        public String getOpenFileWarningMessage() {
            return getDashboard().getConfiguration().get(PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_ERROR);
        }
        
        @Override
        public String getOpenFileWarningNotSupportedMessage() {
            return getDashboard().getConfiguration().get(PackageDetailsKeys.IMAGERY_NOT_SUPPORTED_FILE_ERROR);
        }
        
        @Override
        public String getOpenFileWarningWebFileMessage() {
            return getDashboard().getConfiguration().get(PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_WEB_ERROR);
        }
        
        @Override
        public String getOpenFileWarningNotSupportedTitle() {
            return getDashboard().getConfiguration().get(PackageDetailsKeys.IMAGERY_NOT_SUPPORTED_FILE_TITLE);
        }

	}

	/**
	 * An empty description is stored as null, and modelChanged's ensureNotNull shows it as empty
	 * text again. The branding is always reported as changed.
	 */
	private final class ApplyDescriptionChange implements IApplyModelChanges<Marketplace> {
		@Override
		public ModelObject[] apply(Marketplace model) {
			String text = descriptionText.getText();
			if (text.length() == 0) {
				model.getBranding().setDescription(null);
			} else {
				model.getBranding().setDescription(text);
			}
			return new ModelObject[] { model.getBranding() };
		}
	}

	/**
	 * For an invalid name it returns null, so the model keeps its previous name. The text field
	 * and PendingErrors hold the rejected text.
	 */
	private final class ApplyNameChange implements IApplyModelChanges<Marketplace> {
		@Override
		public ModelObject[] apply(Marketplace model) {
			if (validateName()) {
				model.getBranding().setName(nameText.getText());
				return new ModelObject[] { model.getBranding() };
			} else {
				return null;
			}
		}
	}

	private class AddImageApplying implements IApplyModelChanges<Marketplace> {

		@Override
		public ModelObject[] apply(Marketplace model) {
			// A null selection means no file was chosen, and nothing is applied.
			File f = browse.getfileSelected() == null ? null : new File(browse.getfileSelected());

			if (f == null)
				return null;

			// Lets create the file input stream
			// and add it to the list of available images to add to the
			// delivery package.
			DataInputStream is = null;
			// If the file cannot be opened, the method warns and returns null before saveImage
			// runs.
			try {
				is = new DataInputStream(new FileInputStream(f));
			} catch (FileNotFoundException e) {
				DeliveryLog.io().log(Level.WARNING,
						"Unable to read the specified file", e);
				TransMessageDialog
						.openWarning(
								new TransDialogBrandingProvider(getDashboard()
										.getBranding(), getDashboard()),
								target.getShell(),
								getDashboard()
										.getConfiguration()
										.get(PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_TITLE),
								getDashboard()
										.getConfiguration()
										.get(PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_ERROR));
				return null;
			}

			// Lets save the images into the file system.
			try {
				if (saveImage(is)) {
					updateUI();
				} else {
					return null;
				}
			} finally {
				// is is never null here, because a failed open already returned. The stream is
				// closed whether or not the save succeeded.
				try {
					is.close();
				} catch (IOException e) {
					// Ignored
				}
			}

			return new ModelObject[] { model.getBranding() };
		}

	}

	/**
	 * Deletes the local file of the first SizedImage in sort order under the model root, then
	 * clears the branding image through removeBrandingImage. first() throws NoSuchElementException
	 * on an empty set, so this relies on RemoveImageAction being enabled only when images exist.
	 */
	private class ApplyRemoveImage implements IApplyModelChanges<Marketplace> {

		@Override
		public ModelObject[] apply(Marketplace model) {
			DataService dataService;

			dataService = DataService.getInstance();

			SizedImage sImage = model.getBranding().getImages().first();
			dataService.removeLocalFile(model.getRoot(), new Path(sImage
					.getPath()));

			model.getBranding().removeBrandingImage();
			// Clears the canvas, then lets updateUI load whatever image the branding resolves to
			// now.
			target.setImage(null);
			updateUI();

			return new ModelObject[] { model.getBranding() };
		}

	}

	/**
	 * A group action that asks for confirmation and, only on confirm, applies ApplyRemoveImage
	 * through the section's applyChanges.
	 */
	private class RemoveImageAction implements ITransAction {

		public Image getImage() {
			return Activator.getImage(ImageSize.SIZE_16x16,
					getDashboard().getConfiguration().get(
							AdminConsoleKeys.COMMON_REMOVE_16));
		}

		@Override
		public String getText() {
			return getDashboard().getConfiguration().get(
					PackageDetailsKeys.IMAGERY_REMOVE_IMAGE_ACTION_TEXT);
		}

		@Override
		public void run(int x, int y) {
			boolean doDelete = TransMessageDialog
					.openConfirm(
							new TransDialogBrandingProvider(getDashboard()
									.getBranding(), getDashboard()),
							target.getShell(),
							getDashboard()
									.getConfiguration()
									.get(PackageDetailsKeys.IMAGERY_REMOVE_IMAGE_CONFIRM_TITLE),
							getDashboard()
									.getConfiguration()
									.get(PackageDetailsKeys.IMAGERY_REMOVE_IMAGE_CONFIRM_MESSAGE));

			if (doDelete) {
				applyChanges(new ApplyRemoveImage());
			}

		}

		@Override
		public boolean isEnabled() {
			// Disabled when the branding has no image set or an empty one. This also keeps
			// ApplyRemoveImage from calling first() on an empty set.
			if (getModelObject().getBranding().getImages() == null
					|| getModelObject().getBranding().getImages().isEmpty())
				return false;

			return true;
		}

	}

}
