/*
 * Imports a library version by running an installer sequence. `run` first checks server
 * connectivity and free disk space. It then builds an isolated child sequence machine with a
 * `LibraryVersionImportContainer`, fills the import context (subclass hook, dashboard, titles of
 * existing packs and libraries), merges the bundled installer definition into the instance, and
 * runs the machine. Subclasses supply the sequence name and the shell, and decide how to report a
 * failure to load the definition or an error status from the sequence.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.runtime.ClientActionDiskRequirement;
import com.privavik.pulse.common.delivery.model.runtime.ClientActionDiskRequirementKind;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.container.LibraryVersionImportContainer;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.system.ServerDiskSpaceService;

import java.net.URL;
import java.text.MessageFormat;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/** 
 * Action assigned with import of new content 
 */

public abstract class AbstractImportLibraryVersionAction
    implements
        ITransAction {

    private IAdminDashboard dashboard;

    public AbstractImportLibraryVersionAction( IAdminDashboard dashboard ) {
        this.dashboard = dashboard;
    }

    public boolean isEnabled() {
        return true;
    }

    public Image getImage() {
        return dashboard.getImages().get( AdminConsoleKeys.COMMON_ADD_16 );
    }

    public void run( int x, int y ) {
        // When the connectivity check fails, `run` returns at once, before the disk check or any
        // dialog of its own.
        if ( !getDashboard().validateServerConnectivity( getShell(),
            "Unable to Import Library" ) )
            return;
        ServerDiskSpaceService service = ServerDiskSpaceService.getInstance();
        ClientActionDiskRequirement requirement = service
            .getFreeDiskRequirement( ClientActionDiskRequirementKind.TPL_IMPORT );
        // Low free disk always produces a warning. A blocking requirement ends the action after
        // the dialog; a non-blocking one continues to the import.
        if ( !service.isEnoughFreeDisk( requirement ) ) {
            String message;

            if ( requirement.isBlock() )
                message = "Your Delivery Hub has only {0} of hard drive space available. To avoid data corruption, your Third Party Library imports have been blocked.  Please talk to your administrator to solve this issue.";
            else
                message = "Your Delivery Hub has only {0} of hard drive space available. To avoid data corruption, we recommend that you free some disk space before continuing.";

            // `MessageFormat` replaces {0} with the formatted free space. A single quote added to
            // either message would be read as a `MessageFormat` quote and could hide the
            // placeholder.
            TransMessageDialog.openWarning( new TransDialogBrandingProvider(
                dashboard ), getShell(), "Low Diskspace", MessageFormat.format(
                message,
                service.getFormatedFreeDiskSpace() ) );
            if ( requirement.isBlock() )
                return;
        }
        // The child machine is created from the subclass's sequence name under the dashboard's
        // sequence machine.
        ISequenceMachine machine = dashboard.getContextProvider()
            .getSequenceMachine().newIsolatedChildMachine( getSequence() );

        IBaseContextProvider baseContext = InstallerContextProvider.createContext( machine );
        LibraryVersionImportContainer container = new LibraryVersionImportContainer(
            getShell() );
        // This same container is set on the base context, used to scope the context provider, and
        // later passed to `machine.run`.
        baseContext.setContainer( container );

        IScopedContextProvider contextProvider = baseContext.scopedContext(
            container,
            new String[0] );

        // The installer instance is obtained before the definition is loaded; it receives that
        // definition through `mergeWith` further down.
        MInstallerInstance instance = contextProvider.getContext(
            IInstallerInstanceContext.class ).getInstallerInstance();

        LibraryVersionImportContext ctx = contextProvider
            .getContext( LibraryVersionImportContext.class );
        // Whatever the hook sets for the dashboard or the current titles is overwritten by the
        // next two calls.
        initializeContext( ctx );
        ctx.setDashboard( dashboard );
        ctx.setCurrentTitles( collectLibraryTitles() );

        MInstallerDefinition definition = null;
        try {
            // The definition file is read from inside this bundle. A missing entry yields a null
            // URL whose `toURI` call throws; that, like any unmarshalling failure, goes to
            // `handleError` and ends `run` before the machine starts.
            URL url = Activator.getDefault().getBundle().getEntry( "definitions/library-import/installer.xml" );
            definition = ValidatedModelMarshaller.getInstance()
                .unmarshalDefinition( url.toURI() );
        } catch ( Exception e ) {
            handleError( e );
            return;
        }
        instance.mergeWith( definition );

        machine.run( baseContext, container );
        // The result is read as soon as `run` returns. Only a status whose severity matches ERROR
        // reaches `handleError`; a null, OK or warning result is ignored.
        IStatus sequenceStatus = ctx.getResult();
        if ( sequenceStatus != null && sequenceStatus.matches( IStatus.ERROR ) ) {
            handleError( sequenceStatus );
        }
    }

    /**
     * Builds a sorted set of titles with no duplicates from the library packs (skipping packs
     * without branding) and from the third-party libraries. For example, a pack titled "Core" and
     * a library also titled "Core" give a single entry. Either list may be null, and is then
     * skipped.
     */
    private SortedSet<String> collectLibraryTitles() {
        SortedSet<String> result = new TreeSet<String>();
        SortedSet<SoftwarePack> packs = AdminConsoleRoot.getRoot()
            .getLibraryPacks();
        if ( packs != null ) {
            for ( SoftwarePack pack : packs ) {
                if ( pack.getBranding() != null ) {
                    result.add( pack.getBranding().getTitle() );
                }
            }
        }
        SortedSet<ThirdPartyLibrary> thirdPartyLibraries = AdminConsoleRoot
            .getRoot().getThirdPartyLibraries();
        if ( thirdPartyLibraries != null ) {
            for ( ThirdPartyLibrary library : thirdPartyLibraries ) {
                result.add( library.getTitle() );
            }
        }
        return result;
    }

    /**
     * Does nothing by default. An override receives the fresh context before the dashboard and
     * existing titles are set on it.
     */
    protected void initializeContext( LibraryVersionImportContext ctx ) {

    }

    /**
     * Called with the sequence's result status when its severity matches ERROR.
     */
    protected abstract void handleError( IStatus sequenceStatus );

    /**
     * Called when the bundled definition cannot be located or unmarshalled; the machine is not
     * started.
     */
    protected abstract void handleError( Exception e );

    protected abstract Shell getShell();

    /**
     * Name of the sequence from which the isolated child machine is created.
     */
    protected abstract String getSequence();

    protected IAdminDashboard getDashboard() {
        return dashboard;
    }

}
