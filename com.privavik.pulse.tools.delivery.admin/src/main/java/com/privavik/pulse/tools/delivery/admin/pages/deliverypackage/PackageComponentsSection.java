/*
 * Shows the components of the delivery package's primary pack version as a checkbox table and
 * writes the checked rows back as the package's required component ids. doCreateControls builds
 * the group, its toolbar actions and the viewer. modelChanged then picks a pack version, sets the
 * viewer input and checks the rows whose ids are already required. Checking a row, Select All and
 * Deselect All all run UpdateComponents, which replaces the requirement set with the checked ids
 * and refreshes the counts in the group title. Components whose "show.in.components.list"
 * parameter is "false" are left out of the table and out of both counts. modelChanged and the
 * actions use componentsViewer and group, so they depend on doCreateControls having run first.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponents;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.framework.Version;

public class PackageComponentsSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> {

	/**
	 * Table columns in display order; createViewer makes one column per constant, so a new
	 * constant also needs cases in getText, getColumnLayoutData and getColumnHeader, or it gets
	 * null text, no layout data and an empty header.
	 */
	public enum ComponentsColumn {
		TITLE, VERSION,
	}

	/**
	 * Created in doCreateControls and null until then; it holds the check state that
	 * UpdateComponents reads as the new requirement set.
	 */
	private TransCheckboxTableViewer componentsViewer;
	private TransGroup group;

	public PackageComponentsSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		// The group is the table's container, carries the actions, and serves as the table's
		// background contributor.
		group = new TransGroup(
				"componentsgroup", getDashboard().getBranding(), parent);
		GridLayout layout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout(1, false));
		layout.verticalSpacing = 0;
		group.setLayout(layout);
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Both placeholders get empty strings here; updateComponentsCount fills in real numbers
		// once a model is set.
		group.setText(MessageFormat
				.format(
						getDashboard().getConfiguration().get(
								PackageDetailsKeys.COMPONENTS_GROUP), "", ""));
		group.addAction(new SelectAllAction());
		group.addAction(new DeselectAllActions());
		group.addAction(new TransSeparator());
		group.addAction(new DeliveryHelpAction(getDashboard(),
				AdminHelpLink.package_overview_selected_components));


		// The overridden createViewer below also installs ComponentFilter, which hides components
		// marked as not shown.
		componentsViewer = new ComponentsVisualization(getDashboard().getBranding()).createViewer(group);
		componentsViewer.getTable().setBackgroundContributor(group);
		componentsViewer.getTable().setLayoutData(
				new GridData(GridData.FILL_BOTH));

		componentsViewer
				.setContentProvider(new PackageComponentsContentProvider());
		// The table stays empty until modelChanged supplies the delivery package as input.
		componentsViewer.setInput(null);
		componentsViewer.getTable().redraw();

		// Every check or uncheck of a single row applies UpdateComponents, so the requirements
		// always follow the table.
		addApplyingCheckStateListener(componentsViewer,	new UpdateComponents());
		return group;
	}

	@Override
	protected void modelUpdated(ModelObject... items) {
		// Refreshes only when one of the changed items is a requirements object; one match is
		// enough, so the loop stops there.
		for (ModelObject item : items) {
			if (item instanceof DeliveryPackagePackRequirements) {
				modelChanged();
				break;
			}
		}
	}

	@Override
	protected void modelChanged() {
		DeliveryPackage deliveryPackage = getModelObject();
		componentsViewer.setInput(deliveryPackage);

		SoftwarePackVersion packVersion = getPackVersion(deliveryPackage);

		SoftwarePackVersionComponents components = packVersion
				.getComponents();
		// With no components on the chosen version, nothing is checked and the title keeps its
		// previous text.
		if (components != null) {
			SortedSet<IDValue> dpComponents = AdvancedTeamDelegationHelper.getPrimaryPack(
					deliveryPackage).getRequirements().getComponents();
			// Ids go into a set for quick lookup; a null requirement set leaves every row
			// unchecked.
			Set<String> dpComponentIds = new HashSet<String>();
			if (dpComponents != null) {
				for (IDValue value : dpComponents) {
					dpComponentIds.add(value.getId());
				}
			}

			List<SoftwarePackVersionComponent> checked = new ArrayList<SoftwarePackVersionComponent>();
			for (SoftwarePackVersionComponent component : components
					.getComponents()) {
				// Required ids that the chosen version does not contain are simply not matched
				// here, though updateComponentsCount still counts them as selected.
				if (dpComponentIds.contains(component.getId())) {
					checked.add(component);
				}
			}
			componentsViewer.setCheckedElements(checked.toArray());
			updateComponentsCount();
		}
		group.layout();
	}

	/**
	 * Returns the reference version equal to the first version id in the primary pack's version
	 * specification, parsed as an OSGi Version, and otherwise the first version of the sorted set.
	 * For example, with versions {1.0.0, 2.1.0}, a spec of "2.1" gives 2.1.0 and a spec of "3.0"
	 * gives 1.0.0. The version set must not be empty, because first() throws on an empty sorted
	 * set, and a spec id that is not a valid version makes parseVersion throw.
	 */
	private SoftwarePackVersion getPackVersion(DeliveryPackage deliveryPackage) {
		SortedSet<SoftwarePackVersion> packVersions = AdvancedTeamDelegationHelper.getPrimaryPackReference(
				deliveryPackage).getVersions();
		SoftwarePackVersion packVersion = null;
		for (SoftwarePackVersion pv : packVersions) {
			DeliveryPackagePackVersions packVersionSpecification = AdvancedTeamDelegationHelper.getPrimaryPack(
					deliveryPackage).getVersions();
			if (packVersionSpecification != null
					&& packVersionSpecification.getVersions() != null
					&& !packVersionSpecification.getVersions().isEmpty()) {
				// Only the first entry of the specification's sorted set is matched; any later
				// entries are ignored.
				IDValue specVersion = packVersionSpecification.getVersions().first();
				if (specVersion.getId() != null) {
					Version version = Version.parseVersion(specVersion.getId());
					if (version.equals(pv.getVersion())) {
						packVersion = pv;
						break;
					}
				}
			}
		}

		if (packVersion == null) {
			packVersion = packVersions.first();
		}
		return packVersion;
	}

	/**
	 * Sets the title to "selected of available". Available counts the shown version's components
	 * that are not hidden. Selected counts required ids that are not hidden, even ids absent from
	 * that version. For example, with 5 components, one of them hidden, and 3 required ids
	 * including the hidden one, the title gets 2 and 4.
	 */
	protected void updateComponentsCount() {
		DeliveryPackage deliveryPackage = getModelObject();
		SoftwarePackVersion version = getPackVersion(deliveryPackage);
		// Without components the title is left as it was.
		if (version.getComponents() == null) {
			return;
		}
		int availableCount = 0;
		Set<String> hiddenComponents = new HashSet<String>();
		for (SoftwarePackVersionComponent component : version.getComponents()
				.getComponents()) {
			// Only the exact string "false" hides a component; a missing or any other value counts
			// it as available.
			if (!"false".equals(component
					.getParameter("show.in.components.list"))) {
				availableCount++;
			} else {
				hiddenComponents.add(component.getId());
			}
		}

		SortedSet<IDValue> dpComponents = AdvancedTeamDelegationHelper.getPrimaryPack(
				deliveryPackage).getRequirements().getComponents();
		int selectedCount = 0;
		if (dpComponents != null) {
			for (IDValue value : dpComponents) {
				if (!hiddenComponents.contains(value.getId())) {
					selectedCount++;
				}
			}
		}

		// The selected count goes in as the first format argument and the available count as the
		// second; MessageFormat formats them as locale-dependent numbers.
		group.setText(MessageFormat.format(getDashboard().getConfiguration()
				.get(PackageDetailsKeys.COMPONENTS_GROUP), selectedCount,
				availableCount));
	}

	/**
	 * Unchecks every row and stores an empty requirement set; enabled only while at least one row
	 * is checked.
	 */
	private class DeselectAllActions implements ITransAction {

		public Image getImage() {
			return Activator
					.getImage(
							ImageSize.SIZE_16x16,
							getDashboard().getConfiguration()
									.get(AdminConsoleKeys.COMMON_DESELECT_ALL_ACTION_IMAGE_16));
		}

		@Override
		public String getText() {
			return getDashboard().getConfiguration().get(
					PackageDetailsKeys.COMPONENTS_DESELECT_ALL_ACTION_TEXT);
		}

		@Override
		public void run(int modifiers, int keyCode) {
			componentsViewer.uncheckAllElements();
			applyChanges(new UpdateComponents());
		}

		@Override
		public boolean isEnabled() {
			if (componentsViewer.getCheckedElements().length == 0) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Checks every row and stores all their ids as requirements; disabled once the checked count
	 * equals the number of table items.
	 */
	private class SelectAllAction implements ITransAction {

		public Image getImage() {
			return Activator
					.getImage(
							ImageSize.SIZE_16x16,
							getDashboard().getConfiguration()
									.get(AdminConsoleKeys.COMMON_SELECT_ALL_ACTION_IMAGE_16));
		}

		@Override
		public String getText() {
			return getDashboard().getConfiguration().get(
					PackageDetailsKeys.COMPONENTS_SELECT_ALL_ACTION_TEXT);
		}

		@Override
		public void run(int modifiers, int keyCode) {
			componentsViewer.checkAllElements();
			applyChanges(new UpdateComponents());
		}

		@Override
		public boolean isEnabled() {
			if (componentsViewer.getCheckedElements().length == componentsViewer
					.getTable().getItems().length) {
				return false;
			}
			return true;
		}

	}

	// filters only shown components
	private class ComponentFilter extends ViewerFilter {

		/**
		 * Hides a component only when its "show.in.components.list" parameter is exactly "false";
		 * any element that is not a component is always shown.
		 */
		@Override
		public boolean select(Viewer viewer, Object parentElement,
				Object element) {
			if (element instanceof SoftwarePackVersionComponent) {
				return !"false"
						.equals(((SoftwarePackVersionComponent) element)
								.getParameter("show.in.components.list"));
			} else {
				return true;
			}
		}

	}

	/**
	 * Builds a new sorted set from the checked rows and replaces the primary pack's component
	 * requirements with it, so ids that are no longer checked are dropped. The requirements object
	 * is returned as the changed model object.
	 */
	private final class UpdateComponents implements
			IApplyModelChanges<DeliveryPackage> {
		@Override
		public ModelObject[] apply(
				final DeliveryPackage deliveryPackage) {
			Object[] elements = componentsViewer.getCheckedElements();
			DeliveryPackagePackRequirements spec = AdvancedTeamDelegationHelper.getPrimaryPack(
					deliveryPackage).getRequirements();

			SortedSet<IDValue> newComponents =
					new TreeSet<IDValue>();
			for (Object element : elements) {
				SoftwarePackVersionComponent component = (SoftwarePackVersionComponent) element;
				newComponents
						.add(new IDValue(component.getId()));
			}

			spec.setComponents(newComponents);
			// updateComponentsCount reads the requirements through getModelObject(), so it runs
			// after setComponents to count the new set.
			updateComponentsCount();
			return new ModelObject[] { spec };
		}

	}

	/**
	 * Supplies the cell text, icons, title ordering, column sizing and headers for the component
	 * table, and builds the checkbox viewer with the visibility filter.
	 */
	private class ComponentsVisualization extends
			TraditionalTransTableVisualization<SoftwarePackVersionComponent, ComponentsColumn> {

		public ComponentsVisualization(ITransBrandingProvider brandingProvider) {
			super("components", brandingProvider, ComponentsColumn.class);

		}

		@Override
		protected String getText(SoftwarePackVersionComponent javaElement,
				ComponentsColumn key) {
			switch (key) {
			case TITLE:
				return javaElement.getBranding().getTitle();
			// When a component has no version of its own, the version of its parent's branding is
			// shown instead.
			case VERSION:
				if (javaElement.getBranding().getVersion() != null) {
					return javaElement.getBranding().getVersion();
				} else {
					return javaElement.getParent().getBranding().getVersion();
				}
			default:
				return null;
			}
		}

		@Override
		protected Image getImage(SoftwarePackVersionComponent t,
				ComponentsColumn key) {
			if (key == ComponentsColumn.TITLE) {
				return Activator.getImage(ImageSize.SIZE_16x16,
						t.getBranding());
			}
			return null;
		}

		/**
		 * Rows are ordered by title with case-sensitive String.compareTo, so "Zeta" sorts before
		 * "alpha"; every title must be non-null.
		 */
		@Override
		protected int compare(SoftwarePackVersionComponent javaElement1,
				SoftwarePackVersionComponent javaElement2) {
			return javaElement1.getBranding().getTitle()
					.compareTo(javaElement2.getBranding().getTitle());
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(ComponentsColumn key,
				TransTableViewer viewer) {
			switch (key) {
			case TITLE:
				// The title column takes the remaining width and can be resized; the version
				// column is fitted tightly to its content.
				return new ColumnWeightData(100, true);
			case VERSION:
				return new TransColumnFitTightData();
			}
			return null;
		}

		@Override
		protected String getColumnHeader(ComponentsColumn key) {
			switch (key) {
			case TITLE:
				return getDashboard().getConfiguration().get(
						PackageDetailsKeys.COMPONENTS_HEADER_COMPONENTS);
			case VERSION:
				return getDashboard().getConfiguration().get(
						PackageDetailsKeys.COMPONENTS_HEADER_VERSION);
			}
			return "";
		}

		@Override
		protected int getStyleBits() {
			return SWT.CHECK;
		}

		@Override
		public TransCheckboxTableViewer createViewer(Composite parent) {
			final TransCheckboxTableViewer tableViewer = new TransCheckboxTableViewer(
					"packgecomponents", branding, getRenderer(), parent,
					getStyleBits());

			for (final ComponentsColumn column : ComponentsColumn.values()) {
				TransTableViewerColumn tvc = new TransTableViewerColumn(
						tableViewer, SWT.NONE);
				tvc.setLabelProvider(getLabelProvider(column));

				// setup alignment
				tvc.getColumn().setAlignment(getColumnAlignment(column));

				// setup column header
				String header = getColumnHeader(column);
				if (header != null) {
					tvc.getColumn().setText(header);
				}

				// setup column layout
				ColumnLayoutData layoutData = getColumnLayoutData(column,
						tableViewer);
				if (layoutData != null)
					tvc.getColumn().setLayoutData(layoutData);

			}
			if (parent instanceof ITransBackgroundContributor) {
				tableViewer.getTable().setBackgroundContributor(
						(ITransBackgroundContributor) parent);
			}
			tableViewer.addFilter(new ComponentFilter());
			return tableViewer;
		}
	}

}
