/*
 * Shows the installable units of the software pack version selected in the library list, switching
 * between a plain units page and a per-software units page inside a stack layout. The section
 * listens to both the versions section and the exposed-software section. A version selection is
 * remembered in lastVersion, and a later software selection filters the per-software table for
 * that remembered version. Unit data is read again on each selection from a gzip-compressed XML
 * file supplied by the version's content provider and unmarshalled into InstallableUnitIDs.
 * layoutSection must have built the widgets before any selection event arrives, because the
 * handlers use them.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitIDs;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitSoftware;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.GZIPInputStream;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class StandardLibraryVersionBrowserSection extends LibraryVersionBrowserSection {

	/**
	 * Swaps between iusComposite and softwareIUsComposite; a change to topControl only takes
	 * effect when stackComposite is laid out again.
	 */
	private StackLayout stackLayout;
	private TransComposite stackComposite;
	private TransComposite iusComposite;
	private TransComposite softwareIUsComposite;
	private TransGroup softwareIUsGroup;
	private TransTableViewer softwareIUsViewer;
	/**
	 * Most recent SoftwarePackVersion seen in a selection. It is kept so that a later
	 * ExposedSoftware selection, which carries no version, still knows which version's unit file
	 * to read. Any empty selection clears it.
	 */
	private SoftwarePackVersion lastVersion;

	/**
	 * Both sections report to this same instance, so selecting a version and selecting exposed
	 * software both arrive in selectionChanged.
	 */
	public StandardLibraryVersionBrowserSection(Composite parent,
			IAdminDashboard dashboard, LibraryVersionsSection librarySection,
			LibraryVersionExposedSoftwareSection softwareSection) {
		super(parent, dashboard, librarySection);

		librarySection.addSelectionChangedListener(this);
		softwareSection.addSelectionChangedListener(this);
	}

	@Override
	protected void layoutSection(Composite parent) {
		// The stack spans two grid columns and grabs horizontal space only; heightHint 100 gives
		// it a starting height.
		stackComposite = new TransComposite("stackcomp", getDashboard()
				.getBranding(), parent);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		gd.heightHint = 100;
		stackComposite.setLayoutData(gd);
		stackLayout = new StackLayout();
		stackComposite.setLayout(stackLayout);

		// installable units composite
		iusComposite = new TransComposite("iuscomp", getDashboard()
				.getBranding(), stackComposite);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		iusComposite.setLayoutData(gd);
		GridLayout gl = GridLayoutUtil.toNoMarginLayout(new GridLayout());
		iusComposite.setLayout(gl);
		// The plain units page is filled by the inherited layoutIUGroup.
		layoutIUGroup(iusComposite);

		// software installable units composite
		softwareIUsComposite = new TransComposite("softwareiuscomp",
				getDashboard().getBranding(), stackComposite);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		softwareIUsComposite.setLayoutData(gd);
		gl = GridLayoutUtil.toNoMarginLayout(new GridLayout());
		softwareIUsComposite.setLayout(gl);

		softwareIUsGroup = new TransGroup("softwareiusgroup", getDashboard()
				.getBranding(), softwareIUsComposite);
		gl = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
		softwareIUsGroup.setLayout(gl);
		// Uses this class's own override, which spans two columns and fills both ways, then sets
		// the preferred size hints to 100.
		gd = getIUsGroupLayoutData();
		gd.widthHint = 100;
		gd.heightHint = 100;
		softwareIUsGroup.setLayoutData(gd);
		softwareIUsGroup
				.setText("Installable Units For Exposed Software");

		softwareIUsViewer = new IUsVisualization(getDashboard().getBranding())
				.createViewer(softwareIUsGroup);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 100;
		softwareIUsViewer.getTable().setLayoutData(gd);
		// ArrayContentProvider accepts arrays or collections, so showIUs can pass the unit lists
		// from InstallableUnitIDs straight in.
		softwareIUsViewer.setContentProvider(new ArrayContentProvider());

		// The plain units page stays visible until a selection chooses otherwise.
		stackLayout.topControl = iusComposite;
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// An empty selection from either section resets to the plain page, forgets the remembered
		// version and clears its table through the inherited single-argument showIUs.
		if (event.getSelection().isEmpty()) {
			stackLayout.topControl = iusComposite;
			stackComposite.layout(true, true);
			lastVersion = null;
			showIUs(null);
		} else {
			ExposedSoftware selectedSoftware = null;
			Object selection = ((IStructuredSelection) event.getSelection())
					.getFirstElement();
			// A version selection replaces lastVersion; a software selection leaves it as it was
			// and only sets selectedSoftware.
			if (selection instanceof SoftwarePackVersion) {
				lastVersion = (SoftwarePackVersion) selection;
			}

			if (selection instanceof ExposedSoftware) {
				selectedSoftware = (ExposedSoftware) selection;
			}
			// A software selection that arrives before any version has been chosen has nothing to
			// show.
			if (lastVersion == null) {
				return;
			}

			// The version's capabilities decide which page is shown: units grouped by software, or
			// the plain unit list.
			if (lastVersion.getCapabilities().showIUsBySoftware()) {
				stackLayout.topControl = softwareIUsComposite;
			} else {
				stackLayout.topControl = iusComposite;
			}
			stackComposite.layout(true, true);
			// The unit file is read and unmarshalled on every selection; a null result clears
			// whichever table is shown.
			InstallableUnitIDs ius = getIUsToShow();
			if (lastVersion.getCapabilities().showIUsBySoftware()) {
				stackLayout.topControl = softwareIUsComposite;
				showIUs(ius, selectedSoftware);
			} else {
				stackLayout.topControl = iusComposite;
				showIUs(ius);
			}
		}
	}

	/**
	 * Null ius clears the table, null software lists every unit in the file, and otherwise only
	 * the units recorded under that software's id are listed. Example: selecting a version lists
	 * all units; then selecting software with id X lists only the units of ius.getSoftware(X).
	 */
	protected void showIUs(InstallableUnitIDs ius, ExposedSoftware software) {
		if (ius == null) {
			softwareIUsViewer.setInput(null);
		} else if (software == null) {
			softwareIUsViewer.setInput(ius.getIUs());
		} else {
			InstallableUnitSoftware s = ius
					.getSoftware(software.getSoftwareId());
			if (s == null) {
				// no installable units recorded for this software
				softwareIUsViewer.setInput(null);
			} else {
				softwareIUsViewer.setInput(s.getIUs());
			}
		}
	}

	/**
	 * Reads site-ius.xml.gz from the remembered version's content provider, gunzips it and decodes
	 * it as UTF-8 before unmarshalling. Returns null when no file is provided or when opening or
	 * parsing throws. lastVersion must be non-null when this is called.
	 */
	private InstallableUnitIDs getIUsToShow() {
		File installableUnits = lastVersion.getContentProvider().getFileFor(
				"site-ius.xml.gz");
		if (installableUnits == null) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(installableUnits);
			Reader reader;
			try {
				// If wrapping the stream fails, for example because the gzip header cannot be
				// read, no reader owns the file stream yet, so it is closed here before
				// rethrowing.
				reader = new InputStreamReader(new GZIPInputStream(in), "UTF-8");
			} catch (IOException e) {
				in.close();
				throw e;
			}
			try {
				return DeliveryMarshaller.getInstance()
						.unmarshalFromUTF8Reader(InstallableUnitIDs.class,
								reader, false);
			} finally {
				// Closing the reader also closes the gzip and file streams beneath it.
				reader.close();
			}
		} catch (Exception e) {
			// TODO log properly, show somehow this information is missing
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Spans both columns of the parent grid and fills in both directions.
	 */
	@Override
	protected GridData getIUsGroupLayoutData() {
		return new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
	}
}
