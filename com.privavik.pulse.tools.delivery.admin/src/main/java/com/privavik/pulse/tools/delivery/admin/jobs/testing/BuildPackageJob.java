/*
 * Builds an installer archive for a resolved delivery package, aimed only at the operating system
 * the tool is running on. The job creates a PackageBuildService from the constructor's build,
 * resolution and mirror provider. It initializes that service with the newest resolution's
 * installer description and a local installer file, then builds for the target that the access
 * policy allows. Progress goes to the monitor given to the constructor. Whatever the outcome, the
 * finally block closes both monitors and tells the build that its activity is complete.
 */
package com.privavik.pulse.tools.delivery.admin.jobs.testing;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.IVersionedContent;
import com.privavik.pulse.common.delivery.installer.build.PackageBuild;
import com.privavik.pulse.common.delivery.installer.build.PackageBuildService;
import com.privavik.pulse.common.delivery.installer.resolve.IMirrorURIProvider;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolutionVersion;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.installer.model.PackagingStrategy;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class BuildPackageJob extends Job {

	private final PackageBuild build;
	private final PackageResolution resolution;
	/**
	 * Monitor supplied by the caller; run reports progress here rather than to the monitor the job
	 * framework passes in.
	 */
	private final IProgressMonitor progress;
	private final IConfigurationContext configuration;
	private IMirrorURIProvider mirrorProvider;

    public BuildPackageJob(PackageBuild build, PackageResolution resolution, IConfigurationContext configuration, IMirrorURIProvider mirrorProvider, IProgressMonitor progress) {
        super("Building " + resolution.getDeliveryPackage().getBranding().getTitle());
		this.build = build;
		this.resolution = resolution;
		this.mirrorProvider = mirrorProvider;
		this.progress = progress;
		this.configuration = configuration;
	}
	
    @Override
	protected IStatus run(IProgressMonitor monitor) {
		// One hundred work units in all: 4 go to initialization and 96 to the build itself.
		SubMonitor subMonitor = SubMonitor.convert(progress, getName(), 100);
		try {
    		PackageBuildService buildStrategy = new PackageBuildService(build, resolution, mirrorProvider);
    		buildStrategy.setPackagingStrategy(PackagingStrategy.CREATE_ARCHIVE);
    		// Uses the last entry of the resolutions; its version's content provider supplies the
    		// installer.xml under extensions/installer.
    		PackageResolutionVersion resolutionVersion = resolution.getResolutions().last();
            buildStrategy.initialize(resolutionVersion.getVersion().getContentProvider().getFileFor("extensions/installer/installer.xml"), getInstallerFile(), subMonitor.newChild(4));
            Set<String> targets;

			// The policy is looked up by id through the dependency provider, so the object used is
			// the provider's policy, not the package's own reference.
			AccessPolicy accessPolicy = resolution.getPackageDependencyProvider().
			    getAccessPolicy(resolution.getDeliveryPackage().getPolicies().getAccessPolicy().getId());
            targets = getTargets(accessPolicy);
    		// An empty set means the policy excludes this OS or the OS is not Windows, macOS or
    		// Linux. The localized error is recorded on the build and also returned, and the
    		// finally block still runs.
    		if(targets.isEmpty()) {
    			build.addStatus(new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin", 
    			    MessageFormat.format(configuration.get(PackageDetailsKeys.TESTING_OS_NOT_AVAILABLE_ERROR), accessPolicy.getTitle())));
    			return new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin", "Access Policy ["+accessPolicy.getTitle()+"] does not allow builds on this operating system.");
    		}
    		
            // Reached only when exactly one target was chosen.
            buildStrategy.build(targets, subMonitor.newChild(96));
		} finally {
			subMonitor.done();
			progress.done();
			build.fireActivityComplete();
		}
		return Status.OK_STATUS;
	}


    /**
     * The branches exclude each other, so the set holds at most one target. A null OS restriction
     * allows all three systems; for example, on Linux with a restriction whose hasLinux() is
     * false, the set comes back empty.
     */
    private Set<String> getTargets(AccessPolicy accessPolicy) {
        Set<String> targets = new HashSet<String>();
        String os = Platform.getOS();
        if(Platform.OS_WIN32.equals(os) && (accessPolicy.getRestrictOS() == null || accessPolicy.getRestrictOS().hasWindows()))
            targets.add("online-windows");
        else if(Platform.OS_MACOSX.equals(os) && (accessPolicy.getRestrictOS() == null || accessPolicy.getRestrictOS().hasMac()))
        	targets.add("online-mac");
        else if(Platform.OS_LINUX.equals(os) && (accessPolicy.getRestrictOS() == null || accessPolicy.getRestrictOS().hasLinux()))
        	targets.add("online-linux");
        return targets;
	}

    /**
     * For a ClientPackageResolution, installer.xml is read from the package's mirror directory,
     * whether or not it exists there. Otherwise it is fetched through DataService under the
     * package root, and null is returned when that lookup finds nothing.
     */
    private File getInstallerFile() {
        if(resolution instanceof ClientPackageResolution) {
			File mirrorDir = ((ClientPackageResolution)resolution).getMirrorBasePath(resolution.getDeliveryPackage()).toFile();
			return new File(mirrorDir, "installer.xml");
        }
    	IVersionedContent file = DataService.getInstance().getCurrentFileFromLocalSystem(resolution.getDeliveryPackage().getRoot(), new Path("installer.xml"));
    	if(file != null) {
    		return file.getPathOnLocalSystem();
    	}
		return null;
	}

}
