/*
 * Drives the launcher as a state machine. Each public transition(...) overload takes one kind of
 * transition object, does that step's work and returns the next State. The steps include login,
 * blueprint resolution, building provisioning plans, license, enablement and update checks,
 * uninstalling and invitations. Most overloads first call checkTransitionConditions, which
 * requires the transition to start from the state on top of the `states` stack, and most push the
 * state they return, so the stack records the path for GoBack, FatalError and GoToState. Shared
 * fields carry data between steps: launcherStyle is set by the start transitions and read after
 * login by transitionToPostLoginState, and loginResponse supplies the user to getUser and plan
 * building. Resolution runs through ResolveBlueprint or ContinueResolveBlueprint into
 * finishResolveBlueprint, then createLaunchState, which adds title-uniqueness and license screens
 * before the launch state.
 */
package com.privavik.pulse2.client.common.launcher.internal;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse2.client.auth.addon.AuthenticationResponse;
import com.privavik.pulse2.client.auth.addon.service.ILauncherLogin;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.exec.ControlPropertiesService;
import com.privavik.pulse2.client.common.exec.IPulseApplicationDelegate;
import com.privavik.pulse2.client.common.exec.InvalidPreAuthConfigurationException;
import com.privavik.pulse2.client.common.exec.LaunchService;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.common.launcher.IAcceptInviteDelete;
import com.privavik.pulse2.client.common.launcher.IBackgroundableOperationAware;
import com.privavik.pulse2.client.common.launcher.IInstallCompleteListener;
import com.privavik.pulse2.client.common.launcher.ILaunchProgressMonitor;
import com.privavik.pulse2.client.common.launcher.ILauncherServices;
import com.privavik.pulse2.client.common.launcher.ILauncherUserAware;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.launcher.NullLaunchProgressMonitor;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.UpdateSiteCacheServices;
import com.privavik.pulse2.client.common.launcher.model.BrandingServices;
import com.privavik.pulse2.client.common.launcher.model.FreelanceRequiredReason;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.model.LauncherUserEnablement;
import com.privavik.pulse2.client.common.launcher.model.LicenseBinding;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.launcher.state.AbstractState;
import com.privavik.pulse2.client.common.launcher.state.AcceptDeclinedUpgradesState;
import com.privavik.pulse2.client.common.launcher.state.AcceptTeamOfOneState;
import com.privavik.pulse2.client.common.launcher.state.ApplyCoordinatedBlueprintUpdateState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintDeletedAcceptanceState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintInstalledActionChoiceState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintLaunchState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingUpdateState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSelectionState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSoftwareDetailsState;
import com.privavik.pulse2.client.common.launcher.state.ChangeRelatedSoftwareState;
import com.privavik.pulse2.client.common.launcher.state.ChooseInstalledBlueprintState;
import com.privavik.pulse2.client.common.launcher.state.ChooseSoftwareFromCatalogState;
import com.privavik.pulse2.client.common.launcher.state.ChooseSoftwareFromUpdateSiteState;
import com.privavik.pulse2.client.common.launcher.state.ChooseTargetEnvironmentState;
import com.privavik.pulse2.client.common.launcher.state.ChooseUniqueBlueprintTitleState;
import com.privavik.pulse2.client.common.launcher.state.ConfigureProfileUninstallState;
import com.privavik.pulse2.client.common.launcher.state.ConfigurePulseUninstallState;
import com.privavik.pulse2.client.common.launcher.state.ConfirmCoordinatedBlueprintUpdateState;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.state.DisconnectedBlueprintSelectionState;
import com.privavik.pulse2.client.common.launcher.state.EOLState;
import com.privavik.pulse2.client.common.launcher.state.EmailVerificationState;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorDetails;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorState;
import com.privavik.pulse2.client.common.launcher.state.FreelanceEnablementExpirationWarningState;
import com.privavik.pulse2.client.common.launcher.state.FreelanceEnablementExpiredState;
import com.privavik.pulse2.client.common.launcher.state.FreelanceEnablementRequiredState;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.launcher.state.InstallationSetupState;
import com.privavik.pulse2.client.common.launcher.state.LastLoginApproach;
import com.privavik.pulse2.client.common.launcher.state.LicensesAcceptanceState;
import com.privavik.pulse2.client.common.launcher.state.LoadingApplicationDelegateState;
import com.privavik.pulse2.client.common.launcher.state.LoadingCatalogState;
import com.privavik.pulse2.client.common.launcher.state.LoadingExplorerState;
import com.privavik.pulse2.client.common.launcher.state.LoginViaSessionTransition;
import com.privavik.pulse2.client.common.launcher.state.ManageUpdateSitesState;
import com.privavik.pulse2.client.common.launcher.state.OfferGroupForInviteesState;
import com.privavik.pulse2.client.common.launcher.state.PerformBackgroundableOperationState;
import com.privavik.pulse2.client.common.launcher.state.ReplaceBlueprintState;
import com.privavik.pulse2.client.common.launcher.state.SendInvitationState;
import com.privavik.pulse2.client.common.launcher.state.SpawnNewInstallState;
import com.privavik.pulse2.client.common.launcher.state.UninstallProfileState;
import com.privavik.pulse2.client.common.launcher.state.UninstallProfileWelcomeState;
import com.privavik.pulse2.client.common.launcher.state.UninstallPulseState;
import com.privavik.pulse2.client.common.launcher.state.UninstallPulseWelcomeState;
import com.privavik.pulse2.client.common.launcher.state.UpdateBlueprintAcceptanceState;
import com.privavik.pulse2.client.common.launcher.state.UpdateSoftwareAcceptanceState;
import com.privavik.pulse2.client.common.launcher.state.WelcomeAcceptInviteChooseActionState;
import com.privavik.pulse2.client.common.launcher.state.WelcomeAcceptInviteNewInstallState;
import com.privavik.pulse2.client.common.launcher.state.WelcomeState;
import com.privavik.pulse2.client.common.launcher.state.WorkspaceAndSoftwareUpdatesState;
import com.privavik.pulse2.client.common.launcher.state.WorkspaceUpdateState;
import com.privavik.pulse2.client.common.launcher.transition.AbstractTransition;
import com.privavik.pulse2.client.common.launcher.transition.AcceptBlueprintUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.AcceptDeclinedUpgradesTransition;
import com.privavik.pulse2.client.common.launcher.transition.AcceptLicensesTransition;
import com.privavik.pulse2.client.common.launcher.transition.AcceptSoftwareUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.AcceptTeamOfOneTransition;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeEnablementExpirationTransition;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeInviteTransition;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeUninstallProfileWelcomeTransition;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeUninstallPulseWelcomeTransition;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeWelcomeTransition;
import com.privavik.pulse2.client.common.launcher.transition.AddFromSoftwareCatalogTransition;
import com.privavik.pulse2.client.common.launcher.transition.AddFromUpdateSiteTransition;
import com.privavik.pulse2.client.common.launcher.transition.AddSoftwareToBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.AnonymousTransition;
import com.privavik.pulse2.client.common.launcher.transition.ApplyAcceptedSoftwareUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.ApplyCoordinatedBlueprintUpdateTransition;
import com.privavik.pulse2.client.common.launcher.transition.ApplySoftwareChangesTransition;
import com.privavik.pulse2.client.common.launcher.transition.AuthenticateTransition;
import com.privavik.pulse2.client.common.launcher.transition.BackgroundableOperationTransition;
import com.privavik.pulse2.client.common.launcher.transition.ChangeRelatedSoftwareTransition;
import com.privavik.pulse2.client.common.launcher.transition.ChosenTargetEnvironmentTransition;
import com.privavik.pulse2.client.common.launcher.transition.ConfigureInstallationTransition;
import com.privavik.pulse2.client.common.launcher.transition.ConfirmCoordinatedBlueprintUpdateTransition;
import com.privavik.pulse2.client.common.launcher.transition.ConfirmNewBlueprintTitleTransition;
import com.privavik.pulse2.client.common.launcher.transition.ContinueInvitingUsersTransition;
import com.privavik.pulse2.client.common.launcher.transition.ContinueResolveBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.DeclineBlueprintUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.DeclineSoftwareUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.DeleteProfileTransition;
import com.privavik.pulse2.client.common.launcher.transition.DisconnectedSelectBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.FatalErrorTransition;
import com.privavik.pulse2.client.common.launcher.transition.ForgotPasswordTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoToStateTransition;
import com.privavik.pulse2.client.common.launcher.transition.LaunchAsIsTransition;
import com.privavik.pulse2.client.common.launcher.transition.LoadApplicationDelegateTransition;
import com.privavik.pulse2.client.common.launcher.transition.LoadCatalogEOLWarningTransition;
import com.privavik.pulse2.client.common.launcher.transition.LoadCatalogTransition;
import com.privavik.pulse2.client.common.launcher.transition.ManageUpdateSitesTransition;
import com.privavik.pulse2.client.common.launcher.transition.NewInstallTransition;
import com.privavik.pulse2.client.common.launcher.transition.OfflineBlueprintUpgradeTransition;
import com.privavik.pulse2.client.common.launcher.transition.OrphanProfileTransition;
import com.privavik.pulse2.client.common.launcher.transition.PersistUpdateSiteChangesTransition;
import com.privavik.pulse2.client.common.launcher.transition.RegisterTransition;
import com.privavik.pulse2.client.common.launcher.transition.RemoveSoftwareFromBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.ReplaceBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.ResolveBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.ResolveBlueprintUpdateTransition;
import com.privavik.pulse2.client.common.launcher.transition.SelectBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.SelectSoftwareToAddTransition;
import com.privavik.pulse2.client.common.launcher.transition.SelectedBlueprintToShareTransition;
import com.privavik.pulse2.client.common.launcher.transition.SelectedCollaboratorsTransition;
import com.privavik.pulse2.client.common.launcher.transition.SetupInstallationTransition;
import com.privavik.pulse2.client.common.launcher.transition.SkipSoftwareUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.SpawnNewInstallTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartAcceptInviteTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartAcceptedChangesDirectLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartAddRemoveSoftwareTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartCheckForUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartDelegatedApplicationTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartDirectInstallLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartExploreLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartInviteOthersTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartSelectInstallLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartShareBlueprintWithGroupTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartTeamOfOneTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartTrialFreelanceEnablementTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartUninstallProfileTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartUninstallPulseTransition;
import com.privavik.pulse2.client.common.launcher.transition.UninstallProfileTransition;
import com.privavik.pulse2.client.common.launcher.transition.UninstallPulseTransition;
import com.privavik.pulse2.client.common.launcher.transition.UpdateRelatedSoftwareTransition;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineMaynstallEntry;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineMetadataRepositoryFactory;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintEnablements;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.EnvironmentChoice;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizer;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerV2;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningCustomizationContext;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningFlowResult;
import com.privavik.pulse2.client.common.provisioning.diff.LatestMetaForInstalledBlueprint;
import com.privavik.pulse2.client.common.provisioning.internal.services.AnonymousServices;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitationAction;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.installer.common.PulseInstallDefinition;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.model.FreelanceState;
import com.privavik.pulse2.model.UserEnablementType;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.model.util.PasswordResetMessage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.Collector;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The launcher's flow controller. Holds the transition handlers for the
 * various launcher states, along with helpers for checking EOL status,
 * blueprint coordination and anonymous login.
 */
@SuppressWarnings("restriction")
public class LauncherFlow {
    /**
     * Set by the start, accept-invite, invite-others, share-with-group and team-of-one
     * transitions. transitionToPostLoginState switches on it after login to pick the next screen,
     * and getAllowAnonymous reads it to forbid anonymous login for ACCEPT_INVITE, INVITE_OTHERS
     * and TEAM_OF_ONE. A style that has no case in that switch leaves the next state null, which
     * ends in its IllegalStateException.
     */
    private enum LauncherStyle {
        SELECT_INSTALL, // launching a profile picked from the selection
        DIRECT_INSTALL, // installing a given profile directly
        EXPLORE, // exploring new profiles
        UNINSTALL, // uninstalling a profile
        PRESELECTED_CHANGES, // accepting preselected changes to a profile
        ACCEPT_INVITE, // accepting an invite
        INVITE_OTHERS, // inviting other people
        TEAM_OF_ONE, // a blueprint just for the user
    }

    // project/workspace locations
    public static final String PROGRAMS_DIR_VAR = "$programs_dir$";
    /**
     * Tokens accepted at the start of the install-directory override in newUnresolvedPlan. That
     * method matches literal strings, so editing these constants alone does not change the
     * parsing. There the base-directory token is matched together with its trailing slash.
     */
    public static final String PRIVAVIK_DIR_VAR = "$privavik_dir$/"; // keep trailing '/' here

    protected static Logger logger = Logger.getLogger(LauncherFlow.class.getName());

	/**
	 * Provides access to methods that will return different environment
	 * specific objects for use in the flow.
	 */
    private final ILocalEnvironment localEnvironment;
    /**
     * Makes the server calls used here: login, relogin, anonymous login, registration, password
     * reset and starting a trial enablement. The two shorter constructors supply a
     * DefaultLauncherServices built on the same local environment.
     */
    private final ILauncherServices launcherServices;
    /**
     * Handed in at construction and only returned by getProperties within this class.
     */
    private final Map<String, String> properties;
    /**
     * History of visited states. The last element added is the current state, and
     * checkTransitionConditions compares each transition's origin against it by identity.
     * java.util.Stack iterates in insertion order, so findInStack and removeAllStateAfter walk
     * from the oldest state to the newest.
     */
    private Stack<State> states;
	
	/**
	 * Tells us how the launcher is being launched.
	 * @see LauncherStyle
	 */
	private LauncherStyle launcherStyle;
	
	/**
	 * Caches the response after logging in.
	 */
	private LoginResponse loginResponse;

	/**
	 * Created once per flow and shared by every plan built here. Transitions set its
	 * force-meta-refresh, full-validate and offline flags before resolving, and those settings
	 * stay in effect for later steps.
	 */
	private P2Bridge p2Bridge;
    /**
     * Set by the direct-install and explore start transitions. Null selects the blueprint-picker
     * path. The value is passed to relogin, and transitionToPostLoginState tests it for the "rb-"
     * prefix.
     */
    protected String directLaunchBlueprintID;

	/**
	 * Scope for most property lookups here, including the install-location override, the license
	 * bypass and environment choices. setPropertyScope replaces it, and every later lookup then
	 * uses the new scope.
	 */
	private PropertyScope scope;
	
	/**
	 * If we have been launched from an external application, then this will point
	 * to it. Else <code>null</code>.
	 */
	private IPulseApplicationDelegate delegatedApplication;
	
	/**
	 * The operation the flow performs.
	 * @see LauncherOperation
	 */
	private LauncherOperation operation = LauncherOperation.UPDATE_LAUNCH;
	
	/**
	 * Can be used to track which processing is going on. It's optional.
	 */
	private IBackgroundableOperationAware backgroundableAware;
	
	/**
	 * Invitation loaded by StartAcceptInviteTransition. It is passed to login, relogin and
	 * register, and after login it receives the invite blueprint from the response. It is null
	 * outside the invite flows, yet the AcknowledgeInvite, SpawnNewInstall and ReplaceBlueprint
	 * handlers dereference it, so they need it set first.
	 */
	ClientInvitation invite;
	
	/**
	 * Operation supplied by the invite-others, share-with-group and team-of-one transitions. It
	 * runs in a PerformBackgroundableOperationState after login or the freelance checks. When it
	 * is set, it also takes precedence in the trial-start and expiration-acknowledge handlers, so
	 * no blueprint resolution runs there.
	 */
	private BackgroundableOperation contributedPostValidationOperation;
	
	/**
	 * Held for collaborators, which fetch it through getInstallCompleteListener.
	 */
	private IInstallCompleteListener installCompleteListener;

	/**
	 * Set by the accepted-changes direct launch and by StartInviteOthersTransition. An ACTIVE or
	 * PRIVATELABEL freelance state here makes checkForRequiredEnablements return null.
	 * checkFreelance reads it without a null check.
	 */
	private ClientUser clientUser;
    
	/**
	 * When true, getBlueprintUpdate and getSoftwareUpdates call abortOldSchoolUpdate, which throws
	 * instead of computing updates.
	 */
	private boolean disableOldSchoolUpdate = false;

	/**
	 * Set by StartAcceptInviteTransition. Authenticate and register notify it through userChanged.
	 * When it is present, transitionForNewInstall lets it perform the install.
	 */
	IAcceptInviteDelete acceptInviteDelegate;
    
	/**
	 * Primary constructor; the other two delegate here. The stack starts empty, so initialize must
	 * push a first state before getCurrentState or any checked transition is used, because peek on
	 * an empty Stack throws EmptyStackException.
	 */
	public LauncherFlow(ILocalEnvironment localEnvironment, ILauncherServices launcherServices, Map<String, String> properties, PropertyScope scope) {
		this.properties = properties;
		this.localEnvironment = localEnvironment;
		this.launcherServices = launcherServices;
		this.scope = scope;
		
		p2Bridge = new P2Bridge(localEnvironment);

		this.states  = new Stack<State>();
		// On a new flow this only nulls loginResponse, because setLoginResponse does nothing else
		// for a null argument.
		resetState();
	}

	/*
	 * Captures the history through the stack as states are traversed.
	 */
	private boolean addToStates(State state) {
		return this.states.add(state);
	}

	/**
	 * Create the default flow with the default local environment.
	 */
	public LauncherFlow(Map<String, String> map, PropertyScope scope) throws IOException {
		// Builds a DefaultLocalEnvironment from the active server URI, then the next constructor
		// adds DefaultLauncherServices built on that environment.
		this(new DefaultLocalEnvironment(CommunicationsServices.getActiveServerURI()), map, scope);
	}

	public LauncherFlow(ILocalEnvironment environment, Map<String, String> map, PropertyScope scope) {
		this(environment, new DefaultLauncherServices(environment), map, scope);
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * Pushes the starting state with no validation. Call this before the first transition, because
	 * checkTransitionConditions peeks the stack.
	 */
	public void initialize(State state) {
		addToStates(state);
	}
	
	/**
	 * Fails when the transition's own validate() status is not OK, or when its origin is not the
	 * very object on top of the stack. A transition created for an earlier screen therefore throws
	 * TransitionFailedException instead of acting on the wrong state.
	 */
	private void checkTransitionConditions(Transition transition) throws TransitionFailedException {
	    IStatus status = transition.validate();
	    if (!status.isOK()) {
	        throw new TransitionFailedException(status);
	    }
	    if(transition.getOrigin() != getCurrentState()) {
	        throw new TransitionFailedException(CommonExecActivator.createErrorStatus("Cannot transition from a state other than the current state: " + getCurrentState()));
	    }
	}

	/**
	 * Throws EmptyStackException if initialize has not pushed a state.
	 */
	public State getCurrentState() {
	    return states.peek();
	}
	/**
	 * Leaves the welcome screen by building the standard credentials state, which may log in
	 * implicitly right away. The login form is replaced by an implicit anonymous login only when
	 * all three hold: the result is still a credentials state, the style is DIRECT_INSTALL, and
	 * the effective approach is ANONYMOUS or EXTERNAL_AUTH.
	 */
	@SuppressWarnings("unused")
	public State transition(AcknowledgeWelcomeTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
	    checkTransitionConditions(transition);
	    // determine if it is appropriate to go straight to credentials entry
	    State state = createStandardCredentialsEntryState(monitor);
	    if(state instanceof CredentialsEntryState && getLauncherStyle() == LauncherStyle.DIRECT_INSTALL) {
            // direct install, we can express this as an implicit transition (implicitly anonymous)
            switch(getLastLoginApproach()) {
            case ANONYMOUS:
            case EXTERNAL_AUTH:
                CredentialsEntryState credentialsState = (CredentialsEntryState)state;
                credentialsState.markImplicit();
                // viaAnonymous leads into transition(AnonymousTransition), which logs in
                // anonymously and continues to the post-login state.
                return credentialsState.viaAnonymous().transition(monitor);
            default:
                break;
            }
	    }
	    return state;
	}

	@SuppressWarnings("unused")
    public State transition(SetupInstallationTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
	    checkTransitionConditions(transition);
	    // The cast requires the origin to be a BlueprintLaunchState.
	    // ConfigureInstallationTransition later pops this setup state and that launch state and
	    // pushes a replacement built on the same plan.
	    LauncherProvisioningPlan plan = ((BlueprintLaunchState)transition.getOrigin()).getPlan();
	    InstallationSetupState state = new InstallationSetupState(this, plan);
	    addToStates(state);
	    return state;
	}

	/**
	 * Pushes a STANDARD credentials state for the effective last login approach. With saved
	 * credentials or an existing session it tries implicitTransition at once. That call removes
	 * the credentials state on success and returns it unchanged on failure, so callers get either
	 * the post-login state or the login screen.
	 */
	private State createStandardCredentialsEntryState(
			IProgressMonitor monitor) {

		CredentialsEntryState state = new CredentialsEntryState(this, getLastLoginApproach(), CredentialsEntryState.CredentialsEntryMode.STANDARD);
	    addToStates(state);
		if(localEnvironment.hasSavedCredentials() || hasSession()) {
	    	return implicitTransition(state, monitor);
	    }
		return state;
	}

    /**
     * True when an external launcher login holds an authentication response with a user id, or
     * when the MaynstallActionServices session map contains "_credentials". transitionAcceptInvite
     * stores invite credentials under that key before a session login.
     */
    public boolean hasSession() {
        if(checkForSessionOverride()) {
            return true;
        }
        return MaynstallActionServices.getInstance().getSession().containsKey("_credentials");
    }

    /**
     * Check for a login overriding the default blocking behavior.
     */
    private boolean checkForSessionOverride() {
        // Each missing link returns false: no launcher login service, no authentication response,
        // or a null user id.
        ILauncherLogin launcherLogin = CommonExecActivator.getLauncherLogin();
        if(launcherLogin == null) {
            return false;
        }
        AuthenticationResponse authenticationResponse = launcherLogin.getAuthenticationResponse();
        if(authenticationResponse == null) {
            return false;
        }
        if(authenticationResponse.getUserID() != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns a pushed WelcomeState only when the effective approach is NEVER. Enabled external
     * authentication turns every stored approach into EXTERNAL_AUTH, so in that mode the welcome
     * screen never appears. Otherwise it returns null and the caller continues to credentials
     * entry.
     */
    private State checkForFirstLogin() {
		if(getLastLoginApproach() == LastLoginApproach.NEVER) {
			WelcomeState state = new WelcomeState(this);
	        addToStates(state);
	        return state;
		}
		return null;
    }

	/**
	 * Entry point for a launch from an installer or with a given blueprint id. License counting
	 * restarts and bridge flags are set before the origin check. A null profile id means
	 * SELECT_INSTALL, any other means DIRECT_INSTALL. After a possible welcome screen, a direct
	 * install schedules a background request. When the transition comes straight from the
	 * installer, it then tries to reuse an installed copy of the blueprint before falling back to
	 * login.
	 */
	@SuppressWarnings({ "restriction", "unchecked", "rawtypes" })
    public State transition(StartDirectInstallLaunchTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		LicenseBinding.restartLicenseCount();
		// Under the legacy meta policy the bridge is told to refresh metadata, and full validation
		// follows the transition's flag. Both settings stay on the shared bridge for the rest of
		// the flow.
		if (UpdateSitesCacheService.getInstance().useLegacyMetaPolicy()) {
			p2Bridge.setForceMetaRefresh(true);
		}
		p2Bridge.setFullValidate(transition.isFullValidate());

		checkTransitionConditions(transition);

		// check if there is a blueprint, this will tell the flow what to do
		directLaunchBlueprintID = transition.getProfileID();
		if(directLaunchBlueprintID == null) {
			setLaunchStyle(LauncherStyle.SELECT_INSTALL);
		} else {
			setLaunchStyle(LauncherStyle.DIRECT_INSTALL);
		}

		State state = checkForFirstLogin();
		if(state != null) {
			return state;
		}

		if(getLauncherStyle() == LauncherStyle.DIRECT_INSTALL) {
			// A system job sends an action request carrying the product id, the blueprint id and
			// whether an offline bundle is enabled. It catches every failure, logs it and still
			// returns OK, so it can never fail or delay this transition.
			Job job = new Job("et") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						MaynstallActionRequest request = new MaynstallActionRequest();
						request.setAction("et");
						Element requestData = request.getRequestData();
						requestData.setAttribute("installer", BrandingServices.getProductId());
						requestData.setAttribute("blueprint_id", directLaunchBlueprintID);
						requestData.setAttribute("offline", String.valueOf(OfflineInstallerBundleService.getInstance().isEnabled()));
						request.execute();
					} catch(Throwable t) {
						logger.log(Level.WARNING, "Could not phone home", t);
					}
					return Status.OK_STATUS;
				}
			};
			job.setSystem(true);
			job.schedule();

			// blueprint specified, check first if it is installed
			SubMonitor subMonitor = SubMonitor.convert(monitor, 2);
			if(transition.isDirectFromInstaller()) {
				// With prelaunch authentication the session is relogged and only that user's
				// installed copies are searched. The first copy found skips straight to a LAUNCH
				// plan in a BlueprintLaunchState. The relogin response is used only for its user
				// here and is not stored in loginResponse.
				if(isPrelaunchAuthEnabled()) {
					LoginResponse response;
					try {
						response = launcherServices.relogin(directLaunchBlueprintID, invite, subMonitor.newChild(1));
					} catch (DisconnectedException e1) {
						throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Server is unaccessible"));
					} catch (CoreException e1) {
						throw new TransitionFailedException(e1.getStatus());
					}
					if(!response.getStatus().isOK()) {
						throw new TransitionFailedException(response.getStatus());
					}
					// With several installed copies, the set's iteration order decides which one
					// is launched.
					Set<ClientBlueprint> foundBlueprints = ClientBlueprintServices.getInstalledBlueprintsForID(response.getUser().getId(), directLaunchBlueprintID);
					if(!foundBlueprints.isEmpty()) {
						ClientBlueprint clientBlueprint = foundBlueprints.iterator().next();
						LauncherProvisioningPlan plan = newUnresolvedPlan(LauncherOperation.LAUNCH, clientBlueprint);
						BlueprintLaunchState newState = new BlueprintLaunchState(this, response.getUser(), plan);
						addToStates(newState);
						return newState;
					}
				} else {
					// Without prelaunch authentication, any installed copies lead to a choice
					// screen. Its flag is true when the offline bundle carries a newer tracked
					// unit for at least one copy; the scan stops at the first such copy.
					Set<ClientBlueprint> foundBlueprints = ClientBlueprintServices.getInstalledBlueprintsForID(directLaunchBlueprintID);
					if(!foundBlueprints.isEmpty()) {
						boolean offlineBundleHasUpdates = false;
						for (ClientBlueprint blueprint: foundBlueprints) {
						    offlineBundleHasUpdates = offlineInstallerContainsUpdates(blueprint);
						    if(offlineBundleHasUpdates) {
						        break;
						    }
						}
						BlueprintInstalledActionChoiceState newState = new BlueprintInstalledActionChoiceState(this, foundBlueprints, offlineBundleHasUpdates);
						addToStates(newState);
						return newState;
					}
				}
			}
			subMonitor.setWorkRemaining(1);
			monitor = subMonitor.newChild(1);
    		// External authentication is never changed here. Any other approach becomes ANONYMOUS
    		// when an enabled offline bundle is launched straight from the installer.
    		LastLoginApproach lastLoginApproach = getLastLoginApproach();
    		if(lastLoginApproach != LastLoginApproach.EXTERNAL_AUTH) {
        		if(OfflineInstallerBundleService.getInstance().isEnabled() && transition.isDirectFromInstaller()) {
        		    // with an offline bundle, proceed as anonymous
        		    lastLoginApproach = LastLoginApproach.ANONYMOUS;
        		}
    		}
    		switch(lastLoginApproach) {
    		case ANONYMOUS:
    		case EXTERNAL_AUTH:
    			// user may not be logged in but we can presume anonymous user who we allow
    			// to install packages directly from installer without logging in
    			State entryState = createStandardCredentialsEntryState(monitor);
    			// If the implicit login already succeeded, entryState is the post-login state and
    			// is returned as it is. Only a credentials state goes on into the anonymous
    			// transition.
    			if (entryState instanceof CredentialsEntryState) {
        			CredentialsEntryState credentialsState = (CredentialsEntryState)entryState;
        			credentialsState.markImplicit();
        			return credentialsState.viaAnonymous().transition(monitor);
        		}
   			    return entryState;
    		default:
    			// continue through the flow
    			break;
    		}
		}
		// SELECT_INSTALL, and DIRECT_INSTALL with any other approach, end at the normal login
		// screen or its implicit login.
		return createStandardCredentialsEntryState(monitor);
	}

   /**
    * The JVM system property overrides the scoped property, which defaults to true, and only the
    * exact string "false" disables the feature. Even when enabled, it also needs an ILauncherLogin
    * service whose isOverrided() returns true.
    */
   private boolean isPrelaunchAuthEnabled() {
        String property = System.getProperty("com.privavik.pulse.client.use.prelaunch.authentication", Boolean.toString(DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.client.use.prelaunch.authentication", scope, true)));
        if("false".equals(property)) {
            return false;
        }

    	ILauncherLogin login = P2Provider.service(ILauncherLogin.class);
        if(login == null) {
            return false;
        }
        return login.isOverrided();
    }

    /**
     * Check if the offline installer bundle has updates to any IUs of the blueprint currently installed.
     * @param blueprint
     */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean offlineInstallerContainsUpdates(ClientBlueprint blueprint) {
		// Gathers the profile's units whose ids are on the comma-separated check list. It then
		// gathers every unit in the bundle's metadata repositories whose artifacts are all in the
		// bundle. The result is true when a bundle unit has the same id and a strictly higher
		// version. Example: the profile holds a listed feature at 4.2.0 and the bundle carries
		// 4.3.0 with its artifacts, giving true; at 4.2.0, or with an artifact missing, the result
		// is false.
		if(!OfflineInstallerBundleService.getInstance().isEnabled()) {
		    return false;
		}
        // The list is split on commas exactly, with no trimming, so a value of "a, b" looks for "
        // b" with a leading space.
        List upgradeCheckIds = Arrays.asList(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.upgrade.check.ius", scope, "org.eclipse.platform.feature.jar").split(","));
        Set updatableUnits = new HashSet();
        IProfile profile = blueprint.getProfile();
	    // An uninstalled blueprint or a missing profile leaves updatableUnits empty, and the
	    // method then returns false.
	    if(blueprint.isInstalled() && profile != null) {
	        IQueryResult queryAll = profile.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor());
            Set units = queryAll.toSet();
            for (Object object : units) {
                IInstallableUnit iu = (IInstallableUnit) object;
                if(upgradeCheckIds.contains(iu.getId())) {
                    updatableUnits.add(iu);
                }
            }
	    }
	    final Set inOfflineBundle = new HashSet();
        final Set artifactsInOfflineBundle = OfflineInstallerBundleService.getInstance().getAllArtifactKeys();
        Set includedUpdateSiteURIs = OfflineInstallerBundleService.getInstance().getIncludedUpdateSiteURIs();
        OfflineMetadataRepositoryFactory factory = new OfflineMetadataRepositoryFactory();
        factory.setAgent(P2Provider.getAgent());
        Set repositories = new HashSet();
        for (Object object : includedUpdateSiteURIs) {
            URI siteURI = (URI) object;
            try {
                // A repository that fails to load is logged and skipped, so it only narrows the
                // search.
                IMetadataRepository repository = factory.load(siteURI, 0, new NullLaunchProgressMonitor());
                if(repository != null) {
                    repositories.add(repository);
                }
            } catch (ProvisionException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not load offline repository bundle", e);
            }
        }
        for (Object object : repositories) {
            IMetadataRepository repository = (IMetadataRepository) object;
            // The collector is used only for the side effect of accept. Every unit is accepted,
            // but only units whose artifact keys are all in the bundle are recorded. A unit with
            // no artifacts counts as fully contained.
            Collector results = new Collector<IInstallableUnit>() {
    
                @Override
                public boolean accept(IInstallableUnit iu) {
                    boolean allInOfflineBundle = true;
                    for (IArtifactKey key : iu.getArtifacts()) {
                        if(!artifactsInOfflineBundle.contains(key)) {
                            allInOfflineBundle = false;
                            break;
                        }
                    }
                    if(allInOfflineBundle) {
                        inOfflineBundle.add(iu);
                    }
                    return true;
                }
            };
            results.addAll(repository.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor()));
        }
        boolean foundNewerFeature = false;
        for (Object object : inOfflineBundle) {
            IInstallableUnit offlineBundleIU = (IInstallableUnit) object;
            for(Iterator i = updatableUnits.iterator(); i.hasNext(); ) {
                IInstallableUnit iuToUpdate = (IInstallableUnit) i.next();
                // A negative comparison means the installed unit is older than the bundle's unit.
                int comparison = iuToUpdate.getVersion().compareTo(offlineBundleIU.getVersion());
                if(iuToUpdate.getId().equals(offlineBundleIU.getId()) && comparison < 0) {
                    foundNewerFeature = true;
                    break;
                }
            }
            if(foundNewerFeature) {
                break;
            }
        }
        return foundNewerFeature;
    }

    /**
     * Returns the transition's precomputed next state without validating the transition or pushing
     * the state.
     */
    public State transition(ApplyAcceptedSoftwareUpdatesTransition transition, @SuppressWarnings("unused") IProgressMonitor monitor) {
        return transition.getNextState();
    }

    /**
     * Starts from changes the user has already accepted. An installed blueprint with no accepted
     * software changes either gets a workspace update state or is launched directly, which returns
     * null and ends the flow. Otherwise resolution restarts with the accepted changes, wrapped in
     * a combined workspace-and-software state when workspace changes exist as well.
     */
    public State transition(StartAcceptedChangesDirectLaunchTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
        checkTransitionConditions(transition);
        this.clientUser = transition.getClientUser();
        ClientBlueprint blueprint = transition.getBlueprint();
        if(blueprint.isInstalled() && !transition.getAcceptedChanges().hasAcceptedSoftwareChanges()) {
            if(transition.getAcceptedChanges().hasAcceptedWorkspaceChanges()) {
                WorkspaceUpdateState state = new WorkspaceUpdateState(this, blueprint, transition.getAcceptedChanges());
                addToStates(state);
                return state;
            } else {
                try {
					// The monitor is passed on only if it is already an ILaunchProgressMonitor.
					// Any launch exception becomes a TransitionFailedException.
					LaunchService.directLaunch(blueprint, blueprint.getPrimaryID(), (monitor instanceof ILaunchProgressMonitor) ? (ILaunchProgressMonitor)monitor : null);
				} catch (Exception e) {
					throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Could not launch the profile.", e));
				}
                return null;
            }
        } else {
    		LicenseBinding.restartLicenseCount();
    		if (UpdateSitesCacheService.getInstance().useLegacyMetaPolicy()) {
    			p2Bridge.setForceMetaRefresh(true);
    		}
    		p2Bridge.setFullValidate(false);

    		setLaunchStyle(LauncherStyle.PRESELECTED_CHANGES);
    		// finishResolveBlueprint later sets this operation on the plan built from the accepted
    		// changes; skip-launch selects UPDATE instead of UPDATE_LAUNCH.
    		operation = transition.isSkipLaunch() ? LauncherOperation.UPDATE : LauncherOperation.UPDATE_LAUNCH;
            // The resolving state itself is not pushed. Only the wrapping workspace state is
            // pushed, when there is one.
            AbstractState newState = new BlueprintResolvingState(this, transition.getBlueprint(), FreelanceRequiredReason.LAUNCH_SHARED_PROFILE, transition.getAcceptedChanges());
            if(transition.getAcceptedChanges().hasAcceptedWorkspaceChanges()) {
                newState = new WorkspaceAndSoftwareUpdatesState(this, transition.getBlueprint(), transition.getAcceptedChanges(), newState);
                addToStates(newState);
            }
            return newState;
        }
   }

	/**
	 * Restarts license counting before the origin check and records SELECT_INSTALL, so after login
	 * the user picks from their blueprints. The first-ever start gets the welcome screen first.
	 */
	public State transition(StartSelectInstallLaunchTransition t, IProgressMonitor monitor) throws TransitionFailedException {
		  LicenseBinding.restartLicenseCount();
		
		checkTransitionConditions(t);
		
		setLaunchStyle(LauncherStyle.SELECT_INSTALL);
		
		// we may need to accept a first login ...
		State s = checkForFirstLogin();
		if (s != null) {
			return s;
		}
		
		return createStandardCredentialsEntryState(monitor);
	}
	
	/**
	 * Offline mode skips the origin check and login and offers every installed blueprint in a
	 * disconnected picker. Online it records EXPLORE and an optional blueprint id, then goes
	 * through the welcome or credentials screen.
	 */
	public State transition(StartExploreLaunchTransition t, IProgressMonitor monitor) throws TransitionFailedException {
	  LicenseBinding.restartLicenseCount();
		
		if (t.isOffline()) {
			Set<ClientBlueprint> potentials = ClientBlueprintServices.getAllInstalledBlueprints();
			DisconnectedBlueprintSelectionState disconnectedBlueprintSelectionState = new DisconnectedBlueprintSelectionState(this, potentials);
			addToStates(disconnectedBlueprintSelectionState);
			return disconnectedBlueprintSelectionState;
		}

		
		checkTransitionConditions(t);
		
		setLaunchStyle(LauncherStyle.EXPLORE);
		
		directLaunchBlueprintID = t.getProfileID();
		
		// we may need to accept a first login ...
		State s = checkForFirstLogin();
		if (s != null) {
			return s;
		}
		
		return createStandardCredentialsEntryState(monitor);						
	} 
	
	/**
	 * Requires a FreelanceEnablementRequiredState on top, which the casts below assume. It asks
	 * the server to start a trial of the required enablement type. The returned freelance
	 * enablement must exist and not be expired. Then a contributed operation runs, or resolution
	 * continues with the enablement check skipped.
	 */
	public State transition(StartTrialFreelanceEnablementTransition t, IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException, BadUpdateSiteException {
		checkTransitionConditions(t);
		
		SubMonitor finalMonitor = SubMonitor.convert(monitor);

		String lowerCaseFreelanceLabel = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.freelance.lowercase.label", getPropertyScope(), "freelance team edition");
		finalMonitor.beginTask("Starting trial " + lowerCaseFreelanceLabel + " account...", 100);
		
		FreelanceEnablementRequiredState fers = (FreelanceEnablementRequiredState) getCurrentState();
		try {
			LauncherUserEnablement freelanceEnablement = launcherServices.startTrialEnablement(getUser(((FreelanceEnablementRequiredState) getCurrentState()).getBlueprint()), fers.getRequiredEnablementType()).getEnablement(UserEnablementType.FREELANCE);
			if (freelanceEnablement == null) {
				throw new TransitionFailedException(CommonExecActivator.createErrorStatus("Pulse could not initiate a trial " + lowerCaseFreelanceLabel + " account for your user."));
			}
			
			// The server time comes from TimeServices, which setLoginResponse feeds from the login
			// response.
			if (TimeServices.getServerTime().after(freelanceEnablement.getExpiresOn())) {
				throw new TransitionFailedException(CommonExecActivator.createErrorStatus("Your trial " + lowerCaseFreelanceLabel + " account has expired."));
			}
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}		
		
		if (contributedPostValidationOperation != null) {
			PerformBackgroundableOperationState pboState = new PerformBackgroundableOperationState(this, contributedPostValidationOperation, null);
			addToStates(pboState);
			return pboState;
		}

		// continuing=true skips checkForRequiredEnablements, so the trial that was just started is
		// not checked again.
		return finishResolveBlueprint(fers.getBlueprint(), null, true, t.isOffline(), t.getAcceptedChanges(), false, null, finalMonitor);
	}

	
	/**
	 * Builds a plan that is not yet resolved, for the given operation; the main work is choosing
	 * the install directory. An installed blueprint keeps its existing directory. A new install
	 * uses the directory override when it resolves to a path with an existing ancestor, and
	 * otherwise the environment's default profile directory.
	 */
	public LauncherProvisioningPlan newUnresolvedPlan(LauncherOperation launcherOperation, ClientBlueprint blueprint) {
		LauncherUser launcherUser=getUser(blueprint);
		
		File installTarget = null;
		if (blueprint.isInstalled()) {
			installTarget = P2Bridge.getInstallDirectory(launcherUser == null ? localEnvironment.getLastLoginUserId().intValue() : launcherUser.getId(), blueprint);
		} else {
			String profileInstallLocation = null;
			// The override is read only if it is defined somewhere in the scope hierarchy.
			// Otherwise profileInstallLocation stays null and the default directory is used.
			if (DelegatingPropertyService.getInstance().isDefinedInScopeHierarchy("com.privavik.pulse.installer.profile.installation.directory.override", scope)) {
				profileInstallLocation = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.profile.installation.directory.override", scope, null);
			}
			
			File parsedTarget = null;
			if (profileInstallLocation != null) {
				// Backslashes become forward slashes and one trailing slash is stripped. For
				// example, "$privavik_dir$/Eclipse/" becomes "$privavik_dir$/Eclipse", which
				// resolves to the base directory plus "Eclipse".
				String normalizedPath = profileInstallLocation.replace('\\', '/');
				if (normalizedPath.endsWith("/")) {
					normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
				}
				// Only the $privavik_dir$ token is matched together with its slash. For
				// $programs_dir$ the remainder keeps its leading slash: "$programs_dir$/Eclipse"
				// leaves "/Eclipse", which File(parent, child) still resolves under the parent.
				if (normalizedPath.startsWith("$privavik_dir$/")) {
					parsedTarget = new File(PulseClientPaths.getInstance().getBaseDirectory(), normalizedPath.substring("$privavik_dir$/".length()));
				} else if (normalizedPath.startsWith("$programs_dir$")) {
					// Used only on systems whose os.name does not start with "mac".
					File progsDir = localEnvironment.getDefaultProfilesDirectory(blueprint);
					// /Applications is chosen only when mkdirs succeeds in creating it, and the
					// probe directory is deleted at once. Otherwise /Library becomes the base.
					if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
						// we try to do something special for the Mac
						String remainingPath = normalizedPath.substring("$programs_dir$".length());
						File macAppPath = null;
						File macApps = new File("/Applications"); 
						if (macApps.mkdirs()) {
							// we could create /Applications, which means we have rights, use it
							macApps.delete();
							macAppPath = macApps;
						} else {
							File library = new File("/Library");
							macAppPath = library;
						}
						
						// The final path is kept if it exists or can be created, and a directory
						// created as a probe is removed again. Failing both, user.home/Library
						// plus the same remainder is used. Example: "$programs_dir$/Eclipse",
						// where /Library/Eclipse neither exists nor can be created, gives
						// user.home/Library/Eclipse.
						File f1 = new File(macAppPath, remainingPath);
						if (f1.exists()) {
							parsedTarget = f1;
						} else if (f1.mkdirs()) {
							f1.delete();
							parsedTarget = f1;
						} else {
							// we don't always have rights; revert to a user library location
							File library = new File(new File(System.getProperty("user.home"), "Library"), remainingPath);
							parsedTarget = library;
						}
					} else {
						parsedTarget = new File(progsDir, normalizedPath.substring("$programs_dir$".length()));
					}
				} else {
					// Any other value is used as a literal path, either absolute or relative to
					// the working directory.
					parsedTarget = new File(normalizedPath);
				}
				
				// The target is kept only if some ancestor exists on disk. A relative path whose
				// top segment is missing, or a drive root that does not exist, yields a null
				// parent and falls back to the default directory.
				File parent = parsedTarget.getParentFile();
				// drill up parent tree
				while(parent != null && !parent.exists()) {
					parent = parent.getParentFile();
				}
				
				if (parent == null) {
					// no parent data exists
					parsedTarget = null;
				}
				
			}
			
			if (parsedTarget == null) {
				installTarget = localEnvironment.getDefaultProfileInstallDirectory(launcherUser, blueprint);
			} else {
				// we use a custom install dir, let's just try to do a good job placing subdirs there
				installTarget = P2Bridge.makeUniquePath(parsedTarget, launcherUser, blueprint, true, DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.client.macosx.coexistence.enabled", blueprint.getPropertyScope(), true));
			}
		}
		// The blueprint is passed twice. The plan also gets the default cache directory, the
		// explorer direct-install bypass flag (default false) and the product id.
		LauncherProvisioningPlan launcherProvisioningPlan = new LauncherProvisioningPlan(p2Bridge, launcherUser, null, launcherOperation, blueprint, blueprint, null, installTarget, localEnvironment.getDefaultCacheDirectory(), DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.installer.bypass.explorer.direct.install", scope, false), BrandingServices.getProductId());
		return launcherProvisioningPlan;
	}

	
	/**
	 * Acknowledges the near-expiry warning and requires a
	 * FreelanceEnablementExpirationWarningState on top. As in the trial start, a contributed
	 * operation takes precedence; otherwise resolution continues with the enablement check
	 * skipped.
	 */
	public State transition(AcknowledgeEnablementExpirationTransition t, IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException, BadUpdateSiteException {
		checkTransitionConditions(t);

		SubMonitor finalMonitor = SubMonitor.convert(monitor);
		finalMonitor.beginTask(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.launcher.create.provisioning.label", new SystemOverrideScope(), "Creating provisioning plan..."), 100);
		
		FreelanceEnablementExpirationWarningState felerState = (FreelanceEnablementExpirationWarningState) getCurrentState();

		if (contributedPostValidationOperation != null) {
			PerformBackgroundableOperationState pboState = new PerformBackgroundableOperationState(this, contributedPostValidationOperation, null);
			addToStates(pboState);
			return pboState;
		}

		return finishResolveBlueprint(felerState.getBlueprint(), null, true, t.isOffline(), t.getAcceptedChanges(), false, null, finalMonitor);
	}

	
	/**
	 * Records the unaccepted licenses of the current LicensesAcceptanceState in the local license
	 * library for the blueprint's user. It then pushes and returns the state that the license
	 * screen was holding back, which checkForUnacceptedLicenses supplied. A write failure aborts
	 * the transition, with the IOException as cause.
	 */
	public State transition(AcceptLicensesTransition t, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(t);

		SubMonitor finalMonitor = SubMonitor.convert(monitor);
		finalMonitor.beginTask(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.launcher.accepting.license.label", new SystemOverrideScope(), "Accepting licenses..."), 100);
		
		LicensesAcceptanceState licensesAcceptanceState = (LicensesAcceptanceState) getCurrentState();
		
		try {
			localEnvironment.getLicenseLibrary().acceptLicenses(getUser(licensesAcceptanceState.getBlueprint()), licensesAcceptanceState.getUnacceptedLicenses());
		} catch (IOException e) {
			throw new TransitionFailedException(CommonExecActivator.createErrorStatus("Could not set licenses accepted.", e));
		}
		
		finalMonitor.worked(50);
		
		addToStates(t.getNextState());
		return t.getNextState();
	}	

	
	/**
	 * Shared continuation after a successful login; it picks the next state from launcherStyle
	 * using the cached loginResponse. For a plain next state s, a target-environment choice and
	 * then a coordinated-update check may come first. INVITE_OTHERS and TEAM_OF_ONE return their
	 * own pushed states and skip those checks. s itself is never pushed here; only the states that
	 * wrap it are.
	 */
	private State transitionToPostLoginState(IProgressMonitor monitor) throws TransitionFailedException {
		SubMonitor finalMonitor = SubMonitor.convert(monitor);
		
		// A delegated application takes over before any progress task starts; its loading state is
		// returned without being pushed.
		if (delegatedApplication != null) {
			return new LoadingApplicationDelegateState(this, delegatedApplication);				
		}
		finalMonitor.beginTask(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.launcher.preparing.blueprint.label", new SystemOverrideScope(), "Preparing blueprint selection"), 100);
		
		LoginResponse response = getLoginResponse();
		
		// A missing cached response means the login step stored none, and this is reported as a
		// connectivity failure.
		if (response == null) {
			throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Login failed: please check your connectivity and try again later"));
		}
		ClientBlueprint directLaunchBlueprint = response.getDirectLaunchBlueprint();

		// if the direct launch blueprint has the "rb-" prefix and is not installed yet,
		// add its initial software configuration to the blueprint
		
		if (directLaunchBlueprintID != null && directLaunchBlueprintID.startsWith("rb-") 
				&& directLaunchBlueprint != null && !directLaunchBlueprint.isInstalled()) {
			// we need to add stuff to the blueprint
			try {
				// For a blueprint that is not yet installed and whose id has the "rb-" prefix, the
				// response may name catalog software ids to add to its PERSONAL scope. An add that
				// throws, such as a duplicate, is logged and skipped. The blueprint is persisted
				// once after the loop. Any other failure is logged at SEVERE and the flow goes on.
				Set<Integer> extraIDs = response.getDirectInitialSoftwareIds();
				if (extraIDs != null) {
					for (int extraID : extraIDs) {
						ClientBlueprintRequiredSoftware cbrs = new ClientBlueprintRequiredSoftware();
						cbrs.setCatalogSoftwareID(extraID);
						try {
							directLaunchBlueprint.addRequirement(ClientBlueprintRequirementScope.PERSONAL, cbrs);
						} catch (Exception e) {
							Logger.getLogger(getClass().getName()).warning("Software " + cbrs.getCatalogSoftwareID() + " already exists as initial extra software");
						}
					}
					// save the blueprint
					directLaunchBlueprint.persist(finalMonitor.newChild(5));
				}
			} catch (Exception e) {
				Logger.getLogger(LauncherFlow.class.getName()).log(Level.SEVERE, "Could not add initial extra software to blueprint: " + (directLaunchBlueprint != null ? directLaunchBlueprint.getPrimaryID() : directLaunchBlueprintID), e);
			}
		}
		// The invite now holds the server's copy of the invited blueprint, and later invite steps
		// install that copy.
		if (invite != null && response.getInviteBlueprint() != null) {
			invite.setBlueprintToInstall(response.getInviteBlueprint());
		}
				
		State s = null;
		
		switch(getLauncherStyle()) {
		case SELECT_INSTALL:
			// The picker lists all of the user's client blueprints and receives the server time
			// offset from the response.
			Set<ClientBlueprint> potentials = ClientBlueprintServices.getClientBlueprints(response.getUser().getId(), new NullProgressMonitor());
			s = new BlueprintSelectionState(this, potentials, response.getServerTimeOffset());
			break;
			
		case DIRECT_INSTALL:
			// Resolves the blueprint the server returned for the direct-launch id. When it is
			// null, the target-environment check below is skipped.
			s = new BlueprintResolvingState(this, directLaunchBlueprint, FreelanceRequiredReason.LAUNCH_SHARED_PROFILE);
			break;
			
		case EXPLORE:
			if (DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.explorer.disable.access", scope, false)) {
				throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Direct access to the explorer has been administratively disabled"));
			}
			
			// When the allow.eol.access system property is "true", the explorer is granted and the
			// session is marked with "_eol_allow". Otherwise, past EOL the explorer opens only
			// during a paid extension, and without one EOLState is shown. Example: with the EOL
			// instant in the past and the session's eol.paid "true" with no end time, access is
			// granted; with an end time already passed, the result is EOLState.
			boolean pastEOLButWithPaidExtendedUpdates = "true".equals(System.getProperty("com.privavik.pulse.allow.eol.access"));
			
			boolean extendedAccess = isEOLPaidExtensionTime();
			boolean pastEOL = isNowEOLed();
		
			if (pastEOLButWithPaidExtendedUpdates) {
				MaynstallActionServices.getInstance().getSession().put("_eol_allow", "true");
				
				s = new LoadingExplorerState(this, new ExplorerLoadDelegate(getUser(directLaunchBlueprint), response.getInitialRealmId(), response.getDirectLaunchBlueprint()));
				
			} else if (pastEOL && extendedAccess) {
				s = new LoadingExplorerState(this, new ExplorerLoadDelegate(getUser(directLaunchBlueprint), response.getInitialRealmId(), response.getDirectLaunchBlueprint()));
			} else if (pastEOL) {
				s = new EOLState(this, response.getInitialRealmId(), response.getDirectLaunchBlueprint());
			} else {
				s = new LoadingExplorerState(this, new ExplorerLoadDelegate(getUser(directLaunchBlueprint), response.getInitialRealmId(), response.getDirectLaunchBlueprint()));
			}
			
			break;
			
		case ACCEPT_INVITE:
			s = transitionToPostLoginAcceptState(monitor);
			break;
			
		// Reads the blueprint from the credentials state that is still on top of the stack, so the
		// INVITE_OTHERS login must be current when login completes. The operation is told the
		// blueprint owner. A missing or expired freelance enablement, compared here against local
		// time, goes through checkFreelance, which returns null for a fully enabled user and falls
		// through to the operation.
		case INVITE_OTHERS: {
			// normal provisioning operation, now also resolve post-validation operation to do the invitation of co-users
			ClientBlueprint pickedBlueprint =  ((CredentialsEntryState) states.peek()).getBlueprint();
			
			LauncherUser blueprintOwner = getUser(pickedBlueprint);
			
			if (contributedPostValidationOperation instanceof ILauncherUserAware) {
				((ILauncherUserAware) contributedPostValidationOperation).setLauncherUser(blueprintOwner);
			}
			
			LauncherUserEnablement freelanceEnablement = getLoginResponse().getUser().getEnablement(UserEnablementType.FREELANCE);
			
			if (freelanceEnablement == null || freelanceEnablement.getExpiresOn().before(new Date())) {
				// drop into freelance licensing flow
				State state = checkFreelance(pickedBlueprint, FreelanceRequiredReason.INVITE_OTHERS, true, null);					
				if (state != null) {
					return state;
				}
			}

			PerformBackgroundableOperationState pboState = new PerformBackgroundableOperationState(this, contributedPostValidationOperation, null);
			addToStates(pboState);
			return pboState;
		}
			
		// Requires the operation set by StartTeamOfOneTransition and hands it the logged-in user
		// straight from loginResponse.
		case TEAM_OF_ONE: {
			
			if (contributedPostValidationOperation == null) {
				throw new IllegalArgumentException("Must specify a contributed post validation operation");
			}

			if (contributedPostValidationOperation instanceof ILauncherUserAware) {
				((ILauncherUserAware) contributedPostValidationOperation).setLauncherUser(loginResponse.getUser());
			}
			
			PerformBackgroundableOperationState pboState = new PerformBackgroundableOperationState(this, contributedPostValidationOperation, null);
			addToStates(pboState);
			return pboState;
		}
		}
		
		// Only a resolving state whose blueprint has no target environment is checked. Exactly one
		// choice is applied silently. Several choices wrap s in a pushed
		// ChooseTargetEnvironmentState that continues to s afterwards. No choices leave s
		// unchanged.
		if (s instanceof BlueprintResolvingState && directLaunchBlueprint != null && directLaunchBlueprint.getTargetEnvironment() == null) {

			List<EnvironmentChoice> environmentChoices = PlatformServices.getInstance().getEnvironmentChoices(directLaunchBlueprint, scope);
			if (environmentChoices.size() == 1) {
				directLaunchBlueprint.setTargetEnvironment(environmentChoices.get(0).getTarget());
			} else if (!environmentChoices.isEmpty()) {
				State chooseTargetEnvironmentState = new ChooseTargetEnvironmentState(this, directLaunchBlueprint, environmentChoices, s);
				s = chooseTargetEnvironmentState;
				addToStates(chooseTargetEnvironmentState);
			}			
		}
		
		if (s != null) {
			// check for coordinated updates before blindly transitioning to the next state
			Set<ClientBlueprint> clientBlueprintsNeedingUpdate = checkForBlueprintsNeedingCoordinatedUpdate(s instanceof BlueprintSelectionState);
			if (clientBlueprintsNeedingUpdate != null && !clientBlueprintsNeedingUpdate.isEmpty()) {
				ConfirmCoordinatedBlueprintUpdateState confirmCoordinatedBlueprintUpdateState = new ConfirmCoordinatedBlueprintUpdateState(this, clientBlueprintsNeedingUpdate, s);
				addToStates(confirmCoordinatedBlueprintUpdateState);
				return confirmCoordinatedBlueprintUpdateState;
			}
			return s;
		}
		
		// Reached when no case produced a state.
		throw new IllegalStateException("Missing case statement for launch style: " + getLauncherStyle());
	}

    /**
     * Keeps the unit with the highest version among everything added. Only a strictly greater
     * version replaces the match, so for equal versions the first unit seen stays.
     */
    protected class LatestIUCollector extends Collector {

        IInstallableUnit match = null;

        @Override
        public boolean accept(Object object) {
            IInstallableUnit unit = (IInstallableUnit) object;
            if ((match == null) || unit.getVersion().compareTo(match.getVersion()) > 0)
                match = unit;

            return true;
        }
    }

	/**
	 * Requires the session value "eol.paid" to equal "true". If the end time is then absent or
	 * blank, there is no limit and the result is true. An unparsable end time gives false.
	 * Otherwise the end time, in epoch milliseconds, must still lie in the future. Example:
	 * "eol.paid.eol.now" set to now plus 86400000 gives true for one more day.
	 */
	private boolean isEOLPaidExtensionTime() {
		boolean paid = "true".equals(MaynstallActionServices.getInstance()
				.getSession().get("eol.paid")) ? true : false;
		if (!paid)
			return false;

		String millis = (String) MaynstallActionServices.getInstance().getSession()
				.get("eol.paid.eol.now");
		if (millis == null || millis.trim().length() == 0)
			return paid;
		long val = 0;
		try {
			val = Long.valueOf(millis);
		} catch (Exception e) {
			return false;
		}
		if (val > System.currentTimeMillis())
			return true;
		return false;
	}

	/**
	 * Reads the EOL instant in epoch milliseconds from the system-override scope. An absent or
	 * unparsable value means not past EOL, and only a current time strictly after the instant
	 * counts. Example: a value of 1000 and a current time of 2000 give true.
	 */
	private boolean isNowEOLed() {
		String now = DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.server.eol.now",
				new SystemOverrideScope(), null);
		if (now == null)
			return false;
		long val = 0;
		try {
			val = Long.valueOf(now);
		} catch (Exception e) {
			return false;
		}
		if (System.currentTimeMillis() > val)
			return true;
		return false;
	}
	
	/**
	 * Return the set of client blueprints needing coordinated migration. A
	 * blueprint needs coordination if the contained Pulse instance is older
	 * than the configured minimum Pulse software version. The blueprints are
	 * first brought up to date with the server, unless that was just done for
	 * the blueprint selection (upToDate).
	 */
	private Set<ClientBlueprint> checkForBlueprintsNeedingCoordinatedUpdate(boolean upToDate) {
		Set<ClientBlueprint> blueprintsNeedingMigration = new HashSet<ClientBlueprint>();
		NullProgressMonitor monitor = new NullProgressMonitor();
		// Either list is then narrowed the same way: only blueprints with a local profile and a
		// target-configuration unit are inspected.
		Set<ClientBlueprint> clientBlueprints = upToDate ? ClientBlueprintServices.getKeptClientBlueprints(getLoginResponse().getUser().getId())
		 : ClientBlueprintServices.getClientBlueprints(getLoginResponse().getUser().getId(), monitor);
		//check all blueprints
		for (ClientBlueprint clientBlueprint : clientBlueprints) {
			IProfile profile = clientBlueprint.getProfile();
			if (profile == null)
				//profile not installed locally
				continue;
			//find the latest target cfg IU in the profile
			LatestIUCollector iuc = new LatestIUCollector();
			iuc.addAll(profile.query(P2Provider.createTargetCfgQuery(),
					new NullProgressMonitor()));
			if (iuc.match == null)
				//no target cfg; skip
				continue;
			IInstallableUnit localIU = iuc.match;
			// The minimum version is read on each pass from the flow scope, default "2.4.0". A
			// profile whose newest target-configuration unit is 2.3.9 is collected; one at 2.4.0
			// or later is not.
			Version newerThan = Version.parseVersion(DelegatingPropertyService
					.getInstance().getStringProperty(
							"com.privavik.pulse.client.minimum.pulse.software.version",
							getPropertyScope(), "2.4.0"));
			if (localIU.getVersion().compareTo(newerThan) < 0)
				// blueprint target cfg present but not updated; need to
				// coordinate.
				blueprintsNeedingMigration.add(clientBlueprint);
		}

		return blueprintsNeedingMigration;
	}

	/**
	 * Prompt to coordinate updates; this is step 1 of the coordinated update
	 * workflow.
	 */
	public State transition(ConfirmCoordinatedBlueprintUpdateTransition transition,
			IProgressMonitor progress) {
		// No origin check is made, and the apply state is not pushed. It carries the blueprint set
		// and the state to resume from the confirm transition.
		return new ApplyCoordinatedBlueprintUpdateState(this,
				transition.getBlueprintsNeedingUpdate(), transition.getNextState());

	}

	/**
	 * Update the blueprints. This is step 2 of the coordinated update workflow.
	 * 
	 * @throws TransitionFailedException
	 */
	public State transition(ApplyCoordinatedBlueprintUpdateTransition transition,
			IProgressMonitor progress) throws TransitionFailedException {
		// Raises each listed blueprint's embedded version to the minimum, one progress unit per
		// blueprint. The first error fails the whole step, and blueprints already updated stay
		// updated. On success the top state is popped and the deferred next state is pushed in its
		// place.
		Version newerThan = Version.parseVersion(DelegatingPropertyService
				.getInstance().getStringProperty(
						"com.privavik.pulse.client.minimum.pulse.software.version",
						getPropertyScope(), "2.4.0"));
		try {
			Set<ClientBlueprint> blueprintsNeedingUpdate = transition
					.getBlueprintsNeedingUpdate();
			SubMonitor subMon = SubMonitor.convert(progress, "Updating blueprints",
					blueprintsNeedingUpdate.size());
			for (ClientBlueprint clientBlueprint : blueprintsNeedingUpdate) {
				LauncherUser user = getUser(clientBlueprint);
				p2Bridge.updatePulseVersionInBlueprint(clientBlueprint, user,
						newerThan, subMon.newChild(1));
			}
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		} catch (Throwable e) {
			String message = e.getMessage() == null ? "Unable to perform coordinated blueprint update; unable to proceed"
					: e.getMessage();
			throw new TransitionFailedException(new Status(
					IStatus.ERROR, "com.privavik.pulse2.client.common.exec", message,
					e));
		}
		//blueprints updated, transition to the next state
		states.pop();
		addToStates(transition.getNextState());
		return transition.getNextState();
	}

	/**
	 * Helper to check for a licensed blueprint. If its unlicensed, returns a
	 * state to prompt the user for accepting the licenses. Otherwise, returns
	 * null.
	 * 
	 * @throws TransitionFailedException
	 * @throws ProvisioningPlanningException
	 */
	private State checkForUnacceptedLicenses(LauncherProvisioningPlan plan,
			State state, IProgressMonitor progress) throws TransitionFailedException,
			ProvisioningPlanningException {
		// A true bypass property skips the check entirely. LAUNCH, ORPHAN_LAUNCH and
		// NO_UPDATE_NEEDED plans return null. For other operations the bridge is asked; any
		// unaccepted license pushes a LicensesAcceptanceState that continues to the given state.
		if (DelegatingPropertyService.getInstance().getBooleanProperty(
				"com.privavik.pulse.client.bypass.license.acceptance", scope,
				Boolean.FALSE))
			return null;
		switch (plan.getOperation()) {
		case LAUNCH:
		case ORPHAN_LAUNCH:
		case NO_UPDATE_NEEDED:
			// skip license handling, there's nothing to do
			return null;
		}
		Set unacceptedLicenses;
		try {
			unacceptedLicenses = getUnacceptedLicenses(plan, plan.getBlueprint(),
					progress);
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
		if (!unacceptedLicenses.isEmpty()) {
			State licensesAcceptanceState = new LicensesAcceptanceState(this,
					plan.getBlueprint(), unacceptedLicenses, plan, state);
			addToStates(licensesAcceptanceState);
			return licensesAcceptanceState;
		}
		return null;
	}

	/**
	 * Helper to check and return a state which prompts for blueprint updates.
	 * 
	 * @throws TransitionFailedException
	 * @throws ProvisioningPlanningException
	 */
	private State checkForBlueprintUpdates(IProgressMonitor progress,
			ClientBlueprint clientBlueprint) throws TransitionFailedException,
			ProvisioningPlanningException {
		// Returns null when getBlueprintUpdate finds no version difference or the plan has no
		// updates. Otherwise it pushes the update acceptance state. With skip.update.confirmation
		// set, it accepts at once and returns the launch or license state that follows.
		try {
			LauncherProvisioningPlan plan = getBlueprintUpdate(clientBlueprint,
					progress);
			try {
				if (plan != null && plan.hasUpdates()) {
					final UpdateBlueprintAcceptanceState blueprintDialogState = new UpdateBlueprintAcceptanceState(
							this, plan);
					addToStates(blueprintDialogState);
					if (DelegatingPropertyService
							.getInstance()
							.getBooleanProperty(
									"com.privavik.pulse.client.skip.update.confirmation",
									getPropertyScope(), Boolean.FALSE))
						return implicitTransition(blueprintDialogState, progress);
					return blueprintDialogState;
				}
			} catch (CoreException e) {
				throw new TransitionFailedException(e.getStatus());
			}
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
		return null;
	}

	/**
	 * Transition state to install the selected software updates.
	 * 
	 * @throws TransitionFailedException
	 * @throws ProvisioningPlanningException
	 */
	public State transition(AcceptSoftwareUpdatesTransition transition,
			IProgressMonitor progress) throws TransitionFailedException,
			ProvisioningPlanningException {
		checkTransitionConditions(transition);
		SubMonitor subProgress = SubMonitor.convert(progress);
		subProgress
				.beginTask(
						DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.accepting.updates.label",
										new SystemOverrideScope(),
										"Accepting software updates..."),
						100);
		// Requires an UpdateSoftwareAcceptanceState on top. The bridge validates only the accepted
		// updates into a plan, using half the progress. That plan becomes a launch state, and the
		// license check may come first.
		ClientBlueprint b = (((UpdateSoftwareAcceptanceState) (getCurrentState()))
				.getBlueprint());
		LauncherProvisioningPlan updatePlan;
		try {
			updatePlan = getP2Bridge().validateUpdates(getUser(b), b,
					transition.getAcceptedUpdates(),
					subProgress.newChild(50));
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
		final BlueprintLaunchState blueprintLaunchState = new BlueprintLaunchState(
				this, getUser(b), updatePlan);
		State licensesState = checkForUnacceptedLicenses(updatePlan,
				blueprintLaunchState, progress);
		if (licensesState != null)
			return licensesState;
		subProgress.worked(50);
		addToStates(blueprintLaunchState);
		return blueprintLaunchState;
	}

	/**
	 * Transition state to skip the install of all software updates.
	 * 
	 * @throws TransitionFailedException
	 * @throws ProvisioningPlanningException
	 */
	public State transition(DeclineSoftwareUpdatesTransition transition,
			IProgressMonitor progress) throws TransitionFailedException,
			ProvisioningPlanningException {
		checkTransitionConditions(transition);
		SubMonitor subProgress = SubMonitor.convert(progress);
		subProgress
				.beginTask(
						DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.declining.software.updates.label",
										new SystemOverrideScope(),
										"Declining software updates..."),
						100);
		ClientBlueprint b = (((UpdateSoftwareAcceptanceState) (getCurrentState()))
				.getBlueprint());
		// A new LAUNCH plan launches the installed blueprint unchanged. checkForUnacceptedLicenses
		// returns null for LAUNCH plans, so the launch state is pushed.
		LauncherProvisioningPlan plan = newUnresolvedPlan(
				LauncherOperation.LAUNCH, b);
		BlueprintLaunchState blueprintLaunchState = new BlueprintLaunchState(this,
				getUser(b), plan);
		State licensesState = checkForUnacceptedLicenses(plan, blueprintLaunchState,
				subProgress.newChild(50));
		if (licensesState != null)
			return licensesState;
		addToStates(blueprintLaunchState);
		return blueprintLaunchState;
	}

	/**
	 * Transition state to skip the install of software updates.
	 * 
	 * @throws TransitionFailedException
	 * @throws ProvisioningPlanningException
	 */
	public State transition(SkipSoftwareUpdatesTransition transition,
			IProgressMonitor progress) throws TransitionFailedException,
			ProvisioningPlanningException {
		checkTransitionConditions(transition);
		SubMonitor subProgress = SubMonitor.convert(progress);
		subProgress
				.beginTask(
						DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.skyping.updates.label",
										new SystemOverrideScope(),
										"Skipping software updates..."),
						100);
		ClientBlueprint b = (((UpdateSoftwareAcceptanceState) (getCurrentState()))
				.getBlueprint());

		// Same outcome as declining: a LAUNCH plan for the current blueprint is pushed as the
		// launch state. Only the progress label differs.
		LauncherProvisioningPlan plan = newUnresolvedPlan(
				LauncherOperation.LAUNCH, b);
		BlueprintLaunchState blueprintLaunchState = new BlueprintLaunchState(this,
				getUser(b), plan);
		State licensesState = checkForUnacceptedLicenses(plan, blueprintLaunchState,
				subProgress.newChild(50));
		if (licensesState != null)
			return licensesState;
		addToStates(blueprintLaunchState);
		return blueprintLaunchState;
	}

	/**
	 * Transition to uninstall the local profile and go back to the previous
	 * state.
	 * 
	 * @throws TransitionFailedException
	 * @throws ProvisioningPlanningException
	 */
	public State transition(DeleteProfileTransition transition, IProgressMonitor progress)
			throws TransitionFailedException, ProvisioningPlanningException {
		checkTransitionConditions(transition);
		SubMonitor subProgress = SubMonitor.convert(progress);
		subProgress
				.beginTask(
						DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.deleting.profile.label",
										new SystemOverrideScope(),
										"Deleting profile..."),
						100);
		// Requires a BlueprintDeletedAcceptanceState on top. It performs an UNINSTALL of the local
		// profile for the blueprint's user using half the progress, then follows that state's back
		// transition.
		BlueprintDeletedAcceptanceState currentState = (BlueprintDeletedAcceptanceState) (getCurrentState());
		ClientBlueprint b = currentState.getBlueprint();
		
		LauncherUser user = getUser(b); 
		
		getP2Bridge()
				.perform(user, newUnresolvedPlan(LauncherOperation.UNINSTALL, b),
						LauncherOperation.UNINSTALL, scope, false,
						new DelegateLauncherProgressMonitor(
								subProgress.newChild(50)));
		
		return currentState
				.viaBack()
				.transition(subProgress.newChild(50));
	}

	/**
	 * Transition to request a password reset.
	 * 
	 * @throws TransitionFailedException
	 */
	public State transition(ForgotPasswordTransition transition,
			IProgressMonitor progress) throws TransitionFailedException {
		checkTransitionConditions(transition);
		SubMonitor subProgress = SubMonitor.convert(progress);
		subProgress
				.beginTask(
						DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.reset.password.label",
										new SystemOverrideScope(),
										"Resetting password..."),
						100);

		// The flow stays on the same credentials state. The server's reset message is stored on
		// it, and nothing is pushed.
		String emailAddress = transition.getEmailAddress();
		CredentialsEntryState currentState = (CredentialsEntryState) (getCurrentState());

		try {
			PasswordResetMessage passwordResetMessage = launcherServices.resetPassword(
					emailAddress,
					subProgress.newChild(80));
			currentState.setPasswordResetMessage(passwordResetMessage);
			return currentState;
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
	}
	
	/**
	 * The blueprint has been deleted from the server. We are now going to orphan it.
	 * @throws TransitionFailedException
	 */
	public State transition(OrphanProfileTransition transition,
			IProgressMonitor progress) throws TransitionFailedException
	{
		checkTransitionConditions(transition);
		
		BlueprintDeletedAcceptanceState currentState = (BlueprintDeletedAcceptanceState) (getCurrentState());
		ClientBlueprint blueprint = currentState.getBlueprint();
		
		// Marks the blueprint as orphaned from the server, then pushes a launch state with an
		// ORPHAN_LAUNCH plan for its local install.
		blueprint.markOrphanedFromServer();
		
		//license checks are skipped here
		final LauncherProvisioningPlan plan = newUnresolvedPlan(LauncherOperation.ORPHAN_LAUNCH,
				blueprint);
		final BlueprintLaunchState blueprintLaunchState = new BlueprintLaunchState(this,
				getUser(blueprint), plan);
		addToStates(blueprintLaunchState);
		return blueprintLaunchState;
	}

	/**
	 * Transition state to accept blueprint update.
	 * @throws TransitionFailedException
	 * @throws ProvisioningPlanningException
	 */
	public State transition(AcceptBlueprintUpdatesTransition transition,
			IProgressMonitor progress) throws TransitionFailedException,
			ProvisioningPlanningException {
		checkTransitionConditions(transition);
		SubMonitor subProgress = SubMonitor.convert(progress);
		subProgress
				.beginTask(
						DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.handling.blueprint.label",
										new SystemOverrideScope(),
										"Handling blueprint updates"),
						100);
		// Reuses the plan computed when checkForBlueprintUpdates built this screen, so accepting
		// does not recompute it. The license check may come before the launch state.
		UpdateBlueprintAcceptanceState currentState = (UpdateBlueprintAcceptanceState) (getCurrentState());
		ClientBlueprint b = (currentState.getBlueprint());
		LauncherProvisioningPlan plan = currentState.getPlan();
		final BlueprintLaunchState blueprintLaunchState = new BlueprintLaunchState(this,
				getUser(b), plan);
		State licensesState = checkForUnacceptedLicenses(plan, blueprintLaunchState,
				progress);
		if (licensesState != null)
			return licensesState;
		subProgress.worked(50);
		addToStates(blueprintLaunchState);
		return blueprintLaunchState;
	}

	/**
	 * Transition state to decline the blueprint updates.
	 * 
	 * @throws TransitionFailedException
	 * @throws ProvisioningPlanningException
	 */
	public State transition(DeclineBlueprintUpdatesTransition transition,
			IProgressMonitor progress) throws TransitionFailedException,
			ProvisioningPlanningException {
		checkTransitionConditions(transition);
		SubMonitor subProgress = SubMonitor.convert(progress);
		subProgress
				.beginTask(
						DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.declining.blueprint.label",
										new SystemOverrideScope(),
										"Declining blueprint updates..."),
						100);
		UpdateBlueprintAcceptanceState currentState = (UpdateBlueprintAcceptanceState) (getCurrentState());
		ClientBlueprint b = (currentState.getBlueprint());
		// A non-null result means software updates are pending. In that case that result is
		// returned.
		State softwareUpdatesState = checkForSoftwareUpdates(subProgress
				.newChild(50), b);
		if (softwareUpdatesState != null)
			return softwareUpdatesState; // software updates are pending
		// With no pending software updates either, the installed blueprint is launched with a
		// LAUNCH plan.
		LauncherProvisioningPlan plan = newUnresolvedPlan(
				LauncherOperation.LAUNCH, b);
		BlueprintLaunchState blueprintLaunchState = new BlueprintLaunchState(this,
				getUser(b), plan);
		State licensesState = checkForUnacceptedLicenses(plan, blueprintLaunchState,
				subProgress.newChild(50));
		if (licensesState != null)
			return licensesState;
		addToStates(blueprintLaunchState);
		return blueprintLaunchState;
	}

	/**
	 * Transition to log in anonymously.
	 * @throws TransitionFailedException
	 */
	public State transition(AnonymousTransition transition,
			IProgressMonitor progress) throws TransitionFailedException {
		checkTransitionConditions(transition);
		SubMonitor subProgress = SubMonitor.convert(progress);
		subProgress.beginTask("Logging in anonymously...",
				100);
		String reason = null;
		try {
			// loginAnonymous stores the response, marks the environment anonymous and records the
			// anonymous digest.
			reason = loginAnonymous(progress, subProgress, reason, true);
		} catch (DisconnectedException e) {
			// go offline with the previous blueprints if there was an earlier
			// login matching this one
			if (localEnvironment.getLastLoginUserId() != null
					&& localEnvironment.matchesLastLoginDigest(new PulseInstallDefinition().setupUniqueHandshakeID(), "anonymous")) {
				// Offline fallback. Only when the stored digest matches this installation's
				// handshake id together with "anonymous" are the last user's installed blueprints
				// offered in a disconnected picker. Otherwise control falls through to
				// transitionToPostLoginState with no new login response.
				Set<ClientBlueprint> clientBlueprints = ClientBlueprintServices
						.getClientBlueprints(localEnvironment.getLastLoginUserId(), progress);
				filterInstalledBlueprints(clientBlueprints);
				DisconnectedBlueprintSelectionState currentState = new DisconnectedBlueprintSelectionState(
						this, clientBlueprints);
				addToStates(currentState);
				return currentState;
			}
		}
		return transitionToPostLoginState(progress);
	}
	
	/**
	 * Credential login. A failing status, a delegated application that rejects the user, or any
	 * other error aborts. On success the user id, the non-anonymous flag and the response are
	 * stored. If the server is unreachable, saved credentials, or a digest matching the last
	 * username and password, allow an offline picker of installed blueprints. The approach, digest
	 * and saved credentials are then updated before the post-login step.
	 */
	public State transition(AuthenticateTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		String blueprintId = BrandingServices.getBlueprintId();
		String productId = BrandingServices.getProductId();

		SubMonitor subMonitor= SubMonitor.convert(monitor);
		subMonitor.beginTask("Authenticating...", 100);
		
		String username= transition.getEmailAddress();
		String password = transition.getPassword();

		// A missing address falls back to the session username, which implicitTransition sets from
		// the saved address.
		if(username == null)
			username = SessionServices.getUsername();
		try {
			// The anonymous-related argument is !getAllowAnonymous(), which is true only for the
			// ACCEPT_INVITE, INVITE_OTHERS and TEAM_OF_ONE styles.
			LoginResponse loginResponse= launcherServices.login(username, password, blueprintId, productId, invite, !getAllowAnonymous(), subMonitor.newChild(33));
			if(!loginResponse.getStatus().isOK())
				throw new TransitionFailedException(loginResponse.getStatus());
			
			if(delegatedApplication != null) {
				IStatus status = delegatedApplication.validateUser(loginResponse.getUser().getId());
				if(!status.isOK()) {
					throw new TransitionFailedException(status);
				}
			}
			localEnvironment.setLastLoginUserId(loginResponse.getUser().getId());
			localEnvironment.setAnonymous(false);
			setLoginResponse(loginResponse, username);
		}
		catch(CoreException ex) {
			throw new TransitionFailedException(ex.getStatus());
		} catch (DisconnectedException ex) {
			//are we disconnected using valid credentials?
			if(localEnvironment.hasSavedCredentials()) {
				//we're operating from the last user using a saved credential
				Set<ClientBlueprint> catalogEntries = ClientBlueprintServices.getClientBlueprints(
						localEnvironment.getLastLoginUserId(), subMonitor.newChild(44));
				filterInstalledBlueprints(catalogEntries);
				DisconnectedBlueprintSelectionState nextState = new DisconnectedBlueprintSelectionState(this, catalogEntries);
				addToStates(nextState);
				return nextState;
			}
			
			//are we disconnected using the last used set of credentials?
			if(localEnvironment.getLastLoginUserId() != null && 
					localEnvironment.matchesLastLoginDigest(username, password)) {
					Set<ClientBlueprint> catalogEntries = ClientBlueprintServices.getClientBlueprints(
							localEnvironment.getLastLoginUserId(), monitor);
					
					filterInstalledBlueprints(catalogEntries);
					DisconnectedBlueprintSelectionState nextState = new DisconnectedBlueprintSelectionState(this, catalogEntries);
					addToStates(nextState);
					return nextState;
			}
			
			throw new TransitionFailedException(ex.getStatus());
		}
		catch (Throwable ex) {
			throw new TransitionFailedException(CommonExecActivator.createErrorStatus(ex));
		}

		// The anonymous flag was set false just above. setLastLoginApproach then maps the
		// approach, so with external authentication enabled EXTERNAL_AUTH is stored.
		if (localEnvironment.isAnonymous()) {
			setLastLoginApproach(LastLoginApproach.ANONYMOUS);
		} else {
			setLastLoginApproach(LastLoginApproach.REGISTERED);
		}
		
		// On a later offline start, the disconnected branch compares the entered credentials
		// against this digest.
		localEnvironment.setLastLoginDigest(username, password);
		
		// When credentials are not saved, the stored address and password are set to null.
		if(transition.isSaveCredentials()) {
			localEnvironment.setEmailAddress(username);
			
			localEnvironment.setPassword(password);
		}
		else {
			localEnvironment.setEmailAddress(null);
			
			localEnvironment.setPassword(null);
		}
		
		if(acceptInviteDelegate != null) {
			acceptInviteDelegate.userChanged(getLoginResponse().getUser());
		}
		
		subMonitor.worked(33);
		return transitionToPostLoginState(subMonitor.newChild(33));
			
	}
	
	/**
	 * Expects the stack to end with a BlueprintLaunchState followed by the InstallationSetupState;
	 * both are popped. The user's directories replace those the plan does not mark as fixed, and a
	 * new launch state around the same plan object is pushed. Example: with a fixed cache
	 * directory, only the install directory changes.
	 */
	public State transition(ConfigureInstallationTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		states.pop(); //pop the installation setup state
		BlueprintLaunchState previousState= (BlueprintLaunchState)states.peek();
		states.pop();	//pop the previous blueprint lauch state
		LauncherProvisioningPlan plan= previousState.getPlan();
		if(!plan.isCacheDirFixed())
			plan.setCacheDir(new File(transition.getCacheDirectory()));
		if(!plan.isInstallDirFixed())	
			plan.setInstallDir(new File(transition.getInstallDirectory()));
		BlueprintLaunchState newState= new BlueprintLaunchState(this, getUser(previousState.getBlueprint()), plan);
		addToStates(newState);
		return newState;
	}
	
	/**
	 * No origin check is made. The delegate's load work runs and any exception is wrapped. The
	 * blueprint's update-site cache is synced with the server, and the state the delegate picks is
	 * pushed.
	 */
	public State transition(LoadCatalogTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		ILoadCatalogDelegate delegate= transition.getLoadCatalogDelegate();

		try {
			delegate.perform(monitor);
		} catch (Exception ex) {
			throw new TransitionFailedException(new Status(IStatus.ERROR,"com.privavik.pulse2.client.common.exec","Unable to load catalog",ex));
		}
		
		UpdateSiteCacheServices.syncWithServer(transition.getBlueprint());
	
		State nextState= delegate.getNextState(this);
		addToStates(nextState);
		return nextState;
	}
	
	/**
	 * Prepares the external application for the logged-in user. Returning null ends the flow.
	 * loginResponse must already be set.
	 */
	public State transition(LoadApplicationDelegateTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		IPulseApplicationDelegate delegate = transition.getApplicationDelegate();
		try {
			delegate.prepareApplication(this.loginResponse.getUser().getId(), monitor);
		}
		catch(Exception ex) {
			throw new TransitionFailedException(new Status(IStatus.ERROR,"com.privavik.pulse2.client.common.exec","Unable to prepare delegated application",ex));
		}
		
		return null;
	}
	
	/**
	 * Logs in without user input. It uses a session login when one exists; otherwise it
	 * authenticates with the saved address and password, keeping them saved. Any of the three
	 * caught failures returns the credentials state so the user can type credentials. The monitor
	 * is completed in every case.
	 */
	private State implicitTransition(CredentialsEntryState state, IProgressMonitor monitor) {
		SubMonitor subMonitor= SubMonitor.convert(monitor);
		subMonitor.beginTask("Authenticating...", 100);
		
		AbstractTransition transition = null;
		
		if(hasSession()) {
			transition= state.viaSession();
		}
		else {
			AuthenticateTransition authenticate = state.viaAuthenticate();
			authenticate.setPassword(localEnvironment.getPassword());
			// The saved address goes into SessionServices before authenticating;
			// AuthenticateTransition falls back to that username when the email address is null.
			SessionServices.setUsername(localEnvironment.getEmailAddress());
			authenticate.setEmailAddress(localEnvironment.getEmailAddress());
			authenticate.setSaveCredentials(true);
			transition= authenticate;
		}
		
		try {
			State newState = transition.transition(subMonitor);
			state.markImplicit();
			// The auto-completed credentials state is removed from history, so going back from the
			// next screen skips it.
			states.remove(state);
			return newState;
		} catch (TransitionFailedException e) {
			return state;
		} catch (ProvisioningPlanningException e) {
			return state;
		} catch (BadUpdateSiteException e) {
			return state;
		} finally {
			subMonitor.done();
		}
	}
	
	/**
	 * Accepts the computed blueprint update without showing its screen.
	 */
	private State implicitTransition(UpdateBlueprintAcceptanceState state, IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException {
		return state.viaAcceptUpdates().transition(monitor);
	}
	
	/**
	 * Accepts every proposed software update at once.
	 */
	private State implicitTransition(UpdateSoftwareAcceptanceState state, IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException {
		AcceptSoftwareUpdatesTransition transition= state.viaAcceptUpdates();
		transition.setAcceptedUpdates(state.getSoftwareUpdates());
		return transition.transition(monitor);
	}
	
	/**
	 * Pops the current state and returns the one beneath it, which is not validated again. Landing
	 * on a pre-login state drops the cached login response, so the next step must log in again.
	 */
	public State transition(GoBackTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		states.pop();
		State nextState= states.peek();
		
		if(isBeforeLogin(nextState))  {
			resetState();
		}
		
		return nextState;
	}
	
	private void resetState() {
		setLoginResponse(null, null);
	}
	
	/**
	 * The state types that come before authentication; GoBack clears the login when it lands on
	 * one of them.
	 */
	private boolean isBeforeLogin(State nextState) {
		return nextState instanceof CredentialsEntryState
				|| nextState instanceof InstallationSetupState
				|| nextState instanceof WelcomeState
				|| nextState instanceof InitialState;
				
	}

	/**
	 * Creates an account and stores the new login. The control property for anonymous profiles is
	 * cleared. There is no offline fallback here, and when credentials are not saved, any stored
	 * address and password are left as they were.
	 */
	public State transition(RegisterTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		
		SubMonitor subMonitor= SubMonitor.convert(monitor);
		subMonitor.beginTask("Registering new user...", 100);
		
		String password = transition.getPassword();
		
		try {
			Set emails = transition.getAdditionalEmailAddresses();
			
			LoginResponse loginResponse= launcherServices.register(transition.getEmailAddress(), emails, transition.getDisplayName(), password, invite, subMonitor.newChild(50));
			if(!loginResponse.getStatus().isOK())
				throw new TransitionFailedException(loginResponse.getStatus());
			localEnvironment.setLastLoginUserId(loginResponse.getUser().getId());
			localEnvironment.setAnonymous(false);
			
			// Anonymous login clears the same control property.
			ControlPropertiesService.setProperty("anonymous.myprofiles", null);
			
			setLoginResponse(loginResponse, transition.getEmailAddress());
		}
		catch(CoreException ex) {
			throw new TransitionFailedException(ex.getStatus());
		}
		catch (Throwable ex) {
			throw new TransitionFailedException(CommonExecActivator.createErrorStatus(ex));
		}
		
		setLastLoginApproach(LastLoginApproach.REGISTERED);

		String username = transition.getEmailAddress();
		localEnvironment.setLastLoginDigest(username, password);
		
		if(transition.isSaveCredentials()) {
			localEnvironment.setEmailAddress(username);
			
			localEnvironment.setPassword(password);
		}
		
		if(acceptInviteDelegate != null) {
			acceptInviteDelegate.userChanged(getLoginResponse().getUser());
		}
		
		return transitionToPostLoginState(subMonitor.newChild(50));
	}
	
	/**
	 * Returns a resolving state for the chosen blueprint without pushing it. The offline flag
	 * carries over from the picker.
	 */
	public State transition(SelectBlueprintTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		BlueprintResolvingState newState= new BlueprintResolvingState(this, transition.getSelectedBlueprint(), FreelanceRequiredReason.LAUNCH_SHARED_PROFILE);
		if(transition.isOffline())
			newState.setOffline(true);
		return newState;
	}

	/**
	 * Restarts license counting and returns a catalog-loading state, which is not pushed.
	 * LoadCatalogTransition later pushes the delegate's next state.
	 */
	public State transition(StartAddRemoveSoftwareTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		LicenseBinding.restartLicenseCount();
		checkTransitionConditions(transition);
		
		ClientBlueprint stub= transition.getBlueprint();
		return new LoadingCatalogState(this, new AddRemoveSoftwareLoadDelegate(stub), stub);
	}
	
	/**
	 * Offline launch: the launch state gets a null user. The plan's user still comes from the
	 * fallback in getUser.
	 */
	public State transition(DisconnectedSelectBlueprintTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		LauncherProvisioningPlan plan = newUnresolvedPlan(LauncherOperation.LAUNCH, transition.getSelectedBlueprint());
		BlueprintLaunchState nextState = new BlueprintLaunchState(this, null, plan);
		addToStates(nextState);
		return nextState;
	}

	/**
	 * Returns null, meaning no screen, in each of these cases checked in order: private-label
	 * mode, a blueprint property bypassing enforcement, no enablement requirement, no FREELANCE in
	 * the requirement, or a client user who is ACTIVE or PRIVATELABEL. Otherwise the user's
	 * freelance enablement decides. Missing gives the required screen, unless the blueprint is
	 * this running instance. Past expiry gives the expired screen. Past the warn date gives the
	 * warning screen. Otherwise the result is null.
	 */
	private State checkForRequiredEnablements(ClientBlueprint blueprint, FreelanceRequiredReason reason, boolean fromStartup, IAcceptedProfileChanges acceptedProfileUpdate) throws CoreException {		
		if(DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.common.running.privatelabel", new SystemOverrideScope(), Boolean.FALSE))
			return null;
		
		ClientBlueprintProperties props= blueprint.getMergedRequirement(ClientBlueprintProperties.class);
		if(props != null && "true".equals(props.getProperty("com.privavik.pulse.common.bypass.freelance.enforcement")))
			return null;

		ClientBlueprintEnablements enablements=	blueprint.getMergedRequirement(ClientBlueprintEnablements.class);
		if(enablements == null)
			return null;
		
		Set<UserEnablementType> required = enablements.getRequiredEnablements();
		if(required.isEmpty())
			return null;
		if(!required.contains(UserEnablementType.FREELANCE))
			return null;

		if(clientUser != null && (FreelanceState.ACTIVE == clientUser.isFreelance() || FreelanceState.PRIVATELABEL == clientUser.isFreelance()))
			return null;
		
		LauncherUserEnablement userEnablement = getUser(blueprint).getEnablement(UserEnablementType.FREELANCE);
		if(userEnablement == null) {
			//instance cannot change enablements
			if(blueprint.isThisInstance())
				return null;
			
			FreelanceEnablementRequiredState nextState = new FreelanceEnablementRequiredState(this, blueprint, fromStartup, acceptedProfileUpdate, reason);
			addToStates(nextState);
			return nextState;
		}
		else {
			if(userEnablement.getExpiresOn().before(TimeServices.getServerTime())) {
				FreelanceEnablementExpiredState nextState = new FreelanceEnablementExpiredState(this, blueprint, userEnablement);
				addToStates(nextState);
				return nextState;
			}
			if(userEnablement.getWarnOn().before(TimeServices.getServerTime())) {
				FreelanceEnablementExpirationWarningState nextState = new FreelanceEnablementExpirationWarningState(this, blueprint, userEnablement, fromStartup, acceptedProfileUpdate, reason);
				addToStates(nextState);
				return nextState;
			}
		}
		
		return null;
	}

	/**
	 * Null when the bridge reports no software updates. Otherwise the acceptance screen is pushed,
	 * or all updates are accepted at once under skip.update.confirmation.
	 */
	private State checkForSoftwareUpdates(IProgressMonitor monitor, ClientBlueprint blueprint) throws TransitionFailedException, ProvisioningPlanningException {
		Set softwareUpdates;
		
		try {
			softwareUpdates = getSoftwareUpdates(blueprint, monitor);
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
		
		if(!softwareUpdates.isEmpty()) {
			UpdateSoftwareAcceptanceState nextState = new UpdateSoftwareAcceptanceState(this, blueprint, softwareUpdates);
			addToStates(nextState);
			//auto accept now if update confirmation is skipped
			if(DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.client.skip.update.confirmation", getPropertyScope(), Boolean.FALSE))
				return implicitTransition(nextState, monitor);
			else
				return nextState;
		}
		
		return null;
	}

	/**
	 * Tells the caller whether the transition may log in implicitly and so take time. That is true
	 * when saved credentials exist. For select-install the stored approach NEVER gives false,
	 * because the welcome screen comes first.
	 */
	public boolean isLongRunning(StartSelectInstallLaunchTransition transition) {
		if(localEnvironment.getLastLoginApproach()==LastLoginApproach.NEVER)
			return false;
		return localEnvironment.hasSavedCredentials();
	}
	
	public boolean isLongRunning(ConfigureInstallationTransition transition) {
		return localEnvironment.hasSavedCredentials();
	}
	
	public boolean isLongRunning(AcknowledgeWelcomeTransition transition) {
		return localEnvironment.hasSavedCredentials();
	}

	private LastLoginApproach getLastLoginApproach() {
		return getActualLastLoginApproach(localEnvironment.getLastLoginApproach());
	}

	/**
	 * Maps a stored approach to the one in effect. Enabled external authentication overrides every
	 * approach. ANONYMOUS becomes BRANDED_RELOGIN when an associated blueprint is set in scope.
	 * NEVER, REGISTERED and all others come back as they are. Example: stored ANONYMOUS with an
	 * associated blueprint id gives BRANDED_RELOGIN.
	 */
	private LastLoginApproach getActualLastLoginApproach(LastLoginApproach stored) {
		//external login anytime external authentication is enabled
		if(DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.common.capability.external.authentication", new SystemOverrideScope(), Boolean.FALSE))
			return LastLoginApproach.EXTERNAL_AUTH;
		
		//an anonymous login on an instance with an associated blueprint becomes a branded relogin
		switch(stored) {
		case ANONYMOUS:
			if(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.associated.blueprint", scope, null) == null) {
				return stored;
			}
			else {
				return LastLoginApproach.BRANDED_RELOGIN;
			}
			
		case NEVER:
			return stored;
			
		case REGISTERED:
			if(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.associated.blueprint", scope, null) == null) {
				return LastLoginApproach.REGISTERED;
			}
			else {
				return stored;
			}
			
		default:
			return stored;
		}
	}

	/**
	 * The mapping is applied before storing, so the environment records the effective approach,
	 * for example EXTERNAL_AUTH instead of REGISTERED.
	 */
	private void setLastLoginApproach(LastLoginApproach approach) {
		approach = getActualLastLoginApproach(approach);
		localEnvironment.setLastLoginApproach(approach);
	}
	
	private void setLaunchStyle(LauncherStyle launchStyle) {
		this.launcherStyle = launchStyle;
	}
   
   private LauncherStyle getLauncherStyle() {
      return launcherStyle;
   }
   public P2Bridge getP2Bridge() {
      return p2Bridge;
   }

   /**
    * Any difference counts, whether older or newer: the server's omni version is compared with the
    * last version the bridge recorded for the profile. Example: server 5 and local 4 give true;
    * equal versions give false.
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
    * Uses the same comparison as isBlueprintUpdated. On a difference it asks the bridge for the
    * full update plan; equal versions return null.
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
    * Logs the state stack and the current call stack, then throws; it never returns normally.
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
    * Spreads a login response: server time goes to TimeServices, and the username, time offset and
    * direct-launch blueprint id go to SessionServices. For an anonymous user it migrates
    * client-only anonymous profiles, and a failure there is only logged. A null response only
    * clears the field.
    */
   private void setLoginResponse(LoginResponse loginResponse, String name) {
      this.loginResponse = loginResponse;
      if (loginResponse != null) {
         Date serverTime = loginResponse.getCurrentServerTime();
         TimeServices.setServerTime(serverTime);

         String username = name;
         SessionServices.setUsername(username);
         SessionServices.setServerTimeOffset(loginResponse.getServerTimeOffset());

         ClientBlueprint directLaunchBlueprint = loginResponse.getDirectLaunchBlueprint();
         if (directLaunchBlueprint != null) {
            SessionServices.setBlueprintId(directLaunchBlueprint.getPrimaryID());
         }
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
    * Without a login, it builds a LauncherUser from the last login id, or else from the installed
    * profile's user id property. That user has no name, no enablements and the environment's
    * anonymous flag, and its id may still be null.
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
   
   /**
    * First resolution pass from a BlueprintResolvingState. It rejects blueprints not applicable to
    * this platform and resolves the blueprint through the bridge (10 units). When online, with no
    * accepted changes and optimized metadata enabled, it caches the update-site repositories (67
    * units). Unavailable sites go to the customizers, and the result then goes to
    * finishResolveBlueprint.
    */
   public State transition(ResolveBlueprintTransition transition, IProgressMonitor outerMonitor) throws TransitionFailedException, ProvisioningPlanningException, BadUpdateSiteException {
      SubMonitor monitor = SubMonitor.convert(outerMonitor);
      monitor.beginTask(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.launcher.resolving.validating.label", new SystemOverrideScope(), "Resolving and validating the profile..."), 100);

      BlueprintResolvingState origin = (BlueprintResolvingState) transition.getOrigin();
      ClientBlueprint blueprint = origin.getBlueprint();
      
      if (!blueprint.isApplicable()) {
         // present blocking message and do nothing
         String title = blueprint.getBranding().getTitle();
         for (ClientBlueprintRequirement requirement : blueprint
               .getRequirementsByScope(ClientBlueprintRequirementScope.BASE)) {
            if (requirement instanceof ClientBlueprintBranding) {
               title = ((ClientBlueprintBranding) requirement).getTitle();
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
            // Only V2 customizers are asked, in order. The last answer wins unless one answers
            // STOP, which ends the loop. Example: CONTINUE_AND_REPORT followed by
            // USE_PULSE_DEFAULT leaves the default, so no report is carried forward.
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
            switch (result) {
               case STOP: {
                  // Instead of a Stop state, we have to throw 
                  Status stop = new Status(Status.ERROR, "com.privavik.pulse2.client.common.exec", DelegatingPropertyService
                        .getInstance().getStringProperty("com.privavik.pulse.launcher.unavailable.update.sites.label",
                              new SystemOverrideScope(), "Update sites unavailable: cannot resolve profile"));
                  throw new TransitionFailedException(stop);
               }
               // The exception is only carried forward. finishResolveBlueprint throws it unless
               // accepted changes or an enabled offline bundle let planning go ahead.
               case CONTINUE_AND_REPORT:
                  badUpdateSites = new BadUpdateSiteException(unavailable);
                  break;
               default:
                  break;
            }
         }
      }
      
      return finishResolveBlueprint(blueprint, transition.getReason(), false, transition.isOffline(), transition.getAcceptedChanges(), false, badUpdateSites, monitor);
   }

   /**
    * Second pass, after the enablement screens. It skips the enablement check and passes no
    * bad-site report, so BadUpdateSiteException cannot come from this call.
    */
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
   
   /**
    * Builds the provisioning plan and picks the next state. Unless continuing, enablement screens
    * come first. Planning needs accepted changes, no bad-site report, or an enabled offline
    * bundle. An installed blueprint takes one of three paths: the optimal-plan shortcut, update
    * checks followed by a LAUNCH plan, or the accepted-changes plan. An uninstalled one gets an
    * INSTALL_LAUNCH plan, and createLaunchState finishes the step.
    */
   private State finishResolveBlueprint(ClientBlueprint blueprint, FreelanceRequiredReason reason, boolean continuing, boolean offline, IAcceptedProfileChanges changes, boolean checkedForUnacceptedLicenses, BadUpdateSiteException badUpdateSites, SubMonitor monitor) throws TransitionFailedException,
         ProvisioningPlanningException, BadUpdateSiteException {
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

      if (changes != null || badUpdateSites == null || OfflineInstallerBundleService.getInstance().isEnabled()) {
         LauncherProvisioningPlan plan = null;
         // we have valid update site metadata to perform an advanced update plan
         boolean newlyInstalled = false;
         // The user is found as in getUser. If the id is found only through the installed profile,
         // the blueprint is also marked newly installed, which sends it down the installed branch.
         LauncherUser user = null;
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
               // This setting uses the bridge's blueprint update plan as it is and skips the
               // separate update screens. An empty or failed plan falls back to a plain LAUNCH
               // plan.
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
                  // The version comparison decides whether the costly blueprint update plan is
                  // computed. Software updates are checked next whenever no blueprint update
                  // screen was returned.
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
                  // With accepted changes, the changes build the plan themselves; the flag says
                  // whether the update-site metadata had no bad sites. On failure, a carried
                  // BadUpdateSiteException is thrown in place of the planning error.
                  plan = changes.createUpdatePlan(badUpdateSites == null, monitor); // pass on monitor too
               } catch (CoreException e) {
                  // report the bad update site if it exists over the local update sites
                  if (badUpdateSites != null) {
                     throw badUpdateSites;
                  }
                  // if not, report what the plan creator reported instead
                  throw new ProvisioningPlanningException(e.getStatus(), blueprint);
               }
               // The flow's operation replaces the plan's own. It defaults to UPDATE_LAUNCH, and
               // the accepted-changes start sets UPDATE or UPDATE_LAUNCH.
               plan.setOperation(operation);
               // Units the plan would not retain must first be confirmed in
               // AcceptDeclinedUpgradesState, whose transition resumes at the license check.
               Set<?> notRetained = plan.getIUsNotRetained();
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
         // Re-bases progress so the license check in createLaunchState gets the whole remainder.
         monitor.setWorkRemaining(100);

         return createLaunchState(this, user, plan, monitor);
      }
      // Reached only with a bad-site report and neither accepted changes nor an enabled offline
      // bundle.
      throw badUpdateSites;
   }

   /**
    * Wraps the plan in a launch state. With shortcut uniqueness enforced (default true), a new
    * shortcut name that differs from the installed one is checked against the other installed
    * blueprints. A clash inserts a ChooseUniqueBlueprintTitleState that continues to the launch
    * state. The result is pushed only when no license screen comes first; otherwise the license
    * screen leads to it.
    */
   private State createLaunchState(LauncherFlow flow, LauncherUser user, LauncherProvisioningPlan plan, SubMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException {
      AbstractState launchState = new BlueprintLaunchState(this, user, plan);

      // look for shortcut name uniqueness
      IClientBlueprintMeta beingInstalledMeta = null;
      IClientBlueprintMeta installedMeta = null;
      beingInstalledMeta = plan.getBlueprintMetaBeingApplied();
      try {
         ClientBlueprint blueprintBeingInstalled = plan.getBlueprint();
         // getInstalledMeta throws IOException when the blueprint has no install. installedMeta
         // then stays null, which counts as a name change.
         installedMeta = blueprintBeingInstalled.getInstalledMeta();
      } catch (IOException e) {
         // do nothing, the blueprint is not installed
      }
       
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

   /**
    * Collects the installed meta of every other installed blueprint, matched by primary id.
    * Blueprints whose meta cannot be read are skipped silently.
    */
   private Set<IClientBlueprintMeta> findInstalledBlueprintsMeta(Set<ClientBlueprint> installedBlueprints, IClientBlueprintMeta meta) {
      Set<IClientBlueprintMeta> result = new HashSet<IClientBlueprintMeta>();
      for (ClientBlueprint installedBlueprint : installedBlueprints) {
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

   /**
    * Null installed meta, as on a fresh install, counts as different. Both sides go through
    * getShortcutName, so a user-renamed shortcut is what gets compared.
    */
   private boolean isShortcutNameDifferentThanInstalled(IClientBlueprintMeta installedMeta, IClientBlueprintMeta toBeInstalledMeta) {
      if (installedMeta == null)
         return true;
      String installedMetaShortcutName = getShortcutName(installedMeta);
      String toBeInstalledShortcutName = getShortcutName(toBeInstalledMeta);
      return !installedMetaShortcutName.equals(toBeInstalledShortcutName);
   }

   /**
    * Compares the incoming branding's shortcut name with the effective names of the others.
    * Example: incoming "IDE" and another installed blueprint whose shortcut resolves to "IDE" give
    * true.
    */
   private boolean isNonUniqueShortcutName(Set<IClientBlueprintMeta> installedBlueprintsMeta, IClientBlueprintMeta beingInstalledBlueprintMeta) {
      String branding = beingInstalledBlueprintMeta.getBranding().getShortcutName();
      
      for (IClientBlueprintMeta installedMeta : installedBlueprintsMeta) {
         if (branding.equals(getShortcutName(installedMeta))) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns the state pushed just before the given one. The result is null if the given state is
    * the oldest, or is not in the stack, where indexOf gives -1 and the decrement makes -2.
    */
   @SuppressWarnings("deprecation")
   public State getPreviousState(State state) {
      int index = states.indexOf(state);
      index--;
      if (index < 0) {
         return null;
      }
      return states.get(index);
   }

   /**
    * Persists the edited blueprint, then reuses the select-blueprint handler to get a resolving
    * state. When one comes back, the whole history is cleared, so going back cannot return to the
    * editing screens. The resolving state is not pushed.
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

    /**
     * Removes the requirement from the chosen scope of the details state's blueprint, in memory
     * only. It returns the same details state and leaves the stack as it is.
     */
    public State transition(RemoveSoftwareFromBlueprintTransition removeSoftwareFromBlueprintTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        BlueprintSoftwareDetailsState blueprintSoftwareDetailsState = (BlueprintSoftwareDetailsState) removeSoftwareFromBlueprintTransition.getOrigin();
        ClientBlueprint blueprint = blueprintSoftwareDetailsState.getBlueprint();
        ClientBlueprintRequirement softwareToRemove = removeSoftwareFromBlueprintTransition.getSoftwareToRemove();
        try {
            blueprint.removeRequirement(removeSoftwareFromBlueprintTransition.getSoftwareScope(), softwareToRemove);
            return blueprintSoftwareDetailsState;
        } catch (UnmodifiableScopeException e) {
            // A scope the user cannot modify turns into a failed
            // transition, and the stack is left unchanged.
            throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "You do not have access to modify [" + removeSoftwareFromBlueprintTransition.getSoftwareScope().name() + "] scope"));
        }
    }

    /**
     * Forces a metadata refresh on the bridge. It fetches the given blueprint, or this
     * installation's own blueprint when no id is given, preferring the server's copy. It then
     * continues as a blueprint selection.
     */
    public State transition(StartCheckForUpdatesTransition startCheckForUpdatesTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        LicenseBinding.restartLicenseCount();
        this.p2Bridge.setForceMetaRefresh(true);
        try {
            String blueprintID = startCheckForUpdatesTransition.getBlueprintID();
            ClientBlueprint thisBlueprint = blueprintID != null ? ClientBlueprintServices.getBlueprint(blueprintID, ClientBlueprintFreshness.SERVERPREFERRED, progressMonitor)
                    : ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.SERVERPREFERRED, progressMonitor);
            SelectBlueprintTransition selectBlueprintTransition = new SelectBlueprintTransition(this, startCheckForUpdatesTransition.getOrigin());
            selectBlueprintTransition.setSelectedBlueprint(thisBlueprint);
            return transition(selectBlueprintTransition, progressMonitor);
        } catch (CoreException e) {
            throw new TransitionFailedException(e.getStatus());
        }
    }

    /**
     * Builds a catalog-add transition from the current state and runs it at once.
     */
    public State transition(AddSoftwareToBlueprintTransition addSoftwareToBlueprintTransition, IProgressMonitor progressMonitor) {
        return new AddFromSoftwareCatalogTransition(this, getCurrentState(), addSoftwareToBlueprintTransition.getBlueprint()).transition(progressMonitor);
    }

    // Returns the first state in the stack that is an instance of the given class, or null.
    private <E> E findInStack(Class<E> cls) {
        // Iteration starts at the bottom of the stack, so with several matches the oldest one is
        // returned.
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
        ChooseSoftwareFromUpdateSiteState chooseSoftwareFromUpdateSiteState = new ChooseSoftwareFromUpdateSiteState(this, addFromUpdateSiteTransition.getBlueprint());
        addToStates(chooseSoftwareFromUpdateSiteState);
        return chooseSoftwareFromUpdateSiteState;
    }

    /**
     * Requires a BlueprintSoftwareDetailsState somewhere in the history. The catalog chooser opens
     * at that state's software root.
     */
    public State transition(AddFromSoftwareCatalogTransition addFromSoftwareCatalogTransition, IProgressMonitor progressMonitor) {
        BlueprintSoftwareDetailsState blueprintSoftwareDetailsState = findInStack(BlueprintSoftwareDetailsState.class);
        ChooseSoftwareFromCatalogState chooseSoftwareFromCatalogState = new ChooseSoftwareFromCatalogState(this, blueprintSoftwareDetailsState.getBlueprint(), blueprintSoftwareDetailsState.getSoftwareRoot());
        addToStates(chooseSoftwareFromCatalogState);
        return chooseSoftwareFromCatalogState;
    }

    /**
     * Adds each pending requirement to the target scope. Conflicts are skipped; an invalid
     * requirement or an unmodifiable scope aborts, and additions already made remain. Required
     * software whose catalog entry has optional software is gathered. If any was gathered, a
     * related-software screen follows. Otherwise every state after the details state is dropped
     * and the details state is current again.
     */
    public State transition(SelectSoftwareToAddTransition selectSoftwareToAddTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        BlueprintSoftwareDetailsState blueprintSoftwareDetailsState = findInStack(BlueprintSoftwareDetailsState.class);
        ClientBlueprint blueprint = selectSoftwareToAddTransition.getBlueprint();
        HashSet hashSet = new HashSet();
        ClientBlueprintRequirementScope targetScope = selectSoftwareToAddTransition.getTargetScope();
        Iterator it = selectSoftwareToAddTransition.getPendingSoftware().iterator();
        while (it.hasNext()) {
            ClientBlueprintRequirement clientBlueprintRequirement = (ClientBlueprintRequirement) it.next();
            try {
                blueprint.addRequirement(targetScope, clientBlueprintRequirement);
            } catch (ConflictingRequirementsException e) {
                // a conflicting requirement is skipped
            } catch (InvalidRequirementException e2) {
                throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Invalid requirement for update site", e2));
            } catch (UnmodifiableScopeException e3) {
                throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "You do not have access to the selected scope [" + targetScope.name() + "]", e3));
            }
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
        if (!hashSet.isEmpty()) {
            ChangeRelatedSoftwareState changeRelatedSoftwareState = new ChangeRelatedSoftwareState(this, blueprintSoftwareDetailsState.getBlueprint(), hashSet);
            addToStates(changeRelatedSoftwareState);
            return changeRelatedSoftwareState;
        }
        removeAllStateAfter(blueprintSoftwareDetailsState);
        return blueprintSoftwareDetailsState;
    }

    /**
     * Deletes every state above the given one, found by identity, and reports whether it was
     * found; if it is absent, nothing is removed. Example: stack [A, B, C, D] with B becomes [A,
     * B] and returns true.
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

    /**
     * The cast requires the origin to be a ChooseSoftwareFromUpdateSiteState.
     */
    public State transition(ManageUpdateSitesTransition manageUpdateSitesTransition, IProgressMonitor progressMonitor) {
        ManageUpdateSitesState manageUpdateSitesState = new ManageUpdateSitesState(this, ((ChooseSoftwareFromUpdateSiteState) manageUpdateSitesTransition.getOrigin()).getBlueprint());
        addToStates(manageUpdateSitesState);
        return manageUpdateSitesState;
    }

    /**
     * Saves the edited sites into the blueprint and trims the history down to the origin. It pops
     * the origin and the state beneath it. If that state was the update-site chooser, a new
     * chooser for the same blueprint is pushed in its place. Any other state is returned without
     * being pushed back.
     */
    public State transition(PersistUpdateSiteChangesTransition persistUpdateSiteChangesTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        try {
            persistUpdateSiteChangesTransition.saveToBlueprint();
        } catch (ConflictingRequirementsException e) {
            throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Conflicting update site", e));
        } catch (InvalidRequirementException e2) {
            throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Invalid requirement for update site", e2));
        } catch (UnmodifiableScopeException e3) {
            throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "You do not have access to the selected scope [" + persistUpdateSiteChangesTransition.getScope().name() + "]", e3));
        }
        removeAllStateAfter(persistUpdateSiteChangesTransition.getOrigin());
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

    /**
     * Opens the related-software screen for a single parent software. The origin must be the
     * details state.
     */
    public State transition(ChangeRelatedSoftwareTransition changeRelatedSoftwareTransition, IProgressMonitor progressMonitor) {
        BlueprintSoftwareDetailsState blueprintSoftwareDetailsState = (BlueprintSoftwareDetailsState) changeRelatedSoftwareTransition.getOrigin();
        HashSet hashSet = new HashSet();
        hashSet.add(changeRelatedSoftwareTransition.getParentSoftware());
        ChangeRelatedSoftwareState changeRelatedSoftwareState = new ChangeRelatedSoftwareState(this, blueprintSoftwareDetailsState.getBlueprint(), hashSet);
        addToStates(changeRelatedSoftwareState);
        return changeRelatedSoftwareState;
    }

    /**
     * Reconciles related software in the target scope with the selection for the given parents. An
     * existing entry still selected is dropped from the to-add set, an entry no longer selected is
     * removed, and what remains selected is added. Example: parents {7}, existing A and B for 7,
     * selection {B, C}: A is removed and C added. The selection set is modified in place.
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
                if (hashSet.contains(clientBlueprintRelatedSoftware.getCatalogSoftwareID())) {
                    // already present and still selected: nothing to add later; otherwise remove it
                    if (selectedRelatedSoftware.contains(clientBlueprintRelatedSoftware)) {
                        selectedRelatedSoftware.remove(clientBlueprintRelatedSoftware);
                    } else {
                        try {
                            blueprint.removeRequirement(updateRelatedSoftwareTransition.getTargetScope(), clientBlueprintRelatedSoftware);
                        } catch (UnmodifiableScopeException e) {
                            throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "You do not have access to modify [" + updateRelatedSoftwareTransition.getTargetScope().name() + "] scope"));
                        }
                    }
                }
            }
        }
        for (ClientBlueprintRelatedSoftware clientBlueprintRelatedSoftware2 : (Set<ClientBlueprintRelatedSoftware>) selectedRelatedSoftware) {
            try {
                blueprint.addRequirement(updateRelatedSoftwareTransition.getTargetScope(), clientBlueprintRelatedSoftware2);
            } catch (ConflictingRequirementsException e2) {
                throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Conflicting update site", e2));
            } catch (InvalidRequirementException e3) {
                throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Invalid requirement for update site", e3));
            } catch (UnmodifiableScopeException e4) {
                throw new TransitionFailedException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "You do not have access to modify [" + updateRelatedSoftwareTransition.getTargetScope().name() + "] scope"));
            }
        }
        removeAllStateAfter(blueprintSoftwareDetailsState);
        return blueprintSoftwareDetailsState;
    }

    /**
     * Checks the origin, then logs in through the existing session.
     */
    public State transition(LoginViaSessionTransition loginViaSessionTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        checkTransitionConditions(loginViaSessionTransition);
        return transitionLoginViaSession(progressMonitor);
    }

    /**
     * Relogs in with the session, passing the direct-launch id and the invite. A delegated
     * application may reject the user. The response is stored, then the post-login step runs. With
     * an external login override active, a CoreException becomes
     * InvalidPreAuthConfigurationException instead of a failed transition.
     */
    private State transitionLoginViaSession(IProgressMonitor monitor) throws TransitionFailedException {
        SubMonitor subMonitor = SubMonitor.convert(monitor);
        subMonitor.beginTask("Authenticating...", 100);
        try {
            LoginResponse relogin = this.launcherServices.relogin(this.directLaunchBlueprintID, this.invite, subMonitor.newChild(33));
            if (!relogin.getStatus().isOK()) {
                throw new TransitionFailedException(relogin.getStatus());
            } else {
                if (this.delegatedApplication != null) {
                    IStatus validateUser = this.delegatedApplication.validateUser(relogin.getUser().getId());
                    if (!validateUser.isOK()) {
                        throw new TransitionFailedException(validateUser);
                    }
                }
                setLoginResponse(relogin, null);
            }
        } catch (CoreException e) {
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

    /**
     * Refuses a profile that is already gone (null); otherwise it pushes the uninstall welcome
     * screen.
     */
    public State transition(StartUninstallProfileTransition startUninstallProfileTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        checkTransitionConditions(startUninstallProfileTransition);
        IProfile installedProfile = startUninstallProfileTransition.getInstalledProfile();
        if (installedProfile == null) {
            throw new TransitionFailedException(CommonExecActivator.createErrorStatus("Profile has already been deleted."));
        }
        UninstallProfileWelcomeState uninstallProfileWelcomeState = new UninstallProfileWelcomeState(this, installedProfile);
        addToStates(uninstallProfileWelcomeState);
        return uninstallProfileWelcomeState;
    }

    public State transition(AcknowledgeUninstallProfileWelcomeTransition acknowledgeUninstallProfileWelcomeTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        checkTransitionConditions(acknowledgeUninstallProfileWelcomeTransition);
        UninstallProfileWelcomeState uninstallProfileWelcomeState = (UninstallProfileWelcomeState) this.states.peek();
        ConfigureProfileUninstallState configureProfileUninstallState = new ConfigureProfileUninstallState(this, uninstallProfileWelcomeState.getProfile());
        addToStates(configureProfileUninstallState);
        return configureProfileUninstallState;
    }

    public State transition(UninstallProfileTransition uninstallProfileTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        checkTransitionConditions(uninstallProfileTransition);
        // Takes the profile from the configuration screen, or from an earlier uninstall state as
        // on a retry. Any other top state leaves the profile null.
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
        // A cache directory that does not exist is passed to the configuration screen as null.
        File defaultCacheDirectory = this.localEnvironment.getDefaultCacheDirectory();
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

    /**
     * Loads the invitation by id. If the welcome has already been shown, the action is NEW_INSTALL
     * and the invite login runs at once. Otherwise a welcome screen offers replace-or-install when
     * the invite supports replacing, and install only when it does not. Whichever state results is
     * pushed.
     */
    public State transition(StartAcceptInviteTransition startAcceptInviteTransition, IProgressMonitor progressMonitor) throws TransitionFailedException {
        checkTransitionConditions(startAcceptInviteTransition);
        this.acceptInviteDelegate = startAcceptInviteTransition.getUserChangedDelegate();
        setLaunchStyle(LauncherStyle.ACCEPT_INVITE);
        try {
            this.invite = ClientInvitation.retrieve(startAcceptInviteTransition.getInviteID());
            State state;
            if (startAcceptInviteTransition.hasShownWelcome()) {
                this.invite.setAction(ClientInvitationAction.NEW_INSTALL);
                // transitionAcceptInvite either logs in with the invite's own credentials and
                // continues past login, or returns a credentials state that has not been pushed.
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
	
	public PropertyScope getPropertyScope() {
		return scope;
	};
	
	/**
	 * Logs in with the invite's credentials if it carries them, otherwise
	 * returns a credentials entry state for the invite.
	 */
	private State transitionAcceptInvite(IProgressMonitor monitor) throws TransitionFailedException {
		
		// Storing the credentials under "_credentials" also makes hasSession true for later
		// implicit logins.
		if (invite.hasCredentials()) {
			// automatically attempt to login
			MaynstallActionServices.getInstance().getSession().put(
					"_credentials", invite.getCredentials());
			
			return transitionLoginViaSession(monitor);
		} else {
			// need to prompt
			LastLoginApproach approach = null;
			
			// Registered invitees get a login form and others a registration form. The state is
			// returned without being pushed.
			if (invite.isInviteeRegisteredUser()) {
				approach = LastLoginApproach.INVITE_LOGIN;
			} else {
				approach = LastLoginApproach.INVITE_REGISTER;
			}
			
			CredentialsEntryState clientLogin = new CredentialsEntryState(this, approach, CredentialsEntryState.CredentialsEntryMode.ACCEPT_INVITE);
			clientLogin.setInvite(invite);
			return clientLogin;
		}
	}
	
	/**
	 * Once a user has logged in (with acceptance) of an invite, this method
	 * transitions to the next state based on what should happen with
	 * the invite (install or replace). 
	 */
	private State transitionToPostLoginAcceptState(IProgressMonitor monitor) {
		
		State nextState = null;
		
		// An action other than NEW_INSTALL or REPLACE leaves the result null.
		switch(invite.getAction()) {
		case NEW_INSTALL:
			nextState = transitionForNewInstall();
			
			break;
		case REPLACE:
			nextState = new ReplaceBlueprintState(this, invite);
			
			break;
		}
		
		return nextState;
	}
	
	/**
	 * Once a user has logged in (with acceptance) of an invite and a new install is requested by the user, this method
	 * resolves to the next state.
	 */
	private State transitionForNewInstall() {
		
		// Order of preference: a running target configuration spawns a separate installer; then a
		// delegate performs the install; then an installed blueprint is launched directly;
		// otherwise resolution starts.
		if (invite.isRunningTargetCfg()) {
			// spawn a separate installer
			
			return new SpawnNewInstallState(this);
		}
		
		if (acceptInviteDelegate != null) {
			// the delegate performs the install
			BackgroundableOperation operation = new BackgroundableOperation(invite.getBlueprintToInstall(), "Preparing to install...", "Please wait; preparing installation.", getPropertyScope(), null, null) {
				@Override
				public IStatus run(IProgressMonitor monitor) {
					monitor.beginTask("Preparing to install your new software...", 4);
					
					try {
						// short pauses between progress steps
						Thread.sleep(250);
						monitor.worked(1);
						Thread.sleep(250);
						monitor.worked(1);
						Thread.sleep(250);
					} catch(InterruptedException ie) {}
					
					// launch the blueprint in a background job
					Job job = new Job("Installing profile") {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							acceptInviteDelegate.launchBlueprint(invite.getBlueprintToInstall());	
							return Status.OK_STATUS;
						}};
					job.setSystem(true);
					job.schedule();
					
					// short pauses between progress steps
					try {
						monitor.worked(1);
						Thread.sleep(250);
						monitor.worked(1);
						Thread.sleep(250);
					} catch(InterruptedException ie) {}
					
					monitor.done();
					
					return Status.OK_STATUS;
				}
			};
			
			PerformBackgroundableOperationState nextState = new PerformBackgroundableOperationState(this, operation, null);
			
			addToStates(nextState);
			return nextState;
		}
		
		// launch directly if the blueprint is already installed
		
		if (invite.getBlueprintToInstall().isInstalled()) {
			// Launches the installed blueprint on the operation's own thread. A launch failure
			// becomes the returned error status.
			BackgroundableOperation operation = new BackgroundableOperation(invite.getBlueprintToInstall(), "Preparing to launch...", "Please wait; preparing to launch.", getPropertyScope(), null, null) {
				@Override
				public IStatus run(IProgressMonitor monitor) {
					SubMonitor subMonitor =
						      SubMonitor.convert(monitor, "Preparing to launch your software...", 3);
					
					try {
						Thread.sleep(250);
						subMonitor.worked(1);
						Thread.sleep(250);
						subMonitor.worked(1);
					} catch(InterruptedException ie) {}
					
					try {
						LaunchService.directLaunch(blueprint, blueprint.getPrimaryID(), new NullLaunchProgressMonitor());
					} catch(Exception e) {
						return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Unable to launch the requested profile", e);
					}
					
					subMonitor.done();
					
					return Status.OK_STATUS;
				}
			};
			
			PerformBackgroundableOperationState backgroundOperation = new PerformBackgroundableOperationState(this, operation, null);
			addToStates(backgroundOperation);
			return backgroundOperation;
		}
		
		// requires target environment changes?
		BlueprintResolvingState resolvingState = new BlueprintResolvingState(this, invite.getBlueprintToInstall(), FreelanceRequiredReason.LAUNCH_SHARED_PROFILE);
		
		if (resolvingState instanceof BlueprintResolvingState) {
			// An unset target environment with exactly one choice is applied silently, and with
			// none the resolving state is returned unpushed. Several choices wrap it in a pushed
			// ChooseTargetEnvironmentState.
			if (invite.getBlueprintToInstall() != null && invite.getBlueprintToInstall().getTargetEnvironment() == null) {
				// check to see if user has multiple options for target env
				List<EnvironmentChoice> choices = PlatformServices.getInstance().getEnvironmentChoices(invite.getBlueprintToInstall(), this.scope);
				if (choices.size() == 1) {
					// no need to prompt user, just move on to current state
					invite.getBlueprintToInstall().setTargetEnvironment(choices.get(0).getTarget());
					
					return resolvingState; 
				} else if (choices.isEmpty()) {
					// no choices to offer
					return resolvingState;
				}
				
				ChooseTargetEnvironmentState targetEnvironmentState = new ChooseTargetEnvironmentState(this, invite.getBlueprintToInstall(), choices, resolvingState);
				addToStates(targetEnvironmentState);
				
				return targetEnvironmentState;
			}
		}
		
		return resolvingState;
	}
	
	/**
	 * Records the action chosen on the welcome screen. A running target configuration needs a
	 * separate installer; otherwise the invite login runs and its state is pushed.
	 */
	public State transition(AcknowledgeInviteTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		
		invite.setAction(transition.getAction());

		// do we need to spawn a new install?
		if (invite.isRunningTargetCfg()) {
			SpawnNewInstallState targetState = new SpawnNewInstallState(this);
			addToStates(targetState);
			return targetState;
		}
		
		State postLoginState = transitionAcceptInvite(monitor);
		addToStates(postLoginState);
		
		return postLoginState;
	}
	
	/**
	 * Hands the invite to a separate launcher process. It writes the invite id, a shown-welcome
	 * flag and the wizard bounds to accept-invite.properties in the launcher directory, starts the
	 * explorer executable with the invite arguments, and waits up to ten seconds for that file to
	 * disappear. Without a launcher directory, the invite's accept URL opens in a browser. Returns
	 * null, ending this flow.
	 */
	public State transition(SpawnNewInstallTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		
		String inviteID = invite.getInviteID();
		
		if (PulseClientPaths.getInstance().getActualLauncherBaseDirectory().exists()) {
			
			Properties data = new SortedProperties();	
			data.setProperty("invite.id", inviteID);
			data.setProperty("has.shown.welcome", Boolean.toString(true));
			data.setProperty("wizard.x", Integer.toString(transition.getWizardX()));
			data.setProperty("wizard.y", Integer.toString(transition.getWizardY()));
			data.setProperty("wizard.width", Integer.toString(transition.getWizardWidth()));
			data.setProperty("wizard.height", Integer.toString(transition.getWizardHeight()));
			
			String launcherDirectory = PulseClientPaths.getInstance().getActualLauncherBaseDirectory().getAbsolutePath() + File.separator;
			String inviteDataPath = launcherDirectory + "accept-invite.properties";
			
			OutputStream inviteFileOutput = null;
			
			try {
				inviteFileOutput = new FileOutputStream(inviteDataPath);
				data.store(inviteFileOutput, null);
			} catch(Exception e) {
				IStatus status = new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Could not write out data file for install process", e);
				throw new TransitionFailedException(status);
			} finally {
				if (null != inviteFileOutput)
					try {
						inviteFileOutput.close();
					} catch(IOException e) {
						IStatus status = new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Error closing invite data file output stream", e);
						throw new TransitionFailedException(status);
					}
			}
			
			String osgiOS = System.getProperty("osgi.os");
			List<String> execParams = new ArrayList<String>();
			
			// The base name gains ".exe" on Windows, and on macOS the path to the binary inside
			// the app bundle.
			String launchExecutable = launcherDirectory + "pulse-explorer";
			
			if (osgiOS.indexOf("win") > -1)
				launchExecutable += ".exe";
			
			if (osgiOS.indexOf("mac") > -1)
				launchExecutable += ".app/Contents/MacOS/pulse-explorer";
			
			execParams.add(launchExecutable);
			execParams.add("-nl");
			execParams.add(System.getProperty("osgi.nl"));
			
			execParams.add("-inviteID");
			execParams.add(inviteID);
			execParams.add("-inviteFile");
			execParams.add(inviteDataPath);
			
			if (osgiOS.indexOf("mac") > -1) {
				execParams.add("-vmargs");
				execParams.add("-Dorg.eclipse.swt.internal.carbon.smallFonts");
			}
			
			try {
				ProcessBuilder exec = new ProcessBuilder(execParams);
				exec.directory(PulseClientPaths.getInstance().getActualLauncherBaseDirectory());
				
				// Removes leading Path entries one at a time while the Path starts with java.home.
				// Example: java.home C:\jre and Path "C:\jre\bin;C:\Windows" leave "C:\Windows".
				if (osgiOS.indexOf("win") > -1) {
					// strip leading Path entries that point into the current Java home
					String rootJavaPath = System.getProperty("java.home").replace('\\', '/');
					String windowsPathVariable = exec.environment().get("Path");
					while (windowsPathVariable.replace('\\', '/').startsWith(rootJavaPath)) {
						windowsPathVariable = windowsPathVariable.substring(windowsPathVariable.indexOf(File.pathSeparator) +1);
					}
					
					exec.environment().put("Path", windowsPathVariable);
				}
				
				exec.start();
			} catch(IOException e) {
				IStatus status = new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Could not start the install process", e);
				throw new TransitionFailedException(status);
			}
			
			// wait up to ten seconds for the invite data file to disappear
			long timeWaiting = System.currentTimeMillis() + 10000;
			File file = new File(inviteDataPath);
			// A file still present after the deadline is not treated as an error.
			while(file.exists() && System.currentTimeMillis() <= timeWaiting) {}
			
		} else {
			try {
				// A malformed URL is only printed; any other I/O failure aborts the transition.
				BrowserServices.openURL(invite.getAcceptURL());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				IStatus status = new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Could not start the accept invite browser", e);
				throw new TransitionFailedException(status);
			}
		}
		
		return null;
	}
	
	public State transition(ReplaceBlueprintTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		
		// Resolves the invite's blueprint; the resolving state is not pushed.
		return new BlueprintResolvingState(this, invite.getBlueprintToInstall(), FreelanceRequiredReason.LAUNCH_SHARED_PROFILE);
	}
	
	public void setPropertyScope(PropertyScope scope) {
		this.scope = scope;
	}
	
	/**
	 * Records the external application, so the post-login step hands over to it. It pushes a
	 * STANDARD credentials state for LOGIN_ONLY mapped through getActualLastLoginApproach. Saved
	 * credentials or a session trigger the implicit login, without any origin check.
	 */
	public State transition(StartDelegatedApplicationTransition transition, IProgressMonitor monitor) {
		this.delegatedApplication = transition.getApplicationDelegate();
		
		CredentialsEntryState firstState = new CredentialsEntryState(this, this.getActualLastLoginApproach(LastLoginApproach.LOGIN_ONLY), CredentialsEntryState.CredentialsEntryMode.STANDARD);
		addToStates(firstState);
		
		if (localEnvironment.hasSavedCredentials() || this.hasSession()) {
			return implicitTransition(firstState, monitor);
		}
		
		return firstState;
	}
	
	/**
	 * Sets the chosen environment on the blueprint and returns the deferred state without pushing
	 * it.
	 */
	public State transition(ChosenTargetEnvironmentTransition transition, IProgressMonitor monitor) {
		transition.getBlueprint().setTargetEnvironment(transition.getTargetEnvironment());
		return transition.getFinalState();
	}
	
	/**
	 * Goes on with the same plan into the license check and the launch state once the loss of
	 * units that are not retained is confirmed.
	 */
	public State transition(AcceptDeclinedUpgradesTransition transition, IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException {
		checkTransitionConditions(transition);

		LauncherProvisioningPlan plan = transition.getPlan();
		BlueprintLaunchState launchState = new BlueprintLaunchState(this, getUser(plan.getBlueprint()), plan);
		
		State proceedState = checkForUnacceptedLicenses(plan, launchState, monitor);
		
		if (proceedState != null)
			return proceedState;
		
		addToStates(launchState);
		return launchState;
	}
	
	/**
	 * The operation receives the new state through initRestoreState before that state is pushed.
	 * No origin check is made.
	 */
	public State transition(BackgroundableOperationTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		PerformBackgroundableOperationState backgroundState = new PerformBackgroundableOperationState(this, transition.getOperation(), transition.getOrigin());
		backgroundState.getOperation().initRestoreState(backgroundState);
		addToStates(backgroundState);
		
		return backgroundState;
	}
	
	public IBackgroundableOperationAware getBackgroundableAware() {
		return backgroundableAware;
	}
	
	public void setBackgroundableAware(IBackgroundableOperationAware backgroundableAware) {
		this.backgroundableAware = backgroundableAware;
	}
	
	/**
	 * There are three cases. With no back state, the error state offers no way back. With a back
	 * state no longer in the history, the history is cleared and a GoToState transition re-creates
	 * that state alone. With a back state present, the states above it are trimmed and a GoBack
	 * transition pops the error state to land on it. In the last two cases the error state is set
	 * as the transition's origin, so the origin check passes.
	 */
	public State transition(FatalErrorTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		FatalErrorState errorState;
		
		if (transition.getBackState() == null) {
			errorState = new FatalErrorState(this, transition.getBlueprint(), transition.getDetails(), null);
		} else if (!removeAllStateAfter(transition.getBackState())) {
			states.clear();
			
			GoToStateTransition goToState = new GoToStateTransition(this, transition.getOrigin(), transition.getBackState(), transition.getBlueprint());
			errorState = new FatalErrorState(this, transition.getBlueprint(), transition.getDetails(), goToState);
			goToState.initOrigin(errorState);
		} else {
			GoBackTransition backTransition = new GoBackTransition(this, transition.getOrigin());
			errorState = new FatalErrorState(this, transition.getBlueprint(), transition.getDetails(), backTransition);
			backTransition.initOrigin(errorState);
		}

		addToStates(errorState);
		return errorState;
	}
	
	/**
	 * Clears the whole history, leaving the target as the only state. No origin check is made, and
	 * unlike GoBack a pre-login target does not clear the login response.
	 */
	public State transition(GoToStateTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		states.clear();
		addToStates(transition.getToState());
		
		return transition.getToState();
	}
	
	/**
	 * Records INVITE_OTHERS, the operation and the user. An anonymous user first logs in through
	 * an INVITE_OTHERS credentials state that carries the blueprint, and the post-login step reads
	 * it from there. A user neither ACTIVE nor PRIVATELABEL goes through checkFreelance. Otherwise
	 * the operation runs at once.
	 */
	public State transition(StartInviteOthersTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);

		setLaunchStyle(LauncherStyle.INVITE_OTHERS);
		contributedPostValidationOperation = transition.getPostValidationOperation();
		clientUser = transition.getUser();
		
		if (transition.getUser().isAnonymous()) {
			// user not really logged in yet, proceed to login
			CredentialsEntryState loginState = new CredentialsEntryState(this, getLastLoginApproach(), CredentialsEntryState.CredentialsEntryMode.INVITE_OTHERS);
			loginState.setBlueprint(transition.getBlueprint());
			states.push(loginState);
			
			return loginState;
		} else if (transition.getUser().isFreelance() != FreelanceState.ACTIVE && transition.getUser().isFreelance() != FreelanceState.PRIVATELABEL) {
			State enablementFreelanceState = checkFreelance(transition.getBlueprint(), FreelanceRequiredReason.INVITE_OTHERS, true, null);
			
			if (enablementFreelanceState != null)
				return enablementFreelanceState;
		}
		
		PerformBackgroundableOperationState nextState = new PerformBackgroundableOperationState(this, contributedPostValidationOperation, null);
		addToStates(nextState);
		return nextState;
	}
	
	/**
	 * Unlike checkForRequiredEnablements, this ignores the blueprint's required enablements.
	 * Private label, for the user or the mode, returns null, as does the blueprint bypass
	 * property. A missing enablement gives the required screen, an expired one the expired screen,
	 * and one past its warn date the warning screen, all judged against server time.
	 */
	private State checkFreelance(ClientBlueprint blueprint, FreelanceRequiredReason reason, boolean provisioningRequired, IAcceptedProfileChanges changes) {
		// private label users and private label mode skip the freelance check
		if (FreelanceState.PRIVATELABEL == this.clientUser.isFreelance() || DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.common.running.privatelabel", new SystemOverrideScope(), false))
			return null;
		
		ClientBlueprintProperties props = blueprint.getMergedRequirement(ClientBlueprintProperties.class);
		if (null != props) {
			if ("true".equals(props.getProperty("com.privavik.pulse.common.bypass.freelance.enforcement")))
				return null;
		}
		
		// check to see if user has freelance at all, otherwise 
		// we need to prompt that it is required
		LauncherUser launcherUser = getUser(blueprint);
		LauncherUserEnablement freelance = launcherUser.getEnablement(UserEnablementType.FREELANCE);
		
		if (freelance == null) {
			FreelanceEnablementRequiredState freelanceRequiredState = new FreelanceEnablementRequiredState(this, blueprint, provisioningRequired, changes, reason);
			addToStates(freelanceRequiredState);
			return freelanceRequiredState;
		} else {
			// freelance has expired
			if (freelance.getExpiresOn().before(TimeServices.getServerTime())) {
				FreelanceEnablementExpiredState freelanceExpired = new FreelanceEnablementExpiredState(this, blueprint, freelance);
				addToStates(freelanceExpired);
				return freelanceExpired;
			}
			
			// freelance is near expiry
			if (freelance.getWarnOn().before(TimeServices.getServerTime())) {
				FreelanceEnablementExpirationWarningState freelanceWarningState = new FreelanceEnablementExpirationWarningState(this, blueprint, freelance, provisioningRequired, changes, reason);
				addToStates(freelanceWarningState);
				return freelanceWarningState;
			}
			
			// fully enabled user
			return null;
		}
	}
	
	/**
	 * Records TEAM_OF_ONE and the operation, then pushes the acceptance screen. The operation runs
	 * after AcceptTeamOfOneTransition, following a login if the user is anonymous.
	 */
	public State transition(StartTeamOfOneTransition transition, IProgressMonitor monitor) throws TransitionFailedException {
		checkTransitionConditions(transition);
		
		setLaunchStyle(LauncherStyle.TEAM_OF_ONE);
		contributedPostValidationOperation = transition.getPostValidationOperation();
		
		AcceptTeamOfOneState acceptedTeamOfOne = new AcceptTeamOfOneState(this, transition.getBlueprint(), transition.getUser());
		addToStates(acceptedTeamOfOne);
		return acceptedTeamOfOne;
	};
	
	/**
	 * One or more existing or new invitees first bring up the group offer screen. With none, the
	 * flow goes straight to email verification or sending.
	 */
	public State transition( SelectedCollaboratorsTransition transition, IProgressMonitor monitor ) throws TransitionFailedException
  	{
		PendingInvites pendingInvites = transition.getPendingInvites();
		if( pendingInvites.getExistingUsersToInvite().size() + pendingInvites.getNewUsersToInvite().size() > 0 )
		{
			State state = new OfferGroupForInviteesState( this, pendingInvites );
			addToStates(state);
			return state;
		}
		else
		{
			return transitionPostInvitedUsersSelected( pendingInvites );
		}
  	}

	/**
	 * An email verification origin is removed from the history first, so going back skips it.
	 */
	public State transition( ContinueInvitingUsersTransition transition, IProgressMonitor monitor  ) throws TransitionFailedException
	{
		State origin = transition.getOrigin();
		if( origin instanceof EmailVerificationState )
		{
			states.remove( origin );
		}		
		return transitionPostInvitedUsersSelected( transition.getPendingInvites() );
	}
  	
	/**
	 * An unverified email needs verification unless private-label mode is on. Either screen is
	 * pushed.
	 */
	private State transitionPostInvitedUsersSelected( PendingInvites pendingInvites )
	{
	    AbstractState nextState = null;
	    boolean verifiedEmail = pendingInvites.getUser().hasVerifiedEmail();
		if( !verifiedEmail && 
			!DelegatingPropertyService.getInstance().getBooleanProperty( "com.privavik.pulse.common.running.privatelabel",  
					new SystemOverrideScope(), Boolean.FALSE ) ) {
			nextState = new EmailVerificationState( this, pendingInvites );
			addToStates( nextState );
		} 
		else
		{
			nextState = new SendInvitationState( this, pendingInvites );
			addToStates(nextState);		
		}
		return nextState;
	}
	
	/**
	 * Sets INVITE_OTHERS and runs the contributed operation at once; unlike
	 * StartInviteOthersTransition there is no login or freelance check.
	 */
	public State transition( StartShareBlueprintWithGroupTransition transition, IProgressMonitor monitor ) throws TransitionFailedException
	{
		checkTransitionConditions( transition );
		setLaunchStyle( LauncherStyle.INVITE_OTHERS );
		this.contributedPostValidationOperation = transition.getPostValidationOperation();
		State nextState = new PerformBackgroundableOperationState( this, contributedPostValidationOperation, null );
		addToStates(nextState);
		return nextState;
	}
	
	public State transition( SelectedBlueprintToShareTransition transition, IProgressMonitor monitor )
	{
		return transitionPostInvitedUsersSelected( transition.getPendingInvites() );
	}
	
	/**
	 * An anonymous user is sent to a TEAM_OF_ONE login, where getAllowAnonymous forbids anonymous
	 * login, and the post-login step then runs the operation. A known user runs it at once.
	 */
	public State transition( AcceptTeamOfOneTransition transition, IProgressMonitor monitor ) throws TransitionFailedException
	{
		checkTransitionConditions( transition );
		if( transition.getUser().isAnonymous() )
		{
			State loginForTeamOfOne = 
				new CredentialsEntryState(this, getLastLoginApproach(),
						CredentialsEntryState.CredentialsEntryMode.TEAM_OF_ONE);
			states.push( loginForTeamOfOne );
			return loginForTeamOfOne;
		}
		else
		{
			State nextState = new PerformBackgroundableOperationState( this, contributedPostValidationOperation, null );
			addToStates(nextState);	
			return nextState; 
		}
	}
	
	/**
	 * Anonymous login is not allowed while accepting or sending invites or joining a team of one.
	 */
	public boolean getAllowAnonymous() 
	{
		// A null style, before any start transition, allows anonymous login.
		if( launcherStyle != null ) 
		{
			switch(launcherStyle )
			{
			case ACCEPT_INVITE:
			case INVITE_OTHERS:
			case TEAM_OF_ONE:
				return false;

			default:
				return true;
			}
		}
		else
		{
			return true;
		}
		
	}
	
	/**
	 * Without a chosen blueprint, the candidates that have newer units in the offline bundle are
	 * offered in an upgrade chooser. With one, the definition is read from the bundle and the user
	 * is established. The blueprint is then updated to that definition and an update resolving
	 * state is returned, not pushed. The user comes from an anonymous login when the install's
	 * config.ini holds no cached credentials, and otherwise from a response built locally from the
	 * snapshot.
	 */
	public State transition(OfflineBlueprintUpgradeTransition transition,
			IProgressMonitor monitor) throws TransitionFailedException {
		if( transition.getBlueprint() == null ) {
			Set<ClientBlueprint>blueprints = new HashSet <ClientBlueprint>();
			for( ClientBlueprint candidate : transition.getCandidates())
				if( offlineInstallerContainsUpdates( candidate ))
					blueprints.add( candidate );
			ChooseInstalledBlueprintState choose = 
				new ChooseInstalledBlueprintState( this, blueprints, ChooseInstalledBlueprintState.Mode.UPGRADE, transition); 
			addToStates( choose );
			return choose;
		} 
		else 
		{
			ClientBlueprint blueprint = transition.getBlueprint();
			ClientBlueprintSnapshot snapshot = null;
			Set<Integer> extraSoftwareIds = new HashSet <Integer>();
			snapshot = 
				loadBlueprintSnapshotFromOfflineBundle( snapshot, extraSoftwareIds );
			
			Properties properties = 
				getConfigPropertiesFromInstalledBlueprint( blueprint );
			String cachedCredentials = 
				properties.getProperty( "com.privavik.pulse.client.credentials" );

			String handshakeId = null;
			SubMonitor smon = SubMonitor.convert(monitor);
			try 
			{
				if( cachedCredentials == null )
				{
					smon.beginTask("Logging in anonymously...", 100);
					handshakeId = 
						loginAnonymous( monitor, smon, handshakeId, false );
					loginResponse.getUser();
				} else {
					LauncherUser launcherUser = 
						getUser( blueprint );
					// With cached credentials this path expects no earlier login; an existing
					// loginResponse or a missing user aborts.
					if( loginResponse != null || launcherUser == null ) {
						throw new TransitionFailedException( 
								new Status( Status.ERROR, 
										"com.privavik.pulse2.client.common.exec",
										"Unable to find user for installed software; unable to proceed" ));						
					}
					ClientBlueprint bpFromSnapshot = 
						new ClientBlueprint(snapshot);
					// The local response uses the snapshot's blueprint as the direct-launch
					// blueprint, with its extra software ids and a zero time offset. It is
					// assigned directly, so the session and time updates in setLoginResponse do
					// not run.
					loginResponse = 
						new LoginResponse( Status.OK_STATUS,
							launcherUser,
							bpFromSnapshot, null, 0L, 
							bpFromSnapshot.getRealmID(),
							extraSoftwareIds, null );
				}
			} 
			catch( DisconnectedException dex ) 
			{
				// attempt disconnected startup
				if(  localEnvironment.getLastLoginUserId() != null &&
						localEnvironment.matchesLastLoginDigest(new PulseInstallDefinition().setupUniqueHandshakeID(), "anonymous" )) 
				{
					// Offline, with a matching anonymous digest, the last user's installed
					// blueprints are offered. Otherwise execution continues to the update below.
					Set<ClientBlueprint> clientBlueprints = 
						ClientBlueprintServices.getClientBlueprints(
								localEnvironment.getLastLoginUserId(), monitor);
					this.filterInstalledBlueprints(clientBlueprints);
					State nextState = new DisconnectedBlueprintSelectionState( this, clientBlueprints );
					addToStates( nextState );
					return nextState;
				}
			}
			try 
			{
				// An UnmodifiableScopeException from applying the snapshot aborts the transition.
				blueprint.updateToNewerDefinition( snapshot );
				return new BlueprintResolvingUpdateState( this, blueprint );
			} 
			catch (UnmodifiableScopeException e) 
			{
				throw new TransitionFailedException( 
					new Status( Status.ERROR, 
							"com.privavik.pulse2.client.common.exec",
							"Unable to update the installed blueprint's base metadata; unable to proceed." ));
			}
		}
	}
	
	/**
	 * Uses the first bundle entry whose action is retrieveBlueprintDefinition. With no such entry,
	 * the snapshot passed in, null from the caller, is returned. Any error, including an XML parse
	 * error, becomes a TransitionFailedException.
	 */
	private ClientBlueprintSnapshot loadBlueprintSnapshotFromOfflineBundle(ClientBlueprintSnapshot snapshot, Set<Integer> extraSoftwareIds) throws TransitionFailedException {
		try 
		{
			for( OfflineMaynstallEntry entry : 
				OfflineInstallerBundleService.getInstance().getMaynstallContentToInject() ) 
			{
				if( entry.getAction().equals("retrieveBlueprintDefinition")) 
				{
					String entryName = entry.getLocation();
					try (InputStream contents = 
						OfflineInstallerBundleService.getInstance().openEntry(entryName)) {
						snapshot =
							loadBlueprint( contents, extraSoftwareIds);
					}
					break;
				}
			}
		} catch (Exception e) 
		{
			throw new TransitionFailedException(
					CommonExecActivator.createErrorStatus(e));
		} 
		return snapshot;
	}
	
	/**
	 * Parses a stored server response. The first "response" child of the root becomes the snapshot
	 * and its "initial_extra_software" ids are collected. Top-level "software" elements are
	 * indexed by id so that each required or related software requirement in every scope can be
	 * linked to its catalog entry.
	 */
	private ClientBlueprintSnapshot loadBlueprint( InputStream is, Set<Integer> extraSoftwareIds ) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// keep external entities and DTDs from being resolved
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		documentBuilderFactory.setXIncludeAware(false);
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = 
			documentBuilderFactory.newDocumentBuilder();
		Document document = documentBuilder.parse(is);
		Element blueprintElement =
				MaynstallElements.findFirstChild(document.getDocumentElement(),
						"response");
		ClientBlueprintSnapshot bpSnapshot = 
			new ClientBlueprintSnapshot(blueprintElement, System.currentTimeMillis());
		
		// load extra software ids
		MaynstallElements initialExtraSoftwareElements = MaynstallElements
				.findChildren(blueprintElement, "initial_extra_software");
		if (initialExtraSoftwareElements.getLength() > 0) {
			for (Iterator<?> it = initialExtraSoftwareElements.iterator(); it
					.hasNext();) {
				Element el = (Element) it.next();
				String idValue = el.getAttribute("id");
				int id = -1;
				try {
					// An id that fails to parse is logged and, like zero or negative ids, skipped.
					// Example: ids "12", "x" and "0" add only 12.
					id = Integer.parseInt(idValue);
				} catch (NumberFormatException ex) {
					Logger.getLogger(LoginResponse.class.getName()).log(
							Level.SEVERE, "Illegal extra software id {0}", //$NON-NLS-1$
							idValue);
				}
				if (id > 0)
					extraSoftwareIds.add(id);
			}
		}
		
		Map<Integer, ClientCatalogSoftware> softwareById = new HashMap<Integer, ClientCatalogSoftware>();
		for (Iterator<?> i = MaynstallElements.findChildren(
				document.getDocumentElement(), "software").iterator(); i.hasNext();) //$NON-NLS-1$
		{
			Element softwareElement = (Element) i.next();
			ClientCatalogSoftware software = new ClientCatalogSoftware(
					softwareElement, null);
			softwareById.put(software.getID(), software);
		}
		// A requirement whose id has no software element gets null from the map.
		if( !softwareById.isEmpty())
		{
			for( ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) 
			{
				for( Iterator<?> i = bpSnapshot.getRequirementsByScope(scope).iterator(); i.hasNext();) 
				{
					ClientBlueprintRequirement requirement = 
						(ClientBlueprintRequirement)i.next();
					if( requirement instanceof ClientBlueprintRequiredSoftware )
					{
						ClientBlueprintRequiredSoftware requiredSoftware = 
							(ClientBlueprintRequiredSoftware)requirement;
						ClientCatalogSoftware catalogSoftware =
							softwareById.get(
								requiredSoftware.getCatalogSoftwareID());
						requiredSoftware.markSoftwareInResolve(catalogSoftware);
					} 
					else if( requirement instanceof ClientBlueprintRelatedSoftware )
					{
						ClientBlueprintRelatedSoftware soft = 
							(ClientBlueprintRelatedSoftware)requirement;
						ClientCatalogSoftware catalogSoft = 
							softwareById.get( soft.getCatalogSoftwareID());
						soft.markSoftwareInResolve(catalogSoft);
					}
				}
			}
		}
		return bpSnapshot;
	}

	/**
	 * Pushes the installed-blueprint chooser in LAUNCH_AS_IS mode.
	 */
	public State transition(LaunchAsIsTransition transition,
			IProgressMonitor monitor) throws TransitionFailedException {
		State chooseInstallState = 
			new ChooseInstalledBlueprintState( this, transition.getCandidates(), ChooseInstalledBlueprintState.Mode.LAUNCH_AS_IS, transition);
		addToStates( chooseInstallState );
		return chooseInstallState;	
	}

	/**
	 * Loads configuration/config.ini under the profile's p2 install folder into sorted properties.
	 * A missing folder property or file gives empty properties; a read error aborts.
	 */
	private Properties getConfigPropertiesFromInstalledBlueprint( ClientBlueprint blueprint ) throws TransitionFailedException
	{
		Map<String, String> profileProperties = blueprint.getProfile().getProperties();
		Properties properties = new SortedProperties();
		String installDir = profileProperties.get( "org.eclipse.equinox.p2.installFolder" ); //$NON-NLS-1$
		if( installDir != null ) {
			File configIni = new File( installDir, "configuration/config.ini" ); //$NON-NLS-1$
					if( configIni.exists() )
					{
						try (FileInputStream in = new FileInputStream( configIni )) {
							properties.load( in );
						} catch (IOException e) {
							throw new TransitionFailedException( 
									CommonExecActivator.createErrorStatus(e));
						}
					}
		}
		return properties;
	}
	
	/**
	 * Logs in anonymously, then requires a direct-launch blueprint that is not yet installed. Its
	 * initial extra software ids are added to the PERSONAL scope, with failures logged, and the
	 * blueprint is persisted before resolution starts unpushed. Offline, with a matching anonymous
	 * digest, installed blueprints are offered instead.
	 */
	public State transition(NewInstallTransition transition,
			IProgressMonitor monitor) throws TransitionFailedException {
		SubMonitor smon = SubMonitor.convert(monitor);
		smon.beginTask("Logging in anonymously...", 100);		
		String handshakeId = null;
		try 
		{
			// uses direct functionality to obtain launch configuration
			handshakeId = loginAnonymous( monitor, smon, handshakeId, true );
		} catch( DisconnectedException dex ) {
			// attempt disconnected startup with an installed blueprint
			if(  localEnvironment.getLastLoginUserId() != null &&
					localEnvironment.matchesLastLoginDigest(new PulseInstallDefinition().setupUniqueHandshakeID(), "anonymous" )) 
			{
				Set<ClientBlueprint> clientBlueprints = 
					ClientBlueprintServices.getClientBlueprints(
							localEnvironment.getLastLoginUserId(), monitor);
				this.filterInstalledBlueprints(clientBlueprints);
				State nextState = new DisconnectedBlueprintSelectionState( this, clientBlueprints );
				addToStates( nextState );
				return nextState;
			}
		}				
			
		if( loginResponse.getDirectLaunchBlueprint() == null || loginResponse.getDirectLaunchBlueprint().isInstalled() )
		{
			throw new TransitionFailedException( 
					new Status( Status.ERROR, 
							"com.privavik.pulse2.client.common.exec",
							"Could not retrieve blueprint for new installation; unable to proceed" ));
		} else {
			Set<Integer> directIds = loginResponse.getDirectInitialSoftwareIds();
			if( directIds != null )
			{
				for (int directId : directIds) {
					ClientBlueprintRequiredSoftware software = new ClientBlueprintRequiredSoftware();
					software.setCatalogSoftwareID(directId);
					try 
					{
						loginResponse.getDirectLaunchBlueprint().addRequirement(
								ClientBlueprintRequirementScope.PERSONAL, software);
					} catch( Exception e ) 
					{
						Logger.getLogger( getClass().getName() ).warning(
								"Software " + software.getCatalogSoftwareID() + " already exists as initial extra software");
					}
				}
				loginResponse.getDirectLaunchBlueprint().persist(
						new NullProgressMonitor());
			}
			return new BlueprintResolvingState( this, loginResponse.getDirectLaunchBlueprint(), FreelanceRequiredReason.LAUNCH_SHARED_PROFILE );
		}
	}

	/**
	 * Removes uninstalled blueprints in place, so callers must pass a set that can be modified.
	 */
	private void filterInstalledBlueprints(Set<ClientBlueprint> blueprints) 
	{
		for( Iterator<ClientBlueprint> i = blueprints.iterator(); i.hasNext(); ) 
		{
			ClientBlueprint blueprint = i.next();
			if( !blueprint.isInstalled() )
				i.remove();
		}
	}

	/**
	 * Creates this installation's handshake id and logs in anonymously with the branding ids,
	 * using 80 units of smon. It stores the user id and response, marks the environment anonymous,
	 * clears the anonymous profiles property and records ANONYMOUS, mapped. It also stores the
	 * digest of the handshake id with "anonymous", which the offline branches compare against.
	 * DisconnectedException passes through, other failures are wrapped, and the new handshake id
	 * is returned.
	 */
	private String loginAnonymous(IProgressMonitor monitor, SubMonitor smon,
			String handshakeId, boolean debugParseFault) 
		throws TransitionFailedException, DisconnectedException {
		try 
		{
			final String blueprintId = BrandingServices.getBlueprintId();
			final String productId = BrandingServices.getProductId();

			PulseInstallDefinition installDefinition = new PulseInstallDefinition();
			handshakeId = installDefinition.setupUniqueHandshakeID();

			LoginResponse response = launcherServices.loginAnonymously(
					handshakeId, blueprintId, productId, debugParseFault, smon
							.newChild(80));
			if (!response.getStatus().isOK())
				throw new TransitionFailedException(response.getStatus());

			localEnvironment.setLastLoginUserId(response.getUser().getId());
			setLoginResponse(response, handshakeId);
		} catch (DisconnectedException dex) 
		{
			throw dex;
		} catch( Throwable t )
		{
			t.printStackTrace();
			throw new TransitionFailedException(
					CommonExecActivator.createErrorStatus(t));
		} 
		localEnvironment.setAnonymous(true);
		ControlPropertiesService.setProperty("anonymous.myprofiles", null);
		setLastLoginApproach(LastLoginApproach.ANONYMOUS);
		localEnvironment.setLastLoginDigest(handshakeId, "anonymous");
		return handshakeId;
	}

    /**
     * Builds the upgrade plan for a blueprint updated from an offline bundle. After the platform
     * check it loads every included offline metadata repository and takes the installed meta,
     * wrapped as latest meta, or else the blueprint itself. The bridge then returns the update
     * plan. Any failure becomes a pushed FatalErrorState with no way back; success goes to
     * createLaunchState with the response's user.
     */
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

        ClientBlueprint blueprint = ((BlueprintResolvingUpdateState) transition
                .getOrigin()).getBlueprint();;
                
                if ( !blueprint.isApplicable() ) {
                    String name = blueprint.getBranding().getTitle();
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
                // Each repository load takes one progress unit. A load exception is caught by the
                // outer handler, so one bad repository fails the whole step.
                IMetadataRepository mdRepo = fact.load(includedUpdateSitesURI, 0, subMonitor.newChild(1));
                if ( mdRepo != null ) {
                    offlineMetadataRepositories.add(mdRepo);
                }
            }
            
            IClientBlueprintMeta currentInstalledMeta = null;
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

        return createLaunchState(LauncherFlow.this, loginResponse.getUser(), plan, subMonitor);
    }
    
    public void setInstallCompleteListener(IInstallCompleteListener listener) {
        this.installCompleteListener = listener;
    }
    
    public IInstallCompleteListener getInstallCompleteListener() {
        return installCompleteListener;
    }
    
    /**
     * Rejects a title equal to another installed blueprint's effective shortcut name, compared
     * exactly and case-sensitively. The blueprint's personal title is set only when no
     * backgroundable-operation tracker is registered; the meta being applied always gets it. The
     * next state is then pushed.
     */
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
        
        if ( backgroundableAware == null ) {
            transition.getBlueprint().setPersonalTitle(newTitle);
        }
        transition.getBlueprintMetaBeingApplied().setPersonalTitle(newTitle);
        
        addToStates(transition.getNextState());
        return transition.getNextState();
    }
    
    
    public void setDisableOldSchoolUpdate(boolean disableOldSchoolUpdate) {
        this.disableOldSchoolUpdate = disableOldSchoolUpdate;
    }
    
    /**
     * A shortcut name recorded by ShortcutServices for the blueprint id wins; otherwise the
     * branding shortcut name is used.
     */
    public String getShortcutName(IClientBlueprintMeta meta) {
        String name = ShortcutServices.getDefault().getShortcutName(meta.getPrimaryID());
        if ( name == null ) {
            name = meta.getBranding().getShortcutName();
        }
        return name;
    }
    
    /**
     * Opens the explorer for the blueprint's user and the given realm after an EOL warning; the
     * state is not pushed.
     */
    public State transition(LoadCatalogEOLWarningTransition transition, IProgressMonitor monitor) {
        return new LoadingExplorerState(this, new ExplorerLoadDelegate(this.getUser(transition.getBlueprint()), transition.getInitialRealm(), transition.getBlueprint()));
    }
}
