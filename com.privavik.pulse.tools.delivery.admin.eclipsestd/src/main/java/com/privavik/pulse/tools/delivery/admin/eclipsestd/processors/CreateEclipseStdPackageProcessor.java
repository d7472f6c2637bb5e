/*
 * Builds a delivery package for an Eclipse standard pack from the pack, branding and
 * optional-software contexts, stores it, writes its two installer files and then notifies creation
 * callbacks. run fills the package in a fixed order: groups, marketplace and default policies
 * first, then the primary pack reference pinned to one version, then either a link to a principal
 * package or a single secondary pack reference. The package is created through the data service; a
 * failure there is logged, yet both file writes still run, and only the callbacks depend on
 * success. Progress is reported in three equal steps.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.processors;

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
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.tools.delivery.admin.contexts.DeliveryPackageBrandingContext;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.widgets.Display;

/**
 * Creates a package on an Eclipse standard pack: the pack as primary, and as secondary the
 * "eclipse-discovery" version and base package chosen on ChooseEclipseStdPackagePage (or, for a
 * secondary package, its principal package); then its installer.xml and configuration.xml, and the
 * creation callbacks.
 */
@ContextConsumer({ SoftwarePackContext.class, DeliveryPackageBrandingContext.class, ISelectedOptionalSoftwareContext.class })
public class CreateEclipseStdPackageProcessor extends Processor {

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		// Three units: one after the model is built, one after the create attempt, and one after
		// both files are written.
		SubMonitor progress = SubMonitor.convert(monitor, 3);
		final SoftwarePackContext packContext = getContextProvider().getContext(SoftwarePackContext.class);
		DeliveryPackageBrandingContext brandingContext = getContextProvider()
				.getContext(DeliveryPackageBrandingContext.class);
		ISelectedOptionalSoftwareContext softwareContext = getContextProvider()
				.getContext(ISelectedOptionalSoftwareContext.class);
		SoftwarePack softwarePack = packContext.getSoftwarePack();

		final DeliveryPackage deliveryPackage = new DeliveryPackage();
		deliveryPackage.setId(GenerateID.generateDeliveryPackageID());
		// Null or empty groups leave the inclusion mode unset; otherwise each group name becomes
		// an IDValue in a new sorted set.
		if (brandingContext.getGroups() != null && !brandingContext.getGroups().isEmpty()) {
			deliveryPackage.setGroupsInclusionMode(GroupsInclusionMode.INCLUDE_ITEMS_IN_SET);
			deliveryPackage.setGroupsForInclusionMode(new TreeSet<IDValue>());
			for (String group : brandingContext.getGroups())
				deliveryPackage.getGroupsForInclusionMode().add(new IDValue(group));
		}
		// A marketplace is attached only when an ID was chosen.
		if (brandingContext.getMarketplaceID() != null) {
			deliveryPackage.setMarketplace(new DeliveryPackageMarketplace());
			deliveryPackage.getMarketplace().setMarketplaceId(brandingContext.getMarketplaceID());
		}
		deliveryPackage.setPolicies(defaultPolicies());

		DeliveryPackageReferencedPack primary = new DeliveryPackageReferencedPack();
		primary.setId(softwarePack.getId());
		// The version taken is the last of the pack's versions; the same string is repeated as the
		// internal.version branding parameter.
		primary.setVersions(versions(softwarePack.getVersions().last().getVersion().toString()));
		// Null skips requirements entirely, while an empty list still attaches an empty
		// requirements object.
		if (softwareContext.getSoftwareIDs() != null) {
			DeliveryPackagePackRequirements requirements = new DeliveryPackagePackRequirements();
			for (String id : softwareContext.getSoftwareIDs())
				requirements.addComponent(new IDValue(id));
			primary.setRequirements(requirements);
		}
		deliveryPackage.setPrimaryPack(primary);
		// A secondary package links to its principal and inherits its authentication level; it
		// gets no secondary packs, so the chosen Eclipse version is not used in this branch.
		if (packContext.isCreateSecondary()) {
			deliveryPackage.setPrincipalPackageId(new IDValue(packContext.getPrincipalPackage().getId()));
			deliveryPackage.setAuthenticationLevel(DeliveryAuthenticationLevel.INHERITED);
		} else {
			// the Eclipse version and its base package (a "package::" component)
			SoftwarePackVersion eclipse = packContext.getSecondarySoftwarePackVersion();
			DeliveryPackageReferencedPack discovery = new DeliveryPackageReferencedPack();
			discovery.setId(eclipse.getId());
			discovery.setVersions(versions(eclipse.getVersion().toString()));
			DeliveryPackagePackRequirements requirements = new DeliveryPackagePackRequirements();
			// The only required component is the base package component picked for that version.
			requirements.addComponent(new IDValue(packContext.getSecondarySoftwarePackVersionComponent().getId()));
			discovery.setRequirements(requirements);
			// The secondary packs are a one-element sorted set holding just the discovery
			// reference.
			deliveryPackage.setSecondaryPacks(new TreeSet<DeliveryPackageReferencedPack>(Collections.singleton(discovery)));
		}

		DeliveryPackageBranding branding = new DeliveryPackageBranding();
		branding.setParent(deliveryPackage);
		branding.setTitle(brandingContext.getTitle());
		branding.setShortTitle(brandingContext.getShortTitle());
		branding.setDescription(brandingContext.getDescription());
		// Calculating the short title is signalled by the presence of a FlagValue; null means off.
		branding.setCalculateShortTitle(brandingContext.isCalculateShortTitle() ? new FlagValue() : null);
		branding.setVersion("1.0.0"); //$NON-NLS-1$
		branding.setParameter("internal.version", softwarePack.getVersions().last().getVersion().toString()); //$NON-NLS-1$
		deliveryPackage.setBranding(branding);
		progress.worked(1);

		// created gates only the callbacks; the file writes run either way.
		boolean created = false;
		try {
			DeliveryDataService.getInstance().create(deliveryPackage);
			created = true;
		} catch (Exception e) {
			// The failure is reported and swallowed, so run carries on writing files for a package
			// that was not stored.
			DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0,
					"Could not create delivery package [" + deliveryPackage.getId() + ", " + brandingContext.getTitle() + "]", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		progress.worked(1);
		// Schema attributes shared by the root elements of both files.
		String schema = "xsi:noNamespaceSchemaLocation=\"http://downloads.vendor.example/schemas/installer.xsd\" xmlns=\"\" " //$NON-NLS-1$
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""; //$NON-NLS-1$
		// installer.xml only includes configuration.xml, which carries the global applicability
		// and the workspace folder name.
		write(deliveryPackage, "installer.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<installer-definition " + schema //$NON-NLS-1$ //$NON-NLS-2$
				+ ">\n  <include src=\"configuration.xml\" />\n</installer-definition>\n"); //$NON-NLS-1$
		write(deliveryPackage, "configuration.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<installer-include " + schema //$NON-NLS-1$ //$NON-NLS-2$
				+ ">\n  <configuration>\n    <applicability>\n      <global/>\n    </applicability>\n" //$NON-NLS-1$
				+ "    <text key=\"oneinstall.workspace.folder.name\">Eclipse</text>\n  </configuration>\n</installer-include>\n"); //$NON-NLS-1$
		progress.worked(1);
		if (created) {
			// asyncExec only queues the Runnable, so callbacks run later on the UI thread;
			// deliveryPackage and packContext are final so the anonymous class can use them.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					for (SoftwarePackContext.IDeliveryPackageCreationCallback callback : packContext.getPackageCreationCallbacks())
						callback.packageCreated(deliveryPackage);
				}
			});
		}
		// The sequence always moves on, whether or not creation or the writes succeeded.
		return SequenceResult.createNext();
	}

	// Wraps one version string in a single-element sorted set.
	private static DeliveryPackagePackVersions versions(String version) {
		DeliveryPackagePackVersions versions = new DeliveryPackagePackVersions();
		SortedSet<IDValue> set = new TreeSet<IDValue>();
		set.add(new IDValue(version));
		versions.setVersions(set);
		return versions;
	}

	/**
	 * The system's default policies, or the first active one of a kind whose default is gone.
	 */
	private static DeliveryPackagePolicies defaultPolicies() {
		// For each of the three policy kinds the configured default ID is kept if the root still
		// resolves it, otherwise the first active policy of that kind is used; for example, if the
		// default access policy no longer resolves, getAccessPolicy returns null and the first
		// active access policy's ID takes its place.
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		DefaultPolicies defaults = root.getSystemConfiguration().getDefaultPolicies();
		DeliveryPackagePolicies policies = new DeliveryPackagePolicies();
		String access = defaults.getAccessPolicy().getId();
		policies.setAccessPolicy(new IDValue(root.getAccessPolicy(access) != null ? access
				: root.getAccessPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE).first().getId()));
		String security = defaults.getSecurityPolicy().getId();
		policies.setSecurityPolicy(new IDValue(root.getSecurityPolicy(security) != null ? security
				: root.getSecurityPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE).first().getId()));
		String environmental = defaults.getEnvironmentalPolicy().getId();
		policies.setEnvironmentalPolicy(new IDValue(root.getEnvironmentalPolicy(environmental) != null ? environmental
				: root.getEnvironmentalPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE).first().getId()));
		return policies;
	}

	// Writes contents to a path relative to the package root; any failure, including opening the
	// stream, is logged rather than thrown.
	private static void write(DeliveryPackage deliveryPackage, String path, String contents) {
		try {
			CancellableOutputStream out = DataService.getInstance().getOutputStreamToLocalFile(deliveryPackage.getRoot(), new Path(path));
			try {
				// Encoded as UTF-8, matching the encoding the XML declarations state.
				out.write(contents.getBytes("UTF-8")); //$NON-NLS-1$
			} catch (Exception e) {
				// On a failed write the stream is cancelled rather than closed, then the exception
				// goes on to the outer handler.
				out.cancel();
				throw e;
			}
			// close is reached only after a successful write.
			out.close();
		} catch (Exception e) {
			DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0, "Could not write " + path + " of package " + deliveryPackage.getId(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
