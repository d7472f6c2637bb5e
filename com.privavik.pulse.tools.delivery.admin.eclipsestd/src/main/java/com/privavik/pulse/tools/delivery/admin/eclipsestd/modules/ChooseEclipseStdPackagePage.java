/*
 * Lets the user pick a version of the "eclipse-discovery" pack from a read-only combo and one
 * package from a table, then writes both into SoftwarePackContext as the secondary version and
 * component when the user goes Forward. createBodyContents builds the widgets and preselects the
 * version stored in the context, or else the last element of the pack's versions.
 * VersionChangedListener reloads the package table whenever the combo changes and keeps the same
 * package id checked if the new version has it. The page is complete only when a package is
 * checked, and validate also updates an error decoration beside the table. The three viewer fields
 * are set in createBodyContents, so goForward, isComplete and the listeners all rely on that
 * method having run first.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.modules;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransRadioTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.common.delivery.model.IImagesSource;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.modules.CreateDeliveryPackageBrandingKeys;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackVersionsContentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ChooseEclipseStdPackagePage extends TitledContentPage {

	public ChooseEclipseStdPackagePage() {
		super(CreateDeliveryPackageBrandingKeys.TITLE);
	}

	@Override
	public boolean canGoBack() {
		// Back is offered on every step except the first step of the sequence machine.
		return !getContextProvider().getSequenceMachine().isFirstStep();
	}

	@Override
	public boolean isComplete() {
		// validate both answers the question and refreshes the error decoration, so each
		// completeness check also updates what the user sees.
		return validate();
	}

	@Override
	public SequenceResult goForward() {
		SoftwarePackContext ctx = getContextProvider()
				.getContext(SoftwarePackContext.class);

		// The casts assume the combo's selection holds a SoftwarePackVersion; only its first
		// element is stored.
		ctx.setSecondarySoftwarePackVersion((SoftwarePackVersion) ((IStructuredSelection) versionViewer
				.getSelection()).getFirstElement());
		// If no package is checked, null is stored as the secondary component; otherwise only the
		// first checked element is used.
		SoftwarePackVersionComponent packageComponent = null;
		if (packageViewer.getCheckedElements().length > 0)
			packageComponent = (SoftwarePackVersionComponent) packageViewer
					.getCheckedElements()[0];
		ctx.setSecondarySoftwarePackVersionComponent(packageComponent);

		return SequenceResult.createNext();
	}

	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	@Override
	protected void createBodyContents(Composite parent) {
		IShellBrandingContext ctx = getContextProvider()
				.getContext(IShellBrandingContext.class);
		SoftwarePackContext spCtx = getContextProvider()
				.getContext(SoftwarePackContext.class);

		Composite body = new TransComposite("body", ctx, parent);
		GridLayout bodyLayout = new GridLayout(2, false);
		bodyLayout.marginHeight = 0;
		bodyLayout.marginWidth = 0;
		bodyLayout.horizontalSpacing = 10;
		// Rows sit 7 pixels apart on macOS and 10 pixels apart elsewhere.
		bodyLayout.verticalSpacing = "macosx".equals(Platform.getOS()) ? 7 : 10;
		body.setLayout(bodyLayout);
		body.setLayoutData(new GridData(GridData.FILL_BOTH));

		TransLabel l = getToolkit()
				.createDirectLabel(
						body,
						"Choose the Eclipse version and package to initially create this package with.");
		// The intro label spans both columns of the two-column grid, above the label/control
		// pairs.
		l.setLayoutData(new GridData(SWT.FILL, SWT.NONE,
				false, false, 2, 1));
		getToolkit().adjustForFullWidth(l);

		TransLabel vl = getToolkit().createDirectLabel(body, "Eclipse version:");
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent = 10;
		vl.setLayoutData(gd);

		// Being read-only, the combo only accepts the versions supplied by its content provider.
		versionViewer = new ComboViewer(body, SWT.DROP_DOWN | SWT.READ_ONLY);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.verticalIndent = 10;
		versionViewer.getCombo().setLayoutData(gd);
		versionViewer
				.setContentProvider(new SoftwarePackVersionsContentProvider());
		versionViewer.setLabelProvider(new VersionsLabelProvider());
		versionViewer.setComparator(new VersionsComparator());

		getToolkit().createDirectLabel(body, "Base package:").setLayoutData(
				new GridData(SWT.LEFT, SWT.TOP, false, false));
		// The cast holds because ComponentsVisualization.createViewer builds a
		// TransRadioTableViewer.
		packageViewer = (TransRadioTableViewer) new ComponentsVisualization(ctx)
				.createViewer(body);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		if ("macosx".equals(Platform.getOS()))
			gd.horizontalIndent = 4;
		packageViewer.getTable().setLayoutData(gd);
		packageViewer.setContentProvider(new PackagesContentProvider());
		// The decoration sits at the table's top-left corner and is filled or cleared by validate.
		packageError = new ControlDecoration(packageViewer.getTable(),
				SWT.LEFT | SWT.TOP);

		// A version already stored in the context takes precedence over the last entry of
		// getVersions, so returning to the page shows the earlier choice.
		SoftwarePack pack = AdminConsoleRoot.getRoot().getPackByID(
				"eclipse-discovery");
		SoftwarePackVersion version = pack.getVersions()
				.last();
		if (spCtx.getSecondarySoftwarePackVersion() != null)
			version = spCtx.getSecondarySoftwarePackVersion();
		versionViewer.setInput(pack);
		versionViewer.setSelection(new StructuredSelection(version));
		// The listeners are added after the initial selection and input are set, so filling the
		// widgets here does not trigger them.
		versionViewer.addSelectionChangedListener(new VersionChangedListener());
		packageViewer.setInput(version);
		packageViewer.addSelectionChangedListener(new PackageChangedListener());
		packageViewer.addFilter(new RcpPackageFilter());
		// Restores the package stored in the context when returning to the page. This follows the
		// filter, whose refresh moves rows without their check state.
		if (spCtx.getSecondarySoftwarePackVersionComponent() != null)
			packageViewer.setCheckedElements(new Object[] { spCtx
					.getSecondarySoftwarePackVersionComponent() });

	}

	private enum ComponentsColumn {
		COMPONENT
	}

	private final class RcpPackageFilter extends ViewerFilter {

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			SoftwarePackVersionComponent component = (SoftwarePackVersionComponent) element;
			// For example, an id of "package::rcpdelivery-base" is hidden, while "package::java"
			// stays visible.
			if (component.getId().startsWith("package::rcpdelivery"))
				return false; // filter out
			return true;
		}

	}

	private class PackagesContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {

		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Only a SoftwarePackVersion input yields rows; any other input, and a version without
			// components, gives an empty table.
			if (inputElement instanceof SoftwarePackVersion) {
				List<SoftwarePackVersionComponent> content = new ArrayList<SoftwarePackVersionComponent>();
				SoftwarePackVersion version = (SoftwarePackVersion) inputElement;
				if (version.getComponents() != null)
					for (SoftwarePackVersionComponent component : (SortedSet<SoftwarePackVersionComponent>) (SortedSet) version
							.getComponents().getComponents()) {
						// Only components whose id starts with "package::" count as packages; the
						// unchecked cast through a raw SortedSet treats every entry as a
						// component.
						if (component.getId().startsWith("package::"))
							content.add(component);
					}
				return content.toArray();
			}
			return new Object[0];
		}

	}

	public class PackageChangedListener implements ISelectionChangedListener {

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// Checking or unchecking a package makes the container re-ask isComplete, which runs
			// validate again.
			getContainer().updateButtons();
		}

	}

	public class VersionChangedListener implements ISelectionChangedListener {

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// The checked package is saved before setInput replaces the table's rows.
			SoftwarePackVersionComponent previousPackageComponent = null;
			if (packageViewer.getCheckedElements().length > 0)
				previousPackageComponent = (SoftwarePackVersionComponent) packageViewer
						.getCheckedElements()[0];
			SoftwarePackVersion version = (SoftwarePackVersion) ((IStructuredSelection) versionViewer
					.getSelection()).getFirstElement();
			packageViewer.setInput(version);
			if (previousPackageComponent != null) {
				// restore last package selection if it exists in this version
				SoftwarePackVersionComponent packageComponent = version
						.getComponentByID(previousPackageComponent.getId());
				if (packageComponent != null) {
					packageViewer.setCheckedElements(new Object[] { packageComponent });
				}
			}
			getContainer().updateButtons();
		}

	}

	private class ComponentsVisualization
			extends
			TraditionalTransTableVisualization<SoftwarePackVersionComponent, ComponentsColumn> {

		/**
		 * Set by createViewer and read by setupViewer, so createViewer must run first.
		 */
		private TransCheckboxTableViewer viewer;

		public ComponentsVisualization(ITransBrandingProvider branding) {
			super("components", branding, ComponentsColumn.class);
		}

		@Override
		protected Image getImage(SoftwarePackVersionComponent element,
				ComponentsColumn column) {
			// The row icon is the 16x16 image drawn from the component's own branding.
			return Activator.getImage(ImageSize.SIZE_16x16,
					new IImagesSource[] { element.getBranding() });
		}

		@Override
		protected String getText(SoftwarePackVersionComponent element,
				ComponentsColumn column) {
			return element.getBranding().getTitle();
		}

		@Override
		protected int compare(SoftwarePackVersionComponent e1,
				SoftwarePackVersionComponent e2) {
			// Rows follow the components' natural order.
			return e1.compareTo(e2);
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(ComponentsColumn column,
				TransTableViewer viewer) {
			switch (column) {
			case COMPONENT:
				// The single column takes the whole table width (weight 100).
				return new ColumnWeightData(100);
			}
			return null;
		}

		@Override
		protected int getRowHeight() {
			return 18;
		}

		@Override
		protected ITransTableRenderer getRenderer() {
			TransTableRowRenderer renderer = new TransTableRowRenderer(getRowHeight());
			// The header row is hidden, so the "Available Packages" text set in setupViewer never
			// appears.
			renderer.setShowHeader(false);
			return renderer;

		}

		@Override
		protected String getColumnHeader(ComponentsColumn column) {
			switch (column) {
			case COMPONENT:
				return "Available Packages";
			}
			return "";
		}

		@Override
		public TransCheckboxTableViewer createViewer(Composite parent) {
			// BORDER is added to the base style bits. The field must be assigned before
			// setupViewer runs, because setupViewer adds its columns to it.
			viewer = new TransRadioTableViewer("eclipsepackage", branding,
					getRenderer(), parent, getStyleBits() | SWT.BORDER);
			setupViewer(parent);
			return viewer;
		}

		@Override
		protected void setupViewer(Composite parent) {
			// One table column is created per enum constant, and here COMPONENT is the only
			// constant.
			for (ComponentsColumn column : ComponentsColumn.values()) {
				TransTableViewerColumn vc = new TransTableViewerColumn(viewer, SWT.NONE);
				vc.setLabelProvider(getLabelProvider(column));
				vc.getColumn().setAlignment(getColumnAlignment(column));
				String header = getColumnHeader(column);
				// A null header would leave the column text unset; a null layout below would leave
				// the column layout unset.
				if (header != null) {
					vc.getColumn().setText(header);
				}
				ColumnLayoutData layoutData = getColumnLayoutData(column, viewer);
				if (layoutData != null) {
					vc.getColumn().setLayoutData(layoutData);
				}
			}

			// When the parent supplies a background, the table draws with it.
			if (parent instanceof ITransBackgroundContributor) {
				viewer.getTable().setBackgroundContributor(
						(ITransBackgroundContributor) parent);
			}

			// TraditionalViewerSorter is built with this visualization, which supplies the compare
			// method above.
			viewer.setSorter(new TraditionalViewerSorter(this));

		}

	}

	private static class VersionsLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof SoftwarePackVersion)
				return ((SoftwarePackVersion) element).getBranding().getVersion();
			return super.getText(element);
		}

	}

	private static class VersionsComparator extends ViewerComparator {

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			if (e1 instanceof SoftwarePackVersion
					&& e2 instanceof SoftwarePackVersion)
				return ((SoftwarePackVersion) e2)
						.compareTo((SoftwarePackVersion) e1); // latest first
			// Any pair that is not two versions falls back to the default viewer ordering.
			return super.compare(viewer, e1, e2);
		}

	}

	private ComboViewer versionViewer;
	private TransRadioTableViewer packageViewer;
	private ControlDecoration packageError;

	/**
	 * An error exists only when no package is checked. The value returned by
	 * updateDecoratorWithError becomes the page's completeness answer.
	 */
	private boolean validate() {
		String error = null;
		if (packageViewer.getCheckedElements().length == 0)
			error = "You must choose a package.";
		return updateDecoratorWithError(packageError, error);
	}

}
