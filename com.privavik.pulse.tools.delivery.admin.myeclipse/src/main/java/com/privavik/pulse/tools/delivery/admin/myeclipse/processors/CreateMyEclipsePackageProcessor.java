/*
 * Builds a new delivery package from the selections held in three installer contexts and saves it
 * through the delivery data service. It then writes two small installer XML files into the package
 * root. run fills in groups, marketplace, policies, the primary pack's component requirements and
 * branding, and reports progress in ten units on a SubMonitor. Each policy falls back to the first
 * active one when its default is not found. Creation callbacks are queued on the UI thread only if
 * the save succeeded, but the XML files are written either way.
 */
package com.privavik.pulse.tools.delivery.admin.myeclipse.processors;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.GenerateID;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.MyEclipsePackVersionUtil;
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
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionIncludedLicense;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.ISelectedOptionalSoftwareContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.tools.delivery.admin.contexts.DeliveryPackageBrandingContext;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Version;

/**
 * Names the three context types that run later fetches from the context provider and casts.
 */
@ContextConsumer({ SoftwarePackContext.class, DeliveryPackageBrandingContext.class, ISelectedOptionalSoftwareContext.class })
public class CreateMyEclipsePackageProcessor extends Processor {

	// Branding parameter key under which the derived internal version string is stored.
	private static final String INTERNAL_VERSION_PARAM = "internal.version"; //$NON-NLS-1$

	// Returns the next-step result even when saving fails; a failed save is reported through
	// DeliveryErrorService instead of stopping the sequence.
	public SequenceResult run(IProgressMonitor monitor) {
		// The ten units match the worked calls below: 1+1+1+1+2+1+1+2.
		SubMonitor sm = SubMonitor.convert(monitor, 10);

		final SoftwarePackContext packContext = (SoftwarePackContext) getContextProvider().getContext(
				SoftwarePackContext.class);
		// The passed context supplies user selections from the corresponding wizard
		// page
		DeliveryPackageBrandingContext brandingContext = (DeliveryPackageBrandingContext) getContextProvider()
				.getContext(DeliveryPackageBrandingContext.class);

		ISelectedOptionalSoftwareContext selectedSoftwareContext = (ISelectedOptionalSoftwareContext) getContextProvider()
				.getContext(ISelectedOptionalSoftwareContext.class);

		sm.worked(1);

		SoftwarePack pack = packContext.getSoftwarePack();
		SoftwarePackVersion packVer = packContext.getSoftwarePackVersion();
		String title = brandingContext.getTitle();
		String shortTitle = brandingContext.getShortTitle();
		boolean calculateShortTitle = brandingContext.isCalculateShortTitle();
		String description = brandingContext.getDescription();
		Version ver = packVer.getVersion();
		// Only major, minor and micro are kept, and the pack's own qualifier is replaced by the
		// literal "qualifier", so version 3.4.0.beta yields "3.4.0.qualifier".
		String internalVersion = new StringBuilder().append(ver.getMajor()).append(".").append(ver.getMinor())
				.append(".").append(ver.getMicro()).append(".qualifier").toString();
		sm.worked(1);

		// create top level package model object
		final DeliveryPackage newPackage = new DeliveryPackage();
		String id = GenerateID.generateDeliveryPackageID();
		newPackage.setId(id);
		sm.worked(1);

		// Only a non-null, non-empty group list switches the package to include-in-set mode,
		// filled with one IDValue per group ID; otherwise the inclusion mode is left as the model
		// sets it.
		if (brandingContext.getGroups() != null && !brandingContext.getGroups().isEmpty()) {
			newPackage.setGroupsInclusionMode(GroupsInclusionMode.INCLUDE_ITEMS_IN_SET);
			newPackage.setGroupsForInclusionMode(new TreeSet<IDValue>());
			for (String assignedGroupID : brandingContext.getGroups()) {
				newPackage.getGroupsForInclusionMode().add(new IDValue(assignedGroupID));
			}
		}
		// A marketplace object is attached only when the branding context supplies a marketplace
		// ID.
		if (brandingContext.getMarketplaceID() != null) {
			newPackage.setMarketplace(new DeliveryPackageMarketplace());
			newPackage.getMarketplace().setMarketplaceId(brandingContext.getMarketplaceID());
		}

		// The system's default policies are preferred for each of the three policy kinds below.
		DefaultPolicies defaults = AdminConsoleRoot.getRoot().getSystemConfiguration().getDefaultPolicies();

		newPackage.setPolicies(new DeliveryPackagePolicies());
		// The default access policy is kept only if the root still resolves its ID; otherwise the
		// first active access policy is used. The security and environmental policies below follow
		// the same rule.
		if (AdminConsoleRoot.getRoot().getAccessPolicy(defaults.getAccessPolicy().getId()) != null) {
			newPackage.getPolicies().setAccessPolicy(new IDValue(defaults.getAccessPolicy().getId()));
		} else {
			newPackage.getPolicies().setAccessPolicy(
					new IDValue(AdminConsoleRoot.getRoot()
							.getAccessPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE).first().getId()));
		}

		if (AdminConsoleRoot.getRoot().getSecurityPolicy(defaults.getSecurityPolicy().getId()) != null) {
			newPackage.getPolicies().setSecurityPolicy(new IDValue(defaults.getSecurityPolicy().getId()));
		} else {
			newPackage.getPolicies().setSecurityPolicy(
					new IDValue(AdminConsoleRoot.getRoot()
							.getSecurityPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE).first().getId()));
		}

		if (AdminConsoleRoot.getRoot().getEnvironmentalPolicy(defaults.getEnvironmentalPolicy().getId()) != null) {
			newPackage.getPolicies().setEnvironmentalPolicy(new IDValue(defaults.getEnvironmentalPolicy().getId()));
		} else {
			newPackage.getPolicies().setEnvironmentalPolicy(
					new IDValue(AdminConsoleRoot.getRoot()
							.getEnvironmentalPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE).first().getId()));
		}

		// add primary pack reference
		DeliveryPackageReferencedPack dpPack = new DeliveryPackageReferencedPack();
		dpPack.setId(pack.getId());
		newPackage.setPrimaryPack(dpPack);

		// This license is set before the secondary-package check, so a unified principal's license
		// can replace it, and before the component loop, which checks licensing against
		// newPackage.
		if (packContext.getLicenseGroup() != null)
			newPackage.setLicense(new SoftwarePackVersionIncludedLicense(packContext.getLicenseGroup()));

		sm.worked(1);
		// A secondary package points to its principal by ID and inherits the principal's
		// authentication level.
		if (packContext.isCreateSecondary()) {
			DeliveryPackage mainPckg = packContext.getPrincipalPackage();

			newPackage.setPrincipalPackageId(new IDValue(mainPckg.getId()));
			newPackage.setAuthenticationLevel(DeliveryAuthenticationLevel.INHERITED);

			// The principal's license is copied only when its primary pack reference is unified
			// and it actually has a license; otherwise the license set above stays.
			if (MyEclipsePackVersionUtil.isUnified(mainPckg.getPrimaryPackReference())) {
				if (mainPckg.getLicense() != null) {
					newPackage.setLicense(mainPckg.getLicense());
				}
			}
		}

		// transfer selected components to new package
		DeliveryPackagePackRequirements requirements = new DeliveryPackagePackRequirements();
		// A null selection leaves the requirements empty. For a unified pack, an ID is kept only
		// if it names a component of the latest version that is licensed for newPackage; for other
		// packs every selected ID is added.
		Set<String> selectedIds = selectedSoftwareContext.getSoftwareIDs();
		if (selectedIds != null) {
			for (String selIdString : selectedIds) {
				IDValue selId = new IDValue();
				selId.setId(selIdString);

				if (MyEclipsePackVersionUtil.isUnified(pack)) {
					SoftwarePackVersionComponent component = pack.getLatestVersion().getComponentByID(selIdString);
					if (component != null) {
						// The result depends on the license already placed on newPackage above.
						if (MyEclipsePackVersionUtil.isComponentLicensedFor(component, newPackage))
							requirements.addComponent(selId);
					}
				} else {
					requirements.addComponent(selId);
				}
			}
		}

		dpPack.setRequirements(requirements);
		sm.worked(2);

		// The primary pack gets an empty versions object.
		dpPack.setVersions(new DeliveryPackagePackVersions());
		sm.worked(1);

		DeliveryPackageBranding branding = new DeliveryPackageBranding();
		branding.setParent(newPackage);
		branding.setDescription(description);
		branding.setTitle(title);
		branding.setShortTitle(shortTitle);
		// A FlagValue marks the flag as set and null marks it unset; version calculation is always
		// switched on.
		branding.setCalculateShortTitle(calculateShortTitle ? new FlagValue() : null);
		branding.setCalculateVersion(new FlagValue());
		branding.setParameter(INTERNAL_VERSION_PARAM, internalVersion);
		newPackage.setBranding(branding);
		sm.worked(1);

		// save model object
		boolean added = false;
		try {
			// Any exception is caught, and the error message carries the generated ID and the
			// title to identify the package.
			DeliveryDataService.getInstance().create(newPackage);
			added = true;
		} catch (Exception e) {
			DeliveryErrorService.getDefault().handle(
					IStatus.ERROR,
					0,
					new StringBuilder().append("Could not create delivery package [").append(id).append(", ")
							.append(title).append("]").toString(), e);
		}
		sm.worked(2);

		// create installer descriptor
		StringWriter writer = new StringWriter();
		PrintWriter out = new PrintWriter(writer);
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
		// The definition only includes configuration.xml, which is written next.
		out.println("<installer-definition xsi:noNamespaceSchemaLocation=\"http://downloads.installer.example/oneinstall/installer.xsd\" xmlns=\"\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"); //$NON-NLS-1$
		out.println("  <include src=\"configuration.xml\" />"); //$NON-NLS-1$
		out.println("</installer-definition>"); //$NON-NLS-1$

		// The files are written even when the save above failed.
		createContentsFor(newPackage, "installer.xml", writer.toString()); //$NON-NLS-1$

		// create installer include
		writer = new StringWriter();
		out = new PrintWriter(writer);
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
		out.println("<installer-include xsi:noNamespaceSchemaLocation=\"http://downloads.installer.example/oneinstall/installer.xsd\" xmlns=\"\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"); //$NON-NLS-1$
		out.println("  <configuration>"); //$NON-NLS-1$
		out.println("    <applicability>"); //$NON-NLS-1$
		out.println("      <global/>"); //$NON-NLS-1$
		out.println("    </applicability>"); //$NON-NLS-1$
		// Sets the workspace folder name used by the installer configuration.
		out.println("    <text key=\"oneinstall.workspace.folder.name\">MyEclipse</text>"); //$NON-NLS-1$
		out.println(" </configuration>"); //$NON-NLS-1$
		out.println("</installer-include>"); //$NON-NLS-1$

		createContentsFor(newPackage, "configuration.xml", writer.toString()); //$NON-NLS-1$

		if (added) {
			// notify callbacks of a new package being added
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					for (SoftwarePackContext.IDeliveryPackageCreationCallback callback : packContext.getPackageCreationCallbacks()) {
						callback.packageCreated(newPackage);
					}
				}
			});
		}
		return SequenceResult.createNext();
	}

	// Writes contents as UTF-8 bytes to the file name under the package root. Every failure ends
	// in a printed stack trace and never reaches the caller, so run cannot tell whether a file was
	// written.
	private void createContentsFor(DeliveryPackage pckg, String name, String contents) {
		try {
			CancellableOutputStream ostream = DataService.getInstance().getOutputStreamToLocalFile(pckg.getRoot(),
					new Path(name));
			try {
				ostream.write(contents.getBytes("UTF-8")); //$NON-NLS-1$
			} catch (Exception ex) {
				// On a failed write the stream is cancelled instead of closed, and the exception
				// is rethrown to the outer handler.
				ostream.cancel();
				throw ex;
			}
			// Close is reached only after a successful write.
			ostream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
