/*
 * Collects the sources and dependencies for a library version import as one step of a wizard
 * sequence. The user builds a set of source sites, either by typing a URL into a validated dialog
 * or by picking an archive file that is stored as a jar: URI. The user can also remove entries
 * from any referenced sites and check which software packs and third-party libraries the import
 * depends on. The sites set is the same instance the LibraryVersionImportContext already holds
 * when it has one, so listeners change the context in place. goForward copies the checked
 * dependencies back into the context as ID-only dependency objects.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransProgressProvider;
import com.privavik.pulse.client.trans.ui.ITransToDoProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransClickableLabel;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransInputDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableItem;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionCapabilities;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryDependency;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.INavigationManager;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Each button handler ends by calling getContainer().updateButtons(), so navigation state is
 * recomputed from isComplete after every change to the sites.
 */
public class SetImportSourcePage extends TitledContentPage {

	/**
	 * Table of the user's source sites, whose input is the sites set; it is refreshed by calling
	 * setInput again after each change.
	 */
	private TransTableViewer sitesViewer;
	private TransClickableLabel addSiteButton;
	private TransClickableLabel removeSiteButton;
	/**
	 * Opens a file chooser and adds the chosen archive as a jar: site.
	 */
	private TransClickableLabel addArchiveSiteButton;
	/**
	 * Checkbox table of candidate dependencies; its checked elements are what goForward reads.
	 */
	private TransCheckboxTableViewer dependenciesViewer;
	/**
	 * Set by createBodyContents, either to the context's existing source sites or to a new empty
	 * TreeSet. The validator, the add and remove listeners and goForward all share this one
	 * instance.
	 */
	private SortedSet<URIValue> sites;

	/**
	 * Built only when the context has a non-empty referenced sites set, so this viewer and its
	 * remove button stay null otherwise.
	 */
	private TransTableViewer referencedSitesViewer;
	private TransClickableLabel removeReferencedSiteButton;
	/**
	 * The context's own referenced sites set, so removals through the page change the context
	 * directly.
	 */
	private SortedSet<URIValue> referencedSites;

	public SetImportSourcePage() {
		super(SetImportSourceKeys.TITLE);
	}

	/**
	 * Going back is allowed from any step except the first in the sequence machine.
	 */
	public boolean canGoBack() {
		return !getContextProvider().getSequenceMachine().isFirstStep(); //we are not first
	}

	/**
	 * Reads the sites field, so it depends on createBodyContents having run; an empty set keeps
	 * the step incomplete.
	 */
	@Override
	public boolean isComplete() {
		return !sites.isEmpty();
	}

	/**
	 * Stores the sites set first, then replaces both dependency sets in the context with fresh
	 * sets built from the current check state, so unchecking an item drops it from the context.
	 */
	public SequenceResult goForward() {
		LibraryVersionImportContext context = getContextProvider().getContext(LibraryVersionImportContext.class);
		context.setSourceSites(sites);
		SortedSet<SoftwarePackDependency> softwarePackDependencies = new TreeSet<SoftwarePackDependency>();
		SortedSet<ThirdPartyLibraryDependency> thirdPartyLibraryDependencies = new TreeSet<ThirdPartyLibraryDependency>();
		// Only SoftwarePack and ThirdPartyLibrary objects are added to the viewer's input, so any
		// other checked element would fall through both branches and be dropped.
		for (Object element : dependenciesViewer.getCheckedElements()) {
			if (element instanceof SoftwarePack) {
				SoftwarePack softwarePack = (SoftwarePack) element;
				softwarePackDependencies.add(new SoftwarePackDependency(softwarePack.getId()));
			} else if (element instanceof ThirdPartyLibrary) {
				ThirdPartyLibrary thirdPartyLibrary = (ThirdPartyLibrary) element;
				thirdPartyLibraryDependencies.add(new ThirdPartyLibraryDependency(thirdPartyLibrary.getId()));
			}
		}
		context.setSoftwarePackDependencies(softwarePackDependencies);
		context.setThirdPartyLibraryDependencies(thirdPartyLibraryDependencies);
		return SequenceResult.createNext();
	}

	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	/**
	 * Builds a two-column grid. The sites table takes the left column across three rows, with the
	 * add, archive and remove buttons stacked on the right. The optional referenced sites table
	 * comes next, and the dependencies table spans both columns at the bottom.
	 */
	protected void createBodyContents(Composite parent) {
		IShellBrandingContext brandingContext = getContextProvider().getContext(IShellBrandingContext.class);
		IImagesContext imagesContext = getContextProvider().getContext(IImagesContext.class);
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		LibraryVersionImportContext importContext = getContextProvider().getContext(LibraryVersionImportContext.class);
		TransComposite container = new TransComposite("importsourcebody", brandingContext, parent);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		container.setLayout(layout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		TransLabel message = getToolkit().createLocalizedMessageLabel(container, SetImportSourceKeys.MESSAGE);
		message.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		getToolkit().adjustForFullWidth(message);
		sitesViewer = new SitesVisualization(brandingContext, configurationContext, imagesContext).createViewer(container);
		GridData sitesLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3);
		// Makes room when a second table is shown: 150 pixels when there are no referenced sites
		// (null or empty), and 85 when the referenced sites table also has to fit.
		sitesLayoutData.heightHint = importContext.getReferencedSites() == null ? 150 : importContext.getReferencedSites().isEmpty() ? 150 : 85;
		sitesViewer.getTable().setLayoutData(sitesLayoutData);
		sitesViewer.setContentProvider(new ArrayContentProvider());
		addSiteButton = new TransClickableLabel("addsite", brandingContext, container);
		GridData addSiteButtonLayoutData = new GridData(SWT.FILL, SWT.TOP, false, false);
		addSiteButton.setLayoutData(addSiteButtonLayoutData);
		addSiteButton.setImage(imagesContext.get(SetImportSourceKeys.ADD_SITE_IMAGE));
		addSiteButton.setToolTipText(configurationContext.get(SetImportSourceKeys.ADD_SITE));

		//add archived site button
		addArchiveSiteButton = new TransClickableLabel("addarchive", brandingContext, container);
		GridData addArchiveSiteButtonLayout = new GridData(SWT.FILL, SWT.TOP, false, false);
		addArchiveSiteButton.setLayoutData(addArchiveSiteButtonLayout);
		addArchiveSiteButton.setImage(imagesContext.get(SetImportSourceKeys.ARCHIVE_SITE_IMAGE));
		addArchiveSiteButton.setToolTipText(configurationContext.get(SetImportSourceKeys.ARCHIVE_SITE));
		addArchiveSiteButton.setEnabled(true);
		addArchiveSiteButton.addSelectionListener(new AddArchivedSiteSelectionListener());

		removeSiteButton = new TransClickableLabel("removesite", brandingContext, container);
		GridData removeSiteButtonLayoutData = new GridData(SWT.FILL, SWT.TOP, false, false);
		removeSiteButton.setLayoutData(removeSiteButtonLayoutData);
		removeSiteButton.setImage(imagesContext.get(SetImportSourceKeys.REMOVE_SITE_IMAGE));
		removeSiteButton.setToolTipText(configurationContext.get(SetImportSourceKeys.REMOVE_SITE));
		// Starts disabled because nothing is selected yet; SitesSelectionChangedListener enables
		// it once a row is selected.
		removeSiteButton.setEnabled(false);
		sitesViewer.addSelectionChangedListener(new SitesSelectionChangedListener(removeSiteButton));
		// Reusing the context's set means sites added before going back and returning here are
		// still shown, and edits go straight into that set.
		if (importContext.getSourceSites() != null) {
			sites = importContext.getSourceSites();
		} else {
			sites = new TreeSet<URIValue>();
		}
		// The listeners are given the sites set only after it has been assigned, because they keep
		// the reference they receive.
		removeSiteButton.addSelectionListener(new RemoveSiteSelectionListener(sitesViewer, sites));
		addSiteButton.addSelectionListener(new AddSiteSelectionListener(configurationContext, sitesViewer, sites));
		sitesViewer.setInput(sites);

		// The referenced sites table gets only a remove button, so this page can shrink that list
		// but never add to it.
		if (importContext.getReferencedSites() != null && !importContext.getReferencedSites().isEmpty()) {
			referencedSitesViewer = new SitesVisualization(brandingContext, configurationContext, imagesContext).createViewer(container);
			GridData refSitesLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3);
			refSitesLayoutData.heightHint = 85;
			referencedSitesViewer.getTable().setLayoutData(refSitesLayoutData);
			referencedSitesViewer.setContentProvider(new ArrayContentProvider());
			removeReferencedSiteButton = new TransClickableLabel("removereferencedsite", brandingContext, container);
			GridData removeReferencedSiteButtonLayoutData = new GridData(SWT.FILL, SWT.TOP, false, false);
			removeReferencedSiteButton.setLayoutData(removeReferencedSiteButtonLayoutData);
			removeReferencedSiteButton.setImage(imagesContext.get(SetImportSourceKeys.REMOVE_SITE_IMAGE));
			removeReferencedSiteButton.setToolTipText(configurationContext.get(SetImportSourceKeys.REMOVE_SITE));
			removeReferencedSiteButton.setEnabled(false);
			referencedSitesViewer.addSelectionChangedListener(new SitesSelectionChangedListener(removeReferencedSiteButton));
			if (importContext.getReferencedSites() != null) {
				referencedSites = importContext.getReferencedSites();
			} else {
				referencedSites = new TreeSet<URIValue>();
			}
			removeReferencedSiteButton.addSelectionListener(new RemoveSiteSelectionListener(referencedSitesViewer, referencedSites));
			referencedSitesViewer.setInput(referencedSites);

		}

		// The dependencies table shrinks from 100 to 60 pixels under the same referenced sites
		// condition used for the sites table height.
		dependenciesViewer = new DependenciesVisualization(brandingContext, configurationContext, imagesContext).createViewer(container);

		GridData dependenciesLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		dependenciesLayoutData.heightHint = importContext.getReferencedSites() == null ? 100 : importContext.getReferencedSites().isEmpty() ? 100 : 60;

		dependenciesViewer.getTable().setLayoutData(dependenciesLayoutData);
		dependenciesViewer.setContentProvider(new ArrayContentProvider());
		Set<Object> dependencies = new HashSet<Object>();
		// Offers a pack only if it has a latest version. When that version has capabilities, they
		// must allow dependencies; packs whose latest version has no capabilities are offered too.
		for (SoftwarePack softwarePack : AdminConsoleRoot.getRoot().getPacks()) {
			SoftwarePackVersion softwarePackVersion = softwarePack.getLatestVersion();
			if (softwarePackVersion == null)
				continue;
			SoftwarePackVersionCapabilities capabilities = softwarePackVersion.getCapabilities();
			if (capabilities == null || capabilities.allowDependencies()) {
				dependencies.add(softwarePack);
			}
		}

		// Leaves out the third-party library whose ID equals the ID being imported, so the library
		// cannot be listed as its own dependency.
		String packID = importContext.getID();
		for (ThirdPartyLibrary thirdPartyLibrary : AdminConsoleRoot.getRoot().getThirdPartyLibraries()) {
			if (thirdPartyLibrary.getId().equals(packID))
				continue;
			dependencies.add(thirdPartyLibrary);
		}

		// The input is a HashSet, so its order carries no meaning; rows are arranged by the sorter
		// set up in DependenciesVisualization.
		dependenciesViewer.setInput(dependencies);
		// Earlier choices are stored only as IDs. They are turned back into check marks by
		// matching the IDs against the model objects on the table rows, since the dependency
		// objects are not the row elements themselves.
		Set<String> softwarePackIDs = new HashSet<String>();
		Set<String> thirdPartyIDs = new HashSet<String>();
		if (importContext.getSoftwarePackDependencies() != null) {
			for (SoftwarePackDependency dependency : importContext.getSoftwarePackDependencies()) {
				softwarePackIDs.add(dependency.getId());
			}
		}
		if (importContext.getThirdPartyLibraryDependencies() != null) {
			for (ThirdPartyLibraryDependency dependency : importContext.getThirdPartyLibraryDependencies()) {
				thirdPartyIDs.add(dependency.getId());
			}
		}
		Set<Object> checkedElements = new HashSet<Object>();
		// Reads each row's data after setInput so that only objects actually present in the table
		// get checked. IDs for packs or libraries that were filtered out above are simply not
		// restored.
		for (TransTableItem item : dependenciesViewer.getTable().getItems()) {
			Object data = item.getData();
			if (data instanceof SoftwarePack) {
				if (softwarePackIDs.contains(((SoftwarePack) data).getId()))
					checkedElements.add(data);
			} else if (data instanceof ThirdPartyLibrary) {
				if (thirdPartyIDs.contains(((ThirdPartyLibrary) data).getId()))
					checkedElements.add(data);
			}
		}
		dependenciesViewer.setCheckedElements(checkedElements.toArray());
	}

	/**
	 * Returns an error text for the input dialog, or null to accept. The checks run in order:
	 * empty, not a URL, already present. Only the first failing check is reported.
	 */
	private class AllowedSiteValidator implements IInputValidator {

		private IConfigurationContext configuration;

		public AllowedSiteValidator(IConfigurationContext configuration) {
			this.configuration = configuration;
		}

		public String isValid(String newText) {
			if (newText == null || newText.length() < 1) {
				return configuration.get(SetImportSourceKeys.ERROR_ADD_SITE_SOURCE_REQUIRED);
			}
			if (!isValidURL(newText)) {
				return configuration.get(SetImportSourceKeys.ERROR_ADD_SITE_SOURCE_NOT_VALID);
			}
			if (!isUnique(newText)) {
				return configuration.get(SetImportSourceKeys.ERROR_ADD_SITE_SOURCE_NOT_UNIQUE);
			}
			return null;
		}

		/**
		 * Compares the typed text exactly, including case and surrounding spaces, with the URI
		 * string of each site already added.
		 */
		private boolean isUnique(String newText) {
			if (sites == null)
				return true;
			for (URIValue uriValue : sites) {
				if (uriValue.getURI().equals(newText))
					return false;
			}
			return true;
		}

		/**
		 * Any exception counts as invalid. That covers a malformed URL, a bad hex escape
		 * (NumberFormatException from urlDecode) and an unknown charset name.
		 */
		private boolean isValidURL(String newText) {
			boolean urlValid = true;
			try {
				new URL(decode(newText));
			} catch (Exception e) {
				urlValid = false;
			}
			return urlValid;
		}

		public String decode(String s) throws UnsupportedEncodingException {
			return new String(urlDecode(s), "UTF8");
		}

		/**
		 * Decodes percent escapes and plus signs into raw bytes. For example, "a%20b+c" gives the
		 * bytes a, 0x20, b, space, c, which decode reads as "a b c".
		 */
		private byte[] urlDecode(String s) {
			int numChars = s.length();
			ByteArrayOutputStream sbuf = new ByteArrayOutputStream(numChars);
			int i = 0;

			char c;
			while (i < numChars) {
				c = s.charAt(i);
				switch (c) {
					case '+' :
						sbuf.write(' ');
						i++;
						break;
					// Two hex digits become one byte. Non-hex digits such as "%zz" make parseInt
					// throw, so the text fails isValidURL.
					case '%' :
						// an escape cut off at the end of the text is skipped
						if (numChars >= i + 3) {
							sbuf.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
						}
						i += 3;
						break;
					// ByteArrayOutputStream.write keeps only the low 8 bits of the char.
					// Characters above 0xFF therefore lose their high byte instead of being
					// encoded as UTF-8.
					default :
						sbuf.write(s.charAt(i));
						i++;
						break;
				}

			}
			return sbuf.toByteArray();
		}
	}

	/**
	 * Holds the set and viewer it was built with, so the same class could serve another list; here
	 * it is wired only to the main sites.
	 */
	private class AddSiteSelectionListener extends SelectionAdapter {

		private IConfigurationContext configuration;
		private TransTableViewer viewer;
		private SortedSet<URIValue> addSites;

		public AddSiteSelectionListener(IConfigurationContext configuration, TransTableViewer viewer, SortedSet<URIValue> addSites) {
			super();
			this.configuration = configuration;
			this.viewer = viewer;
			this.addSites = addSites;
		}

		public void widgetSelected(SelectionEvent e) {
			PageDashboard dashboard = new PageDashboard();
			TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(dashboard.getBranding(), dashboard);
			String title = configuration.get(SetImportSourceKeys.ADD_SITE_TITLE);
			String text = configuration.get(SetImportSourceKeys.ADD_SITE_MESSAGE);
			TransInputDialog dialog = new TransInputDialog(brandingProvider, addSiteButton.getShell(), title, text, null, new AllowedSiteValidator(configuration));
			if (dialog.open() == Window.OK) {
				// The value is trimmed only here, after validation. Adding to the sorted set
				// ignores a site already present by URIValue ordering.
				String newSite = dialog.getValue().trim();
				addSites.add(new URIValue(newSite));
				viewer.setInput(addSites);
				getContainer().updateButtons();
			}
		}
	}

	/**
	 * Adds a local archive file as a site and also records the File in the context's archived
	 * sites. The context is told through setArchivedSites in case the set was just created here.
	 */
	private class AddArchivedSiteSelectionListener extends SelectionAdapter {

		public void widgetSelected(SelectionEvent event) {
			FileDialog dialog = new FileDialog(addArchiveSiteButton.getShell(), SWT.OPEN);
			// The zip and jar filters are applied only on Windows; on other systems the dialog
			// shows every file.
			if (Platform.OS_WIN32.equals(Platform.getOS())) {
				dialog.setFilterExtensions(new String[] {"*.zip", "*.jar"});
			}
			dialog.setText("Browse to Archived Site");
			String result = dialog.open();
			if (result != null) {
				File archive = new File(result.trim());
				// The archive URI is wrapped so the site points at the archive's root. For
				// example, /tmp/site.zip becomes a string like "jar:file:/tmp/site.zip!/".
				String file = URIUtil.toUnencodedString(archive.toURI());
				sites.add(new URIValue("jar:" + file + "!/"));
				LibraryVersionImportContext context = getContextProvider().getContext(LibraryVersionImportContext.class);
				Set<File> archivedSites = context.getArchivedSites();
				if (archivedSites == null) {
					archivedSites = new HashSet<File>();
				}
				archivedSites.add(archive);
				context.setArchivedSites(archivedSites);
				sitesViewer.setInput(sites);
				getContainer().updateButtons();
			}
		}
	}

	/**
	 * Removes the first selected site from the given set. For jar:file sites it also removes a
	 * matching entry from the context's archived sites.
	 */
	private class RemoveSiteSelectionListener extends SelectionAdapter {

		private TransTableViewer viewer;
		private SortedSet<URIValue> removeSites;

		public RemoveSiteSelectionListener(TransTableViewer viewer, SortedSet<URIValue> removeSites) {
			super();
			this.viewer = viewer;
			this.removeSites = removeSites;
		}

		public void widgetSelected(SelectionEvent e) {
			ISelection selection = viewer.getSelection();
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			// The button is enabled only while the viewer's selection is non-empty, which is what
			// lets this take the first element without checking it.
			URIValue first = (URIValue) structuredSelection.getFirstElement();
			removeSites.remove(first);
			LibraryVersionImportContext context = getContextProvider().getContext(LibraryVersionImportContext.class);
			Set<File> archivedSites = context.getArchivedSites();
			if (archivedSites != null && !archivedSites.isEmpty()) {
				String uri = first.getURI();
				if (uri.startsWith("jar:file")) {
					// Cuts off everything from the last "!/" and the leading "jar:". For example,
					// "jar:file:/tmp/site.zip!/" gives "file:/tmp/site.zip", and a File built from
					// that string is removed.
					int sep = uri.lastIndexOf("!/");
					String file;
					if (sep > 0) {
						file = uri.substring("jar:".length(), sep);
					} else {
						file = uri.substring("jar:".length());
					}
					archivedSites.remove(new File(file));
				}
			}
			// Resets the input so the table shows the changed set; updateButtons then lets
			// isComplete disable Next if the main sites set became empty.
			viewer.setInput(removeSites);
			getContainer().updateButtons();
		}
	}

	/**
	 * Keeps a remove button's enabled state in step with its table, on for any selection and off
	 * for none.
	 */
	private class SitesSelectionChangedListener implements ISelectionChangedListener {

		private TransClickableLabel button;

		public SitesSelectionChangedListener(TransClickableLabel button) {
			super();
			this.button = button;
		}

		public void selectionChanged(SelectionChangedEvent event) {
			ISelection selection = event.getSelection();
			button.setEnabled(!selection.isEmpty());
		}
	}

	/**
	 * A single column, with its header text looked up through the configuration context.
	 */
	private enum SitesColumns {
		SITE(SetImportSourceKeys.SITE_COLUMN);

		private TextKey headerKey;

		private SitesColumns(TextKey headerKey) {
			this.headerKey = headerKey;
		}

		public TextKey getHeaderKey() {
			return headerKey;
		}
	}

	/**
	 * Renders a set of URIValue rows with one column. Rows are sorted by raw URI string, which is
	 * case-sensitive, and each shows the same site image.
	 */
	private class SitesVisualization extends TraditionalTransTableVisualization<URIValue, SitesColumns> {

		private IConfigurationContext configuration;
		private IImagesContext images;

		public SitesVisualization(ITransBrandingProvider brandingProvider, IConfigurationContext configuration, IImagesContext images) {
			super("sites", brandingProvider, SitesColumns.class);
			this.configuration = configuration;
			this.images = images;
		}

		protected Image getImage(URIValue element, SitesColumns column) {
			switch (column) {
				case SITE :
					return images.get(SetImportSourceKeys.SOURCE_SITE_IMAGE);
				default :
					return null;
			}
		}

		/**
		 * Shows archive sites without their jar wrapper. For example, "jar:file:/tmp/a.zip!/" is
		 * shown as "file:/tmp/a.zip", while other URIs are shown as stored.
		 */
		protected String getText(URIValue element, SitesColumns column) {
			switch (column) {
				case SITE :
					String uri = element.getURI();
					if (uri.startsWith("jar:file")) {
						int sep = uri.lastIndexOf("!/");
						if (sep > 0) {
							uri = uri.substring("jar:".length(), sep);
						} else {
							uri = uri.substring("jar:".length());
						}
					}
					return uri;
				default :
					return null;
			}
		}

		protected int compare(URIValue item1, URIValue item2) {
			return item1.getURI().compareTo(item2.getURI());
		}

		protected ColumnLayoutData getColumnLayoutData(SitesColumns columnId, TransTableViewer viewer) {
			switch (columnId) {
				default :
					return new ColumnWeightData(100);
			}
		}

		protected String getColumnHeader(SitesColumns columnId) {
			return configuration.get(columnId.getHeaderKey());
		}

		protected int getStyleBits() {
			return SWT.BORDER;
		}

		@Override
		protected int getRowHeight() {
			return 18;
		}
	}

	private enum DependenciesColumn {
		DEPENDENCY(SetImportSourceKeys.DEPENDENCY_COLUMN);

		private TextKey headerKey;

		private DependenciesColumn(TextKey headerKey) {
			this.headerKey = headerKey;
		}

		public TextKey getHeaderKey() {
			return headerKey;
		}
	}

	/**
	 * Renders packs and third-party libraries in one checkbox table. It replaces the base viewer
	 * creation so that the viewer is a TransCheckboxTableViewer.
	 */
	private class DependenciesVisualization extends TraditionalTransTableVisualization<Object, DependenciesColumn> {

		private IConfigurationContext configuration;
		private IImagesContext images;
		/**
		 * Set by createViewer and used by setupViewer, so createViewer must run before
		 * setupViewer.
		 */
		private TransCheckboxTableViewer viewer;

		public DependenciesVisualization(ITransBrandingProvider brandingProvider, IConfigurationContext configuration, IImagesContext images) {
			super("dependencies", brandingProvider, DependenciesColumn.class);
			this.configuration = configuration;
			this.images = images;
		}

		protected Image getImage(Object element, DependenciesColumn column) {
			switch (column) {
				case DEPENDENCY :
					if (element instanceof SoftwarePack) {
						SoftwarePack softwarePack = (SoftwarePack) element;
						if (softwarePack.getBranding() != null) {
							return Activator.getImage(ImageSize.SIZE_16x16, softwarePack.getBranding());
						}
					}
					if (element instanceof ThirdPartyLibrary) {
						return images.get(SetImportSourceKeys.THIRD_PARTY_LIBRARY_IMAGE);
					}
					break;
			}
			return null;
		}

		protected String getText(Object element, DependenciesColumn column) {
			switch (column) {
				case DEPENDENCY :
					if (element instanceof SoftwarePack) {
						SoftwarePack softwarePack = (SoftwarePack) element;
						if (softwarePack.getBranding() != null) {
							return softwarePack.getBranding().getTitle();
						} else {
							return softwarePack.getId();
						}
					}
					if (element instanceof ThirdPartyLibrary) {
						ThirdPartyLibrary thirdPartyLibrary = (ThirdPartyLibrary) element;
						return thirdPartyLibrary.getTitle();
					}
					break;
			}
			return null;
		}

		/**
		 * Rows are grouped by category first, then ordered by title or ID within a group. Pairs of
		 * different types in the same category compare as equal.
		 */
		protected int compare(Object item1, Object item2) {
			int cat1 = category(item1);
			int cat2 = category(item2);
			// The difference orders lower categories first. A ThirdPartyLibrary (0) against a
			// SoftwarePack (10) gives -10, so libraries are listed above packs.
			if (cat1 != cat2)
				return cat1 - cat2;
			if (item1 instanceof SoftwarePack && item2 instanceof SoftwarePack) {
				SoftwarePack sp1 = (SoftwarePack) item1;
				SoftwarePack sp2 = (SoftwarePack) item2;
				// Pack titles are used only when both packs have branding. Packs without branding
				// sort after branded ones, ordered by ID.
				if (sp1.getBranding() != null && sp2.getBranding() != null) {
					return sp1.getBranding().getTitle().compareToIgnoreCase(sp2.getBranding().getTitle());
				} else if (sp1.getBranding() != null) {
					return -1;
				} else if (sp2.getBranding() != null) {
					return 1;
				} else {
					return sp1.getId().compareToIgnoreCase(sp2.getId());
				}
			}
			if (item1 instanceof ThirdPartyLibrary && item2 instanceof ThirdPartyLibrary) {
				ThirdPartyLibrary p1 = (ThirdPartyLibrary) item1;
				ThirdPartyLibrary p2 = (ThirdPartyLibrary) item2;
				return p1.getTitle().compareToIgnoreCase(p2.getTitle());
			}
			return 0;
		}

		/**
		 * Only SoftwarePack and SoftwarePackDependency get their own values. Everything else,
		 * including ThirdPartyLibrary, falls into category 0.
		 */
		private int category(Object item1) {
			if (item1 instanceof SoftwarePack)
				return 10;
			if (item1 instanceof SoftwarePackDependency)
				return 20;
			return 0;
		}

		protected ColumnLayoutData getColumnLayoutData(DependenciesColumn columnId, TransTableViewer viewer) {
			switch (columnId) {
				default :
					return new ColumnWeightData(100);
			}
		}

		protected String getColumnHeader(DependenciesColumn columnId) {
			return configuration.get(columnId.getHeaderKey());
		}

		protected int getStyleBits() {
			return SWT.CHECK | SWT.BORDER;
		}

		@Override
		protected int getRowHeight() {
			return 18;
		}

		/**
		 * Builds the checkbox viewer with the renderer from the base class and the style bits
		 * below; SWT.CHECK is what gives each row a check box.
		 */
		public TransCheckboxTableViewer createViewer(Composite parent) {
			viewer = new TransCheckboxTableViewer("dependenciestable", branding, getRenderer(), parent, getStyleBits());
			setupViewer(parent);
			return viewer;
		}

		/**
		 * Adds one viewer column per DependenciesColumn constant. The header and layout data are
		 * applied only when they are not null.
		 */
		protected void setupViewer(Composite parent) {
			for (DependenciesColumn columnId : DependenciesColumn.values()) {
				TransTableViewerColumn column = new TransTableViewerColumn(viewer, SWT.NONE);
				column.setLabelProvider(getLabelProvider(columnId));
				column.getColumn().setAlignment(getColumnAlignment(columnId));
				String header = getColumnHeader(columnId);
				if (header != null) {
					column.getColumn().setText(header);
				}
				ColumnLayoutData layoutData = getColumnLayoutData(columnId, viewer);
				if (layoutData != null) {
					column.getColumn().setLayoutData(layoutData);
				}
			}
			if (parent instanceof ITransBackgroundContributor) {
				viewer.getTable().setBackgroundContributor((ITransBackgroundContributor) parent);
			}
			// Installs the sorter built around this visualization, which is how the HashSet input
			// gets a stable display order.
			viewer.setSorter(new TraditionalTransTableVisualization.TraditionalViewerSorter(this));
		}
	}

	/**
	 * A small IAdminDashboard adapter, built only so the add-site dialog can get a branding
	 * provider. Branding, toolkit, configuration, images and the context provider come from the
	 * page; the other members return null or true.
	 */
	private class PageDashboard implements IAdminDashboard {

		public ITransBrandingProvider getBranding() {
			return getContextProvider().getContext(IShellBrandingContext.class);
		}

		public PageToolkit getToolkit() {
			return SetImportSourcePage.this.getToolkit();
		}

		public void shutdown() {

		}

		public IConfigurationContext getConfiguration() {
			return getContextProvider().getContext(IConfigurationContext.class);
		}

		public IImagesContext getImages() {
			return getContextProvider().getContext(IImagesContext.class);
		}

		/**
		 * Returns null for the selection, progress, navigation and to-do providers, and
		 * validateServerConnectivity always returns true.
		 */
		public ISelectionProvider getSelectionProvider() {
			return null;
		}

		public boolean validateServerConnectivity(Shell shell, String reference) {
			return true;
		}

		public ITransProgressProvider getProgressProvider() {
			return null;
		}

		public INavigationManager getNavigationManager() {
			return null;
		}

		public ITransToDoProvider getToDoProvider() {
			return null;
		}

		public IScopedContextProvider getContextProvider() {
			return SetImportSourcePage.this.getContextProvider();
		}
	}

}
