package com.privavik.pulse2.client.common.launcher.internal;

import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.exec.IPulseApplicationDelegate;
import com.privavik.pulse2.client.common.exec.InvalidPreAuthConfigurationException;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.common.launcher.IAcceptInviteDelete;
import com.privavik.pulse2.client.common.launcher.ILauncherServices;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.LicenseBinding;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSoftwareDetailsState;
import com.privavik.pulse2.client.common.launcher.state.ChangeRelatedSoftwareState;
import com.privavik.pulse2.client.common.launcher.state.ChooseSoftwareFromCatalogState;
import com.privavik.pulse2.client.common.launcher.state.ChooseSoftwareFromUpdateSiteState;
import com.privavik.pulse2.client.common.launcher.state.ConfigureProfileUninstallState;
import com.privavik.pulse2.client.common.launcher.state.ConfigurePulseUninstallState;
import com.privavik.pulse2.client.common.launcher.state.LoginViaSessionTransition;
import com.privavik.pulse2.client.common.launcher.state.ManageUpdateSitesState;
import com.privavik.pulse2.client.common.launcher.state.UninstallProfileState;
import com.privavik.pulse2.client.common.launcher.state.UninstallProfileWelcomeState;
import com.privavik.pulse2.client.common.launcher.state.UninstallPulseState;
import com.privavik.pulse2.client.common.launcher.state.UninstallPulseWelcomeState;
import com.privavik.pulse2.client.common.launcher.state.WelcomeAcceptInviteChooseActionState;
import com.privavik.pulse2.client.common.launcher.state.WelcomeAcceptInviteNewInstallState;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeUninstallProfileWelcomeTransition;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeUninstallPulseWelcomeTransition;
import com.privavik.pulse2.client.common.launcher.transition.AddFromSoftwareCatalogTransition;
import com.privavik.pulse2.client.common.launcher.transition.AddFromUpdateSiteTransition;
import com.privavik.pulse2.client.common.launcher.transition.AddSoftwareToBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.ChangeRelatedSoftwareTransition;
import com.privavik.pulse2.client.common.launcher.transition.ManageUpdateSitesTransition;
import com.privavik.pulse2.client.common.launcher.transition.PersistUpdateSiteChangesTransition;
import com.privavik.pulse2.client.common.launcher.transition.RemoveSoftwareFromBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.SelectBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.SelectSoftwareToAddTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartAcceptInviteTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartCheckForUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartUninstallProfileTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartUninstallPulseTransition;
import com.privavik.pulse2.client.common.launcher.transition.UninstallProfileTransition;
import com.privavik.pulse2.client.common.launcher.transition.UninstallPulseTransition;
import com.privavik.pulse2.client.common.launcher.transition.UpdateRelatedSoftwareTransition;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitationAction;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Drives the launcher as a stack of State objects. Each transition overload takes one kind of
 * transition, pushes or pops states, and returns the state that is now current.
 */
public class LauncherFlow {
    private enum LauncherStyle {
        SELECT_INSTALL,
        DIRECT_INSTALL,
        EXPLORE,
        UNINSTALL,
        PRESELECTED_CHANGES,
        ACCEPT_INVITE,
        INVITE_OTHERS,
        TEAM_OF_ONE
    }
    private final ILocalEnvironment localEnvironment;
    private final ILauncherServices launcherServices;
    /**
     * The bottom holds the earliest state and the top holds the current one. Several transitions
     * peek or pop it and cast the result, so they depend on this order.
     */
    private Stack<State> states;
    private P2Bridge p2Bridge;
    /**
     * Sent with every relogin, along with the current invite.
     */
    protected String directLaunchBlueprintID;
    private IPulseApplicationDelegate delegatedApplication;
    ClientInvitation invite;
    IAcceptInviteDelete acceptInviteDelegate;

    public State transition(RemoveSoftwareFromBlueprintTransition removeSoftwareFromBlueprintTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        BlueprintSoftwareDetailsState blueprintSoftwareDetailsState = (BlueprintSoftwareDetailsState) removeSoftwareFromBlueprintTransition.getOrigin();
        ClientBlueprint blueprint = blueprintSoftwareDetailsState.getBlueprint();
        ClientBlueprintRequirement softwareToRemove = removeSoftwareFromBlueprintTransition.getSoftwareToRemove();
        try {
            blueprint.removeRequirement(removeSoftwareFromBlueprintTransition.getSoftwareScope(), softwareToRemove);
            // On success, the stack is not changed and the same details state stays current.
            return blueprintSoftwareDetailsState;
        } catch (UnmodifiableScopeException e) {
            // Severity 4 is IStatus.ERROR. A scope the user cannot modify turns into a failed
            // transition, and the stack is left unchanged.
            throw new TransitionFailedException(new Status(4, "com.privavik.pulse2.client.common.exec", "You do not have access to modify [" + removeSoftwareFromBlueprintTransition.getSoftwareScope().name() + "] scope"));
        }
    }

    public State transition(StartCheckForUpdatesTransition startCheckForUpdatesTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        // The license count is restarted and a metadata refresh is forced before the blueprint is
        // reloaded with server-preferred freshness. This lets a check for updates see current
        // server data.
        LicenseBinding.restartLicenseCount();
        this.p2Bridge.setForceMetaRefresh(true);
        try {
            ClientBlueprint thisBlueprint = ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.SERVERPREFERRED, progressMonitor);
            SelectBlueprintTransition selectBlueprintTransition = new SelectBlueprintTransition(this, startCheckForUpdatesTransition.getOrigin());
            selectBlueprintTransition.setSelectedBlueprint(thisBlueprint);
            // A check for updates is then handled exactly like selecting this blueprint, starting
            // from the same origin.
            return transition(selectBlueprintTransition, progressMonitor);
        } catch (CoreException e) {
            throw new TransitionFailedException(e.getStatus());
        }
    }

    public State transition(AddSoftwareToBlueprintTransition addSoftwareToBlueprintTransition, IProgressMonitor progressMonitor) {
        // Adding software is handled as adding from the software catalog, with the current state
        // as the origin.
        return new AddFromSoftwareCatalogTransition(this, getCurrentState(), addSoftwareToBlueprintTransition.getBlueprint()).transition(progressMonitor);
    }

    // Returns the first state in the stack that is an instance of the given class, or null.
    private <E> E findInStack(Class<E> cls) {
        // A Stack iterates from the bottom (oldest) to the top (newest), so when several states
        // match, the earliest pushed one is returned.
        Iterator<State> it = this.states.iterator();
        while (it.hasNext()) {
            State next = it.next();
            if (cls.isInstance(next)) {
                return (E) next;
            }
        }
        return null;
    }

    public State transition(AddFromUpdateSiteTransition addFromUpdateSiteTransition, IProgressMonitor progressMonitor) {
        // The update-site chooser is pushed on top of the current states for the transition's
        // blueprint.
        ChooseSoftwareFromUpdateSiteState chooseSoftwareFromUpdateSiteState = new ChooseSoftwareFromUpdateSiteState(this, addFromUpdateSiteTransition.getBlueprint());
        addToStates(chooseSoftwareFromUpdateSiteState);
        return chooseSoftwareFromUpdateSiteState;
    }

    public State transition(AddFromSoftwareCatalogTransition addFromSoftwareCatalogTransition, IProgressMonitor progressMonitor) {
        // This requires a BlueprintSoftwareDetailsState somewhere on the stack. Without one, the
        // null result fails on the next call.
        BlueprintSoftwareDetailsState blueprintSoftwareDetailsState = findInStack(BlueprintSoftwareDetailsState.class);
        ChooseSoftwareFromCatalogState chooseSoftwareFromCatalogState = new ChooseSoftwareFromCatalogState(this, blueprintSoftwareDetailsState.getBlueprint(), blueprintSoftwareDetailsState.getSoftwareRoot());
        addToStates(chooseSoftwareFromCatalogState);
        return chooseSoftwareFromCatalogState;
    }

    public State transition(SelectSoftwareToAddTransition selectSoftwareToAddTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        // The details state is looked up first so the flow can return to it, or stack the
        // related-software step on top of it.
        BlueprintSoftwareDetailsState blueprintSoftwareDetailsState = findInStack(BlueprintSoftwareDetailsState.class);
        ClientBlueprint blueprint = selectSoftwareToAddTransition.getBlueprint();
        HashSet hashSet = new HashSet();
        ClientBlueprintRequirementScope targetScope = selectSoftwareToAddTransition.getTargetScope();
        Iterator it = selectSoftwareToAddTransition.getPendingSoftware().iterator();
        while (it.hasNext()) {
            ClientBlueprintRequirement clientBlueprintRequirement = (ClientBlueprintRequirement) it.next();
            // An invalid requirement or an unmodifiable scope aborts the whole loop, but
            // requirements added in earlier iterations stay in the blueprint.
            try {
                blueprint.addRequirement(targetScope, clientBlueprintRequirement);
            } catch (ConflictingRequirementsException e) {
                // a conflicting requirement is skipped
            } catch (InvalidRequirementException e2) {
                throw new TransitionFailedException(new Status(4, "com.privavik.pulse2.client.common.exec", "Invalid requirement for update site", e2));
            } catch (UnmodifiableScopeException e3) {
                throw new TransitionFailedException(new Status(4, "com.privavik.pulse2.client.common.exec", "You do not have access to the selected scope [" + targetScope.name() + "]", e3));
            }
            // This check is also reached when adding the requirement conflicted, because that
            // catch falls through, so such software can still be offered for related-software
            // changes.
            if (clientBlueprintRequirement instanceof ClientBlueprintRequiredSoftware) {
                ClientBlueprintRequiredSoftware clientBlueprintRequiredSoftware = (ClientBlueprintRequiredSoftware) clientBlueprintRequirement;
                ClientCatalogSoftware byID = null;
                try {
                    byID = ClientCatalogServices.getCatalogForBlueprint(blueprint).getSoftwareByID(clientBlueprintRequiredSoftware.getCatalogSoftwareID());
                    if (byID != null && byID.hasOptionalSoftware()) {
                        hashSet.add(clientBlueprintRequiredSoftware);
                    }
                } catch (CoreException e4) {
                    throw new TransitionFailedException(e4.getStatus());
                }
            }
        }
        // When any added software has optional software, the related-software step is pushed.
        // Otherwise, everything above the details state is discarded and that state becomes
        // current.
        if (!hashSet.isEmpty()) {
            ChangeRelatedSoftwareState changeRelatedSoftwareState = new ChangeRelatedSoftwareState(this, blueprintSoftwareDetailsState.getBlueprint(), hashSet);
            addToStates(changeRelatedSoftwareState);
            return changeRelatedSoftwareState;
        }
        removeAllStateAfter(blueprintSoftwareDetailsState);
        return blueprintSoftwareDetailsState;
    }

    /**
     * Drops every state pushed after the given one and keeps the given one. States are matched by
     * identity, not equals. If the state is not on the stack, nothing is removed and false is
     * returned.
     */
    private boolean removeAllStateAfter(State state) {
        boolean found = false;
        Iterator<State> it = this.states.iterator();
        while (it.hasNext()) {
            State next = it.next();
            if (found) {
                it.remove();
            } else if (state == next) {
                found = true;
            }
        }
        return found;
    }

    public State transition(ManageUpdateSitesTransition manageUpdateSitesTransition, IProgressMonitor progressMonitor) {
        // The origin must be a ChooseSoftwareFromUpdateSiteState, and its blueprint is the one
        // whose sites are managed.
        ManageUpdateSitesState manageUpdateSitesState = new ManageUpdateSitesState(this, ((ChooseSoftwareFromUpdateSiteState) manageUpdateSitesTransition.getOrigin()).getBlueprint());
        addToStates(manageUpdateSitesState);
        return manageUpdateSitesState;
    }

    public State transition(PersistUpdateSiteChangesTransition persistUpdateSiteChangesTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        try {
            // The changes are saved before any stack change, so a failed save leaves the stack as
            // it was.
            persistUpdateSiteChangesTransition.saveToBlueprint();
        } catch (ConflictingRequirementsException e) {
            throw new TransitionFailedException(new Status(4, "com.privavik.pulse2.client.common.exec", "Conflicting update site", e));
        } catch (InvalidRequirementException e2) {
            throw new TransitionFailedException(new Status(4, "com.privavik.pulse2.client.common.exec", "Invalid requirement for update site", e2));
        } catch (UnmodifiableScopeException e3) {
            throw new TransitionFailedException(new Status(4, "com.privavik.pulse2.client.common.exec", "You do not have access to the selected scope [" + persistUpdateSiteChangesTransition.getScope().name() + "]", e3));
        }
        removeAllStateAfter(persistUpdateSiteChangesTransition.getOrigin());
        // Pops the origin itself and then the state beneath it, so the stack must hold at least
        // two states here or Stack.pop throws EmptyStackException. Only a
        // ChooseSoftwareFromUpdateSiteState is pushed back, as a new instance built from the same
        // flow and blueprint; any other previous state is returned but left off the stack.
        this.states.pop();
        State previousState = this.states.pop();
        if (previousState instanceof ChooseSoftwareFromUpdateSiteState) {
            ChooseSoftwareFromUpdateSiteState chooseSoftwareFromUpdateSiteState = (ChooseSoftwareFromUpdateSiteState) previousState;
            ChooseSoftwareFromUpdateSiteState chooseSoftwareFromUpdateSiteState2 = new ChooseSoftwareFromUpdateSiteState(chooseSoftwareFromUpdateSiteState.getFlow(), chooseSoftwareFromUpdateSiteState.getBlueprint());
            addToStates(chooseSoftwareFromUpdateSiteState2);
            return chooseSoftwareFromUpdateSiteState2;
        }
        return previousState;
    }

    public State transition(ChangeRelatedSoftwareTransition changeRelatedSoftwareTransition, IProgressMonitor progressMonitor) {
        // The origin must be a BlueprintSoftwareDetailsState. A single parent is wrapped in a set
        // so the same related-software state serves one parent or many.
        BlueprintSoftwareDetailsState blueprintSoftwareDetailsState = (BlueprintSoftwareDetailsState) changeRelatedSoftwareTransition.getOrigin();
        HashSet hashSet = new HashSet();
        hashSet.add(changeRelatedSoftwareTransition.getParentSoftware());
        ChangeRelatedSoftwareState changeRelatedSoftwareState = new ChangeRelatedSoftwareState(this, blueprintSoftwareDetailsState.getBlueprint(), hashSet);
        addToStates(changeRelatedSoftwareState);
        return changeRelatedSoftwareState;
    }

    /**
     * Reconciles the related software of the given parents in the target scope with the user's
     * selection. For example, if A and B are present and the selection is B and C, then A is
     * removed, B is kept and C is added.
     */
    public State transition(UpdateRelatedSoftwareTransition updateRelatedSoftwareTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        BlueprintSoftwareDetailsState blueprintSoftwareDetailsState = findInStack(BlueprintSoftwareDetailsState.class);
        ClientBlueprint blueprint = blueprintSoftwareDetailsState.getBlueprint();
        HashSet hashSet = new HashSet();
        Iterator it = updateRelatedSoftwareTransition.getParentSoftware().iterator();
        while (it.hasNext()) {
            hashSet.add(((ClientBlueprintRequiredSoftware) it.next()).getCatalogSoftwareID());
        }
        Set selectedRelatedSoftware = updateRelatedSoftwareTransition.getSelectedRelatedSoftware();
        SortedSet requirementsByScope = blueprint.getRequirementsByScope(updateRelatedSoftwareTransition.getTargetScope());
        Iterator requirementIterator = requirementsByScope.iterator();
        while (requirementIterator.hasNext()) {
            ClientBlueprintRequirement clientBlueprintRequirement = (ClientBlueprintRequirement) requirementIterator.next();
            if (clientBlueprintRequirement instanceof ClientBlueprintRelatedSoftware) {
                ClientBlueprintRelatedSoftware clientBlueprintRelatedSoftware = (ClientBlueprintRelatedSoftware) clientBlueprintRequirement;
                // A related requirement belongs to the parents when its catalog software ID
                // matches one of theirs. Other related requirements in the scope are left
                // untouched.
                if (hashSet.contains(clientBlueprintRelatedSoftware.getCatalogSoftwareID())) {
                    // already present and still selected: nothing to add later; otherwise remove it
                    if (selectedRelatedSoftware.contains(clientBlueprintRelatedSoftware)) {
                        // Dropping it from the selection keeps the add loop below from adding a
                        // requirement that is already in the blueprint.
                        selectedRelatedSoftware.remove(clientBlueprintRelatedSoftware);
                    } else {
                        try {
                            blueprint.removeRequirement(updateRelatedSoftwareTransition.getTargetScope(), clientBlueprintRelatedSoftware);
                        } catch (UnmodifiableScopeException e) {
                            throw new TransitionFailedException(new Status(4, "com.privavik.pulse2.client.common.exec", "You do not have access to modify [" + updateRelatedSoftwareTransition.getTargetScope().name() + "] scope"));
                        }
                    }
                }
            }
        }
        // Only selections that were not already present reach this loop. A conflict here fails the
        // transition, unlike the skip in the add-software path.
        for (ClientBlueprintRelatedSoftware clientBlueprintRelatedSoftware2 : (Set<ClientBlueprintRelatedSoftware>) selectedRelatedSoftware) {
            try {
                blueprint.addRequirement(updateRelatedSoftwareTransition.getTargetScope(), clientBlueprintRelatedSoftware2);
            } catch (ConflictingRequirementsException e2) {
                throw new TransitionFailedException(new Status(4, "com.privavik.pulse2.client.common.exec", "Conflicting update site", e2));
            } catch (InvalidRequirementException e3) {
                throw new TransitionFailedException(new Status(4, "com.privavik.pulse2.client.common.exec", "Invalid requirement for update site", e3));
            } catch (UnmodifiableScopeException e4) {
                throw new TransitionFailedException(new Status(4, "com.privavik.pulse2.client.common.exec", "You do not have access to modify [" + updateRelatedSoftwareTransition.getTargetScope().name() + "] scope"));
            }
        }
        removeAllStateAfter(blueprintSoftwareDetailsState);
        return blueprintSoftwareDetailsState;
    }

    public State transition(LoginViaSessionTransition loginViaSessionTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        checkTransitionConditions(loginViaSessionTransition);
        return transitionLoginViaSession(progressMonitor);
    }

    /**
     * The 100 units are split as 33 for relogin, 33 marked worked after login succeeds, and 33 for
     * the post-login transition. One unit is never reported.
     */
    private State transitionLoginViaSession(IProgressMonitor monitor) throws TransitionFailedException {
        SubMonitor subMonitor = SubMonitor.convert(monitor);
        subMonitor.beginTask("Authenticating...", 100);
        try {
            LoginResponse relogin = this.launcherServices.relogin(this.directLaunchBlueprintID, this.invite, subMonitor.newChild(33));
            if (!relogin.getStatus().isOK()) {
                throw new TransitionFailedException(relogin.getStatus());
            } else {
                // A delegated application can veto the authenticated user by ID. setLoginResponse
                // is reached only after that check, so a rejected login is not recorded here.
                if (this.delegatedApplication != null) {
                    IStatus validateUser = this.delegatedApplication.validateUser(relogin.getUser().getId());
                    if (!validateUser.isOK()) {
                        throw new TransitionFailedException(validateUser);
                    }
                }
                setLoginResponse(relogin, null);
            }
        } catch (CoreException e) {
            // When login is overridden, a CoreException is reported as a pre-authentication
            // configuration problem instead of an ordinary transition failure.
            if (CommonExecActivator.isLoginOverrided()) {
                throw new InvalidPreAuthConfigurationException(e);
            }
            throw new TransitionFailedException(e.getStatus());
        } catch (DisconnectedException e2) {
            throw new TransitionFailedException(e2.getStatus());
        } catch (Throwable th) {
            throw new TransitionFailedException(CommonExecActivator.createErrorStatus(th));
        }
        subMonitor.worked(33);
        return transitionToPostLoginState(subMonitor.newChild(33));
    }

    public State transition(StartUninstallProfileTransition startUninstallProfileTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        checkTransitionConditions(startUninstallProfileTransition);
        IProfile installedProfile = startUninstallProfileTransition.getInstalledProfile();
        // A null profile means it is already gone, so the flow fails here instead of showing the
        // uninstall welcome.
        if (installedProfile == null) {
            throw new TransitionFailedException(CommonExecActivator.createErrorStatus("Profile has already been deleted."));
        }
        UninstallProfileWelcomeState uninstallProfileWelcomeState = new UninstallProfileWelcomeState(this, installedProfile);
        addToStates(uninstallProfileWelcomeState);
        return uninstallProfileWelcomeState;
    }

    public State transition(AcknowledgeUninstallProfileWelcomeTransition acknowledgeUninstallProfileWelcomeTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        checkTransitionConditions(acknowledgeUninstallProfileWelcomeTransition);
        // The top of the stack must be the UninstallProfileWelcomeState. Any other top state
        // causes a ClassCastException, and an empty stack causes EmptyStackException.
        UninstallProfileWelcomeState uninstallProfileWelcomeState = (UninstallProfileWelcomeState) this.states.peek();
        ConfigureProfileUninstallState configureProfileUninstallState = new ConfigureProfileUninstallState(this, uninstallProfileWelcomeState.getProfile());
        addToStates(configureProfileUninstallState);
        return configureProfileUninstallState;
    }

    public State transition(UninstallProfileTransition uninstallProfileTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        checkTransitionConditions(uninstallProfileTransition);
        // The profile comes from the configure state or from an earlier UninstallProfileState, so
        // the uninstall can be re-run. With any other top state, a null profile is passed on.
        State currentState = this.states.peek();
        IProfile profile = null;
        if (currentState instanceof ConfigureProfileUninstallState) {
            profile = ((ConfigureProfileUninstallState) currentState).getProfile();
        } else if (currentState instanceof UninstallProfileState) {
            profile = ((UninstallProfileState) currentState).getProfile();
        }
        UninstallProfileState uninstallProfileState = new UninstallProfileState(this, profile, uninstallProfileTransition.getClearCommonFiles(), uninstallProfileTransition.getDeleteInstallDirectory(), uninstallProfileTransition.getCustomParameters());
        addToStates(uninstallProfileState);
        return uninstallProfileState;
    }

    public State transition(StartUninstallPulseTransition startUninstallPulseTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        checkTransitionConditions(startUninstallPulseTransition);
        UninstallPulseWelcomeState uninstallPulseWelcomeState = new UninstallPulseWelcomeState(this);
        addToStates(uninstallPulseWelcomeState);
        return uninstallPulseWelcomeState;
    }

    public State transition(AcknowledgeUninstallPulseWelcomeTransition acknowledgeUninstallPulseWelcomeTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        checkTransitionConditions(acknowledgeUninstallPulseWelcomeTransition);
        File defaultCacheDirectory = this.localEnvironment.getDefaultCacheDirectory();
        // A cache directory that does not exist is passed as null rather than as a missing path.
        if (!defaultCacheDirectory.exists()) {
            defaultCacheDirectory = null;
        }
        ConfigurePulseUninstallState configurePulseUninstallState = new ConfigurePulseUninstallState(this, defaultCacheDirectory);
        addToStates(configurePulseUninstallState);
        return configurePulseUninstallState;
    }

    public State transition(UninstallPulseTransition uninstallPulseTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        checkTransitionConditions(uninstallPulseTransition);
        UninstallPulseState uninstallPulseState = new UninstallPulseState(this, uninstallPulseTransition.getDeleteCacheDirectory(), uninstallPulseTransition.getCustomParameters());
        addToStates(uninstallPulseState);
        return uninstallPulseState;
    }

    public State transition(StartAcceptInviteTransition startAcceptInviteTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        checkTransitionConditions(startAcceptInviteTransition);
        // The delegate and the accept-invite style are set before the invite is retrieved, so they
        // stay set even if retrieval throws.
        this.acceptInviteDelegate = startAcceptInviteTransition.getUserChangedDelegate();
        setLaunchStyle(LauncherStyle.ACCEPT_INVITE);
        try {
            // The retrieved invite is kept in a field because relogin sends it to the launcher
            // services.
            this.invite = ClientInvitation.retrieve(startAcceptInviteTransition.getInviteID());
            State state;
            // If the welcome was already shown, the action is fixed to a new install and the flow
            // goes straight on. Otherwise, the welcome offering a choice of action is used only
            // when the invite supports replacing.
            if (startAcceptInviteTransition.hasShownWelcome()) {
                this.invite.setAction(ClientInvitationAction.NEW_INSTALL);
                state = transitionAcceptInvite(progressMonitor);
            } else if (this.invite.replaceSupported()) {
                state = new WelcomeAcceptInviteChooseActionState(this, this.invite);
            } else {
                state = new WelcomeAcceptInviteNewInstallState(this, this.invite);
            }
            addToStates(state);
            return state;
        } catch (CoreException e) {
            throw new TransitionFailedException(e.getStatus());
        }
    }
}
