/*
 * Lets the user pick a JetBrains product, edition and version through three linked read-only combo
 * viewers. createBodyContents loads the IntelliJ family from AdminConsoleRoot and fills the
 * viewers. The product viewer gets the family's packs, the version viewer gets the chosen pack's
 * versions, and the edition viewer gets the chosen version's components. The defaults are then
 * written into SoftwarePackContext. Selection listeners cascade downward: a product change reloads
 * versions and editions, a version change reloads editions, and each change records the secondary
 * version or component in the context. Going forward stores the pack with ID "jetbrains" as the
 * context's software pack.
 */
package com.privavik.pulse.tools.delivery.admin.jetbrains.modules;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;
import com.privavik.pulse.tools.delivery.admin.modules.CreateDeliveryPackageBrandingKeys;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackVersionsContentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ChooseJetBrainsPackagePage extends TitledContentPage {

	private ComboViewer productViewer;
	private ComboViewer editionViewer;
	private ComboViewer versionViewer;
	
	/**
	 * Pack with ID "jetbrains", looked up while the body is built and written to the context by
	 * goForward.
	 */
	private SoftwarePack jetBrainsPack;
	/**
	 * Product currently chosen in productViewer; it starts as the first pack of the IntelliJ
	 * family and is replaced by ProductSelectionListener.
	 */
	private SoftwarePack selectedPack;
	
	public ChooseJetBrainsPackagePage() {
		super(CreateDeliveryPackageBrandingKeys.TITLE);
	}

	@Override
	public boolean canGoBack() {
		// Back is offered on every step except the first step of the sequence machine.
		return !getContextProvider().getSequenceMachine().isFirstStep();
	}

	@Override
	public boolean isComplete() {
//		There is always a package selected by default
		return true;
	}
	
	@Override
	public SequenceResult goForward() {
		SoftwarePackContext ctx = getContextProvider().getContext(SoftwarePackContext.class);
		// Only the pack is stored here; the chosen version and edition are already in the context,
		// put there by createBodyContents and the selection listeners.
		ctx.setSoftwarePack(jetBrainsPack);
		return SequenceResult.createNext();
	}
	
	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}
	
	@Override
	protected void createBodyContents(Composite parent) {
		IShellBrandingContext brandingContext = getContextProvider().getContext(IShellBrandingContext.class);
		
		final SoftwarePackContext ctx = getContextProvider().getContext(SoftwarePackContext.class);
		
		Composite contents = new TransComposite("body", brandingContext, parent); //$NON-NLS-1$
		// Two columns: labels on the left and combos on the right, which take the spare width; the
		// intro label spans both columns.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 10;
		// Rows sit 7 pixels apart on macOS and 10 pixels apart elsewhere.
		layout.verticalSpacing = "macosx".equals(Platform.getOS()) ? 7 : 10; //$NON-NLS-1$
		contents.setLayout(layout);
		contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		TransLabel label = getToolkit().createDirectLabel(
				contents,
				"Select the JetBrains product, edition, and version you would like to deliver via this package.  "
						+ "The product controls the overall features of the tool you are delivering.  "
						+ "Some products have editions which allow you to control the licenses associated with your tool.  "
						+ "Finally, versions allow you to control and easily update the version of the tool across your teams."
				);
		label.setLayoutData(
						new GridData(SWT.FILL, SWT.NONE, false, false, 2, 1));
		getToolkit().adjustForFullWidth(label);
	
		
		jetBrainsPack = AdminConsoleRoot.getRoot().getPackByID("jetbrains");
		SoftwarePackFamily jetbrainsFamily = AdminConsoleRoot.getRoot().getPackFamilyByID(JetBrainsPackVersionUtil.INTELLIJ_FAMILY);
		// The default product is the first pack of the family, fetched again from the root by its
		// ID.
		selectedPack = AdminConsoleRoot.getRoot().getPackByID(jetbrainsFamily.getPacks().first().getId());
//		Product label and a viewer over the packs of the IntelliJ family
		getToolkit().createDirectLabel(contents, "Product:").setLayoutData(
				new GridData(SWT.LEAD, SWT.CENTER, false, false));		
		productViewer = new ComboViewer(contents, SWT.READ_ONLY | SWT.DROP_DOWN);
		final GridData productViewerData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		productViewer.getCombo().setLayoutData(productViewerData);
		productViewer.setContentProvider(new SoftwarePackFamilyContentProvider());
		productViewer.setLabelProvider(new SoftawrePackLabelProvider());
		// The product viewer has no input yet at this point, so the selection is applied again at
		// the end of this method, once the packs are loaded.
		productViewer.setSelection(new StructuredSelection(selectedPack));
		productViewer.addSelectionChangedListener(new ProductSelectionListener());
		productViewer.setInput(jetbrainsFamily);		

		getToolkit().createDirectLabel(contents, "Edition:").setLayoutData(
				new GridData(SWT.LEAD, SWT.CENTER, false, false));		
		editionViewer = new ComboViewer(contents, SWT.READ_ONLY | SWT.DROP_DOWN);
		final GridData editionViewerData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		editionViewer.getCombo().setLayoutData(editionViewerData);
		editionViewer.setContentProvider(new JetbrainsSoftwarePackComponentProvider());
		editionViewer.setLabelProvider(new ComponentLabelProvider());
		editionViewer.addSelectionChangedListener(new JetbrainsSoftwarePackComponentSelectionListener());

		// The default version is the last element of the pack's versions. It goes into the context
		// only when the context holds no version yet, so a version already stored there is kept.
		SoftwarePackVersion defaultVersion = selectedPack.getVersions().last();
		if (ctx.getSecondarySoftwarePackVersion() == null) {
			ctx.setSecondarySoftwarePackVersion(defaultVersion);
		}
			
		getToolkit().createDirectLabel(contents, "Version:").setLayoutData(
				new GridData(SWT.LEAD, SWT.CENTER, false, false));		
		versionViewer = new ComboViewer(contents, SWT.READ_ONLY | SWT.DROP_DOWN);
		final GridData versionViewerData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		versionViewer.getCombo().setLayoutData(versionViewerData);
		versionViewer.setContentProvider(new SoftwarePackVersionsContentProvider());
		versionViewer.setLabelProvider(new VersionsLabelProvider());
		// Without the comparator the viewer keeps the content provider's order; with it, versions
		// are listed in reverse of their natural order.
		versionViewer.setComparator(new VersionsComparator());
		versionViewer.setInput(selectedPack);
		
		versionViewer.setSelection(new StructuredSelection(defaultVersion));
		// The listener is attached after the default is selected, so this initial selection does
		// not run VersionChangedListener.
		versionViewer.addSelectionChangedListener(new VersionChangedListener());

		editionViewer.setInput(defaultVersion);
		// Editions default to the first component of the default version; a version with no
		// components would make next() throw NoSuchElementException.
		SoftwarePackVersionComponent defComponent = defaultVersion.getComponents().getComponents().iterator().next();
		editionViewer.setSelection(new StructuredSelection(defComponent));
		productViewer.setSelection(new StructuredSelection(selectedPack));
		// The context is set directly because the edition listener is not relied on to record this
		// default.
		ctx.setSecondarySoftwarePackVersionComponent(defComponent);
			
	}	
	
	private class SoftwarePackFamilyContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Any input other than a SoftwarePackFamily yields an empty combo.
			if (inputElement instanceof SoftwarePackFamily) {
				SoftwarePackFamily family = (SoftwarePackFamily) inputElement;
				return family.getPacks().toArray();
			}
			return new Object[]{};
		}
		
	}	
	
	private static class VersionsLabelProvider extends LabelProvider {		
		public String getText(Object element) {
			if (element instanceof SoftwarePackVersion) {
				SoftwarePackVersion spv = (SoftwarePackVersion) element;
				return spv.getBranding().getVersion();
			}
			// Elements of other types fall back to LabelProvider's default text.
			return super.getText(element);
		}
	}
	
	private static class ComponentLabelProvider extends LabelProvider {		
		public String getText(Object element) {
			if (element instanceof SoftwarePackVersionComponent) {
				SoftwarePackVersionComponent spvc = (SoftwarePackVersionComponent) element;
				return spvc.getBranding().getTitle();
			}
			return super.getText(element);
		}
	}	
	
	private static class VersionsComparator extends ViewerComparator {
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			if (e1 instanceof SoftwarePackVersion && e2 instanceof SoftwarePackVersion) {
				SoftwarePackVersion spv1 = (SoftwarePackVersion) e1;
				SoftwarePackVersion spv2 = (SoftwarePackVersion) e2;
				// Arguments are swapped to reverse the order: if version 1 compares below version
				// 2, the combo shows 2 above 1.
				return spv2.compareTo(spv1);
			}
			return super.compare(viewer, e1, e2);
		}
	}	
	
	public class VersionChangedListener implements ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// The version is read from versionViewer rather than from the event. The cast assumes
			// the selection is a SoftwarePackVersion.
			SoftwarePackVersion version = (SoftwarePackVersion) ((IStructuredSelection)versionViewer.getSelection()).getFirstElement();	
			SoftwarePackContext ctx = getContextProvider().getContext(SoftwarePackContext.class);
			ctx.setSecondarySoftwarePackVersion(version);
			// A new version carries its own components, so the edition list is rebuilt and reset
			// to that version's first component.
			editionViewer.setInput(version);
			SoftwarePackVersionComponent comp = version.getComponents().getComponents().iterator().next();
			editionViewer.setSelection(new StructuredSelection(comp));
			getContainer().updateButtons();
		}
	}
	
	public class PackageChangedListener implements ISelectionChangedListener {

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// This listener only refreshes the container's buttons and records nothing in the
			// context.
			getContainer().updateButtons();
		}
		
	}	
	
	private class ProductSelectionListener implements ISelectionChangedListener {
		public void selectionChanged(SelectionChangedEvent event) {
			selectedPack = (SoftwarePack) ((IStructuredSelection)productViewer.getSelection()).getFirstElement();
			// The newest choice for a product is taken as the last element of its versions.
			SoftwarePackVersion version = selectedPack.getVersions().last();
			SoftwarePackContext ctx = getContextProvider().getContext(SoftwarePackContext.class);
			// The context's version is filled only when it holds none, while the version viewer
			// below always switches to this pack's last version.
			if (ctx.getSecondarySoftwarePackVersion() == null) {
				ctx.setSecondarySoftwarePackVersion(version);
			}

			versionViewer.setInput(selectedPack);
			versionViewer.setSelection(new StructuredSelection(version));
			
			// The first component of that version becomes the edition, both in the context and in
			// the edition viewer.
			SoftwarePackVersionComponent comp = version.getComponents().getComponents().iterator().next();
			ctx.setSecondarySoftwarePackVersionComponent(comp);

			editionViewer.setInput(version);
			editionViewer.setSelection(new StructuredSelection(comp));
		}
	}	
	
	private class SoftawrePackLabelProvider extends LabelProvider {
		public String getText(Object element) {
			if (element instanceof SoftwarePack) {
				SoftwarePack pack = (SoftwarePack) element;
				return pack.getBranding().getTitle();
			}
			return super.getText(element);
		}
	}
	
	private class JetbrainsSoftwarePackComponentSelectionListener implements ISelectionChangedListener {
		public void selectionChanged(SelectionChangedEvent event) {
			// Stores whichever edition is now selected; this listener also runs when other
			// listeners reset the edition viewer's selection.
			SoftwarePackVersionComponent comp = (SoftwarePackVersionComponent) ((IStructuredSelection)editionViewer.getSelection()).getFirstElement();	
			SoftwarePackContext ctx = getContextProvider().getContext(SoftwarePackContext.class);
			ctx.setSecondarySoftwarePackVersionComponent(comp);
		}
	}	
	
	private static class JetbrainsSoftwarePackComponentProvider implements IStructuredContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof SoftwarePackVersion) { 
				SoftwarePackVersion spv = (SoftwarePackVersion) inputElement;
				// The sorted set is copied into a list so the combo shows components in the set's
				// order.
				SortedSet<SoftwarePackVersionComponent> versionComponents = spv.getComponents().getComponents();
				List<SoftwarePackVersionComponent> l = new ArrayList<SoftwarePackVersionComponent>();
				l.addAll(versionComponents);
				return l.toArray();		
			}
			return new Object[] {};
		}
		
	}	
	
}
