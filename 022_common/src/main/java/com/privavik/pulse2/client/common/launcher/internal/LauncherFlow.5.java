package com.privavik.pulse2.client.common.launcher.internal;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.FreelanceRequiredReason;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.model.LicenseBinding;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.launcher.state.AbstractState;
import com.privavik.pulse2.client.common.launcher.state.AcceptDeclinedUpgradesState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintLaunchState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingState;
import com.privavik.pulse2.client.common.launcher.state.ChooseUniqueBlueprintTitleState;
import com.privavik.pulse2.client.common.launcher.transition.ApplySoftwareChangesTransition;
import com.privavik.pulse2.client.common.launcher.transition.ContinueResolveBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.ResolveBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.SelectBlueprintTransition;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizer;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerV2;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningCustomizationContext;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningFlowResult;
import com.privavik.pulse2.client.common.provisioning.internal.services.AnonymousServices;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.Version;

public class LauncherFlow {
   protected static Logger logger = Logger.getLogger(LauncherFlow.class.getName());
   private final ILocalEnvironment localEnvironment;
   private Stack<State> states;
   private static int[] $SWITCH_TABLE$com$privavik$pulse2$client$common$provisioning$customizer$ProvisioningFlowResult;

   private static enum LauncherStyle {
      SELECT_INSTALL,
      DIRECT_INSTALL,
      EXPLORE,
      UNINSTALL,
      PRESELECTED_CHANGES,
      ACCEPT_INVITE,
      INVITE_OTHERS,
      TEAM_OF_ONE
   }
   
   private LauncherStyle getLauncherStyle() {
      return launcherStyle;
   }
   
   private LauncherStyle launcherStyle;
   private LoginResponse loginResponse;
   private LauncherOperation operation = LauncherOperation.UPDATE_LAUNCH;
   private boolean disableOldSchoolUpdate = false;
   public P2Bridge getP2Bridge() {
      return p2Bridge;
   }
   private P2Bridge p2Bridge;
   private PropertyScope scope;

   /**
    * Any version difference counts, older or newer, since only compareTo != 0 is tested.
    */
   private boolean isBlueprintUpdated(ClientBlueprint blueprint) {
      Version localVersion = Version.parseVersion(p2Bridge.getLastVersion(blueprint));
      if( blueprint.getOmniVersion().compareTo(localVersion) != 0 ) {
         // version in profile differ from version on server---we must provision it
         return true;
      }
      return false;
   }

   /**
    * Returns null when the profile version matches the server's. When old-style updates are
    * disabled, this throws before any p2 work.
    */
   private LauncherProvisioningPlan getBlueprintUpdate(ClientBlueprint blueprint, IProgressMonitor monitor)  throws CoreException{
      if( disableOldSchoolUpdate ) {
         abortOldSchoolUpdate();
      }
      
      Version localVersion = Version.parseVersion(p2Bridge.getLastVersion(blueprint));
      if( blueprint.getOmniVersion().compareTo(localVersion) != 0 ) {
         // version in profile differ from version on server---we must provision it
         return getP2Bridge().getBlueprintUpdate(getUser(blueprint), blueprint, monitor);
      } else {
         return null;
      }
   }

   private Set<SoftwareUpdate> getSoftwareUpdates(ClientBlueprint blueprint, IProgressMonitor monitor)  throws CoreException{
      if( disableOldSchoolUpdate ) {
         abortOldSchoolUpdate();
      }

      return getP2Bridge().getSoftwareUpdates(getUser(blueprint), blueprint, monitor);
   }

   /**
    * Logs the state stack and the current thread stack at SEVERE, then throws the
    * IllegalStateException to the caller.
    */
   private void abortOldSchoolUpdate() {
      String title = "Pulse 2 style update is being applied, the state stack is {0}";
      logger.log(Level.SEVERE, title, states);
      IllegalStateException ex = new IllegalStateException( "Pulse 2 style updates are disabled; please try again." );
      ex.fillInStackTrace();
      logger.log(Level.SEVERE, "At time of failure, the thread stack is:", ex );
      throw ex;
   }

   private Set<LicenseBinding> getUnacceptedLicenses(LauncherProvisioningPlan plan, ClientBlueprint blueprint, IProgressMonitor monitor)  throws CoreException, ProvisioningPlanningException{
      return getP2Bridge().getUnacceptedLicenses(plan, blueprint, monitor);
   }
   
   public void setOffline(boolean off) {
      getP2Bridge().setOffline(off);
   }

   /**
    * A null response is stored and does nothing else. Otherwise the server time, username and time
    * offset are pushed into the session, and a blueprint id is set only for a direct launch.
    */
   private void setLoginResponse(LoginResponse loginResponse, String name) {
      this.loginResponse = loginResponse;
      if (loginResponse != null) {
         long millisServerTime = loginResponse.getCurrentServerTime();
         TimeServices.setServerTime(millisServerTime);

         String username = name;
         SessionServices.setUsername(username);
         SessionServices.setServerTimeOffset(loginResponse.getServerTimeOffset());

         ClientBlueprint directLaunchBlueprint = loginResponse.getDirectLaunchBlueprint();
         if (directLaunchBlueprint != null) {
            SessionServices.setBlueprintId(directLaunchBlueprint.getPrimaryID());
         }
         // A failed migration of anonymous profiles is logged and does not fail the login.
         if (loginResponse.getUser().isAnonymous()) {
            // migrate on login.
            try {
               AnonymousServices.migrateClientOnlyAnonymousProfiles(loginResponse.getUser().getId(), new NullProgressMonitor());
            } catch (CoreException e) {
               Logger.getLogger(LauncherFlow.class.getName()).log(Level.SEVERE, "Could not migrate client only anonymous profiles.", e);
            }
         }
      }
   }
   
   private LoginResponse getLoginResponse() {
      return loginResponse;
   }

   /**
    * Fallback order is the login response, then the last login id from the local environment, then
    * the "pulse.userid" property of an existing profile. If all are missing, the user id is null.
    */
   public LauncherUser getUser(ClientBlueprint blueprint) {
      if (loginResponse == null) {
         // attempt to guess
         Integer lastUserId = localEnvironment.getLastLoginUserId();
         if (lastUserId == null) {
            // still can't find user; lookup via current installation
            IProfile currentProfile = P2Bridge.lookupProfile(blueprint);
            if (currentProfile != null) {
               lastUserId = new Integer(currentProfile.getProperty("pulse.userid"));
            }
         }
         return new LauncherUser(lastUserId, null, new HashSet<>(), localEnvironment.isAnonymous());
      }
      return loginResponse.getUser();
   }
   
   public State transition(ResolveBlueprintTransition transition, IProgressMonitor outerMonitor) throws TransitionFailedException, ProvisioningPlanningException, BadUpdateSiteException {
      SubMonitor monitor = SubMonitor.convert(outerMonitor);
      // Progress is split from 100 units: 10 go to resolving and 67 to caching repositories.
      monitor.beginTask(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.launcher.resolving.validating.label", new SystemOverrideScope(), "Resolving and validating the profile..."), 100);

      BlueprintResolvingState origin = (BlueprintResolvingState) transition.getOrigin();
      ClientBlueprint blueprint = origin.getBlueprint();
      
      if (!blueprint.isApplicable()) {
         // present blocking message and do nothing
         String title = blueprint.getBranding().getTitle();
         // The title comes from the first branding among the BASE requirements, falling back to
         // the blueprint's own title.
         for (ClientBlueprintRequirement requirement : (SortedSet<ClientBlueprintRequirement>) (SortedSet) blueprint
               .getRequirementsByScope(ClientBlueprintRequirementScope.BASE)) {
            if ((Object) requirement instanceof ClientBlueprintBranding) {
               title = ((ClientBlueprintBranding) (Object) requirement).getTitle();
               break;
            }
         }
         throw new TransitionFailedException(CommonExecActivator.createErrorStatus(MessageFormat.format(
               "{0} is not available on this platform.", title)));
      }

      try {
         blueprint.getRealmID();
         p2Bridge.resolveBlueprint(blueprint, scope, monitor.newChild(10, SubMonitor.SUPPRESS_ALL_LABELS));
      } catch (CoreException e) {
         throw new TransitionFailedException(e.getStatus());
      }
      monitor.worked(1);

      BadUpdateSiteException badUpdateSites = null;
      // Repository caching runs only when online, when there are no accepted changes, and when the
      // optimized-metadata property is on (default true). Failures are only logged, which leaves
      // unavailable null so no customizer is consulted.
      if (!transition.isOffline() && transition.getAcceptedChanges() == null
            && DelegatingPropertyService.getInstance().getBooleanProperty(
                  "com.privavik.pulse.client.use.optimized.update.site.meta", getPropertyScope(), true)) {
         long cacheStart = System.currentTimeMillis();
         List<String> unavailable = null;
         try {
            LauncherUser user = getUser(blueprint);
            unavailable = p2Bridge.cacheRepositories(user, blueprint, monitor.newChild(67, SubMonitor.SUPPRESS_ALL_LABELS));
         } catch (DisconnectedException e) {
            logger.log(Level.WARNING, "Could not cache repositories: disconnected from server", e);
         } catch (CoreException e) {
            logger.log(Level.WARNING, "Could not cache repositories", e);
         }
         System.err.println("cache repositories : " + (System.currentTimeMillis() - cacheStart));
         if (unavailable != null && !unavailable.isEmpty()) {
            StringBuilder unavailableUpdateSites = new StringBuilder();
            // Build up b/c customizer might just log to the user.
            unavailableUpdateSites.append("The following update sites are unavailable");
            for (String updateSite : unavailable) {
               unavailableUpdateSites.append("\n");
               unavailableUpdateSites.append(updateSite);
            }
            logger.log(Level.WARNING, unavailableUpdateSites.toString());
            ProvisioningCustomizationContext context = new ProvisioningCustomizationContext(blueprint) {
            };
            // Let's decide.
            ProvisioningFlowResult result = ProvisioningFlowResult.USE_PULSE_DEFAULT;
            // Only V2 customizers are asked. Each answer replaces the previous one, so the last
            // customizer wins unless one returns STOP, which ends the loop at once.
            for (IPulseProvisioningCustomizer customizer : P2Provider.service(
                  IPulseProvisioningCustomizerService.class).getCustomizers()) {
               if (!(customizer instanceof IPulseProvisioningCustomizerV2))
                  continue;
               IPulseProvisioningCustomizerV2 cv2 = (IPulseProvisioningCustomizerV2) customizer;
               result = cv2.updateSitesUnavailable(unavailable, context);
               if (ProvisioningFlowResult.STOP.equals(result)) {
                  break;
               }
            }
            // The customizers' final result picks the outcome. One branch aborts the resolve, one
            // defers the failure to finishResolveBlueprint, and any other result carries on as
            // though every site were reachable.
            switch ($SWITCH_TABLE$com$privavik$pulse2$client$common$provisioning$customizer$ProvisioningFlowResult()[result.ordinal()]) {
               // Throwing here ends the transition before any plan is built, using the
               // configurable label as the error message.
               case 2: {
                  // Instead of a Stop state, we have to throw 
                  Status stop = new Status(Status.ERROR, "com.privavik.pulse2.client.common.exec", DelegatingPropertyService
                        .getInstance().getStringProperty("com.privavik.pulse.launcher.unavailable.update.sites.label",
                              new SystemOverrideScope(), "Update sites unavailable: cannot resolve profile"));
                  throw new TransitionFailedException(stop);
               }
               // Deferred rather than thrown, so that accepted changes or the offline installer
               // can still let planning continue.
               case 3:
                  badUpdateSites = new BadUpdateSiteException(unavailable);
                  break;
               default:
                  break;
            }
         }
      }
      
      return finishResolveBlueprint(blueprint, transition.getReason(), false, transition.isOffline(), transition.getAcceptedChanges(), false, badUpdateSites, monitor);
   }

   @SuppressWarnings("deprecation")
   public State transition(ContinueResolveBlueprintTransition transition, IProgressMonitor outerMonitor) throws TransitionFailedException, ProvisioningPlanningException {
      SubMonitor monitor = SubMonitor.convert(outerMonitor);
      monitor.beginTask(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.launcher.continuing.resolution.label", getPropertyScope(), "Continuing profile resolution and validation..."), 100);
      
      BlueprintResolvingState origin = (BlueprintResolvingState) transition.getOrigin();
      ClientBlueprint blueprint = origin.getBlueprint();
      try {
         return finishResolveBlueprint(blueprint, null, true, transition.isOffline(), transition.getAcceptedChanges(), false, null, monitor);
      } catch (BadUpdateSiteException e) {
         throw new IllegalStateException("badUpdateSites should never be thrown; passes in null");
      }
   }
   
   private State finishResolveBlueprint(ClientBlueprint blueprint, FreelanceRequiredReason reason, boolean continuing, boolean offline, IAcceptedProfileChanges changes, boolean checkedForUnacceptedLicenses, BadUpdateSiteException badUpdateSites, SubMonitor monitor) throws TransitionFailedException,
         ProvisioningPlanningException, BadUpdateSiteException {
      // The enablement check is skipped on a continued resolve, because the first pass already ran
      // it. A non-null state it returns takes priority over any plan.
      if (!continuing) {
         try {
            State result = checkForRequiredEnablements(blueprint, reason, offline, changes);
            if (result != null) {
               return result;
            }
         } catch (CoreException e) {
            logger
                  .log(Level.WARNING, "Could not access resolve response for " + blueprint.getPrimaryID(), e);
            throw new TransitionFailedException(e.getStatus());
         }
      }
      monitor.worked(1);

      // Planning goes ahead when accepted changes exist, when no update site was reported
      // unavailable, or when the offline installer is enabled. Otherwise the deferred
      // BadUpdateSiteException is thrown below, so it is never null there.
      if (changes != null || badUpdateSites == null || OfflineInstallerBundleService.getInstance().isEnabled()) {
         LauncherProvisioningPlan plan = null;
         // we have valid update site metadata to perform an advanced update plan
         boolean newlyInstalled = false;
         LauncherUser user = null;
         // Same fallback order as getUser. It also marks the blueprint as newly installed when the
         // user id only comes from an existing profile, so that blueprint takes the installed path
         // below.
         if (loginResponse == null) {
            // attempt to guess
            Integer lastUserId = localEnvironment.getLastLoginUserId();
            if (lastUserId == null) {
               // still can't find user; lookup via current installation
               IProfile currentProfile = P2Bridge.lookupProfile(blueprint);
               if (currentProfile != null) {
                  lastUserId = new Integer(currentProfile.getProperty("pulse.userid"));
                  newlyInstalled = true;
               }
            }
            user = new LauncherUser(lastUserId, null, new HashSet<>(), localEnvironment.isAnonymous());
         } else {
            user = loginResponse.getUser();
         }
         
         if (newlyInstalled || blueprint.isInstalled()) {
            
            monitor.setWorkRemaining(100);
            if (changes == null) {
               // just launching or performing an update
               boolean assumeOptimal = DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.client.assume.optimal.plan", scope, false);
               if (assumeOptimal) {
                  try {
                     plan = p2Bridge.getBlueprintUpdate(user, blueprint, monitor.newChild(50, SubMonitor.SUPPRESS_ALL_LABELS));
                     if (plan != null && (plan.getOperands() == null || plan.getOperands().length == 0)) {
                        // empty plan; make it null
                        plan = null;
                     }
                  } catch (CoreException e) {
                     // not a big deal if we can't resolve the plan; this is just an optimization
                     logger.log(Level.WARNING, "Unable to resolve plan", e);
                     // leave it null
                  }

                  if (plan == null) {
                     plan = newUnresolvedPlan(LauncherOperation.LAUNCH, blueprint);
                  }
               } else {
                  // do a quick compare via version for Blueprint updates
                  State blueprintUpdatesState = null;
                  // The expensive blueprint update check runs only when the profile's version
                  // differs from the server's. A non-null state from either check replaces the
                  // launch.
                  if (isBlueprintUpdated(blueprint)) {
                     long start = System.currentTimeMillis();
                     blueprintUpdatesState = checkForBlueprintUpdates(monitor.newChild(50, SubMonitor.SUPPRESS_ALL_LABELS), blueprint);
                     System.err.println("blueprint updates check : " + (System.currentTimeMillis() - start));
                  }
                  if (blueprintUpdatesState != null) {
                     return blueprintUpdatesState;
                  }
                
                  monitor.setWorkRemaining(100);
                  long start = System.currentTimeMillis();
                  State softwareUpdatesState = checkForSoftwareUpdates(monitor.newChild(60, SubMonitor.SUPPRESS_ALL_LABELS), blueprint);
                  System.err.println("software updates check : " + (System.currentTimeMillis() - start));
                  if (softwareUpdatesState != null) {
                     return softwareUpdatesState;
                  }
                  plan = newUnresolvedPlan(LauncherOperation.LAUNCH, blueprint);
               }
            } else {
               // taking accepted changes; create plan based on current features
               try {
                  // The flag tells the plan creator whether every update site was reachable. If
                  // creation fails, a known bad update site is reported in preference to the
                  // creator's own error.
                  plan = changes.createUpdatePlan(badUpdateSites == null, monitor); // pass on monitor too
               } catch (CoreException e) {
                  // report the bad update site if it exists over the local update sites
                  if (badUpdateSites != null) {
                     throw badUpdateSites;
                  }
                  // if not, report what the plan creator reported instead
                  throw new ProvisioningPlanningException(e.getStatus(), blueprint);
               }
               plan.setOperation(operation);
               Set<?> notRetained = plan.getIUsNotRetained();
               // When some IUs would not be retained, the user must first accept the declined
               // upgrades. That state is pushed and returned in place of a launch state.
               if (!(notRetained == null || notRetained.isEmpty())) {
                  AcceptDeclinedUpgradesState declinedState = new AcceptDeclinedUpgradesState(this, plan);
                  addToStates(declinedState);
                  return declinedState;
               }
            }
         } else {
            // it's not installed in an existing profile; build a plan for installing it
            plan = newUnresolvedPlan(LauncherOperation.INSTALL_LAUNCH, blueprint);
            monitor.worked(2);
         }
         monitor.setWorkRemaining(100);

         return createLaunchState(this, user, plan, monitor);
      }
      throw badUpdateSites;
   }

   /**
    * The launch state may be wrapped in a title-choice state, and either may be handed to the
    * license check. It is pushed onto the stack only when no licenses are left to accept.
    */
   private State createLaunchState(LauncherFlow flow, LauncherUser user, LauncherProvisioningPlan plan, SubMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException {
      AbstractState launchState = new BlueprintLaunchState(this, user, plan);

      // look for shortcut name uniqueness
      IClientBlueprintMeta beingInstalledMeta = null;
      IClientBlueprintMeta installedMeta = null;
      beingInstalledMeta = plan.getBlueprintMetaBeingApplied();
      // An IOException means the blueprint is not installed. installedMeta then stays null, which
      // counts as a changed shortcut name, so fresh installs are always checked for uniqueness.
      try {
         ClientBlueprint blueprintBeingInstalled = plan.getBlueprint();
         installedMeta = blueprintBeingInstalled.getInstalledMeta();
      } catch (IOException e) {
         // do nothing, the blueprint is not installed
      }
       
      // Uniqueness is enforced by default. It is only checked when the shortcut name would change,
      // so re-applying with the same name skips the scan of installed blueprints.
      boolean enforceHook = DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.client.enforce.shortcut.uniqueness", scope, true); 

      if (enforceHook && isShortcutNameDifferentThanInstalled(installedMeta, beingInstalledMeta))  {
         Set<ClientBlueprint> installedBlueprints = ClientBlueprintServices.getAllInstalledBlueprints();
         Set<IClientBlueprintMeta> installedBlueprintsMeta = findInstalledBlueprintsMeta(installedBlueprints, beingInstalledMeta);
         if (isNonUniqueShortcutName(installedBlueprintsMeta, beingInstalledMeta)) {
            launchState = new ChooseUniqueBlueprintTitleState(this, plan, launchState, installedBlueprintsMeta);
         }
      }
      
      State unacceptedLicenseState = checkForUnacceptedLicenses(plan, launchState, monitor.newChild(100, SubMonitor.SUPPRESS_ALL_LABELS));
      if (unacceptedLicenseState != null) {
         return unacceptedLicenseState;
      }
      
      addToStates(launchState);
      return launchState;
   }

   private Set<IClientBlueprintMeta> findInstalledBlueprintsMeta(Set<ClientBlueprint> installedBlueprints, IClientBlueprintMeta meta) {
      Set<IClientBlueprintMeta> result = new HashSet<IClientBlueprintMeta>();
      for (ClientBlueprint installedBlueprint : installedBlueprints) {
         // The blueprint being applied is excluded by primary ID, so it never clashes with its own
         // installed copy. Blueprints whose meta cannot be read or is null are left out.
         if (installedBlueprint.getPrimaryID().equals(meta.getPrimaryID())) {
            continue; // skip the blueprint being applied
         }
         IClientBlueprintMeta installedMeta = null;
         try {
            installedMeta = installedBlueprint.getInstalledMeta();
            if (installedMeta != null) {
               result.add(installedMeta);
            }
         } catch (Exception ex) {
            // just try another blueprint
         }
      }
      return result;
   }

   private boolean isShortcutNameDifferentThanInstalled(IClientBlueprintMeta installedMeta, IClientBlueprintMeta toBeInstalledMeta) {
      if (installedMeta == null)
         return true;
      String installedMetaShortcutName = getShortcutName(installedMeta);
      String toBeInstalledShortcutName = getShortcutName(toBeInstalledMeta);
      return !installedMetaShortcutName.equals(toBeInstalledShortcutName);
   }

   private boolean isNonUniqueShortcutName(Set<IClientBlueprintMeta> installedBlueprintsMeta, IClientBlueprintMeta beingInstalledBlueprintMeta) {
      String branding = beingInstalledBlueprintMeta.getBranding().getShortcutName();
      
      for (IClientBlueprintMeta installedMeta : installedBlueprintsMeta) {
         // Names are compared with exact, case-sensitive equals.
         if (branding.equals(getShortcutName(installedMeta))) {
            return true;
         }
      }
      return false;
   }

   @SuppressWarnings("deprecation")
   public State getPreviousState(State state) {
      int index = states.indexOf(state);
      index--;
      if (index < 0) {
         return null;
      }
      return (State) states.get(index);
   }

   /**
    * The blueprint is persisted before being re-selected. The state history is cleared only when
    * the selection produces a next state, so a null result keeps the stack intact.
    */
   public State transition(ApplySoftwareChangesTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
      ClientBlueprint blueprint = transition.getBlueprint();
      blueprint.persist(monitor);

      SelectBlueprintTransition selectTransition = new SelectBlueprintTransition(this, transition.getOrigin());
      selectTransition.setSelectedBlueprint(blueprint);
      State next = transition(selectTransition, monitor);
      if (next != null) {
         states.clear();
      }
      return next;
   }
}
