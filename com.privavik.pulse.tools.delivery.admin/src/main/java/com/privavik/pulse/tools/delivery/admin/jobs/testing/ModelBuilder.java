/*
 * Single shared entry point that starts the three testing stages: resolving a delivery package,
 * building it, and launching its installer. Each start method creates the activity object,
 * schedules the job that fills it in, and returns the object at once. This lets the caller track
 * progress while the job runs. The stages chain in order, since a build takes a resolution and an
 * installer launch takes a build.
 */
package com.privavik.pulse.tools.delivery.admin.jobs.testing;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.installer.BuildContext;
import com.privavik.pulse.common.delivery.installer.PackageActivityResult;
import com.privavik.pulse.common.delivery.installer.build.PackageBuild;
import com.privavik.pulse.common.delivery.installer.install.PackageInstall;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.common.delivery.model.delegation.DelegatedPackagesMergeTool;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ModelBuilder {

	private static final ModelBuilder instance = new ModelBuilder();

	private ModelBuilder() {
	}
	
	public static ModelBuilder getInstance() {
		return instance;
	}
	
	public PackageResolution startResolution(IPackageDependencyProvider resolver, DeliveryPackage pkg, IProgressMonitor monitor) {
	    // A secondary package is replaced by its merge with the active principal package and the
	    // active delivery groups, so the merged package drives both the build directory and the
	    // resolution.
	    if(pkg.isSecondaryPackage()) {
	    	pkg = DelegatedPackagesMergeTool.mergePackages(
	        		pkg, 
	                AdminConsoleRoot.getRoot().getPackageByID(
	                        pkg.getPrincipalPackageId().getId(), 
	                        AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE), 
	                AdminConsoleRoot.getRoot().getDeliveryGroups(
	                        AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE), 
	                AdminConsoleRoot.getRoot());
	    }
		BuildContext context = new BuildContext(createDestinationDirectory(pkg));
		ClientPackageResolution result = new ClientPackageResolution(pkg, context, resolver);
		new ResolvePackageJob(result, monitor).schedule();
		return result;
	}

	/**
	 * Gives each resolution a fresh folder such as base/work/<id>/build/<millis>; the whole build
	 * folder for that package id is wiped first, so only the newest timestamped folder remains.
	 */
	private File createDestinationDirectory(DeliveryPackage pkg) {
		final File installationsArea = DataService.getInstance().getBasePath();
		File baseDir = new File(installationsArea, "work/" + pkg.getId() + "/build");
		if (baseDir.isDirectory()) {
			PlatformServices.getInstance().deleteAll(baseDir, new NullProgressMonitor());
		}
		return safeCreate(new File(baseDir, String.valueOf(System.currentTimeMillis())));
	}

	/**
	 * Makes up to three attempts and returns as soon as the directory exists, including when it
	 * already existed; after three failures it throws IllegalStateException.
	 */
	private File safeCreate(File baseDir) {
		for (int i = 0; i < 3; i++) {
			if (!baseDir.exists())
				baseDir.mkdirs();
			if (baseDir.exists()) return baseDir;
		}
		throw new IllegalStateException("Could not create directory [" + baseDir.getAbsolutePath() + "]");
	}
	
	public PackageActivityResult startBuild(PackageResolution resolution, IAdminDashboard dashboard, IProgressMonitor monitor) {
		// The returned build is the object BuildPackageJob fills in, and it is what startInstaller
		// later expects.
		PackageBuild build = new PackageBuild(resolution);
		ClientMirrorURIProvider mirror = new ClientMirrorURIProvider();
		// The build job gets the dashboard's configuration and a new mirror URI provider.
		new BuildPackageJob(build, resolution, dashboard.getConfiguration(), mirror, monitor).schedule();
		return build;
	}

	public PackageActivityResult startInstaller(PackageBuild build, ITransProgressMonitor monitor) {
		PackageInstall install = new PackageInstall(build);
		// The caller's monitor becomes the launch job's progress monitor, and the returned install
		// tracks the running installer process.
		new LaunchInstallerJob(install, monitor).schedule();
		return install;
	}
	
}
