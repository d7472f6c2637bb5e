/*
 * Decides whether one locally changed versioned model object may be committed and, if not, tells
 * the user why in a dialog on the active shell. The public validate method dispatches on the
 * runtime type. Live packages, groups and policies are checked for clashing titles, short titles,
 * web addresses or drag-to-install against the other items held by AdminConsoleRoot. Deleted
 * access, security and environmental policies are checked for packages that still refer to them.
 * For packages, the policy, marketplace and group checks all add to one shared ValidateItems
 * accumulator, and only the most important failure is reported afterwards. When a compared item
 * has outgoing changes of its own, its latest committed copy from DeliveryDataService stands in
 * for the local edit.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.NotCommitedException;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageMarketplace;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePolicies;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.common.util.StringUtil;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Version;

/**
 * Holds only static methods; because the class is abstract, it cannot be created with new.
 */
public abstract class ValidateCommit {

  /**
   * Returns true when the commit may go ahead, false when a dialog has reported a blocking
   * problem. Every branch that matches returns at once, so at most one check runs for an object. A
   * deleted package, a deleted marketplace, and any type not listed here all reach the final
   * return and pass.
   */
  public static boolean validate(VersionedModelObject versionedModelObject, IAdminDashboard dashboard) {
    // Check DeliveryPackage
    if (versionedModelObject instanceof DeliveryPackage) {
      DeliveryPackage deliveryPackage = (DeliveryPackage) versionedModelObject;

      // A deleted package is not checked at all; it falls through to the final return true.
      if (!deliveryPackage.isDeleted()) {
        return validateDeliveryPackage(dashboard, deliveryPackage);
      }
    }

    // Check Groups
    if (versionedModelObject instanceof DeliveryGroup) {
      DeliveryGroup deliveryGroup = (DeliveryGroup) versionedModelObject;

      // A live group is checked for its own consistency, while a deletion is checked against the
      // packages that may still use the group.
      if (!deliveryGroup.isDeleted()) {
        return validateDeliveryGroup(dashboard, deliveryGroup);

      } else {
        return validateDeliveryGroupServerUsage(dashboard, deliveryGroup);
      }
    }

    // Check Access Policies
    if (versionedModelObject instanceof AccessPolicy) {
      AccessPolicy accessPolicy = (AccessPolicy) versionedModelObject;

      // Each policy type follows the same split: name uniqueness when the policy is live, and
      // usage by packages when it is being deleted.
      if (!accessPolicy.isDeleted()) {
        return validateAccessPolicy(dashboard, accessPolicy);
      } else {
        return validateAccessPolicyServerUsage(dashboard, accessPolicy);
      }
    }

    // Check Security Policies
    if (versionedModelObject instanceof SecurityPolicy) {
      SecurityPolicy securityPolicy = (SecurityPolicy) versionedModelObject;

      if (!securityPolicy.isDeleted()) {
        return validateSecurityPolicy(dashboard, securityPolicy);
      } else {
        return validateSecurityPolicyServerUsage(dashboard, securityPolicy);
      }
    }

    // Check environmental Policies
    if (versionedModelObject instanceof EnvironmentalPolicy) {
      EnvironmentalPolicy environmentalPolicy = (EnvironmentalPolicy) versionedModelObject;

      if (!environmentalPolicy.isDeleted()) {
        return validateEnvironmentalPolicy(dashboard, environmentalPolicy);
      } else {
        return validateEnvironmentalPolicyServerUsage(dashboard, environmentalPolicy);
      }
    }

    // Check Marketplace Dependencies
    if (versionedModelObject instanceof Marketplace) {
      Marketplace marketplace = (Marketplace) versionedModelObject;
      // Only a live marketplace has its included marketplaces checked; a deleted one falls through
      // and passes.
      if (!marketplace.isDeleted()) {
        return validateMarketplaceDependency(dashboard, marketplace);
      }
    }

    // Reached for deleted packages and marketplaces and for any other VersionedModelObject
    // subtype, all of which commit without checks.
    return true;
  }

  /**
   * Requires every marketplace listed in getIncludedMarketplaces to exist in the root and to have
   * a promoted committed version. All offending entries are gathered into items.noPromotedItems,
   * one line each, before a single error dialog lists them. A null or empty inclusion list skips
   * the loop and returns true.
   */
  private static boolean validateMarketplaceDependency(IAdminDashboard dashboard, Marketplace marketplace) {
    ValidateItems items = new ValidateItems();
    if ((marketplace.getIncludedMarketplaces() != null) && !marketplace.getIncludedMarketplaces().isEmpty()) {
      for (Iterator iterator = marketplace.getIncludedMarketplaces().iterator(); iterator.hasNext();) {
        // The inclusion list holds plain marketplace id strings, which are resolved through the
        // root below.
        String id = (String) iterator.next();
        Marketplace includedMarketplace = AdminConsoleRoot.getRoot().getMarketplace(id);
        // An id that the root cannot resolve is listed by the raw id, because there is no branding
        // to take a name from.
        if (includedMarketplace == null) {
          items.noPromotedItems += MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_MARKETPLACE_ITEM), id) + "\n"; //$NON-NLS-1$
          continue;
        }

        // search for the committed history
        History history = DeliveryDataService.getInstance().getVersionHistoryFor(includedMarketplace);
        // A marketplace with no history, or whose latest commit is not promoted, falls through to
        // be listed by its branding name.
        if ((history != null) && hasBeenPromoted(history)) {
          continue;
        }
        items.noPromotedItems += MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_MARKETPLACE_ITEM), includedMarketplace.getBranding().getName()) + "\n"; //$NON-NLS-1$
      }
      // Only noPromotedItems is ever filled in this method, so this test passes exactly when every
      // included marketplace was found and promoted.
      if (items.valid()) {
        return true;
      }
      InstallLog.io().log(Level.SEVERE, "Could not commit " + marketplace.getBranding().getName() + " due not promoted marketplaces."); //$NON-NLS-1$ //$NON-NLS-2$
      String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
      // The message text is built here directly instead of being looked up through
      // dashboard.getConfiguration() as the other dialogs do.
      String message = MessageFormat.format("The following items must be committed and promoted before this package can be committed:\n\n{0}", items.noPromotedItems);
      TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message);
      return false;
    }
    return true;
  }

  /**
   * Runs three uniqueness checks in order, and the first clash found shows its own dialog and
   * stops further checking. Only if none clash are the dependency checks run. Those all write into
   * one ValidateItems, and showDeliveryPackageDependencyError then picks which single problem to
   * show. Example: a package with a duplicate title never reaches the policy checks, even if its
   * policies are not promoted.
   */
  private static boolean validateDeliveryPackage(IAdminDashboard dashboard, DeliveryPackage deliveryPackage) {
    String name = validateDeliveryPackageTitle(deliveryPackage);
    if (name != null) {
      showDeliveryPackageNameConflictError(deliveryPackage, name, dashboard);
      return false;
    }

    name = validateDeliveryPackageShortTitle(deliveryPackage);
    if (name != null) {
      showDeliveryPackageShortTitleConflictError(deliveryPackage, name, dashboard);
      return false;
    }

    name = validateDeliveryPackageDragToInstall(deliveryPackage);
    if (name != null) {
      showDeliveryPackageNameConflictDragToInstall(deliveryPackage, name, dashboard);
      return false;
    }

    // Shared accumulator: each validatePackage call below appends item lines or sets flags on it,
    // and nothing is reported until all five have run.
    ValidateItems items = new ValidateItems();

    // The five dependency checks are independent, so their order only affects the order of lines
    // inside each accumulated list.
    validatePackageAccessPolicy(deliveryPackage, items, dashboard);
    validatePackageSecurityPolicy(deliveryPackage, items, dashboard);
    validatePackageEnvironmentalPolicy(deliveryPackage, items, dashboard);
    validatePackageMarketplace(deliveryPackage, items, dashboard);
    validatePackageDeliveryGroups(deliveryPackage, items, dashboard);

    // Nothing was recorded by any dependency check, so the package commits without a dialog.
    if (items.valid()) {
      return true;
    }

    // The return value matters here, because a list made only of items with outgoing changes can
    // still be accepted by the user in a confirm dialog.
    return showDeliveryPackageDependencyError(deliveryPackage.getBranding().getTitle(), items, dashboard);
  }

  /**
   * Logs and shows the title clash. otherTitle is the local title of the clashing package, as
   * returned by validateDeliveryPackageTitle, and fills placeholder {0} before this package's
   * title in {1}.
   */
  private static void showDeliveryPackageNameConflictError(DeliveryPackage advertiser, String otherTitle, IAdminDashboard dashboard) {
    //log error message
    InstallLog.io().log(Level.SEVERE, "Could not commit " + advertiser.getBranding().getTitle() + " due to conflict in name");
    //display error dialog    
    String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
    String message = MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_PACKAGE_NAME_CONFLICT), otherTitle, advertiser.getBranding().getTitle());
    TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message);
  }

  /**
   * Same as the title clash, except that the message's second argument is this package's plain
   * short title, while the clash itself was detected using active short titles.
   */
  private static void showDeliveryPackageShortTitleConflictError(DeliveryPackage advertiser, String otherShortTitle, IAdminDashboard dashboard) {
    //log error message
    InstallLog.io().log(Level.SEVERE, "Could not commit " + advertiser.getBranding().getTitle() + " due to conflict in short title");
    //display error dialog    
    String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
    String message = MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_PACKAGE_SHORT_TITLE_CONFLICT), otherShortTitle, advertiser.getBranding().getShortTitle());
    TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message);
  }

  /**
   * Reports that another package already has drag-to-install. The message text is fixed in code;
   * {0} is this package's title and {1} the title of the other package.
   */
  private static void showDeliveryPackageNameConflictDragToInstall(DeliveryPackage advertiser, String otherTitle, IAdminDashboard dashboard) {
    //log error message
    InstallLog.io().log(Level.SEVERE, "Could not commit " + advertiser.getBranding().getTitle() + " due to conflict with drag to install");
    //display error dialog    
    String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
    String message = MessageFormat.format("Unable to commit {0} because only one package can have drag-to-install enabled. In order to enable drag-to-install on package On-demand, first you must commit and promote the turning off of the drag-to-install feature from {1}.", advertiser.getBranding().getTitle(), otherTitle);
    TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message);
  }

  /**
   * Reports a single problem picked by fixed priority: missing environmental policy, then missing
   * web address, then invalid references, then unpromoted items, then items with outgoing changes.
   * Example: if both noWebAddress is set and invalidItems is non-empty, only the web-address
   * dialog appears. Returns true only when the last case applies and the user confirms.
   */
  private static boolean showDeliveryPackageDependencyError(String packageTitle, ValidateItems items, IAdminDashboard dashboard) {

    // This flag is set by validatePackageEnvironmentalPolicy when the package has no environmental
    // policy reference at all.
    if (items.noEnvironmentalPolicy) {
      InstallLog.io().log(Level.SEVERE, "Could not commit " + packageTitle + ", doesn't have a valid Environmental Policy.  This typically occurs with packages that have been upgraded to 2012 Update 1.");
      String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
      String message = dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_PACKAGE_NOT_ENVIRONMENTAL_POLICY);
      TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message);
      return false;
    } else if (items.noWebAddress) {
      InstallLog.io().log(Level.SEVERE, "Could not commit " + packageTitle + ", it's delivery group doesn't have a web address.  This typically occurs with packages that have been upgraded to 2012 Update 1.");
      String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
      String message = dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_PACKAGE_NOT_WEB_ADDRESS);
      TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message);
      return false;
    } else if (items.invalidItems.length() != 0) {
      InstallLog.io().log(Level.SEVERE, "Could not commit " + packageTitle + " due to invalid policies");

      String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
      String message = MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_INVALID_DEPENDENCY), items.invalidItems);

      TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message);

      return false;
    } else if (items.noPromotedItems.length() != 0) {
      InstallLog.io().log(Level.SEVERE, "Could not commit " + packageTitle + " due to not promoted policies");

      String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
      String message = MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_NOT_PROMOTED_DEPENDENCY), items.noPromotedItems);

      TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message);

      return false;
    } else if (items.changedItems.length() != 0) {
      String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
      String message = MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_OUTGOING_CHANGES_DEPENDENCY), items.changedItems);

      // openConfirm returns true on the affirmative button, and only then does this method report
      // success.
      if (TransMessageDialog.openConfirm(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message)) {
        return true;
      }
    }
    // Reached when the user declines the confirmation, and also when none of the five conditions
    // hold.
    return false;
  }

  /**
   * Returns the local title of another package whose title equals this package's title, or null
   * when there is no clash. If the server copy already has the same title, the title has not
   * changed and the scan is skipped. Example: the server has this package as "Tools" and it is
   * renamed locally to "Apps"; another package renamed locally from "Apps" to "Misc" but not yet
   * committed is compared by its server title "Apps", so it clashes and "Misc" is returned.
   */
  private static String validateDeliveryPackageTitle(DeliveryPackage deliveryPackage) {
    DeliveryPackage packageInServer = null;
    try {
      // NotCommitedException or any other failure leaves packageInServer null, which forces the
      // full scan below.
      packageInServer = (DeliveryPackage) DeliveryDataService.getInstance().getLatestFromServer(deliveryPackage);
    } catch (NotCommitedException ex) {
      //already checked and will not be committed
    } catch (Exception e) {
      DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for Delivery Package " + deliveryPackage.getBranding().getTitle(), e);
    }
    if ((packageInServer != null) && deliveryPackage.getBranding().getTitle().equals(packageInServer.getBranding().getTitle())) {
      return null;
    }
    // The candidates come from the ACTIVE_OR_DELETE_PENDING_COMMIT filter. The first match ends
    // the scan, so at most one clashing title is reported.
    for (Iterator iter = AdminConsoleRoot.getRoot().getPackages(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT).iterator(); iter.hasNext();) {
      DeliveryPackage pp = (DeliveryPackage) iter.next();
      String packageTitle = pp.getBranding().getTitle();
      // A package with pending local edits is judged by its committed server state, because its
      // local edits are not yet on the server. If the server copy cannot be fetched, the local
      // object is used.
      if (AdminConsoleRoot.getRoot().getOutgoingChanges().contains(pp)) {
        DeliveryPackage packageOutgoingInServer = null;
        try {
          packageOutgoingInServer = (DeliveryPackage) DeliveryDataService.getInstance().getLatestFromServer(pp);
        } catch (NotCommitedException ex) {
          //already checked and will not be committed
        } catch (Exception e) {
          DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for Delivery Package " + pp.getBranding().getTitle(), e);
        }

        if (packageOutgoingInServer != null) {
          pp = packageOutgoingInServer;
        }
      }
      // The id test keeps a package from clashing with itself. packageTitle was captured before
      // any swap, so the name shown to the user is the local one.
      if (!pp.getId().equals(deliveryPackage.getId()) && pp.getBranding().getTitle().equals(deliveryPackage.getBranding().getTitle())) {
        return packageTitle;
      }
    }
    return null;
  }

  /**
   * Works like validateDeliveryPackageTitle but compares active short titles with
   * StringUtil.equals instead of String.equals on the title. Returns the full title of the
   * clashing package, not its short title, for use in the dialog.
   */
  private static String validateDeliveryPackageShortTitle(DeliveryPackage deliveryPackage) {
    DeliveryPackage packageInServer = null;
    try {
      packageInServer = (DeliveryPackage) DeliveryDataService.getInstance().getLatestFromServer(deliveryPackage);
    } catch (NotCommitedException ex) {
      //already checked and will not be committed
    } catch (Exception e) {
      DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for Delivery Package " + deliveryPackage.getBranding().getTitle(), e);
    }
    // An active short title that matches the server copy means nothing changed, so no clash is
    // possible from this commit.
    if ((packageInServer != null)
        && StringUtil.equals(deliveryPackage.getBranding().getActiveShortTitle(), packageInServer.getBranding().getActiveShortTitle())) {
      return null;
    }
    // The same scan as for titles: packages with outgoing changes are compared through their
    // server copies, and the local title of the first clash is returned.
    for (Iterator iter = AdminConsoleRoot.getRoot().getPackages(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT).iterator(); iter.hasNext();) {
      DeliveryPackage pp = (DeliveryPackage) iter.next();
      String packageTitle = pp.getBranding().getTitle();
      if (AdminConsoleRoot.getRoot().getOutgoingChanges().contains(pp)) {
        DeliveryPackage packageOutgoingInServer = null;
        try {
          packageOutgoingInServer = (DeliveryPackage) DeliveryDataService.getInstance().getLatestFromServer(pp);
        } catch (NotCommitedException ex) {
          //already checked and will not be committed
        } catch (Exception e) {
          DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for Delivery Package " + pp.getBranding().getTitle(), e);
        }

        if (packageOutgoingInServer != null) {
          pp = packageOutgoingInServer;
        }
      }
      if (!pp.getId().equals(deliveryPackage.getId())
          && StringUtil.equals(pp.getBranding().getActiveShortTitle(), deliveryPackage.getBranding().getActiveShortTitle())) {
        return packageTitle;
      }
    }
    return null;
  }
  
  /**
   * Only one package may have drag-to-install enabled, and this check applies only when the
   * package being committed has it enabled. Returns the title of another package that also has it
   * enabled, or null.
   */
  private static String validateDeliveryPackageDragToInstall(DeliveryPackage deliveryPackage) {
    // Without on-demand settings, or with drag-to-install off, this package cannot clash.
    if (deliveryPackage.getOnDemand() == null) {
      return null;
    }
    if (!deliveryPackage.getOnDemand().hasDragToInstall()) {
      return null;
    }
    DeliveryPackage packageInServer = null;
    try {
      packageInServer = (DeliveryPackage) DeliveryDataService.getInstance().getLatestFromServer(deliveryPackage);
    } catch (NotCommitedException ex) {
      //already checked and will not be committed
    } catch (Exception e) {
      DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for Delivery Package " + deliveryPackage.getBranding().getTitle(), e);
    }
    // If the server copy already has drag-to-install enabled, this commit does not newly enable
    // it, so no scan is needed.
    if ((packageInServer != null) && (packageInServer != null) && (packageInServer.getOnDemand() != null) && packageInServer.getOnDemand().hasDragToInstall()) {
      return null;
    }
    // Other packages are judged by their committed state when they have pending edits. Example:
    // another package whose drag-to-install is turned off locally but not committed still counts
    // as enabled here.
    for (Iterator iter = AdminConsoleRoot.getRoot().getPackages(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT).iterator(); iter.hasNext();) {
      DeliveryPackage pp = (DeliveryPackage) iter.next();
      String packageTitle = pp.getBranding().getTitle();
      if (AdminConsoleRoot.getRoot().getOutgoingChanges().contains(pp)) {
        DeliveryPackage packageOutgoingInServer = null;
        try {
          packageOutgoingInServer = (DeliveryPackage) DeliveryDataService.getInstance().getLatestFromServer(pp);
        } catch (NotCommitedException ex) {
          //already checked and will not be committed
        } catch (Exception e) {
          DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for Delivery Package " + pp.getBranding().getTitle(), e);
        }

        if (packageOutgoingInServer != null) {
          pp = packageOutgoingInServer;
        }
      }
      // Any other package with on-demand settings that have drag-to-install enabled is reported,
      // by its local title.
      if (!pp.getId().equals(deliveryPackage.getId()) && (pp.getOnDemand() != null) && pp.getOnDemand().hasDragToInstall()) {
        return packageTitle;
      }
    }
    return null;
  }

  /**
   * Looks up the package's security policy reference among the root's
   * ACTIVE_OR_DELETE_PENDING_COMMIT security policies by id. When the policy is found, it can add
   * the policy to noPromotedItems, to changedItems, or to both. When no matching policy is found,
   * the reference id is added to invalidItems.
   */
  private static void validatePackageSecurityPolicy(DeliveryPackage deliveryPackage, ValidateItems items, IAdminDashboard dashboard) {
    SortedSet securityPolicies = AdminConsoleRoot.getRoot().getSecurityPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
    DeliveryPackagePolicies policies = deliveryPackage.getPolicies();

    // search the security policy in the list from the root
    SecurityPolicy policy = null;
    if (policies.getSecurityPolicy() != null) {
      for (Iterator iterator2 = securityPolicies.iterator(); iterator2.hasNext();) {
        SecurityPolicy securityPolicy = (SecurityPolicy) iterator2.next();
        if (securityPolicy.getId().equals(policies.getSecurityPolicy().getId())) {
          policy = securityPolicy;
          break;
        }
      }
    }
    // A matched policy with no history, or whose latest commit has major version 0, is not yet
    // promoted, and the package may not depend on it.
    if (policy != null) {
      History history = DeliveryDataService.getInstance().getVersionHistoryFor(policy);
      if ((history == null) || !hasBeenPromoted(history)) {
        items.noPromotedItems += MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_SECURITY_POLICY_ITEM), policy.getTitle()) + "\n"; //$NON-NLS-1$
      }

      // check for outgoing changes
      for (Iterator iterator = AdminConsoleRoot.getRoot().getOutgoingChanges().iterator(); iterator.hasNext();) {
        // Outgoing changes are matched by type and id. The break ensures the policy is listed at
        // most once even if the change set held it twice.
        VersionedModelObject object = (VersionedModelObject) iterator.next();
        if ((object instanceof SecurityPolicy) && ((SecurityPolicy) object).getId().equals(policy.getId())) {
          items.changedItems += MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_SECURITY_POLICY_ITEM), policy.getTitle()) + "\n"; //$NON-NLS-1$
          break;
        }
      }
    } else {
      items.invalidItems += MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_SECURITY_POLICY_ITEM), policies.getSecurityPolicy().getId()) + "\n"; //$NON-NLS-1$
    }

  }

  /**
   * Same as the security policy check, but for the access policy reference. Its entries use the
   * COMMIT_ACCESS_POLICY_ITEM format.
   */
  private static void validatePackageAccessPolicy(DeliveryPackage deliveryPackage, ValidateItems items, IAdminDashboard dashboard) {
    SortedSet accessPolicies = AdminConsoleRoot.getRoot().getAccessPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
    DeliveryPackagePolicies policies = deliveryPackage.getPolicies();

    // search the access policy in the list from the root
    AccessPolicy policy = null;
    if (policies.getAccessPolicy() != null) {
      for (Iterator iterator2 = accessPolicies.iterator(); iterator2.hasNext();) {
        AccessPolicy accessPolicy = (AccessPolicy) iterator2.next();
        if (accessPolicy.getId().equals(policies.getAccessPolicy().getId())) {
          policy = accessPolicy;
          break;
        }
      }
    }
    // A found policy is checked for promotion first and then for outgoing changes. These are
    // independent, so one policy can appear in both lists.
    if (policy != null) {
      History history = DeliveryDataService.getInstance().getVersionHistoryFor(policy);
      if ((history == null) || !hasBeenPromoted(history)) {
        items.noPromotedItems += MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_ACCESS_POLICY_ITEM), policy.getTitle()) + "\n"; //$NON-NLS-1$
      }

      // check for outgoing changes
      for (Iterator iterator = AdminConsoleRoot.getRoot().getOutgoingChanges().iterator(); iterator.hasNext();) {
        VersionedModelObject object = (VersionedModelObject) iterator.next();
        if ((object instanceof AccessPolicy) && ((AccessPolicy) object).getId().equals(policy.getId())) {
          items.changedItems += MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_ACCESS_POLICY_ITEM), policy.getTitle()) + "\n"; //$NON-NLS-1$
          break;
        }
      }
    } else {
      items.invalidItems += MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_ACCESS_POLICY_ITEM), policies.getAccessPolicy().getId()) + "\n"; //$NON-NLS-1$
    }
  }

  /**
   * Checks the secure marketplace the package points to. A missing, disabled or id-less
   * marketplace setting means there is no dependency, so nothing is recorded. Its item lines use a
   * fixed "(secure marketplace)" format rather than a configuration key.
   */
  private static void validatePackageMarketplace(DeliveryPackage deliveryPackage, ValidateItems items, IAdminDashboard dashboard) {
    DeliveryPackageMarketplace marketplace = deliveryPackage.getMarketplace();
    if ((marketplace == null) || marketplace.hasDisabled() || (marketplace.getMarketplaceId() == null)) {
      return;
    }

    // search for the marketplace in the list from the root
    Marketplace rootMarketplace = AdminConsoleRoot.getRoot().getMarketplace(marketplace.getMarketplaceId());
    // A deleted root marketplace counts as invalid just like a missing one, and the return skips
    // the promotion and outgoing-change checks, which would mean nothing for it.
    if ((rootMarketplace == null) || rootMarketplace.isDeleted()) {
      items.invalidItems += MessageFormat.format("{0} (secure marketplace)", marketplace.getMarketplaceId()) + "\n"; //$NON-NLS-1$
      return;
    }

    History history = DeliveryDataService.getInstance().getVersionHistoryFor(rootMarketplace);
    // Unpromoted and outgoing states are recorded independently, so the same marketplace name can
    // land in both noPromotedItems and changedItems.
    if ((history == null) || !hasBeenPromoted(history)) {
      items.noPromotedItems += MessageFormat.format("{0} (secure marketplace)", rootMarketplace.getBranding().getName()) + "\n"; //$NON-NLS-1$
    }

    // check for outgoing changes
    for (Iterator iterator = AdminConsoleRoot.getRoot().getOutgoingChanges().iterator(); iterator.hasNext();) {
      VersionedModelObject object = (VersionedModelObject) iterator.next();
      if ((object instanceof Marketplace) && ((Marketplace) object).getId().equals(rootMarketplace.getId())) {
        items.changedItems += MessageFormat.format("{0} (secure marketplace)", rootMarketplace.getBranding().getName()) + "\n"; //$NON-NLS-1$
        break;
      }
    }
  }

  /**
   * First works out which delivery groups the package targets, then checks each one for a web
   * address, for promotion and for outgoing changes. The TreeSet sorts the groups, so
   * DeliveryGroup must be Comparable, and listed entries come out in that order.
   */
  private static void validatePackageDeliveryGroups(DeliveryPackage deliveryPackage, ValidateItems items, IAdminDashboard dashboard) {
    SortedSet<DeliveryGroup> groups = new TreeSet<DeliveryGroup>();
    // dpAux is only another name for deliveryPackage; no copy is made.
    DeliveryPackage dpAux = deliveryPackage;

    // INCLUDE_ITEMS_IN_SET means the package's id list names the groups to include; any other mode
    // treats the list as ids to exclude from all active groups.
    if (dpAux.getGroupsInclusionMode() == GroupsInclusionMode.INCLUDE_ITEMS_IN_SET) {
      for (IDValue id : dpAux.getGroupsForInclusionMode()) {
        DeliveryGroup deliveryGroup = AdminConsoleRoot.getRoot().getDeliveryGroup(id.getId());
        // Included ids that are missing or deleted in the root are recorded as invalid by raw id
        // and are not checked further.
        if ((deliveryGroup != null) && !deliveryGroup.isDeleted()) {
          groups.add(deliveryGroup);
        } else {
          items.invalidItems += MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_DELIVERY_GROUP_ITEM), id.getId()) + "\n"; //$NON-NLS-1$
        }
      }
    } else {
      // In exclusion mode only groups under the ACTIVE filter are considered, so no entry is added
      // to invalidItems on this path.
      SortedSet allGroups = AdminConsoleRoot.getRoot().getDeliveryGroups(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
      SortedSet excludedIds = dpAux.getGroupsForInclusionMode();

      for (DeliveryGroup dg : (SortedSet<DeliveryGroup>) allGroups) {
        IDValue id = new IDValue(dg.getId());
        // The test wraps each group id in a new IDValue, so exclusion depends on how IDValue
        // compares inside the package's SortedSet.
        if (!excludedIds.contains(id)) {
          groups.add(dg);
        }
      }
    }

    for (DeliveryGroup deliveryGroup : groups) {
      // One group without a web address is enough to set the flag. The flag outranks every other
      // dependency problem in showDeliveryPackageDependencyError.
      if (deliveryGroup.getWebAddress() == null) {
        items.noWebAddress = true;
      }
      History history = DeliveryDataService.getInstance().getVersionHistoryFor(deliveryGroup);
      if ((history == null) || !hasBeenPromoted(history)) {
        items.noPromotedItems += MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_DELIVERY_GROUP_ITEM), deliveryGroup.getName()) + "\n"; //$NON-NLS-1$
      }
      // check for outgoing changes
      for (Iterator iterator = AdminConsoleRoot.getRoot().getOutgoingChanges().iterator(); iterator.hasNext();) {
        VersionedModelObject object = (VersionedModelObject) iterator.next();
        if ((object instanceof DeliveryGroup) && ((DeliveryGroup) object).getId().equals(deliveryGroup.getId())) {
          items.changedItems += MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_DELIVERY_GROUP_ITEM), deliveryGroup.getName()) + "\n"; //$NON-NLS-1$
          break;
        }
      }
    }
  }

  /**
   * Checks the package's environmental policy reference like the security and access checks do,
   * with one difference. A package with no environmental policy reference sets
   * noEnvironmentalPolicy and returns before anything else. That flag has the highest priority
   * when the failure is reported.
   */
  private static void validatePackageEnvironmentalPolicy(DeliveryPackage deliveryPackage, ValidateItems items, IAdminDashboard dashboard) {
    SortedSet environmentalPolicies = AdminConsoleRoot.getRoot().getEnvironmentalPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
    DeliveryPackagePolicies policies = deliveryPackage.getPolicies();

    // search the environmental policy in the list from the root
    EnvironmentalPolicy policy = null;
    if (policies.getEnvironmentalPolicy() != null) {
      for (Iterator iterator2 = environmentalPolicies.iterator(); iterator2.hasNext();) {
        EnvironmentalPolicy environmentalPolicy = (EnvironmentalPolicy) iterator2.next();
        if (environmentalPolicy.getId().equals(policies.getEnvironmentalPolicy().getId())) {
          policy = environmentalPolicy;
          break;
        }
      }
    } else {
      // Returning here avoids dereferencing the null reference in the lookup and in the invalid-id
      // branch below.
      items.noEnvironmentalPolicy = true;
      return;
    }
    // A non-null reference that matched no listed policy falls to the else branch and is reported
    // as invalid by its id.
    if (policy != null) {
      History history = DeliveryDataService.getInstance().getVersionHistoryFor(policy);
      if ((history == null) || !hasBeenPromoted(history)) {
        items.noPromotedItems += MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_ENVIRONMENTAL_POLICY_ITEM), policy.getTitle()) + "\n"; //$NON-NLS-1$
      }

      // check for outgoing changes
      for (Iterator iterator = AdminConsoleRoot.getRoot().getOutgoingChanges().iterator(); iterator.hasNext();) {
        VersionedModelObject object = (VersionedModelObject) iterator.next();
        if ((object instanceof EnvironmentalPolicy) && ((EnvironmentalPolicy) object).getId().equals(policy.getId())) {
          items.changedItems += MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_ENVIRONMENTAL_POLICY_ITEM), policy.getTitle()) + "\n"; //$NON-NLS-1$
          break;
        }
      }
    } else {
      items.invalidItems += MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_ENVIRONMENTAL_POLICY_ITEM), policies.getEnvironmentalPolicy().getId()) + "\n"; //$NON-NLS-1$
    }
  }

  /**
   * Checks a live group in a fixed order: it must have a web address, its name must be unique, and
   * its web address must be unique. The first failure shows a dialog and returns false. The server
   * copy is fetched once up front and shared by both uniqueness checks.
   */
  private static boolean validateDeliveryGroup(IAdminDashboard dashboard, DeliveryGroup deliveryGroup) {
    DeliveryGroup groupInServer = null;
    try {
      // A null result, whether from NotCommitedException or from another failure, makes both
      // uniqueness checks scan every group.
      groupInServer = (DeliveryGroup) DeliveryDataService.getInstance().getLatestFromServer(deliveryGroup);
    } catch (NotCommitedException ex) {
      //already checked and will not be committed
    } catch (Exception e) {
      DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for Delivery Group " + deliveryGroup.getName(), e);
    }

    //validate web address      
    if (deliveryGroup.getWebAddress() == null) {
      String message = dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_GROUP_NOT_WEB_ADDRESS);
      showDeliveryGroupErrorMessage(deliveryGroup.getName(), message, dashboard);
      return false;
    }

    //validate name    
    String conflictingItem = validateDeliveryGroupName(deliveryGroup, groupInServer);
    if (conflictingItem != null) {
      String message = MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_GROUP_NAME_CONFLICT), conflictingItem, deliveryGroup.getName());
      showDeliveryGroupErrorMessage(deliveryGroup.getName(), message, dashboard);
      return false;
    }

    //validate web address    
    conflictingItem = validateDeliveryGroupWebAddress(deliveryGroup, groupInServer);
    if (conflictingItem != null) {
      String message = MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_GROUP_WEB_ADDRESS_CONFLICT), conflictingItem, deliveryGroup.getWebAddress());
      showDeliveryGroupErrorMessage(deliveryGroup.getName(), message, dashboard);
      return false;
    }
    return true;
  }

  /**
   * Shared by all three group failures. The caller builds the message, while the logged reason is
   * the same text for all of them.
   */
  private static void showDeliveryGroupErrorMessage(String groupName, String message, IAdminDashboard dashboard) {
    //log error message
    InstallLog.io().log(Level.SEVERE, "Could not commit " + groupName + " due to invalid policies");

    //display error dialog    
    String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
    TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message);
  }

  /**
   * Returns the local name of another group with the same name, or null. An unchanged name
   * relative to groupInServer skips the scan. As with packages, groups with outgoing changes are
   * compared by their server copy, so their uncommitted renames are ignored.
   */
  private static String validateDeliveryGroupName(DeliveryGroup deliveryGroup, DeliveryGroup groupInServer) {
    if ((groupInServer != null) && deliveryGroup.getName().equals(groupInServer.getName())) {
      return null;
    }
    for (Iterator iter = AdminConsoleRoot.getRoot().getDeliveryGroups(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT).iterator(); iter.hasNext();) {
      DeliveryGroup pp = (DeliveryGroup) iter.next();
      String packageTitle = pp.getName();
      if (AdminConsoleRoot.getRoot().getOutgoingChanges().contains(pp)) {
        DeliveryGroup packageOutgoingInServer = null;
        try {
          packageOutgoingInServer = (DeliveryGroup) DeliveryDataService.getInstance().getLatestFromServer(pp);
        } catch (NotCommitedException ex) {
          //already checked and will not be committed
        } catch (Exception e) {
          DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for Delivery Group " + pp.getName(), e);
        }

        if (packageOutgoingInServer != null) {
          pp = packageOutgoingInServer;
        }
      }
      // The id check excludes the group being committed from clashing with itself.
      if (!pp.getId().equals(deliveryGroup.getId()) && pp.getName().equals(deliveryGroup.getName())) {
        return packageTitle;
      }
    }
    return null;
  }

  /**
   * Returns the name of another group that uses the same web address, or null. The early exit
   * needs a non-null server web address equal to the local one. A group never committed, or one
   * whose server copy has no address, is always scanned.
   */
  private static String validateDeliveryGroupWebAddress(DeliveryGroup deliveryGroup, DeliveryGroup groupInServer) {
    if ((groupInServer != null) && (groupInServer.getWebAddress() != null) && groupInServer.getWebAddress().equals(deliveryGroup.getWebAddress())) {
      return null;
    }
    for (Iterator iter = AdminConsoleRoot.getRoot().getDeliveryGroups(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT).iterator(); iter.hasNext();) {
      DeliveryGroup pp = (DeliveryGroup) iter.next();
      if (AdminConsoleRoot.getRoot().getOutgoingChanges().contains(pp)) {
        DeliveryGroup groupOutgoingInServer = null;
        try {
          groupOutgoingInServer = (DeliveryGroup) DeliveryDataService.getInstance().getLatestFromServer(pp);
        } catch (NotCommitedException ex) {
          //already checked and will not be committed
        } catch (Exception e) {
          DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for Delivery Group " + pp.getName(), e);
        }

        if (groupOutgoingInServer != null) {
          pp = groupOutgoingInServer;
        }
      }
      // Groups without a web address cannot clash. Unlike the name check, the name returned here
      // is taken after any swap, so for a group with outgoing changes it is the server-side name.
      if (!pp.getId().equals(deliveryGroup.getId()) && (pp.getWebAddress() != null) && pp.getWebAddress().equals(deliveryGroup.getWebAddress())) {
        return pp.getName();
      }
    }
    return null;
  }

  /**
   * Walks all ACTIVE_OR_DELETE_PENDING_COMMIT packages, using server copies for those with
   * outgoing changes, and decides on the length of items. The loop never appends to items, so the
   * dialog branch is not taken.
   */
  private static boolean validateDeliveryGroupServerUsage(IAdminDashboard dashboard, DeliveryGroup deliveryGroup) {
    String items = ""; //$NON-NLS-1$

    for (Iterator iter = AdminConsoleRoot.getRoot().getPackages(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT).iterator(); iter.hasNext();) {
      DeliveryPackage pp = (DeliveryPackage) iter.next();
      String packageTitle = pp.getBranding().getTitle();
      if (AdminConsoleRoot.getRoot().getOutgoingChanges().contains(pp)) {
        // use the committed version from the server
        DeliveryPackage packageInServer = null;
        try {
          packageInServer = (DeliveryPackage) DeliveryDataService.getInstance().getLatestFromServer(pp);
        } catch (NotCommitedException ex) {
          //already checked and will not be committed            	
        } catch (Exception e) {
          DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for DeliveryPackage " + packageTitle, e);
        }

        if (packageInServer != null) {
          pp = packageInServer;
        }
      }
    }
    if (items.length() != 0) {
      InstallLog.io().log(Level.SEVERE, "Could not commit " + deliveryGroup.getName() + " due active usage in server."); //$NON-NLS-1$ //$NON-NLS-2$
      String message = MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_DELIVERY_GROUP_DELETION), items);
      String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
      TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message);
      return false;
    } else {
      return true;
    }
  }

  /**
   * A live access policy is blocked only by a title clash, which is reported through
   * showAccessPolicyNameConflictError.
   */
  private static boolean validateAccessPolicy(IAdminDashboard dashboard, AccessPolicy accessPolicy) {
    String conflictingItem = validateAccessPolicyName(accessPolicy);
    if (conflictingItem != null) {
      showAccessPolicyNameConflictError(accessPolicy, conflictingItem, dashboard);
      return false;
    }
    return true;
  }

  /**
   * Returns the local title of another access policy with the same title, or null. A title equal
   * to the server copy's title skips the scan. Policies with pending edits are judged by their
   * committed server titles, and the id test stops a policy from matching itself.
   */
  private static String validateAccessPolicyName(AccessPolicy accessPolicy) {
    AccessPolicy accessPolicyInServer = null;
    try {
      accessPolicyInServer = (AccessPolicy) DeliveryDataService.getInstance().getLatestFromServer(accessPolicy);
    } catch (NotCommitedException ex) {
      //already checked and will not be committed
    } catch (Exception e) {
      DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for Access Policy " + accessPolicy.getTitle(), e);
    }
    if ((accessPolicyInServer != null) && accessPolicy.getTitle().equals(accessPolicyInServer.getTitle())) {
      return null;
    }
    for (Iterator iter = AdminConsoleRoot.getRoot().getAccessPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT).iterator(); iter.hasNext();) {
      AccessPolicy injectedAccessPolicy = (AccessPolicy) iter.next();
      String accessPolicyTitle = injectedAccessPolicy.getTitle();
      // Swapping in the server copy means an uncommitted rename of another policy cannot block, or
      // allow, this commit.
      if (AdminConsoleRoot.getRoot().getOutgoingChanges().contains(injectedAccessPolicy)) {
        AccessPolicy accessPolicyInServerWithChanges = null;
        try {
          accessPolicyInServerWithChanges = (AccessPolicy) DeliveryDataService.getInstance().getLatestFromServer(injectedAccessPolicy);
        } catch (NotCommitedException ex) {
          //already checked and will not be committed
        } catch (Exception e) {
          DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for Access Policy " + accessPolicyTitle, e);
        }

        if (accessPolicyInServerWithChanges != null) {
          injectedAccessPolicy = accessPolicyInServerWithChanges;
        }
      }
      if (!injectedAccessPolicy.getId().equals(accessPolicy.getId()) && injectedAccessPolicy.getTitle().equals(accessPolicy.getTitle())) {
        return accessPolicyTitle;
      }
    }
    return null;
  }

  /**
   * Blocks deleting an access policy while any package, judged by its committed state when it has
   * outgoing changes, still refers to it by id. Each such package's local title goes on its own
   * line, and all of them are listed in one dialog.
   */
  private static boolean validateAccessPolicyServerUsage(IAdminDashboard dashboard, AccessPolicy accessPolicy) {
    String items = ""; //$NON-NLS-1$

    for (Iterator iter = AdminConsoleRoot.getRoot().getPackages(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT).iterator(); iter.hasNext();) {
      DeliveryPackage pp = (DeliveryPackage) iter.next();
      String packageTitle = pp.getBranding().getTitle();
      if (AdminConsoleRoot.getRoot().getOutgoingChanges().contains(pp)) {
        // use the committed version from the server
        DeliveryPackage packageInServer = null;
        try {
          packageInServer = (DeliveryPackage) DeliveryDataService.getInstance().getLatestFromServer(pp);
        } catch (NotCommitedException ex) {
          //already checked and will not be committed            	
        } catch (Exception e) {
          DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for DeliveryPackage " + packageTitle, e);
        }

        if (packageInServer != null) {
          pp = packageInServer;
        }
      }
      // Comparison is by id. A package whose local edit already dropped this policy still counts
      // when its server copy refers to the policy.
      if (pp.getPolicies().getAccessPolicy().getId().equals(accessPolicy.getId())) {
        items += packageTitle + "\n"; //$NON-NLS-1$
      }
    }
    if (items.length() != 0) {
      InstallLog.io().log(Level.SEVERE, "Could not commit " + accessPolicy.getTitle() + " due active usage in server."); //$NON-NLS-1$ //$NON-NLS-2$
      String message = MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_ACCESS_POLICY_DELETION), items);
      String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
      TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message);
      return false;
    } else {
      return true;
    }
  }

  /**
   * Logs and shows an access policy title clash, with the other policy's title in {0} and this
   * policy's title in {1}.
   */
  private static void showAccessPolicyNameConflictError(AccessPolicy accessPolicy, String conflictingItem, IAdminDashboard dashboard) {
    //log error message
    InstallLog.io().log(Level.SEVERE, "Could not commit " + accessPolicy.getTitle() + " due to conflict in name");
    //display error dialog    
    String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
    String message = MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_ACCESS_POLICY_NAME_CONFLICT), conflictingItem, accessPolicy.getTitle());
    TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message);
  }

  /**
   * A live security policy is blocked only by a title clash with another security policy.
   */
  private static boolean validateSecurityPolicy(IAdminDashboard dashboard, SecurityPolicy securityPolicy) {
    String conflictingItem = validateSecurityPolicyName(securityPolicy);
    if (conflictingItem != null) {
      showSecurityPolicyNameConflictError(securityPolicy, conflictingItem, dashboard);
      return false;
    }
    return true;
  }

  /**
   * Same algorithm as validateAccessPolicyName, applied to security policies: skip the scan when
   * the title is unchanged from the server copy, otherwise return the local title of the first
   * other policy whose committed or local title matches.
   */
  private static String validateSecurityPolicyName(SecurityPolicy securityPolicy) {
    SecurityPolicy securityPolicyInServer = null;
    try {
      securityPolicyInServer = (SecurityPolicy) DeliveryDataService.getInstance().getLatestFromServer(securityPolicy);
    } catch (NotCommitedException ex) {
      //already checked and will not be committed
    } catch (Exception e) {
      DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for Security Policy " + securityPolicy.getTitle(), e);
    }
    if ((securityPolicyInServer != null) && securityPolicy.getTitle().equals(securityPolicyInServer.getTitle())) {
      return null;
    }
    for (Iterator iter = AdminConsoleRoot.getRoot().getSecurityPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT).iterator(); iter.hasNext();) {
      SecurityPolicy injectedSecurityPolicy = (SecurityPolicy) iter.next();
      String securityPolicyTitle = injectedSecurityPolicy.getTitle();
      if (AdminConsoleRoot.getRoot().getOutgoingChanges().contains(injectedSecurityPolicy)) {
        SecurityPolicy securityPolicyOutgoing = null;
        try {
          securityPolicyOutgoing = (SecurityPolicy) DeliveryDataService.getInstance().getLatestFromServer(injectedSecurityPolicy);
        } catch (NotCommitedException ex) {
          //already checked and will not be committed
        } catch (Exception e) {
          DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for Security Policy " + injectedSecurityPolicy.getTitle(), e);
        }

        if (securityPolicyOutgoing != null) {
          injectedSecurityPolicy = securityPolicyOutgoing;
        }
      }
      if (!injectedSecurityPolicy.getId().equals(securityPolicy.getId()) && injectedSecurityPolicy.getTitle().equals(securityPolicy.getTitle())) {
        return securityPolicyTitle;
      }
    }
    return null;
  }

  /**
   * Same deletion rule as for access policies: any package that still refers to this security
   * policy by id, judged by its server state when it has outgoing changes, blocks the commit and
   * is listed by title.
   */
  private static boolean validateSecurityPolicyServerUsage(IAdminDashboard dashboard, SecurityPolicy securityPolicy) {
    String items = ""; //$NON-NLS-1$

    for (Iterator iter = AdminConsoleRoot.getRoot().getPackages(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT).iterator(); iter.hasNext();) {
      DeliveryPackage pp = (DeliveryPackage) iter.next();
      String packageTitle = pp.getBranding().getTitle();
      if (AdminConsoleRoot.getRoot().getOutgoingChanges().contains(pp)) {
        // use the committed version from the server
        DeliveryPackage packageInServer = null;
        try {
          packageInServer = (DeliveryPackage) DeliveryDataService.getInstance().getLatestFromServer(pp);
        } catch (NotCommitedException ex) {
          //already checked and will not be committed            	
        } catch (Exception e) {
          DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for DeliveryPackage " + packageTitle, e);
        }

        if (packageInServer != null) {
          pp = packageInServer;
        }
      }
      if (pp.getPolicies().getSecurityPolicy().getId().equals(securityPolicy.getId())) {
        items += packageTitle + "\n"; //$NON-NLS-1$
      }
    }
    if (items.length() != 0) {
      InstallLog.io().log(Level.SEVERE, "Could not commit " + securityPolicy.getTitle() + " due active usage in server."); //$NON-NLS-1$ //$NON-NLS-2$
      String message = MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_SECURITY_POLICY_DELETION), items);
      String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
      TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message);
      return false;
    } else {
      return true;
    }
  }

  /**
   * Shows the security policy title clash. Note that the configuration key used for the message is
   * COMMIT_FAILURE_ACCESS_SECURITY_NAME_CONFLICT.
   */
  private static void showSecurityPolicyNameConflictError(SecurityPolicy securityPolicy, String conflictingItem, IAdminDashboard dashboard) {
    //log error message
    InstallLog.io().log(Level.SEVERE, "Could not commit " + securityPolicy.getTitle() + " due to conflict in name");
    //display error dialog    
    String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
    String message = MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_ACCESS_SECURITY_NAME_CONFLICT), conflictingItem, securityPolicy.getTitle());
    TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message);
  }

  /**
   * A live environmental policy is blocked only by a title clash with another environmental
   * policy.
   */
  private static boolean validateEnvironmentalPolicy(IAdminDashboard dashboard, EnvironmentalPolicy environmentalPolicy) {
    String conflictingItem = validateEnvironmentalPolicyName(environmentalPolicy);
    if (conflictingItem != null) {
      showEnvironmentalPolicyNameConflictError(environmentalPolicy, conflictingItem, dashboard);
      return false;
    }
    return true;
  }

  /**
   * Same title-uniqueness algorithm as for the other policy types. The server copy is held in a
   * variable named securityPolicyInServer, but it is the environmental policy's own committed
   * version.
   */
  private static String validateEnvironmentalPolicyName(EnvironmentalPolicy environmentalPolicy) {
    EnvironmentalPolicy securityPolicyInServer = null;
    try {
      securityPolicyInServer = (EnvironmentalPolicy) DeliveryDataService.getInstance().getLatestFromServer(environmentalPolicy);
    } catch (NotCommitedException ex) {
      //already checked and will not be committed
    } catch (Exception e) {
      DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for Security Policy " + environmentalPolicy.getTitle(), e);
    }
    if ((securityPolicyInServer != null) && environmentalPolicy.getTitle().equals(securityPolicyInServer.getTitle())) {
      return null;
    }
    for (Iterator iter = AdminConsoleRoot.getRoot().getEnvironmentalPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT).iterator(); iter.hasNext();) {
      EnvironmentalPolicy injectedEvnPolicy = (EnvironmentalPolicy) iter.next();
      String environmentalPolicyTitle = injectedEvnPolicy.getTitle();
      if (AdminConsoleRoot.getRoot().getOutgoingChanges().contains(injectedEvnPolicy)) {
        EnvironmentalPolicy environmentalPolicyOutgoing = null;
        try {
          environmentalPolicyOutgoing = (EnvironmentalPolicy) DeliveryDataService.getInstance().getLatestFromServer(injectedEvnPolicy);
        } catch (NotCommitedException ex) {
          //already checked and will not be committed
        } catch (Exception e) {
          DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for Environmental Policy " + injectedEvnPolicy.getTitle(), e);
        }

        if (environmentalPolicyOutgoing != null) {
          injectedEvnPolicy = environmentalPolicyOutgoing;
        }
      }
      if (!injectedEvnPolicy.getId().equals(environmentalPolicy.getId()) && injectedEvnPolicy.getTitle().equals(environmentalPolicy.getTitle())) {
        return environmentalPolicyTitle;
      }
    }
    return null;
  }

  /**
   * Blocks deleting an environmental policy that a package, judged by its server state when it has
   * outgoing changes, still refers to. A package with no environmental policy reference is skipped
   * here instead of being dereferenced.
   */
  private static boolean validateEnvironmentalPolicyServerUsage(IAdminDashboard dashboard, EnvironmentalPolicy environmentalPolicy) {
    String items = ""; //$NON-NLS-1$

    for (Iterator iter = AdminConsoleRoot.getRoot().getPackages(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT).iterator(); iter.hasNext();) {
      DeliveryPackage pp = (DeliveryPackage) iter.next();
      String packageTitle = pp.getBranding().getTitle();
      if (AdminConsoleRoot.getRoot().getOutgoingChanges().contains(pp)) {
        // use the committed version from the server
        DeliveryPackage packageInServer = null;
        try {
          packageInServer = (DeliveryPackage) DeliveryDataService.getInstance().getLatestFromServer(pp);
        } catch (NotCommitedException ex) {
          //already checked and will not be committed            	
        } catch (Exception e) {
          DeliveryLog.io().log(Level.WARNING, "Unable to get latest from server for DeliveryPackage " + packageTitle, e);
        }

        if (packageInServer != null) {
          pp = packageInServer;
        }
      }
      // packages without an environmental policy do not use this one
      if ((pp.getPolicies().getEnvironmentalPolicy() != null) && pp.getPolicies().getEnvironmentalPolicy().getId().equals(environmentalPolicy.getId())) {
        items += packageTitle + "\n"; //$NON-NLS-1$
      }
    }
    if (items.length() != 0) {
      InstallLog.io().log(Level.SEVERE, "Could not commit " + environmentalPolicy.getTitle() + " due active usage in server."); //$NON-NLS-1$ //$NON-NLS-2$
      String message = MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_ENVIRONMENTAL_POLICY_DELETION), items);
      String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
      TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message);
      return false;
    } else {
      return true;
    }
  }

  /**
   * Shows the environmental policy title clash using
   * COMMIT_FAILURE_ENVIRONMENTAL_SECURITY_NAME_CONFLICT, with the other title in {0} and this one
   * in {1}.
   */
  private static void showEnvironmentalPolicyNameConflictError(EnvironmentalPolicy environmentalPolicy, String conflictingItem, IAdminDashboard dashboard) {
    //log error message
    InstallLog.io().log(Level.SEVERE, "Could not commit " + environmentalPolicy.getTitle() + " due to conflict in name");
    //display error dialog    
    String title = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
    String message = MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_ENVIRONMENTAL_SECURITY_NAME_CONFLICT), conflictingItem, environmentalPolicy.getTitle());
    TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), Display.getDefault().getActiveShell(), title, message);
  }

  /**
   * Treats an item as promoted when the OSGi version of its latest commit has a major part of at
   * least 1. Example: "0.4.0" gives major 0 and false, while "1.0.0" or "2.3" gives true.
   */
  private static boolean hasBeenPromoted(History history) {
    // parseVersion accepts one to three numeric parts plus a qualifier and throws
    // IllegalArgumentException on a malformed string. That exception would propagate out of
    // validate.
    Version latestCommit = Version.parseVersion(history.getLatestCommit().getVersion());
    if (latestCommit.getMajor() <= 0) {
      return false;
    }
    return true;
  }
}
