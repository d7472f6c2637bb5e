/*
 * Builds a delivery package model from the software pack, branding and optional-software contexts,
 * stores it through DeliveryDataService, writes two XML files under the package's local root, and
 * then notifies creation callbacks on the UI thread. run works in a fixed order: read contexts,
 * generate an id, set groups, marketplace and policies, set the primary pack and either a
 * secondary pack or a principal package link, then requirements, versions and branding, and
 * finally create. The XML files are written whether or not creation succeeded, but callbacks are
 * queued only after success. Every path that does not throw returns the next-step result.
 */
package com.privavik.pulse.tools.delivery.admin.jetbrains.processors;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.GenerateID;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.config.DefaultPolicies;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageMarketplace;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePolicies;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.tools.delivery.admin.contexts.DeliveryPackageBrandingContext;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Version;

/**
 * Creates a JetBrains delivery package using the context and associated callbacks
 */
@ContextConsumer ({SoftwarePackContext.class,
	DeliveryPackageBrandingContext.class, 
	ISelectedOptionalSoftwareContext.class})
public class CreateJetBrainsPackageProcessor extends Processor {

	// Name of the branding parameter read from the principal package when this package is linked
	// to it.
	private static final String INTERNAL_VERSION_PARAMETER = "internal.version";
	
	public CreateJetBrainsPackageProcessor () {
	}
	
	@Override
	public SequenceResult run (IProgressMonitor monitor) {
		// Ten units in all: eight single worked(1) calls plus the worked(2) after creation add up
		// to exactly 10.
		SubMonitor progress = SubMonitor.convert (monitor, 10);
		
		// The three contexts fetched here are those listed in the class's @ContextConsumer
		// annotation.
		final SoftwarePackContext packContext = 
			getContextProvider ().getContext (
					SoftwarePackContext.class);
		DeliveryPackageBrandingContext brandingContext = 
			getContextProvider ().getContext (
					DeliveryPackageBrandingContext.class);
		ISelectedOptionalSoftwareContext optionalSoftwareContext = 
			getContextProvider ().getContext (
					ISelectedOptionalSoftwareContext.class);
		
		progress.worked(1);
		
		final SoftwarePack softwarePack = packContext.getSoftwarePack();
		String title = brandingContext.getTitle();
		String shortTitle = brandingContext.getShortTitle();
		boolean calculateShortTitle = brandingContext.isCalculateShortTitle();		
		String description = brandingContext.getDescription();
		
		progress.worked(1);
		
		// This flag selects the branch below: when false a secondary pack entry is built from the
		// context's secondary version and component; when true the package is linked to the
		// principal package instead.
		boolean secondAfterPrimary = packContext.isCreateSecondary ();
		DeliveryPackage primaryPack = packContext.getPrincipalPackage ();
		
		/*
		 * Create the new delivery package
		 */
		final DeliveryPackage deliveryPackage = new DeliveryPackage ();
		// The id is generated before anything else so it can appear in the error message even if
		// creation fails.
		String deliveryPackageId = GenerateID.generateDeliveryPackageID();
		deliveryPackage.setId(deliveryPackageId);
		
		progress.worked(1);
		
		/*
		 * Group Inclusion
		 */
		if (brandingContext.getGroups() != null && !brandingContext.getGroups().isEmpty()) {
			// Inclusion mode is set only for a non-null, non-empty group set; otherwise this step
			// leaves the package's group settings alone.
			deliveryPackage.setGroupsInclusionMode(GroupsInclusionMode.INCLUDE_ITEMS_IN_SET);
			deliveryPackage.setGroupsForInclusionMode(new TreeSet<IDValue>());
			// The cast through raw Set treats each group as a String; an element of another type
			// would raise ClassCastException inside the loop.
			for (String groupId : (Set<String>) (Set) brandingContext.getGroups()) {
				deliveryPackage.getGroupsForInclusionMode().add(new IDValue(groupId));
			}
		}
		
		/*
		 * Marketplace
		 */
		if (brandingContext.getMarketplaceID() != null) {
			// A marketplace entry exists only when a marketplace id was chosen; without one the
			// package has no marketplace object at all.
			deliveryPackage.setMarketplace(new DeliveryPackageMarketplace());
			deliveryPackage.getMarketplace().setMarketplaceId(brandingContext.getMarketplaceID());
		}
		
		/*
		 * Policies
		 */
		DefaultPolicies defaultPolicies = AdminConsoleRoot.getRoot().getSystemConfiguration().getDefaultPolicies();
		// A fresh policies object is always attached before the three policy ids below are filled
		// in.
		deliveryPackage.setPolicies(new DeliveryPackagePolicies());
		// Each of the three policies follows the same rule: keep the system default id if it still
		// resolves to a policy, else fall back to the id of the first active policy of that kind.
		if (AdminConsoleRoot.getRoot().getAccessPolicy(defaultPolicies.getAccessPolicy().getId()) != null) {
			deliveryPackage.getPolicies().setAccessPolicy(new IDValue(defaultPolicies.getAccessPolicy().getId()));
		}
		else {
			deliveryPackage.getPolicies().setAccessPolicy(new IDValue(AdminConsoleRoot.getRoot().getAccessPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE).first().getId()));
		}
		if (AdminConsoleRoot.getRoot().getSecurityPolicy(defaultPolicies.getSecurityPolicy().getId()) != null) {
			deliveryPackage.getPolicies().setSecurityPolicy(new IDValue(defaultPolicies.getSecurityPolicy().getId()));
		}
		else {
			deliveryPackage.getPolicies().setSecurityPolicy(new IDValue(AdminConsoleRoot.getRoot().getSecurityPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE).first().getId()));
		}
		if (AdminConsoleRoot.getRoot().getEnvironmentalPolicy(defaultPolicies.getEnvironmentalPolicy().getId()) != null) {
			deliveryPackage.getPolicies().setEnvironmentalPolicy(new IDValue(defaultPolicies.getEnvironmentalPolicy().getId()));
		}
		else {
			deliveryPackage.getPolicies().setEnvironmentalPolicy(new IDValue(AdminConsoleRoot.getRoot().getEnvironmentalPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE).first().getId()));
		}
		
		/*
		 * Primary pack
		 */
		DeliveryPackageReferencedPack primaryPackEntry = new DeliveryPackageReferencedPack ();
		// The primary entry references the software pack itself, while a secondary entry
		// references a specific pack version.
		primaryPackEntry.setId (softwarePack.getId());
		deliveryPackage.setPrimaryPack(primaryPackEntry);
		
		progress.worked(1);
		
		/*
		 * Secondary pack
		 */
		if (!secondAfterPrimary) {
			// Both the version and the component come from the context and are only read in this
			// branch.
			SoftwarePackVersion secondarySoftwarePackVersion = packContext.getSecondarySoftwarePackVersion();
			final SoftwarePackVersionComponent secondarySoftwarePackVersionComponent = packContext.getSecondarySoftwarePackVersionComponent();
			// secondary branding
			Version secondaryVersion = secondarySoftwarePackVersion.getVersion();
			String secondaryVersionString = new StringBuilder(String.valueOf(secondaryVersion.getMajor())).append(".")
					.append(secondaryVersion.getMinor()).append(".")
					.append(secondaryVersion.getMicro()).append(".qualifier").toString();
	
			// create pack reference entry
			DeliveryPackageReferencedPack secondaryPackEntry = new DeliveryPackageReferencedPack();
			secondaryPackEntry.setId(secondarySoftwarePackVersion.getId());
	
			// add this to the secondary version list
			DeliveryPackagePackVersions secondaryVersions = new DeliveryPackagePackVersions();
			SortedSet<IDValue> secondaryVersionsSet = new TreeSet<>();
			// The secondary entry lists exactly one version, the string form of the chosen
			// version.
			secondaryVersionsSet.add(new IDValue(secondarySoftwarePackVersion.getVersion().toString()));
			secondaryVersions.setVersions(secondaryVersionsSet);
			secondaryPackEntry.setVersions(secondaryVersions);
	
			// add this component to the requirements
			DeliveryPackagePackRequirements secondaryRequirements = new DeliveryPackagePackRequirements();
			// The secondary pack requires only the single chosen component, by its id.
			secondaryRequirements.addComponent(new IDValue(secondarySoftwarePackVersionComponent.getId()));
			secondaryPackEntry.setRequirements(secondaryRequirements);
	
			// add this to the secondary packs
			SortedSet<DeliveryPackageReferencedPack> secondaryPacksSet = new TreeSet<>();
			secondaryPacksSet.add(secondaryPackEntry);
			deliveryPackage.setSecondaryPacks(secondaryPacksSet);
		}
		else {
			/*
			 * Does the primary package have a versioning override on it?
			 */
			String primaryVersionOverrideParameter = primaryPack.getBranding().getParameter(INTERNAL_VERSION_PARAMETER); // is there an override?
			
			// Linking to the principal package by id and setting INHERITED authentication replaces
			// the secondary pack entry used in the other branch.
			deliveryPackage.setPrincipalPackageId(new IDValue(primaryPack.getId()));
			deliveryPackage.setAuthenticationLevel(DeliveryAuthenticationLevel.INHERITED);	
		}
		
		progress.worked(1);
		
		/*
		 * IDE and optional software
		 */
		final Set<String> selectedOptionalSoftware = optionalSoftwareContext.getSoftwareIDs();
		// With a null set the primary entry keeps no requirements; an empty set still gives it an
		// empty requirements object.
		if(selectedOptionalSoftware != null) {
			DeliveryPackagePackRequirements requirements = new DeliveryPackagePackRequirements();
			for (String optionalSoftwareID : selectedOptionalSoftware) {
				IDValue id = new IDValue();
				id.setId(optionalSoftwareID);
				requirements.addComponent(id);
			}
			// The primary entry's requirements are set once here, after all selected ids have been
			// added.
			primaryPackEntry.setRequirements(requirements);
		}
		
		progress.worked(1);

		/*
		 * Versions - primary package
		 */
		SortedSet<IDValue> versionSet = new TreeSet<IDValue>();
		// Every version of the pack is listed; the TreeSet orders the ids and collapses any
		// duplicate version strings into one entry.
		for (SoftwarePackVersion contentVersion : (SortedSet<SoftwarePackVersion>) (SortedSet) softwarePack.getVersions()) {
			versionSet.add(new IDValue(contentVersion.getVersion().toString()));
		}
		final DeliveryPackagePackVersions primaryPackVersions = new DeliveryPackagePackVersions();
		primaryPackVersions.setVersions(versionSet);
		primaryPackEntry.setVersions(primaryPackVersions);
		
		progress.worked(1);
		
		/*
		 * Branding - primary package
		 */
		DeliveryPackageBranding deliveryPackBranding = new DeliveryPackageBranding();
		deliveryPackBranding.setParent(deliveryPackage);
		deliveryPackBranding.setDescription(description);
		deliveryPackBranding.setTitle(title);
		deliveryPackBranding.setShortTitle(shortTitle);
		// The flag is encoded by presence, a FlagValue for true and null for false, while
		// calculated versioning is always switched on.
		deliveryPackBranding.setCalculateShortTitle(calculateShortTitle ? new FlagValue() : null);
		deliveryPackBranding.setCalculateVersion(new FlagValue());
		deliveryPackage.setBranding(deliveryPackBranding);
		
		progress.worked(1);
		
		/*
		 * Create the delivery package
		 */
		boolean deliveryPackageCreated = false;
		// A failed create is reported through DeliveryErrorService and does not stop the method,
		// so deliveryPackageCreated is the only record of the outcome.
		try {
			DeliveryDataService.getInstance().create(deliveryPackage);
			deliveryPackageCreated = true;
		} catch (Exception e) {
			// The message names both the generated id and the title, for example "Could not create
			// delivery package [<id>, <title>]".
			DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0, "Could not create delivery package [" + deliveryPackageId + ", " + title + "]", e);
		}
		
		progress.worked(2);
		
		/*
		 * Generate installer.xml
		 */
		StringWriter installerXmlContents = new StringWriter();
		PrintWriter pw = new PrintWriter(installerXmlContents);
		// installer.xml only pulls in configuration.xml through its include element, so the two
		// files are meant to be written together.
		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		pw.println("<installer-definition xsi:noNamespaceSchemaLocation=\"http://downloads.vendor.example/downloads/products/oneinstall/installer.xsd\" xmlns=\"\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		pw.println("  <include src=\"configuration.xml\" />");
		pw.println("</installer-definition>");		
		createContentsFor(deliveryPackage, "installer.xml", installerXmlContents.toString());
		
		/*
		 * Generate configuration.xml
		 */
		StringWriter configurationXmlContents = new StringWriter();
		PrintWriter pw2 = new PrintWriter(configurationXmlContents);
		pw2.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		pw2.println("<installer-include xsi:noNamespaceSchemaLocation=\"http://downloads.vendor.example/downloads/products/oneinstall/installer.xsd\" xmlns=\"\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		pw2.println("  <configuration>");
		pw2.println("    <applicability>");
		pw2.println("      <global/>");
		pw2.println("    </applicability>");
		// The single configuration entry, under global applicability, sets the text for the
		// workspace folder name key.
		pw2.println("    <text key=\"oneinstall.workspace.folder.name\">IntelliJ</text>");
		pw2.println(" </configuration>");
		pw2.println("</installer-include>");	
		createContentsFor(deliveryPackage, "configuration.xml", configurationXmlContents.toString());
		
		/*
		 * Notify the callbacks
		 */
		if (deliveryPackageCreated) {
			// asyncExec queues the loop on the display's UI thread and returns at once, so
			// callbacks can run after run has already returned; deliveryPackage and packContext
			// are final so the anonymous Runnable can capture them.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					// Each registered callback receives the same package instance built above.
					for (SoftwarePackContext.IDeliveryPackageCreationCallback callback : (Set<SoftwarePackContext.IDeliveryPackageCreationCallback>) (Set) packContext.getPackageCreationCallbacks()) {
						callback.packageCreated(deliveryPackage);
					}
				}
			});
		}
		
		// The next-step result is returned even when creation failed, since that failure was only
		// reported.
		return SequenceResult.createNext ();
	}
	
	// Writes contents as UTF-8 to a file at path under the package's local root; no exception
	// leaves this method, because every failure ends in the outer catch.
	private void createContentsFor(DeliveryPackage deliveryPackage, String path, String contents) {
		try {
			CancellableOutputStream out = DataService.getInstance().getOutputStreamToLocalFile(deliveryPackage.getRoot(), new Path(path));
			try {
				// On a write failure the stream is cancelled instead of closed and the exception
				// is rethrown to the outer catch.
				out.write(contents.getBytes("UTF-8"));
			} catch (Exception e) {
				out.cancel();
				throw e;
			}
			// close is reached only after a successful write.
			out.close();
		} catch (Exception e) {
			// Failures while opening, writing or closing are only printed, so run cannot tell
			// whether either file was written.
			e.printStackTrace();
		}
	}
}
