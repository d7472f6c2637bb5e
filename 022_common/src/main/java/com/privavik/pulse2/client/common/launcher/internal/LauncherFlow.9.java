package com.privavik.pulse2.client.common.launcher.internal;

import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.launcher.IBackgroundableOperationAware;
import com.privavik.pulse2.client.common.launcher.IInstallCompleteListener;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingUpdateState;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorDetails;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorState;
import com.privavik.pulse2.client.common.launcher.state.LoadingExplorerState;
import com.privavik.pulse2.client.common.launcher.transition.ConfirmNewBlueprintTitleTransition;
import com.privavik.pulse2.client.common.launcher.transition.LoadCatalogEOLWarningTransition;
import com.privavik.pulse2.client.common.launcher.transition.ResolveBlueprintUpdateTransition;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineMetadataRepositoryFactory;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.diff.LatestMetaForInstalledBlueprint;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import java.net.URI;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.Collector;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class LauncherFlow {

    private P2Bridge p2Bridge;
    private LoginResponse loginResponse;
    
    private boolean disableOldSchoolUpdate = false;

    private IBackgroundableOperationAware backgroundableAware;
    
    private IInstallCompleteListener installCompleteListener;

    public State transition(ResolveBlueprintUpdateTransition transition,
            IProgressMonitor monitor) throws TransitionFailedException,
            ProvisioningPlanningException {

        SubMonitor subMonitor = SubMonitor.convert(monitor);
        subMonitor
                .beginTask(
                        DelegatingPropertyService
                                .getInstance()
                                .getStringProperty(
                                        "com.privavik.pulse.launcher.resolving.validating.label",
                                        new SystemOverrideScope(),
                                        "Resolving and validating the profile..."),
                        100);

        // The origin must be a BlueprintResolvingUpdateState, or this cast throws
        // ClassCastException. The progress total is 100 units: one per offline repository and 80
        // for planning.
        ClientBlueprint blueprint = ((BlueprintResolvingUpdateState) transition
                .getOrigin()).getBlueprint();;
                
                // This check runs before the try block, so its TransitionFailedException reaches
                // the caller instead of becoming a FatalErrorState.
                if ( !blueprint.isApplicable() ) {
                    String name = blueprint.getBranding().getTitle();
                    // The first branding requirement in BASE scope supplies the name in the
                    // message. Without one, the blueprint's own branding title is used.
                    for ( ClientBlueprintRequirement req : blueprint.getRequirementsByScope(ClientBlueprintRequirementScope.BASE) ) {
                        if ( req instanceof ClientBlueprintBranding ) {
                            name = ((ClientBlueprintBranding) req).getTitle();
                            break;
                        }                        
                    }
                    throw new TransitionFailedException(CommonExecActivator.createErrorStatus(MessageFormat.format("{0} is not available on this platform.", name)));
                }
                
        LauncherProvisioningPlan plan = null;
        try {
            // retrieve any included offline metadata repositories
            Set<URI> includedUpdateSitesURIs = OfflineInstallerBundleService.getInstance().getIncludedUpdateSiteURIs();
            OfflineMetadataRepositoryFactory fact = new OfflineMetadataRepositoryFactory();
            fact.setAgent(P2Provider.getAgent());
            Set<IMetadataRepository> offlineMetadataRepositories = new HashSet<IMetadataRepository>();
            for (URI includedUpdateSitesURI : includedUpdateSitesURIs ) {
                // Each included site uses one progress unit, and sites that load as null are left
                // out. With no included sites, planning runs with an empty offline set.
                IMetadataRepository mdRepo = fact.load(includedUpdateSitesURI, 0, subMonitor.newChild(1));
                if ( mdRepo != null ) {
                    offlineMetadataRepositories.add(mdRepo);
                }
            }
            
            IClientBlueprintMeta currentInstalledMeta = null;
            // If the installed meta cannot be wrapped, the warning is logged and resolution still
            // continues.
            try {
                IClientBlueprintMeta installedMeta = blueprint.getInstalledMeta();
                if (installedMeta != null) {
                    currentInstalledMeta = new LatestMetaForInstalledBlueprint(
                            installedMeta, blueprint, new HashSet<>());
                }
            }
            catch (Exception e) {
                Logger.getLogger(LauncherFlow.class.getName()).log(
                        Level.WARNING,
                        "Unable to retrieve current installed meta, using "
                                + "snapshot already potentially applied", e);
            }
            // This covers both a missing installed meta and a failed lookup, so planning always
            // gets a non-null current meta.
            if ( currentInstalledMeta == null) {
                currentInstalledMeta = blueprint;
            }
                                
            plan = p2Bridge.getBlueprintUnresolvedUpdate(
                    loginResponse, 
                    blueprint, 
                    blueprint.getProfile(), 
                    currentInstalledMeta,
                    offlineMetadataRepositories,
                    subMonitor.newChild(80));
        } catch (Exception e) {
            FatalErrorDetails fatalErrorDetails = new FatalErrorDetails(null, "Could Not Resolve Update",
                    "An error occurred during resolution",
                    "Check the error message below or make sure you are running online and try again.",
                    CommonExecActivator.createErrorStatus(e));
            
            State state = new FatalErrorState(this, blueprint, fatalErrorDetails, null);
            addToStates(state);
            return state;
        }

        // This is reached only when loading and planning threw nothing, and it uses the 19
        // progress units left over.
        return createLaunchState(LauncherFlow.this, loginResponse.getUser(), (LauncherProvisioningPlan) plan, subMonitor);
    }
    
    public void setInstallCompleteListener(IInstallCompleteListener listener) {
        this.installCompleteListener = listener;
    }
    
    public IInstallCompleteListener getInstallCompleteListener() {
        return installCompleteListener;
    }
    
    public State transition(ConfirmNewBlueprintTitleTransition transition, IProgressMonitor monitor)
            throws TransitionFailedException {

        String newTitle = transition.getNewTitle();
                
        // check for duplicate labels
        for (IClientBlueprintMeta otherMeta : transition.getOtherInstalledBlueprints() ) {
            final String shortcutName = getShortcutName(otherMeta);
            if (shortcutName.equals(newTitle)) {
                throw new TransitionFailedException(new Status(IStatus.ERROR,
                        "com.privavik.pulse2.client.common.exec",
                        "The new title is already in use [" + newTitle + "]"));
            }
        }
        
        // The blueprint gets the personal title only when no backgroundable-aware handler is set.
        // The meta being applied is always updated.
        if ( backgroundableAware == null ) {
            transition.getBlueprint().setPersonalTitle(newTitle);
        }
        transition.getBlueprintMetaBeingApplied().setPersonalTitle(newTitle);
        
        // The next state is recorded before it is returned, the same as the fatal-error path.
        addToStates(transition.getNextState());
        return transition.getNextState();
    }
    
    
    public void setDisableOldSchoolUpdate(boolean disableOldSchoolUpdate) {
        this.disableOldSchoolUpdate = disableOldSchoolUpdate;
    }
    
    public String getShortcutName(IClientBlueprintMeta meta) {
        // A name registered with the shortcut service wins over the branding's default shortcut
        // name.
        String name = ShortcutServices.getDefault().getShortcutName(meta.getPrimaryID());
        if ( name == null ) {
            name = meta.getBranding().getShortcutName();
        }
        return name;
    }
    
    /**
     * Unlike the other transitions, this one does not pass the new state to addToStates.
     */
    public State transition(LoadCatalogEOLWarningTransition transition, IProgressMonitor monitor) {
        return new LoadingExplorerState(this, new ExplorerLoadDelegate(this.getUser(transition.getBlueprint()), transition.getInitialRealm(), transition.getBlueprint()));
    }

    /**
     * This keeps the unit with the highest version seen. When versions are equal, the one accepted
     * first stays.
     */
    protected class LatestIUCollector extends Collector {

        IInstallableUnit match = null;

        @Override
        public boolean accept(Object object) {
            // Every object passed in must be an IInstallableUnit, or this cast throws.
            IInstallableUnit unit = (IInstallableUnit) object;
            if ((match == null) || unit.getVersion().compareTo(match.getVersion()) > 0)
                match = unit;

            // This always returns true so the query keeps going and every candidate gets compared.
            return true;
        }
    }

    private enum LauncherStyle {
        SELECT_INSTALL, DIRECT_INSTALL, EXPLORE, UNINSTALL, PRESELECTED_CHANGES, ACCEPT_INVITE, INVITE_OTHERS, TEAM_OF_ONE
    }
}
