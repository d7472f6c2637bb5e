/*
 * Verifies a delivery package in a background job. It determines the package's requirements,
 * mirrors its files, reloads the mirrored model objects, and then resolves the requirements into a
 * metasite folder. Through resolver callbacks it also collects which target architectures resolved
 * and which failed. Errors gather in the resolution's error list rather than stopping the job; any
 * left at the end are printed to standard output, summarised, and returned as an error status.
 * Twenty progress units are split into one for each preparation step and seventeen for resolution.
 */
package com.privavik.pulse.tools.delivery.admin.jobs.testing;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.installer.TargetPackageArchitectures;
import com.privavik.pulse.common.delivery.installer.resolve.IDEPackageResolutionService;
import com.privavik.pulse.common.delivery.installer.resolve.IPackageResolutionDetailsCallback;
import com.privavik.pulse.common.delivery.installer.resolve.PackageRequirementsService;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolutionService;
import com.privavik.pulse.common.delivery.installer.resolve.RCPPackageRequirementsService;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProductMode;

import java.io.File;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class ResolvePackageJob extends Job implements IPackageResolutionDetailsCallback {

	private final ClientPackageResolution resolution;
	private final IProgressMonitor progress;
	/**
	 * Filled by the resolver's callbacks during resolveRequirements and read only to build the
	 * error message; as sets, repeated reports of one architecture count once.
	 */
	private Set<TargetPackageArchitectures> resolvedArchitectures;
	private Set<TargetPackageArchitectures> failedArchitectures;

	public ResolvePackageJob(ClientPackageResolution resolution,
			IProgressMonitor progress) {
		super("Verifying " + resolution.getDeliveryPackage().getBranding().getTitle());
		this.resolution = resolution;
		this.progress = progress;
		this.resolvedArchitectures = new HashSet<TargetPackageArchitectures>();
		this.failedArchitectures = new HashSet<TargetPackageArchitectures>();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Progress goes to the caller-supplied monitor, which is closed in the finally block.
		SubMonitor progress = SubMonitor.convert(this.progress, getName(), 20);
		try {
			ClientMirrorURIProvider mirror = new ClientMirrorURIProvider();
			PackageRequirementsService determiner = null;
			// The RCP-specific requirements service is used only when an RCP product is enabled
			// and its mode is anything but PACKAGE.
			if (resolution.getDeliveryPackage().isRCPProductEnabled() && resolution.getDeliveryPackage().getRCPProduct().getProductMode() != DeliveryPackageRCPProductMode.PACKAGE) {
				determiner = new RCPPackageRequirementsService(
						resolution,
						mirror,
						AdminConsoleRoot.getRoot().getServerRuntime());
			} else {
				determiner = new PackageRequirementsService(
						resolution,
						mirror,
						AdminConsoleRoot.getRoot().getServerRuntime());				
			}
			DeliveryPackage pkg = resolution.getDeliveryPackage();
			// The package stays locked only for the three preparation steps and is unlocked in
			// finally even when one of them throws.
			pkg.lock();
			try {
				determiner.determineRequirements(progress.newChild(1));
				new ResolutionMirrorService (resolution).mirrorFiles (progress.newChild(1));
				resolution.reloadModelObjects(progress.newChild(1));
			} catch (Exception e) {
				resolution.getErrors().add(new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin",
						"Could not load mirrored model objects", e));
			} finally {
				pkg.unlock();
			}
			// Resolution runs only when preparation, including the mirror copy, recorded no
			// errors.
			if (resolution.getErrors().isEmpty()) {
				PackageResolutionService resolver = new IDEPackageResolutionService(
						resolution,
						new File(resolution.getBuildContext().getDestinationDirectory(), "metasite"),
						mirror);
				resolver.setResolutionDetails(this);
				resolver.resolveRequirements(progress.newChild(17));
			}
			// Errors here may come from preparation or from resolution itself.
			if (!resolution.getErrors().isEmpty()) {
				System.out.println();
				System.out.println("ERRORS:::");
				for (IStatus error : resolution.getErrors()) {
					System.out.println();
					dumpStatus (error, System.out, 0);
				}
				String archStr = null;
				String errorMessage = null;
				// For example, resolved architectures a and b give "resolved architectures a, b",
				// in the set's iteration order.
				if (resolvedArchitectures.isEmpty()) {
					archStr = "No other architectures were checked";
				} else {
					StringBuilder sb = new StringBuilder();
					for (Iterator<TargetPackageArchitectures> it = resolvedArchitectures.iterator(); it.hasNext(); ) {
						sb.append(it.next().getArch());
						if (it.hasNext()) sb.append(", ");
					}
					archStr = MessageFormat.format("resolved architectures {0}", sb.toString());
				}
				if (failedArchitectures.isEmpty()) {
					errorMessage = MessageFormat.format("Encountered problems while resolving {0}", resolution.getDeliveryPackage().getBranding().getTitle());
				} else {
					// Only one failed architecture is named: the first the set yields, which is
					// arbitrary when several failed.
					errorMessage = MessageFormat.format("Encountered problems while resolving {0}, with architecture {1}, {2}", resolution.getDeliveryPackage().getBranding().getTitle(), failedArchitectures.iterator().next().getArch(), archStr);
				}
				// The summary is added after the dump above, so it lands in the error list but is
				// not printed.
				resolution.getErrors().add(new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin", errorMessage));
				// This MultiStatus holds only the summary, so the details live only in
				// resolution.getErrors().
				MultiStatus result = new MultiStatus("com.privavik.pulse.tools.delivery.admin", 0, errorMessage, null);
				result.add(new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin", errorMessage));
				return result;
			}
			return Status.OK_STATUS;
		} finally {
			progress.done();
			this.progress.done();
			// Fired on every exit path, success, error or exception, so listeners always learn the
			// resolution is over.
			resolution.fireActivityComplete();
		}
	}

	/**
	 * Prints a status tree with two dashes per depth level before the message and before any stack
	 * trace; for example, a child of the top status prints --message, and its own children print
	 * ----message.
	 */
	private void dumpStatus(IStatus status, PrintStream out, int level) {
		for (int i = 0; i < level; i++) out.print("--");
		out.println(status.getMessage());
		if (status.getException() != null) {
			for (int i = 0; i < level; i++) out.print("--");
			status.getException().printStackTrace(out);
		}
		if (status.getChildren() != null) {
			for (IStatus child : status.getChildren()) dumpStatus (child, out, level + 1);
		}
	}

	@Override
	public boolean shouldStopOnError() {
		return true;
	}

	@Override
	public void addResolvedTargetPackageArchitectures(
			TargetPackageArchitectures arch) {
		resolvedArchitectures.add(arch);
	}

	@Override
	public void addFailedTargetPackageArchitectures(
			TargetPackageArchitectures arch) {
		failedArchitectures.add(arch);
	}
	
}
