/*
 * Builds and runs the admin console section where a delivery package's branding icon and portal
 * landing page banner are viewed, replaced or removed. Images arrive by drag and drop onto a
 * canvas, through a browse action, or are cleared by a remove action. Each of these ends in an
 * IApplyModelChanges object whose apply method saves or deletes files through the package's
 * content provider, updates the branding model and returns the changed model objects. Icons must
 * be square, from 64 to 256 pixels, and are written as PNGs in several sizes, with the old files
 * held in memory for rollback. Banners must be exactly 70 pixels high and at most 400 wide, and
 * are stored as one PNG. updateUI reads the model back into both canvases, using the principal
 * package's images for a secondary package, and runs after each successful change and from
 * modelChanged.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.common.widgets.ui.ImageServices;
import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHeaderWithActions;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.SizedImage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePortalBranding;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.AbstractApplyModelChangesOnDrop;
import com.privavik.pulse.tools.delivery.admin.pages.BrowseImageAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.StreamServices;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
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
 * Section bound to a DeliveryPackage through ConsoleVersionedModelObjectSection; getModelObject()
 * supplies the package that every save, remove and refresh works on, and it is dereferenced
 * without null checks, so it must be set before any of them run.
 */
@SuppressWarnings("restriction")
public class PackageImagerySection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> {

	/**
	 * Kept as fields because the browse apply classes read getfileSelected() from them after the
	 * user has picked a file.
	 */
	private BrowseImageAction<DeliveryPackage> browseIconAction;
	private BrowseImageAction<DeliveryPackage> browseBannerAction;

	private TransGroup group;
	private TransHeaderWithActions iconHeader;
	private TransHeaderWithActions bannerHeader;
	/**
	 * Canvases that display the current images and also act as drop targets; iconTargetCanvas
	 * additionally supplies the shell for every dialog in this class, banner dialogs included.
	 */
	private DropTargetCanvas iconTargetCanvas;
	private DropTargetCanvas bannerTargetCanvas;
	/**
	 * {0} is replaced by the icon width as text, so an ImageSize whose getX() is 64 is stored at
	 * images/branding64.png; each size has one fixed file that a new icon overwrites.
	 */
	private final String brandingIconRelativePathPattern = "images/branding{0}.png";
	/**
	 * Fixed path, so a newly saved banner overwrites the previous file instead of adding another
	 * one.
	 */
	private final String brandingBannerRelativePath = "images/banner.png";	
	/**
	 * Compared case-insensitively by isValidImageFile against the file name's text from its last
	 * period onward.
	 */
	private final String[] extensions = new String[] { ".jpeg", ".jpg", ".png",
			".gif", ".bmp", ".gif" };

	public PackageImagerySection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	/**
	 * Lays out a two-column group: each header spans both columns, the icon canvas sits left of
	 * its info label, and the banner canvas and its note span both columns below. The group is
	 * returned as the section's control; the canvases stay empty until updateUI fills them.
	 */
	@Override
	protected Control doCreateControls(Composite parent) {

		group = new TransGroup("imagerygroup", getDashboard().getBranding(),
				parent);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		group.setLayout(GridLayoutUtil.toGroupLayout(new GridLayout(2, false)));
		group.setText(getDashboard().getConfiguration().get(
				PackageDetailsKeys.IMAGERY_GROUP_TITLE));

		iconHeader = new TransHeaderWithActions("iconheader",
				getDashboard().getBranding(), group, true);
		iconHeader.setBackgroundContributor(group);
		iconHeader.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false, 2, 1));
		iconHeader.setText("Package icon:");

		// 64 by 64 matches the ImageSize.SIZE_64x64 icon that updateUI loads into this canvas.
		iconTargetCanvas = new DropTargetCanvas("icontargetcanvas",
				getDashboard().getBranding(), group, new Point(64, 64));
		iconTargetCanvas.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false));
		iconTargetCanvas.setBackgroundContributor(group);

		// Accepts copy drops of URLs or files; the ApplyBrandingChangeOnDrop handler tagged ICON
		// turns the dropped image into model changes.
		DropTarget dropTarget = new DropTarget(iconTargetCanvas,
				DND.DROP_COPY | DND.DROP_DEFAULT);
		dropTarget.setTransfer(new Transfer[] { URLTransfer.getInstance(),
				FileTransfer.getInstance() });
		addApplyingDropListener(
				dropTarget,
				new ApplyBrandingChangeOnDrop(getDashboard(), iconTargetCanvas,
						ImageKind.ICON));

		TransLabel iconInfoLabel = new TransLabel(getDashboard().getBranding(),
				group);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 300;
		iconInfoLabel.setText(getDashboard().getConfiguration().get(
				PackageDetailsKeys.IMAGERY_INFO));
		iconInfoLabel.setLayoutData(data);
		iconInfoLabel.setBackgroundContributor(group);

		// The browse action gets this section and ApplyIconBrowse, which later reads the chosen
		// file back from browseIconAction.
		browseIconAction = new BrowseImageAction<DeliveryPackage>(
				iconTargetCanvas, getDashboard(), new ApplyIconBrowse(), this);
		iconHeader.addAction(browseIconAction);
		RemoveImageAction action = new RemoveImageAction(ImageKind.ICON);
		iconHeader.addAction(action);

		bannerHeader = new TransHeaderWithActions("bannerheader",
				getDashboard().getBranding(), group, true);
		bannerHeader.setBackgroundContributor(group);
		bannerHeader.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false, 2, 1));
		bannerHeader.setText("Portal landing page image:");

		// 300 by 53 is about three quarters of the largest allowed 400 by 70 banner, the same 0.75
		// factor updateBanner uses when drawing it.
		bannerTargetCanvas = new DropTargetCanvas("bannertargetcanvas",
				getDashboard().getBranding(), group, new Point(300, 53));
		bannerTargetCanvas.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				false, false, 2, 1));
		bannerTargetCanvas.setBackgroundContributor(group);

		// Same transfer setup as the icon, but this handler is tagged BANNER, so dropped images go
		// through saveBannerImage.
		DropTarget bannerDropTarget = new DropTarget(bannerTargetCanvas,
				DND.DROP_COPY | DND.DROP_DEFAULT);
		bannerDropTarget.setTransfer(new Transfer[] {
				URLTransfer.getInstance(), FileTransfer.getInstance() });
		addApplyingDropListener(bannerDropTarget,
				new ApplyBrandingChangeOnDrop(getDashboard(),
						bannerTargetCanvas, ImageKind.BANNER));

		browseBannerAction = new BrowseImageAction<DeliveryPackage>(
				bannerTargetCanvas, getDashboard(), new ApplyBannerBrowse(),
				this);
		bannerHeader.addAction(browseBannerAction);
		RemoveImageAction removeBanner = new RemoveImageAction(ImageKind.BANNER);
		bannerHeader.addAction(removeBanner);

		TransLabel bannerNoteLabel = new TransLabel(getDashboard()
				.getBranding(), group);
		bannerNoteLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false, 2, 1));
		bannerNoteLabel.setBackgroundContributor(group);
		bannerNoteLabel
				.setText("Choose an image to appear on the portal when users browse to this package. "
						+ "The image size must be exactly 70 pixels in height and no more than 400 pixels wide.");

		group.addAction(new DeliveryHelpAction(getDashboard(),
				AdminHelpLink.package_configuration_imagery));

		return group;
	}

	/**
	 * Refreshes only when at least one updated object is a DeliveryPackageBranding; break stops
	 * after the first match, so several branding objects still cause a single refresh.
	 */
	@Override
	protected void modelUpdated(ModelObject... mos) {
		for (ModelObject modelObject : mos) {
			if (modelObject instanceof DeliveryPackageBranding) {
				modelChanged();
				break;
			}
		}
	}

	@Override
	protected void modelChanged() {
		updateUI();
	}

	/**
	 * Public so the apply classes and drop handler can refresh after saving. Enablement comes from
	 * the package's BRANDING delegation setting and is applied to the group's actions and children
	 * before the images are reloaded.
	 */
	public void updateUI() {
		DeliveryPackage pkg = getModelObject();
		setSectionEnablement(DelegationAccessControlUtil.isPackageSectionAllowed(pkg,
				DelegationAccessControlUtil.PackageDelegationSettings.BRANDING));
		
		Image image = Activator.getImage(ImageSize.SIZE_64x64,
				pkg.getBranding());
		// A missing icon is looked up on the principal package only for a secondary package; the
		// principal is searched among ACTIVE versions, and if none is found the canvas is given
		// null.
		if (image == null) {
			// No image was found for this package. Check if this is a
			// secondary package and attempt to retrieve the image from the
			// principal package
			if (pkg.isSecondaryPackage()) {
				DeliveryPackage mainPkg = AdminConsoleRoot
						.getRoot().getPackageByID(
								pkg.getPrincipalPackageId().getId(),
								AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
				if(mainPkg != null) {
					image = Activator.getImage(ImageSize.SIZE_64x64,
							mainPkg.getBranding());
				}
			}
		}
		iconTargetCanvas.setImage(image);
		
		// The banner is refreshed after the icon, then headers and group are redrawn so they
		// repaint with the new images and enablement.
		updateBanner();
		iconHeader.redraw();		
		bannerHeader.redraw();
		group.redraw();
	}

	private void setSectionEnablement(boolean enablement) {
		group.setActionsEnabled(enablement);
		group.setChildrenEnabled(enablement);
		// layout(true, true) recomputes sizes for the group and all its descendants after children
		// were enabled or disabled.
		group.layout(true, true);
	}

	private void updateBanner() {
		// Returns early when the banner canvas has not been created, since it is only assigned in
		// doCreateControls.
		if (bannerTargetCanvas == null) {
			return;
		}

		DeliveryPackage pkg = getModelObject();
		// For a secondary package without its own banner, the principal package's banner is shown;
		// if the principal cannot be found, pkg stays as it is and the check below gives the
		// canvas null.
		if ((pkg.getPortalBranding() == null || pkg.getPortalBranding()
				.getPortalImage() == null) && pkg.isSecondaryPackage()) {
			DeliveryPackage mainPkg = AdminConsoleRoot
					.getRoot()
					.getPackageByID(
							pkg.getPrincipalPackageId().getId(),
							AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
			if (mainPkg != null) {
				pkg = mainPkg;
			}
		}

		if (pkg.getPortalBranding() == null
				|| pkg.getPortalBranding().getPortalImage() == null) {
			bannerTargetCanvas.setImage(null);
			return;
		}

		try {
			// Two separate streams are opened: one is copied into a byte array for drawing, the
			// other is read only to measure the image bounds.
			InputStream is = pkg.getPortalBranding().getImageStream();
			InputStream is2 = pkg.getPortalBranding().getImageStream();
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					StreamServices.copy(is, baos);
					byte bytes[] = baos.toByteArray();

					Point bounds = ImageServices.getImageBoundsNoCaching(is2);

					// Drawn at 75 percent of its real size; a 400 by 70 banner becomes 300 by 52
					// because the int casts truncate 52.5.
					Image image = ImageServices.createScaled(bytes,
							(int) (bounds.x * .75), (int) (bounds.y * .75),
							false);

					bannerTargetCanvas.setImage(image);
				} finally {
					baos.close();
				}
			} finally {
				is.close();
				is2.close();
			}
		} catch (Exception e) {
			// Any failure while reading or scaling is only logged; the canvas keeps whatever image
			// it had before.
			DeliveryLog.io().log(Level.WARNING,
					"Can not get logo for delivery group", e);
		}

	}

	/**
	 * Apply step for the banner browse action. It returns the package itself rather than its
	 * branding, because saveBannerImage records the banner through setPortalBranding on the
	 * package.
	 */
	private class ApplyBannerBrowse implements
			IApplyModelChanges<DeliveryPackage> {

		public ModelObject[] apply(DeliveryPackage mainObject) {
			// Verify that a valid file was selected. There's nothing to do
			// if an invalid file was selected.
			if (browseBannerAction.getfileSelected() == null) {
				return null;
			}

			// A file that cannot be opened shows a warning and returns null without touching the
			// model.
			DataInputStream dataInput = null;
			try {
				dataInput = new DataInputStream(new FileInputStream(
						browseBannerAction.getfileSelected()));
			} catch (FileNotFoundException e) {
				DeliveryLog.io().log(Level.WARNING,
						"Unable to read the specified file", e);
				TransMessageDialog
						.openWarning(
								new TransDialogBrandingProvider(
										getDashboard().getBranding(),
										getDashboard()),
								iconTargetCanvas.getShell(),
								getDashboard()
										.getConfiguration()
										.get(
												PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_TITLE),
								getDashboard()
										.getConfiguration()
										.get(
												PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_ERROR));
				return null;
			}
			try {
				// Returns null on any save failure; saveBannerImage has already shown its own
				// dialog by then.
				if (!saveBannerImage(dataInput)) {
					return null;
				}

				updateUI();
				return new ModelObject[] { mainObject };
			} finally {
				if (dataInput != null) {
					try {
						// Closed on success and on failure alike; an error while closing is
						// ignored.
						dataInput.close();
					} catch (IOException e) {
					}
				}
			}
		}

	}

	/**
	 * Icon counterpart of ApplyBannerBrowse: same file checks, but saveBrandingIcon does the work
	 * and the returned object is the package's branding, where the sized images are kept.
	 */
	private class ApplyIconBrowse implements IApplyModelChanges<DeliveryPackage> {

		public ModelObject[] apply(DeliveryPackage mainObject) {
			// Verify that a valid file was selected. There's nothing to do
			// if an invalid file was selected.
			if (browseIconAction.getfileSelected() == null) {
				return null;
			}

			DataInputStream dataInput = null;
			try {
				dataInput = new DataInputStream(new FileInputStream(
						browseIconAction.getfileSelected()));
			} catch (FileNotFoundException e) {
				DeliveryLog.io().log(Level.WARNING,
						"Unable to read the specified file", e);
				TransMessageDialog
						.openWarning(
								new TransDialogBrandingProvider(
										getDashboard().getBranding(),
										getDashboard()),
								iconTargetCanvas.getShell(),
								getDashboard()
										.getConfiguration()
										.get(
												PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_TITLE),
								getDashboard()
										.getConfiguration()
										.get(
												PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_ERROR));
				return null;
			}

			try {
				if (!saveBrandingIcon(dataInput)) {
					return null;
				}
				updateUI();
				return new ModelObject[] { mainObject.getBranding() };
			} finally {
				if (dataInput != null) {
					try {
						dataInput.close();
					} catch (IOException e) {
					}
				}
			}
		}

	}

	/**
	 * Removes either the whole icon set or the banner once RemoveImageAction is confirmed: files
	 * are deleted from local storage first, then the model references are cleared and the UI
	 * refreshed.
	 */
	private class ApplyRemoveImage implements IApplyModelChanges<DeliveryPackage> {

		private final ImageKind kind ;
		public ApplyRemoveImage(ImageKind kind) {
			this.kind = kind ;
		}
		@Override
		public ModelObject[] apply(DeliveryPackage mainObject) {
			if (kind == ImageKind.ICON) {
				DeliveryPackageBranding branding = getModelObject()
						.getBranding();

				// Each sized icon's file is removed through DataService relative to the package
				// root; with no images no file is touched, but removeBrandingImages still runs.
				if ((branding.getImages() != null)
						&& (!branding.getImages().isEmpty())) {
					SortedSet<SizedImage> images = branding.getImages();
					for (SizedImage sized : images) {
						DataService.getInstance().removeLocalFile(
								mainObject.getRoot(), new Path(sized.getPath()));
					}
				}
				getModelObject().getBranding().removeBrandingImages();
				updateUI();
				return new ModelObject[] { mainObject.getBranding() };
			}
			else {
				// Reads getPortalBranding().getPortalImage() without a null check, so it relies on
				// the condition RemoveImageAction.isEnabled tests: a portal branding with an image
				// path set.
				DataService.getInstance().removeLocalFile(
						mainObject.getRoot(),
						new Path(mainObject.getPortalBranding()
								.getPortalImage()));
				getModelObject().getPortalBranding().removeImage();
				updateUI();
				return new ModelObject[] { mainObject };

			}
		}

	}

	/**
	 * Drop handler for one canvas, fixed to icon or banner by kind. Its overrides give the
	 * superclass the file name check and the warning titles and messages taken from the
	 * configuration.
	 */
	private class ApplyBrandingChangeOnDrop extends
			AbstractApplyModelChangesOnDrop<DeliveryPackage> {

		private final ImageKind kind ;
		protected ApplyBrandingChangeOnDrop(IAdminDashboard dashboard,
				DropTargetCanvas targetCanvas, ImageKind kind) {
			super(dashboard, targetCanvas);
			this.kind = kind ;
		}

		/**
		 * Saves the stream as icon or banner depending on kind when canApply allows it, refreshes
		 * the UI and returns the changed object; returns null when editing is refused or the save
		 * fails.
		 */
		@Override
		public ModelObject[] processImageInput(InputStream inputStream,
				final DeliveryPackage mainObject) {

			if (canApply(mainObject)) {
				if (kind == ImageKind.ICON ) {
					if (saveBrandingIcon(inputStream)) {
						updateUI();
						return new ModelObject[] { mainObject.getBranding() };
					}
				}
				else {
					if (saveBannerImage(inputStream)) {
						updateUI();
						return new ModelObject[] { mainObject };
					}
				}
			}
			return null;
		}

		@Override
		public boolean isValidImage(String fileName) {
			return isValidImageFile(fileName);
		}

		@Override
		public String getOpenFileWarningTitle() {
			return getDashboard().getConfiguration().get(
					PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_TITLE);
		}

		@Override
		public String getOpenFileWarningMessage() {
			return getDashboard().getConfiguration().get(
					PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_ERROR);
		}

		@Override
		public String getOpenFileWarningNotSupportedMessage() {
			return getDashboard().getConfiguration().get(
					PackageDetailsKeys.IMAGERY_NOT_SUPPORTED_FILE_ERROR);
		}

		@Override
		public String getOpenFileWarningWebFileMessage() {
			return getDashboard().getConfiguration().get(
					PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_WEB_ERROR);
		}

		@Override
		public String getOpenFileWarningNotSupportedTitle() {
			return getDashboard().getConfiguration().get(
					PackageDetailsKeys.IMAGERY_NOT_SUPPORTED_FILE_TITLE);
		}

		/**
		 * A system administrator may always change branding. Otherwise a principal package is
		 * refused, and a secondary package is refused unless its BRANDING delegation setting
		 * allows the section; any other package is allowed.
		 */
		public boolean canApply(DeliveryPackage mainObject) {
			if (AdminConsoleRoot.getRoot().isSystemAdmin()) {
				return true;
			}
			if (AdminConsoleRoot.getRoot().isPrincipalPackage(
					mainObject.getId())) {
				return false ;
			}
			else if (mainObject.isSecondaryPackage() 
					&& !DelegationAccessControlUtil
						.isPackageSectionAllowed(mainObject,
								DelegationAccessControlUtil.PackageDelegationSettings.BRANDING)) {
				return false;
			}
			return true ;
		}

	}

	/*
	 * Copies the banner image into the package content area after checking
	 * its size.
	 */
	private boolean saveBannerImage(InputStream data) {

		// Returns false after showing a dialog on each failure, and true only once the PNG is
		// stored and the model updated; the outer finally deletes the temp file on every path.
		File tempFile = null;
		FileOutputStream portalBannerTempFileFOS = null;
		try {

			try {

				// The stream is copied to a temp file first because the image is read twice, once
				// to check its bounds and once by ImageIO.read.
				tempFile = File.createTempFile("bannerImage", "back");
				portalBannerTempFileFOS = new FileOutputStream(tempFile);

				StreamServices.copy(data, portalBannerTempFileFOS);

			} catch (IOException ie) {

				DeliveryLog.io().log(Level.WARNING,
						"Unable to create the temp image file", ie);
				TransMessageDialog
						.openWarning(
								new TransDialogBrandingProvider(
										getDashboard().getBranding(),
										getDashboard()),
								iconTargetCanvas.getShell(),
								getDashboard()
										.getConfiguration()
										.get(
												PackageDetailsKeys.IMAGERY_CANT_SAVE_FILE_TITLE),
								getDashboard()
										.getConfiguration()
										.get(
												PackageDetailsKeys.IMAGERY_CANT_SAVE_FILE_ERROR));

				return false;

			} finally {

				if (portalBannerTempFileFOS != null) {
					try {
						portalBannerTempFileFOS.close();
					} catch (IOException e) {
					}
				}
			}

			// Casts the package's content provider to IVersionedContentProvider; this sits outside
			// the try blocks, so a ClassCastException would propagate to the caller.
			IVersionedContentProvider contentProvider = (IVersionedContentProvider) getModelObject()
					.getContentProvider();
			OutputStream portalBannerDest = null;

			FileInputStream portalBannerImageIS = null;
			try {
			
				portalBannerImageIS = new FileInputStream(tempFile);

				Point portalBannerImageBounds = ImageServices
						.getImageBoundsNoCaching(portalBannerImageIS);
				// Widths up to 400 and a height of exactly 70 pass: 400 by 70 and 120 by 70 are
				// accepted, 401 by 70 or 300 by 69 are rejected before anything is written.
				if (portalBannerImageBounds.x > 400
						|| portalBannerImageBounds.y != 70) {
					TransMessageDialog
							.openError(
									new TransDialogBrandingProvider(
											getDashboard().getBranding(),
											getDashboard()),
									iconTargetCanvas.getShell(),
									"Wrong Banner Size",
									"The banner image must be at most 400 pixels width, and exactly 70 pixels height.");
					return false;
				}

				portalBannerDest = contentProvider
						.getOutputStream(brandingBannerRelativePath);
				// Whatever the source format, the image is decoded and re-encoded as PNG into
				// images/banner.png, replacing any previous banner.
				ImageIO.write(ImageIO.read(tempFile), "png",
						portalBannerDest);

			} catch (Exception e) {

				// Any failure while measuring, opening the destination or encoding ends here; the
				// model is left unchanged.
				DeliveryLog.io().log(
						Level.WARNING,
						"Unable to save the portal banner on local storage area",
						e);

				TransMessageDialog
						.openError(
								new TransDialogBrandingProvider(
										getDashboard().getBranding(),
										getDashboard()),
								iconTargetCanvas.getShell(),
								"Error Saving Portal Banner",
								"Unable to save portal banner image on local storage area. Please try again.");
				return false;

			}
			finally {
				if (portalBannerDest != null) {
					try {
						portalBannerDest.close();
					} catch (IOException e) {
					}
				}

				if (portalBannerImageIS != null) {
					try {
						portalBannerImageIS.close();
					} catch (IOException e) {
					}
				}
			}

			// The checksum and model update use the stored PNG. This runs
			// only after the PNG was written to the content area.
			return savePortalBannerInModel(contentProvider
					.getFileFor(brandingBannerRelativePath));

		}

		finally {

			// Reached after every return above, including the early ones, so the temp file is
			// deleted on success and failure.
			if (tempFile != null && tempFile.exists()) {

				tempFile.delete();
			}

		}
	}

	/**
	 * Computes the signature of the stored PNG and points the package's portal branding at it. A
	 * checksum failure shows a warning and returns false before the model is touched; a missing
	 * portal branding object is created and attached through setPortalBranding.
	 */
	private boolean savePortalBannerInModel(File bannerFile) {
		InputStream portalBannerImageIS = null;
		String portalBannerNewChecksum = null;
		try {

			portalBannerNewChecksum = BinarySignatureService.calculateBinarySignature(bannerFile);

		} catch (IOException e) {
			DeliveryLog.admin().log(Level.WARNING,
					"Couldn't calculate the Banner Image Checksum", e);
			TransMessageDialog
					.openWarning(
							new TransDialogBrandingProvider(getDashboard()
									.getBranding(), getDashboard()),
							iconTargetCanvas.getShell(),
							"Error Calculating Cheksum",
							"Unable to calculate the checksum for the Portal Banner Image.");
			return false;
		}

		DeliveryPackagePortalBranding portalBanner = getModelObject()
				.getPortalBranding();
		if (portalBanner == null) {
			// allocate a new one, it is stored in the model below
			portalBanner = new DeliveryPackagePortalBranding();
			
		}
		portalBanner.setPortalImageChecksum(portalBannerNewChecksum);
		portalBanner.setPortalImage(brandingBannerRelativePath);
		getModelObject().setPortalBranding(portalBanner);

		return true;

	}

	
    
	/**
	 * Saves a new branding icon in every supported size: the stream goes to a temp file, the size
	 * is checked, the current icon files are backed up and deleted, then one PNG per size is
	 * written. If any write fails the backup is restored; true is returned only after the new
	 * SizedImage entries are added to the branding.
	 */
	private boolean saveBrandingIcon(InputStream inputStream) {

		DeliveryPackageBranding branding = getModelObject().getBranding();

		IVersionedContentProvider contentProvider = (IVersionedContentProvider) getModelObject()
				.getContentProvider();

		File tempFile = null;
		FileOutputStream tempFileFOS = null;
		// images collects one SizedImage per file written so far, so a rollback knows which new
		// files to delete; iconsBackup stays null until the size check has passed.
		List<SizedImage> images = new ArrayList<SizedImage>();
		HashMap<SizedImage, byte[]> iconsBackup = null;

		try {

			try {

				tempFile = File.createTempFile("brandingImage", "back");
				tempFileFOS = new FileOutputStream(tempFile);

				StreamServices.copy(inputStream, tempFileFOS);

			} catch (IOException ie) {

				DeliveryLog.io().log(Level.WARNING,
						"Unable to create the temp image file", ie);
				TransMessageDialog
						.openWarning(
								new TransDialogBrandingProvider(
										getDashboard().getBranding(),
										getDashboard()),
								iconTargetCanvas.getShell(),
								getDashboard()
										.getConfiguration()
										.get(
												PackageDetailsKeys.IMAGERY_CANT_SAVE_FILE_TITLE),
								getDashboard()
										.getConfiguration()
										.get(
												PackageDetailsKeys.IMAGERY_CANT_SAVE_FILE_ERROR));

				return false;
			} finally {
				if (tempFileFOS != null) {
					try {
						tempFileFOS.close();
					} catch (IOException e) {
					}
				}
			}

			// the dimensions should be the same, and between 64 and 256
			// pixels

			FileInputStream brandingIconImageIS = null;
			try {

				// Bounds are measured from the temp file copy because the caller's stream has
				// already been consumed.
				brandingIconImageIS = new FileInputStream(tempFile);

				Point brandingIconBounds = ImageServices
						.getImageBoundsNoCaching(brandingIconImageIS);
				// 128 by 128 and 256 by 256 pass; 100 by 120 fails as not square, 48 by 48 as too
				// small and 300 by 300 as too large.
				if (brandingIconBounds.x != brandingIconBounds.y
						|| brandingIconBounds.x < 64
						|| brandingIconBounds.x > 256) {
					TransMessageDialog
							.openError(
									new TransDialogBrandingProvider(
											getDashboard().getBranding(),
											getDashboard()),
									iconTargetCanvas.getShell(),
									"Wrong Icon Size",
									"The branding icon must have the same width and height and it should be between 64 and 256 pixels.");
					return false;
				}

				// iconsBackup processing , we need this for rollback scenarios
				iconsBackup = backupIconImages(branding, contentProvider);

				// Larger sizes depend on the source width: a 64 pixel icon yields four files (64,
				// 48, 32, 16), 100 pixels adds 128, and anything above 128, such as 200, also adds
				// 256.
				if (brandingIconBounds.x > 128) {
					copyBrandingIconToLocalStorage(tempFile,
							ImageSize.SIZE_256x256, images, contentProvider);
				}

				if (brandingIconBounds.x > 64) {
					copyBrandingIconToLocalStorage(tempFile,
							ImageSize.SIZE_128x128, images, contentProvider);
				}

				copyBrandingIconToLocalStorage(tempFile, ImageSize.SIZE_64x64,
						images, contentProvider);

				copyBrandingIconToLocalStorage(tempFile, ImageSize.SIZE_48x48,
						images, contentProvider);
				copyBrandingIconToLocalStorage(tempFile, ImageSize.SIZE_32x32,
						images, contentProvider);
				copyBrandingIconToLocalStorage(tempFile, ImageSize.SIZE_16x16,
						images, contentProvider);

			} catch (Exception e) {

				DeliveryLog.io().log(Level.WARNING,
						"Unable to save the branding icon on local storage area",
						e);

				TransMessageDialog
						.openError(
								new TransDialogBrandingProvider(
										getDashboard().getBranding(),
										getDashboard()),
								iconTargetCanvas.getShell(),
								getDashboard()
										.getConfiguration()
										.get(
												PackageDetailsKeys.IMAGERY_CANT_SAVE_FILE_TITLE),
								getDashboard()
										.getConfiguration()
										.get(
												PackageDetailsKeys.IMAGERY_CANT_SAVE_FILE_ERROR));

				// Undoes the partial save: the newly written files listed in images are deleted
				// and the backed-up bytes are written back to their paths.
				restoreIconsBackup(iconsBackup, images, contentProvider);

				return false;
			} finally {

				if (brandingIconImageIS != null) {
					try {
						brandingIconImageIS.close();
					} catch (IOException e) {
					}
				}

			}

			// Reached only when every size was written; adds the collected entries to the branding
			// model.
			saveBrandingIconInModel(images, contentProvider);

			return true;

		} finally {
			if (tempFile != null && tempFile.exists()) {

				tempFile.delete();
			}
		}
	}

	/**
	 * Holds the current icon files in memory for rollback: each existing file is read into the map
	 * and then deleted, and the branding's image set is set to null. Missing or unreadable files
	 * are logged, left out of the map and not deleted. Returns null when the branding had no
	 * images, in which case nothing is deleted or cleared.
	 */
	protected HashMap<SizedImage, byte[]> backupIconImages(
			DeliveryPackageBranding branding,
			IVersionedContentProvider contentProvider) {
		HashMap<SizedImage, byte[]> iconsBackup = null;

		if ((branding.getImages() != null) && (!branding.getImages().isEmpty())) {

			iconsBackup = new HashMap<SizedImage, byte[]>();
			SortedSet<SizedImage> images = branding.getImages();

			for (SizedImage sized : images) {

				File currentImageFile = contentProvider.getFileFor(sized
						.getPath());
				if (!currentImageFile.isFile()) {
					DeliveryLog
							.io()
							.log(Level.WARNING,
									"Unable to backup " + sized.getPath()
											+ " file doesn't exist");
					continue;
				}
				try {
					iconsBackup.put(sized,
							StreamServices.readFile(currentImageFile));
					currentImageFile.delete();
				} catch (IOException e) {
					DeliveryLog.io()
							.log(Level.WARNING,
									"Unable to backup " + sized.getPath(), e);
				}

			}
			branding.setImages(null);
		}
		return iconsBackup;
	}

	/**
	 * Rolls back a failed icon save. Every file in images, the ones just written, is deleted if
	 * present; then each backed-up entry is written back to its own path. The branding's images
	 * become the set of entries restored successfully, or null when there was no backup.
	 */
	private void restoreIconsBackup(HashMap<SizedImage, byte[]> iconsBackup,
			List<SizedImage> images, IVersionedContentProvider contentProvider) {

		for (SizedImage currentImage : images) {
			File currentImageFile = contentProvider.getFileFor(currentImage.getPath());
			if (currentImageFile.isFile()) {
				currentImageFile.delete();

			}
		}
		if ((iconsBackup != null) && (!iconsBackup.isEmpty())) {
			SortedSet<SizedImage> branding = new TreeSet<SizedImage>();
			for (SizedImage sized : iconsBackup.keySet()) {
				OutputStream iconFileOS = null;
				InputStream iconFileIS = null;

				try {
					iconFileOS = contentProvider.getOutputStream(sized.getPath());
					iconFileIS = new ByteArrayInputStream(iconsBackup.get(sized));

					StreamServices.copy(iconFileIS, iconFileOS);

					// Added only after its bytes were copied, so an entry that could not be
					// written back is dropped from the model.
					branding.add(sized);

				} catch (IOException e) {

					DeliveryLog.io().log(Level.WARNING,
							"Unable to restore branding icon", e);

				} finally {

					if (iconFileIS != null) {
						try {
							iconFileIS.close();
						} catch (IOException e) {
						}
					}

					if (iconFileOS != null) {
						try {
							iconFileOS.close();
						} catch (IOException e) {
						}
					}
				}
			}

			getModelObject().getBranding().setImages(branding);
		} else {
			getModelObject().getBranding().setImages(null);
		}

	}

	/**
	 * Writes one PNG of the given size and records it: the source is resized to imageSize.getX()
	 * pixels and written under the branding path pattern, then its checksum is taken and a
	 * SizedImage is appended to images. IOExceptions propagate so saveBrandingIcon can roll back.
	 */
	private void copyBrandingIconToLocalStorage(File checksumTempFile,
			ImageSize imageSize, List<SizedImage> images,
			IVersionedContentProvider contentProvider) throws IOException {

		BufferedImage bufferedImage = null;

		bufferedImage = ImageServices.resizeImage(checksumTempFile, imageSize
				.getX());
		String currentImageRelativePath = MessageFormat.format(
				brandingIconRelativePathPattern,
				new Integer(imageSize.getX()).toString());
		// Composing the relative path/name of the image file:

		OutputStream iconFileOS = null;

		try {

			iconFileOS = contentProvider.getOutputStream(currentImageRelativePath);
			ImageIO.write(bufferedImage, "PNG", iconFileOS);
		} finally {
			if (iconFileOS != null) {
				iconFileOS.close();
			}
		}

		// The checksum is computed from the file as stored, not from the in-memory image, so it
		// matches what the content area holds.
		File fileFor = contentProvider.getFileFor(currentImageRelativePath);

		String newImageCheckSum = BinarySignatureService.calculateBinarySignature(fileFor);
		SizedImage sizedAdd = new SizedImage(imageSize,
				currentImageRelativePath, newImageCheckSum);

		images.add(sizedAdd);

	}

	/**
	 * Adds the newly written entries to the branding's image set, creating the set when it is
	 * null; when old icons existed, backupIconImages has already set it to null, so the set then
	 * holds only the new entries.
	 */
	private void saveBrandingIconInModel(List<SizedImage> images,
			IVersionedContentProvider contentProvider) {
		DeliveryPackageBranding branding = getModelObject().getBranding();
		if (branding.getImages() == null) {
			branding.setImages(new TreeSet<SizedImage>());
		}

		for (SizedImage sizedImage : images) {
			branding.getImages().add(sizedImage);
		}

	}

	/*
	 * Checks the file name's extension against the supported image
	 * extensions.
	 */
	public boolean isValidImageFile(String filename) {

		String extension;
		// photo.JPG gives .JPG, which matches .jpg ignoring case; archive.tar.png gives .png;
		// README has no period and returns false; a trailing period leaves just ".", which matches
		// no extension.
		int indexPeriod = filename.lastIndexOf('.');

		if (indexPeriod != -1 && indexPeriod != filename.length()) {

			extension = filename.substring(indexPeriod);
		} else {

			return false;
		}

		for (String extensionString : extensions) {

			if (extension.equalsIgnoreCase(extensionString)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Header action that deletes the image of its kind after the user confirms.
	 */
	private class RemoveImageAction implements ITransAction {

		private final ImageKind kind ;
		
		public RemoveImageAction(ImageKind kind) {
			this.kind = kind ;
		}

		public Image getImage() {
			return Activator.getImage(ImageSize.SIZE_16x16,
					getDashboard().getConfiguration().get(
							AdminConsoleKeys.COMMON_REMOVE_16));
		}

		@Override
		public String getText() {
			return getDashboard()
					.getConfiguration()
					.get(
							PackageDetailsKeys.IMAGERY_REMOVE_IMAGE_ACTION_TEXT);
		}

		@Override
		public void run(int style, int hint) {
			// ApplyRemoveImage is passed to applyChanges only when the confirmation dialog returns
			// true; cancelling changes nothing.
			if (TransMessageDialog
					.openConfirm(
							new TransDialogBrandingProvider(getDashboard()
									.getBranding(), getDashboard()),
							iconTargetCanvas.getShell(),
							getDashboard()
									.getConfiguration()
									.get(
											PackageDetailsKeys.IMAGERY_REMOVE_IMAGE_CONFIRM_TITLE),
							getDashboard()
									.getConfiguration()
									.get(
											PackageDetailsKeys.IMAGERY_REMOVE_IMAGE_CONFIRM_MESSAGE))) {
				applyChanges(new ApplyRemoveImage(kind));
			}
		}
		/**
		 * Enabled only when there is something to remove: for ICON a non-empty branding image set,
		 * for BANNER a portal branding with a portal image path.
		 */
		@Override
		public boolean isEnabled() {
			if (kind == ImageKind.ICON) {
				if ((getModelObject().getBranding().getImages() != null)
						&& (!getModelObject().getBranding().getImages().isEmpty())) {
					return true;
				}
			}
			else {
				if ((getModelObject().getPortalBranding() != null)
						&& (getModelObject().getPortalBranding().getPortalImage() != null)) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Picks which of the two images an action, drop handler or removal targets; every branch tests
	 * for ICON and treats anything else as BANNER.
	 */
	private enum ImageKind {
		ICON,
		BANNER ;
	}

}
