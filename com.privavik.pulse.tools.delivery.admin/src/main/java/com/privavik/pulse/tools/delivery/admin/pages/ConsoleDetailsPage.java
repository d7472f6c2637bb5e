/*
 * Serves as the base for the console's details pages. createControl sets a two-column page layout,
 * then builds an optional title area, then the subclass's contents, in that order. The title area
 * appears only when getPageTitle returns non-null. It holds an optional image, the title, a
 * get-packs slot and an optional message, which becomes a hyperlink when a URL is supplied. The
 * update methods later rewrite these labels without rebuilding them, and the master node given to
 * the page is passed to every section registered with addSection.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.module.ui.result.BrowserServices;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.pages.introduction.IntroductionPageInfo;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.GetPacksService;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.IShowGetPacks;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class ConsoleDetailsPage extends TransComposite {

    protected static final ImageSize TITLE_IMAGE_SIZE = ImageSize.SIZE_64x64;
	protected final IAdminDashboard dashboard;
	private TransLabel imageLabel;
	private TransLabel titleLabel;
	private TransLabel messageLabel;
	protected AbstractMasterNode masterNode;
	/**
	 * A hash set, so sections have no order and a section equal to one already added is stored
	 * only once.
	 */
	protected Set<IDetailsSection> sections = new HashSet<IDetailsSection>();

	public ConsoleDetailsPage(String partId, Composite parent,
			IAdminDashboard dashboard) {
		super(partId, dashboard.getBranding(), parent);
		this.dashboard = dashboard;
	}

	/**
	 * Building the title area before the contents keeps it in the first grid row.
	 */
	public void createControl() {
		setPageLayout();
		createDetailsPageTitleArea();
		createContents();
	}

	protected void setPageLayout() {
		setLayout(GridLayoutUtil.toPageLayout(new GridLayout(2, false)));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	protected int getTitleColumnSpan() {
		return 2;
	}

	protected void createDetailsPageTitleArea() {
		// The default getPageTitle returns null, so a page that does not override it gets no title
		// area, image or message at all.
		if (getPageTitle() == null) {
			return;
		}
		TransComposite titleComposite = new TransComposite("titlecomp",
				branding, this);
        int numColumns = 2;
        // Only pages that implement IShowGetPacks get the extra column, and only when the current
        // user may install packs.
        if (this instanceof IShowGetPacks && !isInstallPackDisabled()) {
            // let's generate an additional column
            numColumns += 1;
        }
		GridLayout newLayout = GridLayoutUtil
				.toNoMarginLayout(new GridLayout(numColumns, false));
		newLayout.verticalSpacing = 0;
		titleComposite.setLayout(newLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false,
				getTitleColumnSpan(), 1);
		// TODO properly compute based on font size and image
		gridData.heightHint = 68;
		titleComposite.setLayoutData(gridData);
		// Creation order decides the grid cells. An image spans two rows, so the title and the
		// get-packs control fill the first row beside it and the message drops to the second row.
		createDetailsPageImage(titleComposite);
		createDetailsPageTitle(titleComposite);
        GetPacksService.getInstance().injectGetPacksButton(this, titleComposite, getDashboard());
		createDetailsPageMessage(titleComposite);
	}

	protected void createDetailsPageImage(TransComposite titleComposite) {
		Image image = getPageImage();
		if (image != null) {
			imageLabel = new TransLabel(branding, titleComposite);
			imageLabel.setImage(image);
			GridData imageData = new GridData(SWT.FILL, SWT.CENTER, false,
					false);
			// Spanning two rows keeps the image at the left of both the title row and the message
			// row.
			imageData.verticalSpan = 2;
			imageLabel.setLayoutData(imageData);
		}
	}

	private boolean isInstallPackDisabled() {
        // Non-admins never get the install option. For admins it is disabled only when a server
        // runtime exists and reports pack install as disabled, so a null runtime leaves it
        // enabled.
        if (!AdminConsoleRoot.getRoot().isSystemAdmin()) {
            return true;
        }
        ServerRuntime runtime = AdminConsoleRoot.getRoot().getServerRuntime();
        if (runtime != null && runtime.hasPackInstallDisabled()) {
            return true;
        }
        return false;
    }

    /**
     * Changes only a label created earlier: if no image was shown at creation time, nothing is
     * added here. The title and message update methods follow the same rule.
     */
    protected void updatePageImage() {
		Image image = getPageImage();
		if (image != null) {
			if (imageLabel != null) {
				imageLabel.setImage(image);
			}
		}
	}

	protected void createDetailsPageTitle(TransComposite titleComposite) {
		String title = getPageTitle();
		if (title != null) {
			titleLabel = new TransLabel(branding, titleComposite);
			getToolkit().growFont(titleLabel, 12);
			titleLabel.setText(title);
			GridData titleData;
			// Without an image, the title takes both columns of its row.
			if (imageLabel == null) {
				titleData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2,
						1);
			} else {
				// The GC measures the label's font after growFont has enlarged it; it must be
				// disposed because it holds a native resource.
				GC gc = new GC(titleLabel);
				int fontSize = gc.getFontMetrics().getHeight();
				titleData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
				// Centres the text against the image height: if getY() gives 64 and the font is 20
				// pixels tall, the indent is (64 - 20) / 2 = 22.
				titleData.verticalIndent = (TITLE_IMAGE_SIZE
						.getY() - fontSize) / 2;
				gc.dispose();
			}
			titleLabel.setLayoutData(titleData);
			titleLabel.setCropEnabled(true);
		}
	}

	protected void updatePageTitle() {
		String title = getPageTitle();
		if (title != null) {
			if (titleLabel != null) {
				titleLabel.setText(title);
			}
		}
	}

	protected void createDetailsPageMessage(TransComposite titleComposite) {
		String message = getPageMessage();
		if (message != null) {
			// With a URL the message is a hyperlink that opens the address in a browser when
			// selected; without one it is a plain label.
			final URL messageUrl = getPageMessageURL();
			if (messageUrl == null) {
				messageLabel = new TransLabel(branding, titleComposite);
			} else {
				messageLabel = new TransHyperlink("details.hyperlink", branding,
						titleComposite);
				((TransHyperlink) messageLabel)
						.addSelectionListener(new OpenUrlListener(messageUrl));
			}
			GridData messageData = new GridData(SWT.FILL, SWT.TOP, true,
					false);
			messageLabel.setLayoutData(messageData);
			messageLabel.setText(message);
		}
	}

	protected void updatePageMessage() {
		String message = getPageMessage();
		if (message != null) {
			if (messageLabel != null) {
				messageLabel.setText(message);
			}
		}
	}

	/**
	 * A section added after this call does not receive the current node until the node is set
	 * again.
	 */
	public void setMasterNode(AbstractMasterNode element) {
		masterNode = element;
		for (IDetailsSection section : sections) {
			section.setMasterNode(element);
		}
	}

	public AbstractMasterNode getMasterNode() {
		return masterNode;
	}

	protected void addSection(IDetailsSection section) {
		sections.add(section);
	}

	public abstract void createContents();

	/**
	 * Default hooks: returning null here leaves out the related widget, and the empty methods
	 * below do nothing unless a subclass overrides them.
	 */
	public Image getPageImage() {
		return null;
	}

	public String getPageTitle() {
		return null;
	}

	public String getPageMessage() {
		return null;
	}

	public URL getPageMessageURL() {
		return null;
	}

	public void showTop() {
	}

	public void aboutToShow() {
	}

	public IAdminDashboard getDashboard() {
		return dashboard;
	}

	protected PageToolkit getToolkit() {
		return dashboard.getToolkit();
	}

	protected IConfigurationContext getConfiguration() {
		return dashboard.getConfiguration();
	}

	protected IImagesContext getImages() {
		return dashboard.getImages();
	}

	protected ISelectionProvider getSelectionProvider() {
		return dashboard.getSelectionProvider();
	}

	public IntroductionPageInfo getIntroductionInfo() {
		return null;
	}

	public class OpenUrlListener extends SelectionAdapter {

		private URL url;

		public OpenUrlListener(URL url) {
			this.url = url;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// A failure to open the browser is only logged; the user sees no dialog.
			try {
				BrowserServices.openURL(url);
			} catch (IOException io) {
                DeliveryLog.admin().log(Level.WARNING,
                        "Unable to open browser to " + url, io);
			}
		}
	}

	public void selectAndReveal(Object element) {
	}
}
