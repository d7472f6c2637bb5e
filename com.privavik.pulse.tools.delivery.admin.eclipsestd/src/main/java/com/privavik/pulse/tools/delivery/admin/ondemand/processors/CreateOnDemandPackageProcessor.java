/*
 * Builds and saves a new on-demand delivery package from the chosen software pack, the branding
 * entered by the user and the optional software they selected. run reads the three contexts and
 * fills in the package's groups, marketplace and policies. It then adds a primary pack pointing at
 * the software pack and a secondary "eclipse-discovery" pack, and attaches the branding. It asks
 * the delivery data service to create the package and writes installer.xml and configuration.xml
 * under its root through createContentsFor. Only when creation succeeded does it notify the
 * creation callbacks, on the UI thread.
 */
package com.privavik.pulse.tools.delivery.admin.ondemand.processors;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.GenerateID;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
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
 * A processor to create a new on-demand package.
 * 
 */
@ContextConsumer({ SoftwarePackContext.class,
		DeliveryPackageBrandingContext.class,
		ISelectedOptionalSoftwareContext.class })
public class CreateOnDemandPackageProcessor extends Processor {

	/**
	 * Run the processor.
	 * 
	 * @param monitor
	 *            A progress monitor to mark the progress of the processor.
	 * @return A {@link SequenceResult} indicating that execution should
	 *         continue.
	 */
	public SequenceResult run(IProgressMonitor monitor) {
		// Ten units in all: eight calls to worked(1) and one worked(2) after the save add up to
		// exactly 10.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 10);
		final SoftwarePackContext packContext = getContextProvider()
				.getContext(SoftwarePackContext.class);
		final DeliveryPackageBrandingContext brandingContext = getContextProvider()
				.getContext(DeliveryPackageBrandingContext.class);
		final ISelectedOptionalSoftwareContext softwareContext = getContextProvider()
				.getContext(ISelectedOptionalSoftwareContext.class);
		subMonitor.worked(1);
		SoftwarePack softwarePack = packContext.getSoftwarePack();
		String title = brandingContext.getTitle();
		String shortTitle = brandingContext.getShortTitle();
		boolean calculateShortTitle = brandingContext.isCalculateShortTitle();
		String description = brandingContext.getDescription();
		// last() on the pack's sorted version set gives the highest-sorting version, and it throws
		// if the pack has no versions; the string is later stored as the branding parameter
		// internal.version.
		String internalVersion = softwarePack.getVersions().last().getVersion()
				.toString();
		subMonitor.worked(1);
		final DeliveryPackage newPackage = new DeliveryPackage();
		// The generated ID is also used in the error message if the save fails.
		String newId = GenerateID.generateDeliveryPackageID();
		newPackage.setId(newId);
		subMonitor.worked(1);
		// update what groups are supported by the new package
		if (brandingContext.getGroups() != null
				&& !brandingContext.getGroups().isEmpty()) {
			// Only a non-null, non-empty group list switches the package to include-listed-groups
			// mode; otherwise the package keeps whatever mode DeliveryPackage starts with. The
			// TreeSet keeps the IDs sorted and stores a repeated group name once.
			newPackage
					.setGroupsInclusionMode(GroupsInclusionMode.INCLUDE_ITEMS_IN_SET);
			newPackage.setGroupsForInclusionMode(new TreeSet<IDValue>());
			for (String group : brandingContext.getGroups()) {
				newPackage.getGroupsForInclusionMode().add(new IDValue(group));
			}

		}
		// update our marketplace entries
		if (brandingContext.getMarketplaceID() != null) {
			// A marketplace entry is created only when a marketplace ID was given; otherwise the
			// package has none.
			newPackage.setMarketplace(new DeliveryPackageMarketplace());
			newPackage.getMarketplace().setMarketplaceId(
					brandingContext.getMarketplaceID());
		}
		// assign our policies
		DefaultPolicies defaults = AdminConsoleRoot.getRoot()
				.getSystemConfiguration().getDefaultPolicies();
		newPackage.setPolicies(new DeliveryPackagePolicies());
		// assign our access policy
		if (AdminConsoleRoot.getRoot().getAccessPolicy(
				defaults.getAccessPolicy().getId()) != null) {
			// The system default access policy is used only while the root can still resolve its
			// ID; otherwise the first policy in the active access policies is used instead.
			newPackage.getPolicies().setAccessPolicy(
					new IDValue(defaults.getAccessPolicy().getId()));
		} else {
			newPackage.getPolicies().setAccessPolicy(
					new IDValue(AdminConsoleRoot.getRoot()
							.getAccessPolicies(
									AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE).first()
							.getId()));
		}
		// assign our security policy
		if (AdminConsoleRoot.getRoot().getSecurityPolicy(
				defaults.getSecurityPolicy().getId()) != null) {
			// Same fallback as for the access policy: the default if it resolves, else the first
			// active security policy.
			newPackage.getPolicies().setSecurityPolicy(
					new IDValue(defaults.getSecurityPolicy().getId()));
		} else {
			newPackage.getPolicies().setSecurityPolicy(
					new IDValue(AdminConsoleRoot.getRoot()
							.getSecurityPolicies(
									AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE)
							.first().getId()));
		}
		// assign our environment policy
		if (AdminConsoleRoot.getRoot().getEnvironmentalPolicy(
				defaults.getEnvironmentalPolicy().getId()) != null) {
			// Same fallback again, this time for the environmental policy.
			newPackage.getPolicies().setEnvironmentalPolicy(
					new IDValue(defaults.getEnvironmentalPolicy().getId()));
		} else {
			newPackage
					.getPolicies()
					.setEnvironmentalPolicy(
							new IDValue(AdminConsoleRoot.getRoot()
									.getEnvironmentalPolicies(
											AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE)
									.first().getId()));
		}
		// update which software is supported by the new package
		DeliveryPackageReferencedPack primaryPack = new DeliveryPackageReferencedPack();
		// The primary pack refers to the chosen software pack by ID only; its requirements and
		// versions are set further down.
		primaryPack.setId(softwarePack.getId());
		newPackage.setPrimaryPack(primaryPack);
		subMonitor.worked(1);
		DeliveryPackageReferencedPack eclipseDiscovery = new DeliveryPackageReferencedPack();
		// The secondary pack always has this fixed ID, whatever software pack was chosen.
		eclipseDiscovery.setId("eclipse-discovery");
		DeliveryPackagePackVersions packVersions = new DeliveryPackagePackVersions();
		SortedSet<IDValue> versions = new TreeSet<IDValue>();
		SoftwarePack eclipseDiscoveryPack = AdminConsoleRoot.getRoot()
				.getPackByID("eclipse-discovery");
		// If the root has no pack with this ID, the version list holds only the minimum versions
		// added by the next loop.
		if (eclipseDiscoveryPack != null) {
			for (SoftwarePackVersion spv : eclipseDiscoveryPack.getVersions()) {
				versions.add(new IDValue(spv.getVersion().toString()));
			}
		}
		// These versions come from the pack's highest version; because the target is a sorted set,
		// an entry equal to one added by the previous loop is not stored twice.
		for (Version v : softwarePack.getVersions().last()
				.getMinimumEclipseDiscoveryVersions()) {
			versions.add(new IDValue(v.toString()));
		}
		packVersions.setVersions(versions);
		eclipseDiscovery.setVersions(packVersions);
		SortedSet<DeliveryPackageReferencedPack> currentSecondaryPacks = new TreeSet<DeliveryPackageReferencedPack>();
		// This discovery pack is the only secondary pack the new package gets.
		currentSecondaryPacks.add(eclipseDiscovery);
		newPackage.setSecondaryPacks(currentSecondaryPacks);
		subMonitor.worked(1);
		Set<String> ids = softwareContext.getSoftwareIDs();
		// A null ID set leaves the primary pack without requirements, while an empty set gives it
		// an empty requirements object.
		if (ids != null) {
			DeliveryPackagePackRequirements req = new DeliveryPackagePackRequirements();
			for (String id : ids) {
				IDValue v = new IDValue();
				v.setId(id);
				req.addComponent(v);
			}
			primaryPack.setRequirements(req);
		}
		subMonitor.worked(1);
		// The primary pack gets an empty versions object; no version of the software pack is
		// listed here.
		primaryPack.setVersions(new DeliveryPackagePackVersions());
		subMonitor.worked(1);
		// update the branding of the new package
		DeliveryPackageBranding branding = new DeliveryPackageBranding();
		branding.setParent(newPackage);
		branding.setDescription(description);
		branding.setTitle(title);
		branding.setShortTitle(shortTitle);
		// The flag is represented by the presence of a FlagValue, so null means the short title is
		// not calculated.
		branding.setCalculateShortTitle(calculateShortTitle ? new FlagValue()
				: null);
		// The package's own branding version always starts at "1.0.0"; the software pack's version
		// is carried separately in internal.version.
		branding.setVersion("1.0.0");
		branding.setParameter("internal.version", internalVersion);
		newPackage.setBranding(branding);
		subMonitor.worked(1);
		// save the new package
		boolean success = false;
		// A failed create is reported to the error service with the package ID and title, and
		// success stays false; run still carries on and returns the next result.
		try {
			// try to create the new package
			DeliveryDataService.getInstance().create(newPackage);
			success = true;
		} catch (Exception e) {
			// report any errors
			DeliveryErrorService
					.getDefault()
					.handle(IStatus.ERROR,
							0,
							"Could not create delivery package [" + newId
									+ ", " + title + "]", e);
		}
		subMonitor.worked(2);
		// create the files necessary to run the Installer
		StringWriter installerContentsWriter = new StringWriter();
		PrintWriter installerPW = new PrintWriter(installerContentsWriter);
		installerPW.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// installer.xml only includes configuration.xml, so both files are written with these
		// exact names.
		installerPW
				.println("<installer-definition "
						+ "xsi:noNamespaceSchemaLocation=\"http://downloads.vendor.example/schemas/installer.xsd\" "
						+ "xmlns=\"\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		installerPW.println("  <include src=\"configuration.xml\" />");
		installerPW.println("</installer-definition>");
		// Both files are written whether or not the create above succeeded.
		createContentsFor(newPackage, "installer.xml",
				installerContentsWriter.toString());
		StringWriter configurationContentsWriter = new StringWriter();
		PrintWriter configurationPW = new PrintWriter(
				configurationContentsWriter);
		configurationPW.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		configurationPW
				.println("<installer-include "
						+ "xsi:noNamespaceSchemaLocation=\"http://downloads.vendor.example/schemas/installer.xsd\" "
						+ "xmlns=\"\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		configurationPW.println("  <configuration>");
		configurationPW.println("    <applicability>");
		configurationPW.println("      <global/>");
		configurationPW.println("    </applicability>");
		// The configuration applies globally and sets the workspace folder name text.
		configurationPW
				.println("    <text key=\"oneinstall.workspace.folder.name\">MyEclipse</text>");
		configurationPW.println(" </configuration>");
		configurationPW.println("</installer-include>");
		createContentsFor(newPackage, "configuration.xml",
				configurationContentsWriter.toString());
		// if the package was created then notify any callbacks of its
		// creation
		if (success) {
			// asyncExec queues the notification on the SWT display thread, so run returns without
			// waiting for the callbacks; newPackage and packContext are final so the Runnable can
			// read them.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					for (SoftwarePackContext.IDeliveryPackageCreationCallback callback : packContext
							.getPackageCreationCallbacks()) {
						callback.packageCreated(newPackage);
					}
				}
			});
		}
		// Every path through run ends here and asks the sequence to move to its next step.
		return SequenceResult.createNext();
	}

	/**
	 * Creates the contents for the given {@link DeliveryPackage}.
	 * 
	 * @param deliveryPackage
	 *            A {@link DeliveryPackage} to create the contents for.
	 * @param path
	 *            The path relative to the package's package root at which the
	 *            file should be created.
	 * @param content
	 *            The contents of the file.
	 */
	private void createContentsFor(DeliveryPackage deliveryPackage, String path,
			String content) {
		try {
			// The stream targets the given path relative to the package's root, and the content is
			// written as UTF-8 bytes.
			CancellableOutputStream newStream = DataService.getInstance()
					.getOutputStreamToLocalFile(deliveryPackage.getRoot(),
							new Path(path));
			try {
				newStream.write(content.getBytes("UTF-8"));
			} catch (Exception e) {
				// A failed write cancels the stream instead of closing it, then rethrows to the
				// outer catch.
				newStream.cancel();
				throw e;
			}
			newStream.close();
		} catch (Exception e) {
			// Any failure, whether opening, writing or closing, is only printed, so the caller
			// never learns that the file was not written.
			e.printStackTrace();
		}
	}

}
