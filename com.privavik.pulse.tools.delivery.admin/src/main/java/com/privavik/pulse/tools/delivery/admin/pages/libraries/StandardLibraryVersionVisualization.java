/*
 * Renders each software pack version in the versions table as a titled item: its version string as
 * a bold title, a 32x32 branded icon, and a configured subtitle filled with its dependency and
 * exposed counts. Counting follows the same rules the dependencies and exposed-software sections
 * use to fill their lists.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionRequirements;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class StandardLibraryVersionVisualization extends
		TitledItemTransTableVisualization<SoftwarePackVersion> {

	private static final ImageSize IMAGE_SIZE = ImageSize.SIZE_32x32;

	private final IAdminDashboard dashboard;
	/**
	 * Created once through the dashboard toolkit on the first title request and then reused for
	 * every row.
	 */
	private Font titleFont;

	public StandardLibraryVersionVisualization(IAdminDashboard dashboard) {
		super("versions", dashboard.getBranding(), IMAGE_SIZE.getX());
		this.dashboard = dashboard;
	}

	@Override
	protected String getTitle(SoftwarePackVersion pack) {
		return pack.getBranding().getVersion();
	}

	@Override
	protected String getSubtitle(SoftwarePackVersion pack) {
		// The configured pattern receives the dependency count as {0} and the exposed count as
		// {1}; for example, 3 required packs and 5 exposed units fill those slots with 3 and 5.
		String textFormat = dashboard.getConfiguration().get(
				LibrariesKeys.LIBRARY_VERSIONS_SECTION_STANDARD_SUBTITLE);
		return MessageFormat.format(textFormat, getDependenciesCount(pack),
				getExposedCount(pack));
	}

	/**
	 * Counts required packs, treating missing requirements or a missing pack list as 0.
	 */
	private int getDependenciesCount(SoftwarePackVersion pack) {
		SoftwarePackVersionRequirements requirements = pack.getRequirements();
		if (requirements == null) {
			return 0;
		}
		return (requirements.getPacks() == null) ? 0 : requirements.getPacks()
				.size();
	}

	/**
	 * Uses the exposed-software section's order of choice: the exposed units when present and
	 * non-empty, otherwise the non-empty exposed software list, otherwise 0. The count therefore
	 * matches the list that section shows.
	 */
	private int getExposedCount(SoftwarePackVersion pack) {
		if (pack.getExposed() == null && pack.getExposedSoftware() == null) {
			return 0;
		} else if (pack.getExposed() != null && !pack.getAllExposedIUs().isEmpty()) {
			return pack.getAllExposedIUs().size();
		} else if (pack.getExposedSoftware() != null && pack.getExposedSoftware().getSoftware() != null && !pack.getExposedSoftware().getSoftware().isEmpty()) {
			return pack.getExposedSoftware().getSoftware().size();
		} else {
			return 0;
		}
	}

	@Override
	protected Image getImage(SoftwarePackVersion pack) {
		if (pack.getBranding() != null) {
			return Activator.getImage(IMAGE_SIZE, pack.getBranding());
		}
		return null;
	}

	@Override
	protected Image getRightAlignedImage(SoftwarePackVersion pack) {
		return null;
	}

	@Override
	protected Font getTitleFont(SoftwarePackVersion pack) {
		// Bold font on the viewer's table; viewer must already exist when the first title is
		// drawn.
		if (titleFont == null) {
			titleFont = dashboard.getToolkit().createManagedFont(
					viewer.getTable(), SWT.NORMAL, SWT.BOLD);
		}
		return titleFont;
	}
}
