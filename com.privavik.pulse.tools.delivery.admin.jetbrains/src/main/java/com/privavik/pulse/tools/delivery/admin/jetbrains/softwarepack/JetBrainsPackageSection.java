/*
 * Builds an admin console section with three linked read-only drop-downs (product, edition and
 * version) that edit the secondary pack reference of the delivery package being shown. Picking an
 * entry runs an apply callback that rewrites the package's secondary packs, and modelChanged reads
 * the last secondary pack back to fill and select all three viewers. The product and edition
 * combos are created disabled, while the version combo is left enabled. Viewer updates are posted
 * with asyncExec on the combo's display, so they run on the UI thread after the current event
 * finishes. The section is registered as an inbound model listener for as long as its group widget
 * exists.
 */
package com.privavik.pulse.tools.delivery.admin.jetbrains.softwarepack;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackVersionsContentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.framework.Version;

public class JetBrainsPackageSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> implements IInboundModelObjectsListener {

	/**
	 * Root control of the section: doCreateControls returns it, and its dispose listener
	 * unregisters this section from the data service.
	 */
	private TransGroup group;
	/**
	 * Input is a SoftwarePack; its elements are that pack's versions, sorted newest first by
	 * VersionsComparator.
	 */
	private ComboViewer versionsViewer;
	/**
	 * Input is a SoftwarePackFamily; its elements are that family's packs.
	 */
	private ComboViewer productsViewer;
	/**
	 * Input is a SoftwarePackVersion; its elements are that version's components.
	 */
	private ComboViewer editionsViewer;
	private GridData groupGridData;

	public JetBrainsPackageSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		group = new TransGroup("packagesgroup", getDashboard().getBranding(),
				parent);
		// The group fills and grabs space in both directions. The small height hint keeps its
		// preferred height low, so its height comes mostly from the space the parent grants.
		groupGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		groupGridData.heightHint = 20;
		group.setLayoutData(groupGridData);

		// Two columns: a label on the left and its combo on the right, with the message label
		// spanning both.
		GridLayout gLayout = new GridLayout(2, false);
		GridLayout groupLayout = GridLayoutUtil.toGroupLayout(gLayout);
		group.setLayout(groupLayout);
		group.setText(getDashboard().getConfiguration().get(
				PackageDetailsKeys.JETBRAINS_STANDARD_PACKAGE_GROUP_TITLE));
		// Adds a help action to the group that opens the linked admin help topic.
		group.addAction(new DeliveryHelpAction(getDashboard(),
				AdminHelpLink.package_software_eclipse_versions));

		TransLabel tMessage = new TransLabel(getDashboard().getBranding(),
				group);
		tMessage.setText(getDashboard().getConfiguration().get(
				PackageDetailsKeys.JETBRAINS_STANDARD_PACKAGE_GROUP_MESSAGE));
		tMessage.setBackgroundContributor(group);
		GridData gdata = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gdata.horizontalSpan = 2;
		tMessage.setLayoutData(gdata);

		// Layout data for the product label, with a 50 pixel width hint for the label column.
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.horizontalIndent = 4;
		gd.widthHint = 50;

		// For the product combo; grabbing horizontal space lets it fill the second column.
		GridData versionGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		versionGd.horizontalIndent = 4;
		TransLabel productLabel = new TransLabel(getDashboard().getBranding(),
				group);
		productLabel
				.setText(getDashboard()
						.getConfiguration()
						.get(PackageDetailsKeys.JETBRAINS_STANDARD_PACKAGE_AVAILABLE_PRODUCT_TEXT));
		productLabel.setBackgroundContributor(group);
		productLabel.setLayoutData(gd);

		// READ_ONLY limits the user to the elements the content provider returns; free text cannot
		// be typed.
		productsViewer = new ComboViewer(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		productsViewer.getCombo().setLayoutData(versionGd);
		productsViewer
				.setContentProvider(new SoftwarePackFamilyContentProvider());
		productsViewer.setLabelProvider(new SoftawrePackLabelProvider());
		productsViewer.getCombo().setEnabled(false);
		

		TransLabel editionLabel = new TransLabel(getDashboard().getBranding(),
				group);
		editionLabel
				.setText(getDashboard()
						.getConfiguration()
						.get(PackageDetailsKeys.JETBRAINS_STANDARD_PACKAGE_AVAILABLE_EDITION_TEXT));
		editionLabel.setBackgroundContributor(group);
		// createLabelData builds a new GridData on each call because an SWT control needs its own
		// layout data instance.
		editionLabel.setLayoutData(createLabelData());

		editionsViewer = new ComboViewer(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		editionsViewer.getCombo().setLayoutData(createComboData());
		editionsViewer.setContentProvider(new JetbrainsSoftwarePackComponentProvider());
		editionsViewer.setLabelProvider(new ComponentLabelProvider());
		editionsViewer.getCombo().setEnabled(false);

		TransLabel versionLabel = new TransLabel(getDashboard().getBranding(),
				group);
		versionLabel
				.setText(getDashboard()
						.getConfiguration()
						.get(PackageDetailsKeys.JETBRAINS_STANDARD_PACKAGE_AVAILABLE_VERSION_TEXT));
		versionLabel.setBackgroundContributor(group);
		versionLabel.setLayoutData(createLabelData());

		versionsViewer = new ComboViewer(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		versionsViewer.getCombo().setLayoutData(createComboData());

		versionsViewer.setContentProvider(new SoftwarePackVersionsContentProvider());
		versionsViewer.setLabelProvider(new VersionsLabelProvider());
		// The comparator sorts only the version combo; products and editions keep the order their
		// content providers return.
		versionsViewer.setComparator(new VersionsComparator());

		TransCompatibility.setupControl(versionsViewer.getCombo());

		// When the product changes, the section switches to the selected pack's last version,
		// chooses a component, and replaces the whole secondary pack set with one new reference.
		addApplyingSelectionListener(productsViewer,
				new IApplyModelChanges<DeliveryPackage>() {
					@Override
					public ModelObject[] apply(DeliveryPackage dp) {
						final SoftwarePack selectedPack = (SoftwarePack) ((IStructuredSelection) productsViewer
								.getSelection()).getFirstElement();
						// last() takes the greatest version under the sorted set's ordering, which
						// is the same order the version combo shows first.
						final SoftwarePackVersion selectedVersion = selectedPack.getVersions().last();
						final DeliveryPackage dp1 = getModelObject();
						DeliveryPackageReferencedPack secPackRef = dp1.getSecondaryPacks().last();
						SoftwarePackVersionComponent tempComponent = null;
						// When the current reference already points at the new version's id, its
						// last required component is kept. Otherwise the first component of the
						// new version is used.
						if(secPackRef == null || secPackRef.getId().equals(selectedVersion.getId())) {
							IDValue componentID = secPackRef.getRequirements().getComponents().last();
							tempComponent = selectedVersion.getComponentByID(componentID.getId());
						} else {
							tempComponent = selectedVersion.getComponents().getComponents().iterator().next();
						}
						final SoftwarePackVersionComponent component = tempComponent;
						
						DeliveryPackageReferencedPack newPack = new DeliveryPackageReferencedPack();
						newPack.setId(selectedVersion.getId());
						DeliveryPackagePackVersions versions = new DeliveryPackagePackVersions();
						// The version set holds exactly one entry, the chosen version's string
						// form; for example, a version "2.1.0" is stored as IDValue "2.1.0", which
						// modelChanged later parses back.
						SortedSet<IDValue> hVersions = new TreeSet<>();
						IDValue version =  new IDValue(selectedVersion.getVersion().toString());
						hVersions.add(version);
						versions.setVersions(hVersions);
						
						newPack.setVersions(versions);
						DeliveryPackagePackRequirements requirements = new DeliveryPackagePackRequirements();
						
						IDValue componentToAdd = new IDValue(component.getId());
						requirements.addComponent(componentToAdd);
						newPack.setRequirements(requirements);
						
						
						// A new set replaces the old one rather than adding to it, so the package
						// keeps a single secondary pack, the one modelChanged reads with last().
						SortedSet<DeliveryPackageReferencedPack> secondaryPacks = new TreeSet<>();
						secondaryPacks.add(newPack);
						dp1.setSecondaryPacks(secondaryPacks);
						
						// Refreshes the edition and version combos only after the model change is
						// applied, so edition options match the new version and version options
						// match the new pack.
						productsViewer.getCombo().getDisplay().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								editionsViewer.setInput(selectedVersion);
								editionsViewer.setSelection(new StructuredSelection(
										component));
								
								versionsViewer.setInput(selectedPack);
								versionsViewer.setSelection(new StructuredSelection(
										selectedVersion));
							}
						});
						
						// The dp argument is not used; the section's own model object is changed
						// and returned for persisting.
						return new ModelObject[] { dp1 };						
					}
				});

		// When the edition changes, the first secondary pack is edited in place: its required
		// components become just the selected component, while its id and versions stay the same.
		addApplyingSelectionListener(editionsViewer,
				new IApplyModelChanges<DeliveryPackage>() {
					@Override
					public ModelObject[] apply(DeliveryPackage dp) {
						final SoftwarePackVersionComponent component = (SoftwarePackVersionComponent) (((IStructuredSelection) editionsViewer
								.getSelection()).getFirstElement());
						SortedSet<IDValue> components = new TreeSet<IDValue>();
						components.add(new IDValue(component.getId()));
						DeliveryPackage originalPack = getModelObject();
						SortedSet<DeliveryPackageReferencedPack> secPacks = originalPack.getSecondaryPacks();
						DeliveryPackageReferencedPack musicPackRef = secPacks.iterator().next();;
						musicPackRef.getRequirements().setComponents(components);
					
						return new ModelObject[] { getModelObject()};
					}
				});

		// When the version changes, a new reference is built for that version. It carries over the
		// component currently selected in the edition combo and replaces the secondary packs with
		// this single entry.
		addApplyingSelectionListener(versionsViewer,
				new IApplyModelChanges<DeliveryPackage>() {
					@Override
					public ModelObject[] apply(DeliveryPackage dp) {
						SoftwarePackVersion version = (SoftwarePackVersion) ((IStructuredSelection) versionsViewer
								.getSelection()).getFirstElement();
						
						SoftwarePackVersionComponent selectedComponent = (SoftwarePackVersionComponent) ((IStructuredSelection) editionsViewer
								.getSelection()).getFirstElement();
						
						DeliveryPackageReferencedPack newPack = new DeliveryPackageReferencedPack();
						newPack.setId(version.getId());
						DeliveryPackagePackVersions versions = new DeliveryPackagePackVersions();
						SortedSet<IDValue> hVersions = new TreeSet<>();
						IDValue id =  new IDValue(version.getVersion().toString());
						hVersions.add(id);
						versions.setVersions(hVersions);
						
						newPack.setVersions(versions);
						DeliveryPackagePackRequirements requirements = new DeliveryPackagePackRequirements();
						requirements.addComponent(new IDValue(selectedComponent.getId()));
						newPack.setRequirements(requirements);
						
						
						SortedSet<DeliveryPackageReferencedPack> secondaryPacks = new TreeSet<>();
						secondaryPacks.add(newPack);
						DeliveryPackage originalPack = getModelObject();
						originalPack.setSecondaryPacks(secondaryPacks);
						
						return new ModelObject[] { getModelObject()};
					}
				});
		
		// Registration here is paired with removal on group disposal, so the data service does not
		// keep calling a section whose widgets are gone.
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		group.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				DeliveryDataService.getInstance().removeInboundModelObjectsListener(JetBrainsPackageSection.this);
			}
		});

		// On macOS only, colors are applied to the version combo. Any Throwable is swallowed so
		// that a styling failure cannot stop the section from being created.
		if (Platform.OS_MACOSX.equals(Platform.getOS())) {
			try {
				TransCompatibility.getManagedColor(versionsViewer.getCombo(),
						90, 90, 90);
				TransCompatibility.getForeGroundColor(versionsViewer
						.getControl());
			} catch (Throwable t) {
				//ignore
			}
		}
		return group;
	}

	@Override
	protected void modelUpdated(ModelObject... modelObjects) {
		if (modelObjects == null)
			return;
		
	}

	@Override
	protected void modelChanged() {

		final DeliveryPackage deliveryPackage = getModelObject();
		// With no model object, the method returns before touching the viewers, which keep their
		// previous input.
		if (deliveryPackage == null)
			return;

		versionsViewer.getCombo().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				// Products always come from the family with id "intellij-idea", whatever pack the
				// package currently references.
				SoftwarePackFamily family = AdminConsoleRoot.getRoot()
						.getPackFamilyByID("intellij-idea");
				DeliveryPackageReferencedPack secPack = deliveryPackage.getSecondaryPacks().last();
				final SoftwarePack selectedPack = AdminConsoleRoot.getRoot().getPackByID(
						secPack.getId());
				// The stored version string is parsed and used as an exact range [v, v], so
				// getPackVersion matches that version alone; for example, "2.1.0" becomes [2.1.0,
				// 2.1.0]. A string that is not a valid OSGi version makes parseVersion throw
				// IllegalArgumentException.
				Version v = Version.parseVersion(secPack.getVersions().getVersions().last().getId());
				VersionRange vr = new VersionRange(v, true, v, true);
				final SoftwarePackVersion selectedVersion = AdminConsoleRoot.getRoot().getPackVersion(secPack.getId(), vr);
				IDValue componentId = secPack.getRequirements().getComponents().last();
				final SoftwarePackVersionComponent component = selectedVersion.getComponentByID(componentId.getId());

				// Inputs are set before selections, because a viewer can only select elements that
				// its current input provides.
				productsViewer.setInput(family);
				editionsViewer.setInput(selectedVersion);
				versionsViewer.setInput(selectedPack);

				productsViewer.setSelection(new StructuredSelection(
						selectedPack));
				editionsViewer.setSelection(new StructuredSelection(
						component));
				versionsViewer.setSelection(new StructuredSelection(
						selectedVersion));
			}
		});

	}

	/**
	 * Uses the same settings as the product label's data: a 4-pixel indent and a 50-pixel width
	 * hint, with no grabbing.
	 */
	private static GridData createLabelData() {
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.horizontalIndent = 4;
		data.widthHint = 50;
		return data;
	}

	/**
	 * Grabs horizontal space so the combo fills the second column, indented 4 pixels like the
	 * labels.
	 */
	private static GridData createComboData() {
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalIndent = 4;
		return data;
	}

	/**
	 * Shows a pack's branding title; any other element falls back to LabelProvider's
	 * toString-based text.
	 */
	private class SoftawrePackLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof SoftwarePack)
				return ((SoftwarePack) element).getBranding().getTitle();

			return super.getText(element);
		}
	}

	/**
	 * Shows the branding version string of a SoftwarePackVersion rather than its raw version.
	 */
	private static class VersionsLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof SoftwarePackVersion)
				return ((SoftwarePackVersion) element).getBranding()
						.getVersion();

			return super.getText(element);
		}
	}
	private static class ComponentLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof SoftwarePackVersionComponent)
				return ((SoftwarePackVersionComponent) element).getBranding()
						.getTitle();

			return super.getText(element);
		}
	}

	/**
	 * Swapping the arguments reverses SoftwarePackVersion's natural order. Mixed or other element
	 * types fall back to the default comparison by label text.
	 */
	private static class VersionsComparator extends ViewerComparator {

		// newest versions first
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			if (e1 instanceof SoftwarePackVersion
					&& e2 instanceof SoftwarePackVersion)
				return ((SoftwarePackVersion) e2)
						.compareTo(((SoftwarePackVersion) e1));
			return super.compare(viewer, e1, e2);
		}
	}

	@Override
	public void receivedInboundModelChanges(Set<ModelObject> added, Set<ModelObject> removed) {
		
	}

	private class SoftwarePackFamilyContentProvider implements
			IStructuredContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * Any input other than a SoftwarePackFamily, including null, yields an empty array, which
		 * leaves the combo empty.
		 */
		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof SoftwarePackFamily)
				return ((SoftwarePackFamily) inputElement).getPacks().toArray();

			return new Object[0];
		}

	}
	
	private static class JetbrainsSoftwarePackComponentProvider
		implements IStructuredContentProvider {

		@Override
		public void dispose() {
			// ignore
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// ignore
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Copies the version's sorted component set into an array, so the combo lists
			// components in the set's order; any other input gives no elements.
			if (inputElement instanceof SoftwarePackVersion) {
				SortedSet<SoftwarePackVersionComponent> components = ((SoftwarePackVersion)inputElement).getComponents().getComponents();
				List<SoftwarePackVersionComponent> elements = new ArrayList<>();
				elements.addAll(components);
				return elements.toArray();
			}
			
			return new Object[0];
		}		
	
		
	}

}
