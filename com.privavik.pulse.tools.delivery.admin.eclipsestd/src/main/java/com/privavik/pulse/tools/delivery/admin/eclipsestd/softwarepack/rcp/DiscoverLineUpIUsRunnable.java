/*
 * Finds the product line-up units available to a delivery package. The work runs in a progress
 * context and stores the result for the caller to read afterwards. A secondary package is first
 * merged with its active principal package and the delivery groups. The package requirements are
 * then resolved into a fresh build directory. Every metadata repository URI is added to an
 * in-memory composite repository, which is then queried for units marked as a line-up or as a
 * product. Failures are logged and reported through an error dialog posted to the shell's display,
 * and the result field is left unset.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.installer.BuildContext;
import com.privavik.pulse.common.delivery.installer.resolve.RCPPackageRequirementsService;
import com.privavik.pulse.common.delivery.installer.resolve.RepositoryURI;
import com.privavik.pulse.common.delivery.model.delegation.DelegatedPackagesMergeTool;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.tools.delivery.admin.jobs.testing.ClientMirrorURIProvider;
import com.privavik.pulse.tools.delivery.admin.jobs.testing.ClientPackageResolution;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.metadata.repository.CompositeMetadataRepository;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DiscoverLineUpIUsRunnable implements IRunnableWithProgress {

    private DeliveryPackage deliveryPackage;

    /**
     * Stays null until run reaches the query. It is also null if run stopped early on the
     * repository URI error, so callers must check it before use.
     */
    private IQueryResult<IInstallableUnit> lineUpIus;

    private String message;

    /**
     * The shell supplies both the parent of the error dialogs and the display used to post them.
     */
    private Shell shell;

    /**
     * Opens the error dialog when the display runs it, which takes it off the thread that is doing
     * the work.
     */
    private final class DisplayDialogRunnable implements Runnable {
        private String message;
        private String title;


        public DisplayDialogRunnable(String title, String message) {
            this.message = message;
            this.title = title;
        }

        public void run() {
            MessageDialog.openError(shell, title, message);
        }
    }

    /**
     * Posts the dialog with asyncExec so that run can be called from a worker thread. Nothing is
     * shown once the display has been disposed.
     */
    void showErrorDialog(String title, String message) {
        Display display = shell.getDisplay();
        if (!display.isDisposed()) {
            display.asyncExec(new DisplayDialogRunnable(title, message));
        }
    }

    DiscoverLineUpIUsRunnable(DeliveryPackage deliveryPackage, String message, Shell shell) {
        this.deliveryPackage = deliveryPackage;
        this.message = message;
        this.shell = shell;
    }

    /**
     * The progress total is 100 units: 70 for resolving requirements and 30 for the repository
     * query. The message passed to the constructor is used as the task name.
     */
    public void run(IProgressMonitor monitor) {

        SubMonitor progress = SubMonitor.convert(monitor, message, 100);

        try {
            // merge delegated package for secondary packages
            DeliveryPackage mergedPackage = deliveryPackage;
            // For a secondary package, the principal is looked up among active packages and merged
            // in. Resolution then sees the combined contents rather than only this package.
            if (deliveryPackage.isSecondaryPackage()) {

                DeliveryPackage principal = AdminConsoleRoot.getRoot()
                        .getPackageByID(deliveryPackage.getPrincipalPackageId().getId(),
                                AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
                
                mergedPackage = DelegatedPackagesMergeTool.mergePackages(deliveryPackage, principal,
                        AdminConsoleRoot.getRoot().getDeliveryGroups(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE),
                        AdminConsoleRoot.getRoot());
            }

            // Each run gets a new, timestamped build directory, and any earlier build directory
            // for the package is deleted first.
            BuildContext context = new BuildContext(createDestinationDirectory(mergedPackage));

            ClientPackageResolution info = new ClientPackageResolution(
                    mergedPackage, context, AdminConsoleRoot.getRoot());
            ClientMirrorURIProvider mirrorURIProvider = new ClientMirrorURIProvider();
            RCPPackageRequirementsService req = new RCPPackageRequirementsService(info, mirrorURIProvider,
                    AdminConsoleRoot.getRoot().getServerRuntime());
            req.determineRequirements(progress.newChild(70));

            // The composite is built in memory for the current p2 agent, so it holds only the
            // children added below.
            CompositeMetadataRepository repo = CompositeMetadataRepository.createMemoryComposite(P2Provider.getAgent());
            try {
                for (RepositoryURI uri : req.getURIsForPackage()) {
                    // Artifact URIs are skipped, because only metadata repositories can answer
                    // unit queries.
                    if (uri.isMetadata()) {
                        repo.addChild(uri.getUriForResolutionAndBuild());
                    }
                }
            } catch (CoreException e) {
                // When this path returns, lineUpIus stays null, and the finally block still closes
                // the monitor.
                DeliveryLog.io().log(Level.WARNING, "Unable to get URIs for package", e);
                showErrorDialog("Error Getting Line-ups", "Unable to calculate p2 line-ups for package. Please try again later");
                return;
            }            

            // The third argument of createCompoundQuery is false, so the two property queries are
            // joined with OR. A unit matches when either lineUp is "true" or its product-type
            // property is "true".
            lineUpIus = repo.query(QueryUtil.createCompoundQuery(QueryUtil
                    .createIUPropertyQuery("lineUp", "true"), QueryUtil
                    .createIUPropertyQuery(InstallableUnitDescription.PROP_TYPE_PRODUCT, "true"),
                    false), progress.newChild(30));

        } finally {
            // This closes the caller's monitor on every exit, including the early return and any
            // exception.
            monitor.done();
        }

    }
    
    /**
     * Builds basePath/work/<package id>/build/<current millis>, for example
     * work/pkg1/build/123456. It wipes the whole build directory first, so earlier timestamped
     * subdirectories for the same package are removed.
     */
    private File createDestinationDirectory(DeliveryPackage dp) {
        File root = DataService.getInstance().getBasePath();
        File packageBuildDir = new File(root, "work/" + dp.getId() + "/build");
        if (packageBuildDir.isDirectory()) {
            // clean the directory
            PlatformServices.getInstance().deleteAll(packageBuildDir, new NullProgressMonitor());
        }
        File destinationDir = new File(packageBuildDir, String.valueOf(System.currentTimeMillis()));
        return safeCreate(destinationDir);
    }

    /**
     * Makes up to three mkdirs attempts and returns as soon as the directory exists. If the
     * directory still does not exist after the third attempt, it throws IllegalStateException
     * instead of returning a missing path.
     */
    private File safeCreate(File dir) {
        for (int i = 0; i < 3; i++) {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (dir.exists()) {
                return dir;
            }
        }
        throw new IllegalStateException("Could not create directory [" + dir.getAbsolutePath() + "]");
    }

    /**
     * This should be called only after run has finished, because the value is null before then or
     * after a failed run.
     */
    public IQueryResult<IInstallableUnit> getLineUpIus() {
        return lineUpIus;
    }

}
