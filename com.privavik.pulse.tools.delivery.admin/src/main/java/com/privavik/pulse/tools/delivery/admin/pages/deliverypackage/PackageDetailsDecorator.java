/*
 * Keeps display values for one DeliveryPackage in sync with the model and turns them into text and
 * images for the admin dashboard. After initialize binds the decorator to its package,
 * refreshValues recomputes the base label, image checksum, title, lifecycle state, deleted flag,
 * principal id and delegation flag, and tells the static IPackageChangedListener list when any of
 * them changed. The first decorator also registers one shared PackageChangesListener with the data
 * service, the console root and the build monitor. That listener finds the affected package's
 * decorator on builds, promotions and outgoing-change events and calls refreshValues on it. The
 * notification state is computed lazily with server calls and cached until the next refresh.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.IPackageBuildListener;
import com.privavik.pulse.client.metavc.PackageBuildMonitorService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot.VersionedModelObjectFilter;
import com.privavik.pulse.client.metavc.model.IOutgoingChangesListener;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IImmutableModelObjectListener;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IModelDecorator;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.SizedImage;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotification;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.DeliveryPackageBuildingModelDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.dashboard.DashboardKeys;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Version;

/**
 * One instance is attached to each package and receives that package's versioned-model events,
 * while build, promotion and outgoing-list events reach it through the shared static listener.
 */
public class PackageDetailsDecorator
    implements IModelDecorator, IVersionedModelObjectListener<VersionedModelObject> {

  /**
   * calculateState picks the base from the latest commit version: LIVE when it ends in ".0",
   * PROMOTABLE otherwise. Local changes, installer builds and the outcome of the last promotion
   * then refine that base into the other values.
   */
  public enum PackageState {
    NEW, PROMOTABLE, PROMOTABLE_LOCAL_CHANGES, PROMOTABLE_OLD_INSTALLERS, PROMOTABLE_BUILDING, LIVE, LIVE_LOCAL_CHANGES, LIVE_OLD_INSTALLERS, LIVE_BUILDING, PROMOTING, NEW_BUILDING, NEW_FAILURE, LIVE_FAILURE;
  }
  
  /**
   * Comes from calculateNotificationsState, which compares the notifications of the last promoted
   * copy, the committed live copy and the local copy of the package.
   */
  public enum NotificationsState {
    PACKAGE_PROMOTED, LOCAL_NOTIFICATION_CHANGES, NOTIFICATIONS_COMMITED, NOTIFICATIONS_PROMOTED, PACKAGE_NEVER_PROMOTED;
  }

  /**
   * Set in initialize; every calculation reads it, so no refresh or getter may run before
   * initialize.
   */
  protected DeliveryPackage deliveryPackage;
  /**
   * Cached results of the last refresh, compared with fresh values to decide whether listeners
   * must be told.
   */
  private String basedOn, name, imgChecksum;
  private PackageState state;
  /**
   * Read once outside and once inside a lock on the class, so that only one PackageChangesListener
   * is registered no matter how many decorators are initialized.
   */
  private static boolean sharedListenersInitialized = false;
  private boolean deleted;
  /**
   * Null means "not computed since the last refresh"; refreshValues clears it and
   * getNotificationsState fills it, both while holding this instance's lock.
   */
  private NotificationsState notificationsState;

  /**
   * Only updated while the package is secondary; it keeps its last value otherwise.
   */
  private String principalId;
  /**
   * True when the package is either a secondary package or a principal package according to the
   * console root.
   */
  private boolean delegation = false;

  /**
   * Static and shared by all decorators, so each registered listener hears about changes to every
   * package.
   */
  private static List<IPackageChangedListener> listeners = new ArrayList<IPackageChangedListener>();

  /**
   * The package must be stored before refreshValues runs, because every calculation reads it. The
   * refresh passes false so that the initial fill of the caches does not notify listeners.
   */
  public void initialize(ModelObject modelObject, Object avoidRecursionModelObject) {
    this.deliveryPackage = (DeliveryPackage) modelObject;
    deliveryPackage.addVersionedModelObjectListener(this);
    refreshValues(false);

    // Only the first decorator to get here registers the shared listener; later callers see the
    // flag set and skip the lock.
    if (!sharedListenersInitialized){
      synchronized (PackageDetailsDecorator.class) {
        if (!sharedListenersInitialized){
          PackageChangesListener listener = new PackageChangesListener();
          DeliveryDataService.getInstance().addInboundModelObjectsListener(listener);
          AdminConsoleRoot.getRoot().addImmutableModelObjectListener(listener);
          PackageBuildMonitorService.getInstance().addListener(listener);
          AdminConsoleRoot.getRoot().addOutgoingChangesListener(listener);
          sharedListenersInitialized = true;
        }
      }
    }
    
  }
  
  /**
   * Used by every event path, so model and build events always notify listeners when a value
   * changes.
   */
  public void refreshValues() { refreshValues (true) ; }

  /**
   * Recomputes each cached value in turn and sets changed when any differs from its cached copy.
   * Listeners are called only when notify is true, which lets initialize fill the caches quietly.
   */
  public void refreshValues(boolean notify) {
    boolean changed = false;

    String tmp = calculateBasedOn();
    if (!tmp.equals(basedOn)) {
      changed = true;
      basedOn = tmp;
    }

    tmp = calculateImageChecksum();
    // The checksum is also reassigned when basedOn already changed. Either way, changed is true
    // afterwards.
    if (!tmp.equals(imgChecksum) || changed) {
      changed = true;
      imgChecksum = tmp;
    }

    // A null title is stored as an empty string, so later equals checks and getName never see
    // null.
    tmp = deliveryPackage.getBranding().getTitle();
    if (tmp == null) {
      tmp = "";
    }
    if (!tmp.equals(name)) {
      changed = true;
      name = tmp;
    }

    PackageState newState = calculateState();
    if (!newState.equals(state)) {
      changed = true;
      state = newState;
    }
    
    if (deliveryPackage.isDeleted() != deleted){
      changed = true;
      deleted = deliveryPackage.isDeleted();
    }
    
    // Objects.equals handles the first refresh, when principalId is still null.
    if (deliveryPackage.isSecondaryPackage() &&
    	!Objects.equals(deliveryPackage.getPrincipalPackageId().getId(), principalId)){
    	changed = true;
    	principalId = deliveryPackage.getPrincipalPackageId().getId();
    }
    
    boolean delegationCalc = deliveryPackage.isSecondaryPackage() 
    		|| AdminConsoleRoot.getRoot().isPrincipalPackage(deliveryPackage.getId());
    if (delegationCalc != delegation){
    	delegation = delegationCalc;
    	changed = true;
    }

    // The cached notification state is dropped on every refresh, changed or not, so the next
    // getNotificationsState call recomputes it, server calls included.
    synchronized (this) {
      notificationsState = null;
    }
    
    // Listeners run synchronously on the calling thread, in the order they were added.
    if (changed && notify) {
      for (IPackageChangedListener l : listeners) {
        l.packageChanged(this);
      }
    }

  }
  
  /**
   * Finds the last promotion from the major.minor of the promoted package version; for example,
   * version 3.2.0 looks up promotion "3.2". It then compares notification sets of the server
   * copies against the local package. If a server copy cannot be fetched, it logs a warning and
   * reports PACKAGE_PROMOTED.
   */
  private NotificationsState calculateNotificationsState() {
    IVersionedContentProvider contentProvider = 
        (IVersionedContentProvider) deliveryPackage.getContentProvider();
    String liveVcVersion = contentProvider.getVCVersion();
    
    Version latestPromoted = AdminConsoleRoot.getRoot().getPackageVersion(deliveryPackage);
    PackagePromotion lastPromotion = AdminConsoleRoot.getRoot().getPromotionFor(
        deliveryPackage.getId(), latestPromoted.getMajor()+"."+latestPromoted.getMinor());
    
    if (lastPromotion == null){// never promoted
      return NotificationsState.PACKAGE_NEVER_PROMOTED;
    }
    
    // A promotion without a sync version falls back to the promotion's ".0" version; for example,
    // latest promoted 3.2 gives "3.0".
    String promotionVersion = lastPromotion.getNotificationsSyncVersion();
    if (promotionVersion == null){
      promotionVersion = latestPromoted.getMajor()+".0";
    }
    
    // check both versions that are important - current packages, plus the latest promoted
    
    DeliveryPackage latestPromotedPackage;
    // The thrown-exception path and the null-result path log the same warning and return the same
    // state.
    try{
      latestPromotedPackage = (DeliveryPackage) 
          DeliveryDataService.getInstance().getVersionedFromServer(deliveryPackage, promotionVersion);
      if (latestPromotedPackage == null){
        DeliveryLog.io().log(Level.WARNING, MessageFormat.format(
            "Unable to get package {0} version {1} from server", 
            deliveryPackage.getBranding().getTitle(), promotionVersion));
        return NotificationsState.PACKAGE_PROMOTED;  
      }
    }catch (Exception e){
      DeliveryLog.io().log(Level.WARNING, MessageFormat.format(
          "Unable to get package {0} version {1} from server", 
          deliveryPackage.getBranding().getTitle(), promotionVersion), e);
      return NotificationsState.PACKAGE_PROMOTED;
    }
    
    // When the synced version is the live one, only local edits can differ. A version ending in
    // ".0" came from a package promotion, and any other version from a notifications-only
    // promotion.
    if (promotionVersion.equals(liveVcVersion)){
      if (!nullSafeCompareNotifications(latestPromotedPackage.getNotifications(), deliveryPackage.getNotifications())){
        return NotificationsState.LOCAL_NOTIFICATION_CHANGES;
      }
      
      if (liveVcVersion.endsWith(".0")){
        return NotificationsState.PACKAGE_PROMOTED;
      }else{
        return NotificationsState.NOTIFICATIONS_PROMOTED;
      }
    }
    
    // The live version differs from the synced one, so the committed live copy is fetched to see
    // whether committed notifications differ from the promoted ones.
    DeliveryPackage liveversionedPackage;
    try{
      liveversionedPackage = (DeliveryPackage) 
          DeliveryDataService.getInstance().getVersionedFromServer(deliveryPackage, liveVcVersion);
      if (liveversionedPackage == null){
        DeliveryLog.io().log(Level.WARNING, MessageFormat.format(
            "Unable to get package {0} version {1} from server", 
            deliveryPackage.getBranding().getTitle(), liveVcVersion));
        return NotificationsState.PACKAGE_PROMOTED;
      }
    }catch (Exception e){
      DeliveryLog.io().log(Level.WARNING, MessageFormat.format(
          "Unable to get package {0} version {1} from server", 
          deliveryPackage.getBranding().getTitle(), liveVcVersion), e);
      return NotificationsState.PACKAGE_PROMOTED;
    }
    
    // Committed but not yet promoted notification changes take priority over local ones; this is
    // the only state in which isNotificationsPushEnabled returns true.
    if (!nullSafeCompareNotifications(latestPromotedPackage.getNotifications(), liveversionedPackage.getNotifications())) {
      return NotificationsState.NOTIFICATIONS_COMMITED;
    }
    
    if (!nullSafeCompareNotifications(latestPromotedPackage.getNotifications(), deliveryPackage.getNotifications())){
      return NotificationsState.LOCAL_NOTIFICATION_CHANGES;
    }
    
    return NotificationsState.PACKAGE_PROMOTED;
  }
  
  /**
   * Two null sets count as equal and one null set as unequal. Otherwise SortedSet.equals compares
   * the elements, not their order.
   */
  private boolean nullSafeCompareNotifications(
      SortedSet<DeliveryPackageNotification> not1, 
      SortedSet<DeliveryPackageNotification> not2){
    if (not1 == null){
      return not2 == null ? true : false;
    }
    
    if (not2 == null){
      return false;
    }
    
    return not1.equals(not2);
  }

  /**
   * Duplicates are ignored; the list is a plain ArrayList, and packageChanged calls go through it
   * in order of addition.
   */
  public static void addPackageChangedListener(IPackageChangedListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public static void removePackageChangedListener(IPackageChangedListener listener) {
    listeners.remove(listener);
  }

  /**
   * Uses the checksum of the first image in the sorted set; no images, or a null set, gives an
   * empty string, so refreshValues can compare it with equals.
   */
  private String calculateImageChecksum() {

    SortedSet<SizedImage> imgs = deliveryPackage.getBranding().getImages();
    if (imgs == null || imgs.isEmpty()) {
      return "";
    }
    return imgs.first().getChecksum();
  }

  /**
   * Builds a label for what the package is based on. A secondary package uses its active principal
   * package when one is found. A product mode of PRODUCT or LINEUP returns a fixed label; other
   * modes fall through. A first secondary pack wins and gives its required component's title.
   * Otherwise the primary pack's version title is used, trimmed and suffixed with version and
   * license.
   */
  private String calculateBasedOn() {
    DeliveryPackage dPackage = deliveryPackage;
    if (dPackage.isSecondaryPackage()){
      DeliveryPackage principalDPackage =
          AdminConsoleRoot.getRoot().getPackageByID(
              deliveryPackage.getPrincipalPackageId().getId(), 
              VersionedModelObjectFilter.ACTIVE);
      if (principalDPackage != null){
        dPackage = principalDPackage;
      }
    }
    
    // any standalone product?
    if (dPackage.isRCPProductEnabled()){
      // The switch has no default, so any other product mode goes on to the pack-based label
      // below.
      switch (dPackage.getRCPProduct().getProductMode()){
        case PRODUCT:
          return "Custom Eclipse Product";
        case LINEUP:
          return "Custom Eclipse Line-up";
      }
    }
    
    // we will start first with secondary packs, which if present, represent the base
    SortedSet<DeliveryPackageReferencedPack> sPacks = AdvancedTeamDelegationHelper.getSecondaryPacks(dPackage);
    if (sPacks != null && !sPacks.isEmpty()) {
      // Only the first secondary pack counts, and its last listed version id is matched against
      // the pack's versions by their string form.
      DeliveryPackageReferencedPack sVPack = sPacks.first();
      SoftwarePack spack = AdminConsoleRoot.getRoot().getPackByID(sVPack.getId());
      
      SoftwarePackVersion spackv = null;
      if (spack != null && sVPack.getVersions() != null && sVPack.getVersions().getVersions() != null
          && !sVPack.getVersions().getVersions().isEmpty()){
        String version = sVPack.getVersions().getVersions().last().getId();
        for (SoftwarePackVersion pkv : spack.getVersions()) {
          if (!version.equals(pkv.getVersion().toString())) {
            continue;
          }
          spackv = pkv;
          break;
        }
      }
      
      if (spackv == null){
        return "Unknown target version";
      }
      
      SoftwarePackVersionComponent component = null;
      // Any exception here, such as an empty component set, leaves component null and gives the
      // "Unknown target component" label.
      try{
        DeliveryPackagePackRequirements requirements = sVPack.getRequirements();
        if (requirements != null){
          component = spackv.getComponentByID(requirements.getComponents().first().getId());
        }
      }catch (Exception e){
        // we bail out
      }
      
      if (component == null){
        return "Unknown target component";
      }
      
      return component.getBranding().getTitle();
    }
    
    SoftwarePackVersion pVersion = null;
    DeliveryPackageReferencedPack pRef = AdvancedTeamDelegationHelper.getPrimaryPack(dPackage);
    SoftwarePack pack = AdminConsoleRoot.getRoot().getPackByID(pRef.getId());
    SortedSet<IDValue> versions = pRef.getVersions().getVersions();
    // With listed versions, the last one is matched exactly. Without any, the pack's last version
    // is used. A listed version not found in the pack gives "Unknown target version".
    if (pack != null && versions != null && !versions.isEmpty()) {
      String version = versions.last().getId();
      for (SoftwarePackVersion pkv : pack.getVersions()) {
        if (pkv.getVersion().toString().equals(version)) {
          pVersion = pkv;
          break;
        }
      }
    } else {
      if (pack != null && pack.getVersions() != null) {
        pVersion = pack.getVersions().last();
      }
    }
    
    if (pVersion == null){
      return "Unknown target version";
    }

    String title = pVersion.getBranding().getTitle();
    String sVersion = pVersion.getBranding().getVersion();
    String licType = null;
    if (dPackage.getLicense() != null){
      licType = dPackage.getLicense().getId();
      // Keeps only the text after the last space of the license id; for example, an id "team
      // commercial" gives "commercial", and an id without spaces is kept whole.
      licType = licType.substring(licType.lastIndexOf(" ") + 1);
    }

    // Drops the title's last word when the version starts with it, so the version is not repeated.
    // For example, title "Suite 4" with version "4.2" becomes "Suite 4.2", and with license
    // "commercial" the result is "Suite 4.2 (commercial)". The index > 0 test leaves one-word
    // titles alone.
    int index = title.lastIndexOf(' ');
    if (index > 0) {
      if (sVersion.startsWith(title.substring(index + 1))) {
        title = title.substring(0, index);
      }
    }

    title += " " + sVersion;
    if (licType != null && !licType.isEmpty()){
      title += " (" + licType + ")";
    }

    return title;
  }

  /**
   * No history, no latest commit, a null version or "0.0" all mean NEW. Otherwise "2.0" starts as
   * LIVE and "2.3" as PROMOTABLE. Outgoing local changes override build checks. Build checks apply
   * only when the primary pack allows builds and, for a principal package, its delegation policy
   * installs the primary package. The promotion check only runs while the state is still plain
   * LIVE.
   */
  private PackageState calculateState() {
    History history = DeliveryDataService.getInstance().getVersionHistoryFor(deliveryPackage);
    String version = "0.0";
    if (history != null && history.getLatestCommit() != null) {
      version = history.getLatestCommit().getVersion();
    }
    if (version == null || version.equals("0.0")) {
      return PackageState.NEW;
    }


    // calculating base state
    PackageState newState = null;
    if (version.endsWith(".0")) {
      newState = PackageState.LIVE;
    } else {
      newState = PackageState.PROMOTABLE;
    }

    // does it have local changes ?
    if (AdminConsoleRoot.getRoot().getOutgoingChanges().contains(deliveryPackage)) {
      // yes, local changes
      newState = newState == PackageState.LIVE ? PackageState.LIVE_LOCAL_CHANGES : PackageState.PROMOTABLE_LOCAL_CHANGES;
    }else{
      // does it have builds ?
      SoftwarePack spack = AdminConsoleRoot.getRoot().getPackByID(
          AdvancedTeamDelegationHelper.getPrimaryPack(deliveryPackage).getId());
      
      // Non-principal packages always count as supporting installers; only principal packages
      // consult their delegation policy.
      boolean supportsInstaller = true;
      if (AdminConsoleRoot.getRoot().isPrincipalPackage(deliveryPackage.getId())) {
    	  supportsInstaller = AdminConsoleRoot.getRoot().
    			  getDelegationPolicyForPackage(deliveryPackage).hasInstallPrimaryPackage();
      }
      
      // Builds are skipped only when the parameter is exactly "false"; a missing parameter allows
      // them.
      if (spack != null && !"false".equals(spack.getLatestVersion().getParameter("package.supports.build"))
    	  && supportsInstaller) {
        DeliveryPackageBuildingModelDecorator building = 
            deliveryPackage.getDecorator(DeliveryPackageBuildingModelDecorator.class, null);
        // An idle but buildable package has outdated installers. Building or queued counts as
        // building; idle and not buildable keeps the base state.
        if (!building.isBuilding() && !building.isInQueue()) {
          if (building.isBuildable()) {
            newState = newState == PackageState.LIVE ? PackageState.LIVE_OLD_INSTALLERS
                : PackageState.PROMOTABLE_OLD_INSTALLERS;
          }
        } else {
          newState = newState == PackageState.LIVE ? PackageState.LIVE_BUILDING
              : PackageState.PROMOTABLE_BUILDING;
          
          // A live version starting with "1.", for example "1.0", is the first promoted version,
          // so its build is reported as the first installers.
          if (newState == PackageState.LIVE_BUILDING && version.startsWith("1.")){
            newState = PackageState.NEW_BUILDING;
          }
          
        }
      }
    }

    // is it being promoted?
    if (newState == PackageState.LIVE) {
      SortedSet<PackagePromotion> promotions = AdminConsoleRoot.getRoot().getPackagePromotions(deliveryPackage);
      PackagePromotion lastVersionPromotion = null;
      boolean hasOlderPromotions = false;
      // lastVersionPromotion is the last promotion in set order whose VC version equals the commit
      // version. hasOlderPromotions is true when any promotion in the set has a non-error status.
      for (PackagePromotion promotion : promotions) {
        if (version.equals(promotion.getPackageVCVersion())) {
          lastVersionPromotion = promotion;
        }
        if (!promotion.getStatus().matches(IStatus.ERROR)) {
          hasOlderPromotions = true;
        }
      }

      // A live commit with no promotion record for it yet is taken to be still promoting.
      if (lastVersionPromotion == null) {
        return PackageState.PROMOTING;
      }

      // A failed promotion is LIVE_FAILURE when some other promotion succeeded, and NEW_FAILURE
      // when none did.
      if (lastVersionPromotion.getStatus().matches(IStatus.ERROR)) {
        return hasOlderPromotions ? PackageState.LIVE_FAILURE : PackageState.NEW_FAILURE;
      } else {
        return newState;
      }
    } else {
      return newState;
    }
  }

  public void modelReloaded() {
    refreshValues();
  }

  /**
   * Adding a model needs no refresh; every other callback refreshes and notifies.
   */
  public void modelAdded(VersionedModelObject target) {
  }

  public void modelUpdated(VersionedModelObject target, ModelObject... changedObjects) {
    refreshValues();
  }

  public void modelCommitted(VersionedModelObject target) {
    refreshValues();
  }

  public void modelPromoted(VersionedModelObject target) {
    refreshValues();
  }

  public void modelReceivedInboundChanges(VersionedModelObject target) {
    refreshValues();
  }

  /**
   * Limits the events this decorator receives to changes of a DeliveryPackage with the same id as
   * its own.
   */
  public boolean hasInterestingChanges(VersionedModelObject changed) {
    if (changed instanceof DeliveryPackage) {
      if (((DeliveryPackage) changed).getId().equals(deliveryPackage.getId())) {
        return true;
      }
    }
    return false;
  }

  public String getBasedOn() {
    return basedOn;
  }

  public DeliveryPackage getDeliveryPackage() {
    return deliveryPackage;
  }

  public String getImgChecksum() {
    return imgChecksum;
  }

  public String getName() {
    return name;
  }

  public PackageState getState() {
    return state;
  }

  /**
   * Short label for each state; the default branch gives an empty string.
   */
  public String getStateText() {

    switch (state) {
    case NEW:
      return "Newly created";
    case PROMOTABLE:
      return "Promotable";
    case PROMOTABLE_LOCAL_CHANGES:
      return "Promotable with changes";
    case PROMOTABLE_OLD_INSTALLERS:
      return "Promotable with old installers";
    case PROMOTABLE_BUILDING:
      return "Promotable with installers building";
    case LIVE:
      return "Live";
    case LIVE_LOCAL_CHANGES:
      return "Live with local changes";
    case LIVE_OLD_INSTALLERS:
      return "Live with old installers";
    case LIVE_BUILDING:
      return "Live with installers building";
    case PROMOTING:
      return "Promoting changes";
    case NEW_BUILDING:
      return "Building first installers";
    case NEW_FAILURE:
      return "Failure going live";
    case LIVE_FAILURE:
      return "Failure updating live package";
    default:
      return "";    
    }
  }

  /**
   * NEW and PROMOTABLE_LOCAL_CHANGES share one text, and both failure states share one text.
   */
  public String getStateDetails() {
    switch (state) {
    case NEW:
      return "You have local changes that you need to commit to the server before promoting this software for availability by your users.";
    case PROMOTABLE:
      return "You or another administrator has committed changes to the server that are ready to be promoted.";
    case PROMOTABLE_LOCAL_CHANGES:
      return "You have local changes that you need to commit to the server before promoting this software for availability by your users.";
    case PROMOTABLE_OLD_INSTALLERS:
      return "You have commited changes that can be promoted; as well as installers for your most recent set of previously promoted changes have not yet been built.";
    case PROMOTABLE_BUILDING:
      return "You have commited changes that can be promoted; as well as installers for your most recent set of previously promoted changes are currently building.";
    case LIVE:
      return "This package has been promoted and built, it's now live for your users.";
    case LIVE_LOCAL_CHANGES:
      return "You have local changes that you need to commit to the server before the latest changes are rolled out to your users.";
    case LIVE_OLD_INSTALLERS:
      return "Installers for your latest promoted changes have not yet been built. At this time, the latest changes are available only through in-product updates.";
    case LIVE_BUILDING:
      return "Installers for your latest promoted changes are currently building. At this time, the latest changes are available only through in-product updates.";
    case PROMOTING:
      return "Your latest changes to this package have been committed, and are currently being promoted to be made available for your users.";
    case NEW_BUILDING:
      return "Your latest changes to this package have been promoted, and installers are currently being built to be made available for your users.";
    case NEW_FAILURE:
    case LIVE_FAILURE:
      return "Your latest changes were not successfully made available; review details of the failure and repromote the package as appropriate.";
    default:
      return "";
    }
  }

  /**
   * Labels every listed version of every secondary pack. If the pack with id "eclipse-discovery"
   * has an equal version, its branding version is used. Otherwise the version string is used, with
   * " (SR1)" or " (SR2)" for minor 1 or 2; for example, "4.1.0" becomes "4.1.0 (SR1)". The set is
   * in reverse VersionLabel order, so labels that compare equal appear once, and they are joined
   * with ", ".
   */
  public String getTargetsText() {
    SortedSet<DeliveryPackageReferencedPack> refs 
        = AdvancedTeamDelegationHelper.getSecondaryPacks(deliveryPackage);
    
    SortedSet<VersionLabel> versionLabels = new TreeSet<VersionLabel>(
        Collections.reverseOrder());
    
    SoftwarePack eclipseDiscoveryPack = AdminConsoleRoot.getRoot().getPackByID("eclipse-discovery");
    for (DeliveryPackageReferencedPack ref: refs) {
      DeliveryPackagePackVersions versions = ref.getVersions();
      if (versions == null) {
        continue;
      }
      
      SortedSet<IDValue> vs = versions.getVersions();
      if (vs == null) {
        continue;
      }
      for (IDValue version: vs) {
        // Each version id must parse as an OSGi version.
        Version v = Version.parseVersion(version.getId());
        if (eclipseDiscoveryPack != null) {
          boolean found=false;
          for (SoftwarePackVersion pkg: eclipseDiscoveryPack.getVersions()) {
            if (pkg.getVersion().equals(v)) {
              versionLabels.add(new VersionLabel(pkg.getVersion(), pkg.getBranding().getVersion()));
              found=true;
              break;
            }
          }
          if (found) {
            continue;
          }
        }
        String label = v.toString();
        if (v.getMinor() == 1) label += " (SR1)";
        else if (v.getMinor() == 2) label += " (SR2)";
        versionLabels.add(new VersionLabel(v, label));
      }
    }
    
    StringBuilder sb = new StringBuilder();
    for (VersionLabel v : versionLabels) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(v.getLabel());
    }
    return sb.toString();
  }

  /**
   * A secondary package without images of its own borrows its active principal package. Null comes
   * back when the primary pack reference, its latest version or its binding details are missing.
   * The "on.demand" binding pairs the package branding with the primary pack branding. Other
   * bindings prefer the branding of the first secondary pack's last listed version and fall back
   * to the primary pack.
   */
  public Image getPackageImage(ImageSize size) {
    DeliveryPackage dPackage = deliveryPackage;
    if (dPackage.isSecondaryPackage() && 
        ((dPackage.getBranding().getImages() == null) ||
            dPackage.getBranding().getImages().isEmpty())) {
      DeliveryPackage principalDPackage =
          AdminConsoleRoot.getRoot().getPackageByID(
              deliveryPackage.getPrincipalPackageId().getId(), 
              VersionedModelObjectFilter.ACTIVE);
      if (principalDPackage != null){
        dPackage = principalDPackage;
      }
    }
    if (dPackage.getPrimaryPackReference() == null) return null;
    if (dPackage.getPrimaryPackReference().getLatestVersion() == null) return null;
    if (dPackage.getPrimaryPackReference().getLatestVersion().getBindings().getDetails() == null) return null;
    if (dPackage.getPrimaryPackReference().getLatestVersion().getBindings().getDetails().getId().equals("on.demand")) {
      return Activator.getImage(size, dPackage.getBranding(), dPackage.getPrimaryPackReference().getBranding());
    } else {
      SortedSet<DeliveryPackageReferencedPack> refs = dPackage.getSecondaryPacks();
      if (refs != null && !refs.isEmpty()) {
        DeliveryPackageReferencedPack ref = refs.first();
        DeliveryPackagePackVersions versions = ref.getVersions();
        if (versions != null && !versions.getVersions().isEmpty()) {
          String version = versions.getVersions().last().getId();
          SoftwarePack p = AdminConsoleRoot.getRoot().getPackByID(ref.getId());
          if (p != null) {
            for (SoftwarePackVersion v : p.getVersions()) {
              if (v.getVersion().toString().equals(version)) {
                return Activator.getImage(size, dPackage.getBranding(), v.getBranding());
              }
            }
          }
        }
      }
      return Activator.getImage(size, dPackage.getBranding(), dPackage.getPrimaryPackReference().getBranding());
    }
  }

  /**
   * Same choice as getPackageImage, but it uses pack branding only, takes the primary pack from
   * the delegation helper, and never borrows from the principal package.
   */
  public Image getPackImage(ImageSize size) {
	  
	  SoftwarePack primaryPack = AdvancedTeamDelegationHelper.getPrimaryPackReference(deliveryPackage);
	  
	    if (primaryPack == null) return null;
	    if (primaryPack.getLatestVersion() == null) return null;
	    if (primaryPack.getLatestVersion().getBindings().getDetails() == null) return null;
	    if (primaryPack.getLatestVersion().getBindings().getDetails().getId().equals("on.demand")) {
	      return Activator.getImage(size, primaryPack.getBranding());
	    } else {
	      SortedSet<DeliveryPackageReferencedPack> refs = AdvancedTeamDelegationHelper.getSecondaryPacks(deliveryPackage);
	      if (refs != null && !refs.isEmpty()) {
	        DeliveryPackageReferencedPack ref = refs.first();
	        DeliveryPackagePackVersions versions = ref.getVersions();
	        if (versions != null && !versions.getVersions().isEmpty()) {
	          String version = versions.getVersions().last().getId();
	          SoftwarePack p = AdminConsoleRoot.getRoot().getPackByID(ref.getId());
	          if (p != null) {
	            for (SoftwarePackVersion v : p.getVersions()) {
	              if (v.getVersion().toString().equals(version)) {
	                return Activator.getImage(size, v.getBranding());
	              }
	            }
	          }
	        }
	      }
	      return Activator.getImage(size, primaryPack.getBranding());
	    }
  }

  /**
   * Every size other than 48x48 gets the 22-pixel image. States are grouped into commitable,
   * promotable, buildable, working, live and failure icons.
   */
  public Image getStateImage(IAdminDashboard page, ImageSize size) {

    switch (state) {
    case NEW:
    case PROMOTABLE_LOCAL_CHANGES:
    case LIVE_LOCAL_CHANGES:
      if (size == ImageSize.SIZE_48x48) {
        return page.getImages().get(DashboardKeys.TODO_OUTGOING_COMMITABLE_IMAGE_48);
      } else {
        return page.getImages().get(DashboardKeys.TODO_OUTGOING_COMMITABLE_IMAGE_22);
      }

    case PROMOTABLE:
      if (size == ImageSize.SIZE_48x48) {
        return page.getImages().get(DashboardKeys.TODO_OUTGOING_PROMOTABLE_IMAGE_48);
      } else {
        return page.getImages().get(DashboardKeys.TODO_OUTGOING_PROMOTABLE_IMAGE_22);
      }

    case PROMOTABLE_OLD_INSTALLERS:
    case LIVE_OLD_INSTALLERS:
      if (size == ImageSize.SIZE_48x48) {
        return page.getImages().get(DashboardKeys.TODO_OUTGOING_BUILDABLE_IMAGE_48);
      } else {
        return page.getImages().get(DashboardKeys.TODO_OUTGOING_BUILDABLE_IMAGE_22);
      }

    case PROMOTABLE_BUILDING:
    case LIVE_BUILDING:
    case PROMOTING:
    case NEW_BUILDING:
      if (size == ImageSize.SIZE_48x48) {
        return page.getImages().get(DashboardKeys.TODO_OUTGOING_WORKING_IMAGE_48);
      } else {
        return page.getImages().get(DashboardKeys.TODO_OUTGOING_WORKING_IMAGE_22);
      }

    case LIVE:
      if (size == ImageSize.SIZE_48x48) {
        return page.getImages().get(DashboardKeys.LIVE_IMAGE_48);
      } else {
        return page.getImages().get(DashboardKeys.LIVE_IMAGE_22);
      }

    case NEW_FAILURE:
    case LIVE_FAILURE:
      if (size == ImageSize.SIZE_48x48) {
        return page.getImages().get(DashboardKeys.FAILURE_IMAGE_48);
      } else {
        return page.getImages().get(DashboardKeys.FAILURE_IMAGE_22);
      }

    default:
      return null;
    }
  }
  
  /**
   * Synchronized with refreshValues' reset, so concurrent callers share one computation and its
   * server calls. The result stays cached until the next refresh.
   */
  public synchronized NotificationsState getNotificationsState(){
    if (notificationsState == null){
      notificationsState = calculateNotificationsState();
    }
    
    return notificationsState;
  }
  
  /**
   * Both promoted states and the default share the "live" text.
   */
  public String getNotificationStateText() {
    NotificationsState state = getNotificationsState();
    switch (state) {
    case PACKAGE_PROMOTED:
    case NOTIFICATIONS_PROMOTED:
      return "All notifications are live.";
    case LOCAL_NOTIFICATION_CHANGES:
      return "Commit changes to enable push now.";
    case NOTIFICATIONS_COMMITED:
      return "Notification changes are committed.";
    case PACKAGE_NEVER_PROMOTED:
      return "Promote the package first.";
    default:
      return "All notifications are live.";
    }
  }
  
  /**
   * Reads the cached field without computing it, so it returns false until getNotificationsState
   * has run since the last refresh.
   */
  public boolean isNotificationsPushEnabled(){
    if (notificationsState == NotificationsState.NOTIFICATIONS_COMMITED){
      return true;
    }else{
      return false;
    }
  }
  
  /**
   * Registered once for the whole class. Each callback finds the affected active, non-deleted
   * package and calls refreshValues on its decorator, which notifies listeners when values
   * changed.
   */
  private static class PackageChangesListener 
    implements IPackageBuildListener, IInboundModelObjectsListener, 
      IImmutableModelObjectListener<ImmutableModelObject>, IOutgoingChangesListener{

    /**
     * Packages seen in the previous outgoing-list event, kept so that packages leaving the list
     * also get refreshed.
     */
    private Set<DeliveryPackage> packagesPreviouslyChanged;
    
    /**
     * Refreshing on build start and end moves the state into and out of the building states.
     */
    public void packageBuildStart(String packageId) {
      DeliveryPackage dPack = AdminConsoleRoot.getRoot().getPackageByID(packageId, VersionedModelObjectFilter.ACTIVE);
      if (dPack != null){
        PackageDetailsDecorator decorator = dPack.getDecorator(PackageDetailsDecorator.class, dPack);
        decorator.refreshValues();
      }
    }

    public void packageBuildEnd(String packageId) {
      DeliveryPackage dPack = AdminConsoleRoot.getRoot().getPackageByID(packageId, VersionedModelObjectFilter.ACTIVE);
      if (dPack != null){
        PackageDetailsDecorator decorator = dPack.getDecorator(PackageDetailsDecorator.class, dPack);
        decorator.refreshValues();
      }
    }

    /**
     * Only promotion objects matter. Their package ids go into a set, so a package with several
     * changed promotions is refreshed once; removedObjects is not read.
     */
    public void receivedInboundModelChanges(
        Set<ModelObject> changedObjects,
        Set<ModelObject> removedObjects) {
      
      Set<String> changedIds = new HashSet<String>();
      
      for (ModelObject obj: changedObjects){
        if (obj instanceof PackagePromotion){
          changedIds.add(((PackagePromotion) obj).getPackageID());
        }
      }
      
      for (String id: changedIds){
        DeliveryPackage dPack = AdminConsoleRoot.getRoot().getPackageByID(id, VersionedModelObjectFilter.ACTIVE);
        if (dPack != null){
          PackageDetailsDecorator decorator = dPack.getDecorator(PackageDetailsDecorator.class, dPack);
          decorator.refreshValues();
        }
      }
    }

    public void modelReceivedInboundChanges(ImmutableModelObject object) {
      if (object instanceof PackagePromotion){
        String id = ((PackagePromotion) object).getPackageID();
        DeliveryPackage dPack = AdminConsoleRoot.getRoot()
            .getPackageByID(id, VersionedModelObjectFilter.ACTIVE);
        if (dPack != null){
          PackageDetailsDecorator decorator = dPack.getDecorator(PackageDetailsDecorator.class, dPack);
          decorator.refreshValues();
        }
      }
    }

    /**
     * Synchronized because it reads and replaces packagesPreviouslyChanged. For example, a
     * previous set {A, B} and a new list {B, C} refresh B and C in the first loop and then A,
     * which has left the list. B is not refreshed twice.
     */
    public synchronized void outgoingObjectsListChanged(Set<VersionedModelObject> changedObjects) {
      Set<DeliveryPackage> changedPackages = new HashSet<DeliveryPackage>();
      for (ModelObject mObj : changedObjects) {
        if (!(mObj instanceof DeliveryPackage)) {
          continue;
        }

        DeliveryPackage dPack = (DeliveryPackage) mObj;
        if (dPack.isDeleted()){
          continue;
        }
        
        changedPackages.add(dPack);
        PackageDetailsDecorator decorator = dPack.getDecorator(
            PackageDetailsDecorator.class, dPack);
        decorator.refreshValues();
      }
      
      // packages no longer in the outgoing list need their state refreshed too
      if (packagesPreviouslyChanged != null) {
        packagesPreviouslyChanged.removeAll(changedPackages);
        for (DeliveryPackage dPack: packagesPreviouslyChanged) {
          if (!dPack.isDeleted()){
            PackageDetailsDecorator decorator = dPack.getDecorator(
                PackageDetailsDecorator.class, dPack);
            decorator.refreshValues();
          }
        }
      }
      packagesPreviouslyChanged = changedPackages;
    }

    /**
     * A package already in the outgoing list was edited again; its state may still change, so it
     * is refreshed.
     */
    public void outgoingObjectUpdatedAgain(VersionedModelObject object) {
      if (object instanceof DeliveryPackage){
        DeliveryPackage dPack = (DeliveryPackage) object;
        if (dPack.isDeleted()){
          return;
        }
        PackageDetailsDecorator decorator = dPack.getDecorator(
            PackageDetailsDecorator.class, dPack);
        decorator.refreshValues();
      }
    }

    /**
     * Refreshes each non-deleted package in the promotable list; other object types are skipped.
     */
    public void promotableObjectsListChanged(Set<VersionedModelObject> promotableVersionedModelObjects) {
      for (ModelObject mObj: promotableVersionedModelObjects){
        if (!(mObj instanceof DeliveryPackage)){
          continue;
        }

        DeliveryPackage dPack = (DeliveryPackage) mObj;
        if (dPack.isDeleted()){
          continue;
        }
        PackageDetailsDecorator decorator = dPack.getDecorator(
            PackageDetailsDecorator.class, dPack);
        decorator.refreshValues();
      }
    }
    
  }

  
  
}
