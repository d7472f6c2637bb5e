/*
 * Specialises the software pack details page for JetBrains IDEs. It supplies JetBrains
 * package-details and pack-family pages as the stacked sub-pages, sets the automation root ID once
 * the stack is built, and loads the installer sequence definition from this plug-in's bundled
 * installer.xml. It also builds the introduction-page info. When that page closes, the nested
 * runnable reads the IntelliJ pack family from the admin console model and opens the get-packs
 * wizard only if the family has no pack other than "jetbrains".
 */
package com.privavik.pulse.tools.delivery.admin.jetbrains.softwarepack;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.introduction.IntroductionPageInfo;
import com.privavik.pulse.tools.delivery.admin.pages.introduction.IntroductionPagesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.GetPacksService;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackPage;

import java.net.URI;
import java.net.URL;
import java.util.SortedSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.osgi.framework.Bundle;

public class JetBrainsSoftwarePackDetailsPage extends
		SoftwarePackDetailsPage {

	public JetBrainsSoftwarePackDetailsPage(Composite parent,
			IAdminDashboard dashboard) {
		super(parent, dashboard);

	}

	protected PackageDetailsPage getPackageDetailsPage(Composite parent) {
		// Passes this page to the JetBrains package details page it creates, so that page is tied
		// to its owning details page.
		return new JetBrainsPackageDetailsPage(parent, dashboard, this);
	}

	protected SoftwarePackPage getSoftwarePackPage(Composite parent) {
		return new JetBrainsSoftwarePackFamilyPage(parent, dashboard, this);
	}

	@Override
	protected ConsoleDetailsPage createStackedPages(Composite parent) {
		ConsoleDetailsPage root = super.createStackedPages(parent);
		// Runs after the base class has built the stacked pages, so the ID is applied to a page
		// stack that already exists.
		setAutomationRootID("eclipse");
		return root;
	}

	protected URI getSequencesInstallerXML() {
		try {
			// A null bundle or a null entry leads to a NullPointerException, and toURI can throw
			// URISyntaxException. The catch wraps all of these in one IllegalStateException, so
			// callers never receive a null URI.
			Bundle bundle = Platform.getBundle("com.privavik.pulse.tools.delivery.admin.jetbrains");
			URL resource = bundle.getEntry("/definitions/installer.xml");
			return resource.toURI();
		} catch (Exception e) {
			throw new IllegalStateException("Unable to retrieve installer.xml",
					e);
		}
	}

	protected String getCreateSequenceID() {
		return "intellij.create.package";
	}

	public IntroductionPageInfo getIntroductionInfo() {
		IntroductionPageInfo info = new IntroductionPageInfo(
				IntroductionPagesKeys.JETBRAINS_IDES_LINK,
				IntroductionPagesKeys.JETBRAINS_IDES_IMAGE,
				"introduction.pages.jetbrains.ides");
		// The runnable runs when the introduction page closes, and it may open the get-packs
		// wizard.
		info.setPageCloseRunnable(new OpenGetPacksRunnable());
		info.setLinkLabel(IntroductionPagesKeys.JETBRAINS_IDES_LINK_LABEL);
		info.setCloseLabel(IntroductionPagesKeys.JETBRAINS_IDES_CLOSE_LABEL);
		return info;
	}

	public class OpenGetPacksRunnable implements Runnable {

		@Override
		public void run() {
			// Returns early so the wizard is not offered once a real IntelliJ pack is present.
			if (hasJetBrainsPackInstalled()) {
				return;
			}
			GetPacksService service = GetPacksService.getInstance();
			service.showGetPacksWizard(getShell(), getDashboard());
		}

		// true when the IntelliJ family holds a pack other than "jetbrains"
		private boolean hasJetBrainsPackInstalled() {
			// A missing family or a null pack set counts as nothing installed. For example, packs
			// {"jetbrains"} return false and the wizard opens. Packs {"jetbrains", "x"} return
			// true when "x" is reached. The literal comes first in equals, so a pack with a null
			// id counts as a non-"jetbrains" pack and also returns true.
			SoftwarePackFamily packFamilyByID = AdminConsoleRoot.getRoot()
					.getPackFamilyByID(JetBrainsPackVersionUtil.INTELLIJ_FAMILY);
			if (packFamilyByID != null) {
				SortedSet<SoftwarePack> packs = packFamilyByID.getPacks();
				if (packs != null) {
					for (SoftwarePack pack : packs) {
						if (!"jetbrains".equals(pack
								.getId())) {
							return true;
						}
					}
				}
			}
			return false;
		}

	}

}
