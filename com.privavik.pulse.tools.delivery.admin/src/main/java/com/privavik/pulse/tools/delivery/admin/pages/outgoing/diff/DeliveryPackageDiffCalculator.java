/*
 * Compares two revisions of a delivery package and returns a set of change markers, each carrying
 * an icon key, a title key and a subtitle key for one section of the package that differs. When
 * both revisions are present, each section is checked in turn. Most sections treat a null value,
 * and often an empty set, as "not set". When either revision is null, a fixed group of markers is
 * always returned, plus markers for sections that the first revision sets to a non-default value.
 * One local flag is shared by the extra-software checks, so later extra-software checks skip
 * adding that marker once an earlier check has recorded it.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.MyEclipsePackVersionUtil;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import static com.privavik.pulse.tools.delivery.admin.model.PackageCapabilityKeys.PROJECTS_ICON;
import static com.privavik.pulse.tools.delivery.admin.pages.outgoing.OutgoingChangesKeys.*;
import static com.privavik.pulse.tools.delivery.admin.pages.policies.AccessPoliciesKeys.POLICY_ICON;

/**
 * Holds the two revisions from construction and builds a new result set on each getDiffs call, so
 * repeated calls recompute from the same two packages.
 */
public class DeliveryPackageDiffCalculator implements IDiffCalculator
{
    /**
     * First revision compared. Its getters are the receiver of the equals calls in the field
     * checks, and in the null branch it alone decides which optional markers appear.
     */
    private final DeliveryPackage revision1;
    /**
     * Second revision compared. It is mostly passed as the argument to equals, so a null value
     * here is handled by the first revision's equals or by the explicit null branches.
     */
    private final DeliveryPackage revision2;

    /**
     * Either argument may be null. Both are stored as given, and getDiffs switches to its null
     * branch when either one is missing.
     */
    public DeliveryPackageDiffCalculator( DeliveryPackage revision1, DeliveryPackage revision2 )
    {
        this.revision1 = revision1;
        this.revision2 = revision2;
    }

    @Override
    public Set<VersionedModelObjectChanges> getDiffs()
    {
        // set once an extra software change has been recorded, so it is reported only once
        boolean isExtraSoftwareDeliveryPackagePackRequirementsIcon = false;

        // A HashSet, so callers get no ordering of the markers. Whether repeated markers for the
        // same section collapse depends on how the marker class defines equality.
        Set<VersionedModelObjectChanges> diffs = new HashSet<VersionedModelObjectChanges>();

        // Both revisions exist, so the comparison goes section by section. Otherwise the else
        // branch reports sections without comparing.
        if( revision1 != null && revision2 != null )
        {
            // Portal branding is only looked at when the main branding is equal, so one branch at
            // most adds the branding marker from this block.
            if( !revision1.getBranding().equals( revision2.getBranding() ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_BRANDING_ICON, DETAILS_DELIVERY_PACKAGE_TITLE, DETAILS_DELIVERY_PACKAGE_SUBTITLE ) );
            }
            else
            {
                // The XOR is true only when exactly one side is null. For example, null versus a
                // set portal branding gives true ^ false = true, which counts as a change; both
                // null gives false.
                if( isNull( revision1.getPortalBranding() ) ^ isNull( revision2.getPortalBranding() ) )
                {
                    diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_BRANDING_ICON, DETAILS_DELIVERY_PACKAGE_TITLE, DETAILS_DELIVERY_PACKAGE_SUBTITLE ) );
                }
                else if( !isNull( revision1.getPortalBranding() ) && !revision1.getPortalBranding().equals( revision2.getPortalBranding() ) )
                {
                    diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_BRANDING_ICON, DETAILS_DELIVERY_PACKAGE_TITLE, DETAILS_DELIVERY_PACKAGE_SUBTITLE ) );
                }
            }

            // The primary pack id is compared first. The license is examined only when the ids
            // match and both licenses are non-null, so a license going from null to set adds no
            // license marker here.
            if( !AdvancedTeamDelegationHelper.getPrimaryPack( revision1 ).getId().equals( AdvancedTeamDelegationHelper.getPrimaryPack( revision2 ).getId() ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_TITLE, DETAILS_DELIVERY_PACKAGE_PACK_SUBTITLE ) );
            }
            else if( revision1.getLicense() != null && revision2.getLicense() != null && !revision1.getLicense().equals( revision2.getLicense() ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_ICON, DETAILS_DELIVERY_PACKAGE_LICENSE_TITLE, DETAILS_DELIVERY_PACKAGE_LICENSE_SUBTITLE ) );
            }

            // Requirements of the two primary packs go through CompareUtil.equalsWithNull instead
            // of equals on the first value. This adds the same requirements marker that the
            // secondary-pack check below may also add.
            if( !CompareUtil.equalsWithNull( AdvancedTeamDelegationHelper.getPrimaryPack( revision1 ).getRequirements(), AdvancedTeamDelegationHelper.getPrimaryPack( revision2 ).getRequirements() ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_TITLE,
                        DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_SUBTITLE ) );
            }

            // Wildcard sets, since only equality of the whole set is used, not its elements.
            SortedSet<?> secondaryPacks = AdvancedTeamDelegationHelper.getSecondaryPacks( revision1 );
            SortedSet<?> otherSecondaryPacks = AdvancedTeamDelegationHelper.getSecondaryPacks( revision2 );
            // The two branches cover a non-null first set that differs from the second, and a null
            // first set with a non-null second. Both null adds nothing.
            if( secondaryPacks != null && !secondaryPacks.equals( otherSecondaryPacks ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_TITLE,
                        DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_SUBTITLE ) );
            }
            else if( secondaryPacks == null && otherSecondaryPacks != null )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_TITLE,
                        DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_SUBTITLE ) );
            }

            // isEmpty treats null and an empty set alike, so null versus empty is no change. One
            // empty side and one non-empty side is a change. The flag is set so the later
            // extra-software checks do not add the marker again.
            if( isEmpty( revision1.getIncludedIUs() ) ^ isEmpty( revision2.getIncludedIUs() ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_EXTRA_SOFTWARE_TITLE, DETAILS_DELIVERY_PACKAGE_PACK_EXTRA_SOFTWARE_SUBTITLE ) );
                isExtraSoftwareDeliveryPackagePackRequirementsIcon = true;
            }
            else if( !isEmpty( revision1.getIncludedIUs() ) )
            {
                if( !revision1.getIncludedIUs().equals( revision2.getIncludedIUs() ) )
                {
                    diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_EXTRA_SOFTWARE_TITLE, DETAILS_DELIVERY_PACKAGE_PACK_EXTRA_SOFTWARE_SUBTITLE ) );
                    isExtraSoftwareDeliveryPackagePackRequirementsIcon = true;
                }
            }

            // Runs only when no extra-software marker exists yet and the first revision's primary
            // pack reference has a latest version that MyEclipsePackVersionUtil.isMyEclipse
            // accepts. It compares the components of each revision's primary pack requirements,
            // read through getPrimaryPack on the package itself.
            if( !isExtraSoftwareDeliveryPackagePackRequirementsIcon && revision1.getPrimaryPackReference() != null && revision1.getPrimaryPackReference().getLatestVersion() != null
                    && MyEclipsePackVersionUtil.isMyEclipse( revision1.getPrimaryPackReference().getLatestVersion() ) )
            {
                // isComponentsEmpty counts null requirements, null components and an empty
                // component set as empty. For example, null requirements versus a requirements
                // object with an empty component set is no change.
                if( isComponentsEmpty( revision1.getPrimaryPack().getRequirements() ) ^ isComponentsEmpty( revision2.getPrimaryPack().getRequirements() ) )
                {
                    diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_EXTRA_SOFTWARE_TITLE,
                            DETAILS_DELIVERY_PACKAGE_PACK_EXTRA_SOFTWARE_SUBTITLE ) );
                    isExtraSoftwareDeliveryPackagePackRequirementsIcon = true;
                }
                else if( !isComponentsEmpty( revision1.getPrimaryPack().getRequirements() ) )
                {
                    // Both component sets are non-empty here, so a difference in content adds the
                    // extra-software marker and sets the flag.
                    if( !revision1.getPrimaryPack().getRequirements().getComponents().equals( revision2.getPrimaryPack().getRequirements().getComponents() ) )
                    {
                        diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_EXTRA_SOFTWARE_TITLE,
                                DETAILS_DELIVERY_PACKAGE_PACK_EXTRA_SOFTWARE_SUBTITLE ) );
                        isExtraSoftwareDeliveryPackagePackRequirementsIcon = true;
                    }
                }
            }

            // Included software uses the same emptiness pattern, but it only adds the marker when
            // no earlier check has. It does not set the flag itself, because no check after it
            // reads the flag.
            if( isSoftwareEmpty( revision1.getIncludedSoftware() ) ^ isSoftwareEmpty( revision2.getIncludedSoftware() ) )
            {
                if( !isExtraSoftwareDeliveryPackagePackRequirementsIcon )
                {
                    diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_EXTRA_SOFTWARE_TITLE,
                            DETAILS_DELIVERY_PACKAGE_PACK_EXTRA_SOFTWARE_SUBTITLE ) );
                }
            }
            else if( !isSoftwareEmpty( revision1.getIncludedSoftware() ) )
            {
                if( !revision1.getIncludedSoftware().equals( revision2.getIncludedSoftware() ) )
                {
                    if( !isExtraSoftwareDeliveryPackagePackRequirementsIcon )
                    {
                        diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_EXTRA_SOFTWARE_TITLE,
                                DETAILS_DELIVERY_PACKAGE_PACK_EXTRA_SOFTWARE_SUBTITLE ) );
                    }
                }
            }

            // Versions are compared directly on the first revision's primary pack, with no null
            // guard or emptiness rule.
            if( !revision1.getPrimaryPack().getVersions().equals( revision2.getPrimaryPack().getVersions() ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_VERSIONS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_VERSIONS_TITLE, DETAILS_DELIVERY_PACKAGE_PACK_VERSIONS_SUBTITLE ) );
            }

            // Policies, workspace tasks, notes and notifications below all follow one pattern. A
            // change is either a non-null first value that differs from the second, or a null
            // first value with a non-null second. Both null adds nothing.
            if( revision1.getPolicies() != null && !revision1.getPolicies().equals( revision2.getPolicies() ) )
            {
                diffs.add( new VersionedModelObjectChanges( POLICY_ICON, DETAILS_DELIVERY_PACKAGE_PACK_POLICIES_TITLE, DETAILS_DELIVERY_PACKAGE_PACK_POLICIES_SUBTITLE ) );
            }
            else if( revision2.getPolicies() != null && revision1.getPolicies() == null )
            {
                diffs.add( new VersionedModelObjectChanges( POLICY_ICON, DETAILS_DELIVERY_PACKAGE_PACK_POLICIES_TITLE, DETAILS_DELIVERY_PACKAGE_PACK_POLICIES_SUBTITLE ) );
            }

            if( revision1.getWorkspaceTasks() != null && !revision1.getWorkspaceTasks().equals( revision2.getWorkspaceTasks() ) )
            {
                diffs.add( new VersionedModelObjectChanges( PROJECTS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_WORKSPACE_TITLE, DETAILS_DELIVERY_PACKAGE_PACK_WORKSPACE_SUBTITLE ) );
            }
            else if( revision2.getWorkspaceTasks() != null && revision1.getWorkspaceTasks() == null )
            {
                diffs.add( new VersionedModelObjectChanges( PROJECTS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_WORKSPACE_TITLE, DETAILS_DELIVERY_PACKAGE_PACK_WORKSPACE_SUBTITLE ) );
            }

            if( revision1.getNotes() != null && !revision1.getNotes().equals( revision2.getNotes() ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_NOTES_ICON, DETAILS_DELIVERY_PACKAGE_PACK_NOTES_TITLE, DETAILS_DELIVERY_PACKAGE_PACK_NOTES_SUBTITLE ) );
            }
            else if( revision2.getNotes() != null && revision1.getNotes() == null )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_NOTES_ICON, DETAILS_DELIVERY_PACKAGE_PACK_NOTES_TITLE, DETAILS_DELIVERY_PACKAGE_PACK_NOTES_SUBTITLE ) );
            }

            if( revision1.getNotifications() != null && !revision1.getNotifications().equals( revision2.getNotifications() ) )
            {
                // NotificationChange is stored in a set of VersionedModelObjectChanges, so it is a
                // subtype of that class, and it is used for notifications in both branches.
                diffs.add( new NotificationChange( DETAILS_DELIVERY_PACKAGE_NOTIFICATIONS_ICON, DETAILS_DELIVERY_PACKAGE_NOTIFICATIONS_TITLE, DETAILS_DELIVERY_PACKAGE_NOTIFICATIONS_SUBTITLE ) );
            }
            else if( revision2.getNotifications() != null && revision1.getNotifications() == null )
            {
                diffs.add( new NotificationChange( DETAILS_DELIVERY_PACKAGE_NOTIFICATIONS_ICON, DETAILS_DELIVERY_PACKAGE_NOTIFICATIONS_TITLE, DETAILS_DELIVERY_PACKAGE_NOTIFICATIONS_SUBTITLE ) );
            }

            // Marketplace presence is checked first with XOR. Content is compared only when both
            // are present, which the non-null first value implies here.
            if( isNull( revision1.getMarketplace() ) ^ isNull( revision2.getMarketplace() ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_MARKETPLACE_ICON, DETAILS_DELIVERY_PACKAGE_MARKETPLACE_TITLE, DETAILS_DELIVERY_PACKAGE_MARKETPLACE_SUBTITLE ) );
            }
            else if( revision1.getMarketplace() != null && !revision1.getMarketplace().equals( revision2.getMarketplace() ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_MARKETPLACE_ICON, DETAILS_DELIVERY_PACKAGE_MARKETPLACE_TITLE, DETAILS_DELIVERY_PACKAGE_MARKETPLACE_SUBTITLE ) );
            }

            // Inclusion modes are compared by identity. The group sets are looked at only when the
            // modes match, so a mode change reports one groups marker whatever the sets hold.
            if( revision1.getGroupsInclusionMode() != revision2.getGroupsInclusionMode() )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_GROUPS_ICON, DETAILS_DELIVERY_PACKAGE_GROUPS_TITLE, DETAILS_DELIVERY_PACKAGE_GROUPS_SUBTITLE ) );
            }
            else if( isGroupsEmpty( revision1.getGroupsForInclusionMode() ) ^ isGroupsEmpty( revision2.getGroupsForInclusionMode() ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_GROUPS_ICON, DETAILS_DELIVERY_PACKAGE_GROUPS_TITLE, DETAILS_DELIVERY_PACKAGE_GROUPS_SUBTITLE ) );
            }
            else if( !isGroupsEmpty( revision1.getGroupsForInclusionMode() ) )
            {
                if( !revision1.getGroupsForInclusionMode().equals( revision2.getGroupsForInclusionMode() ) )
                {
                    diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_GROUPS_ICON, DETAILS_DELIVERY_PACKAGE_GROUPS_TITLE, DETAILS_DELIVERY_PACKAGE_GROUPS_SUBTITLE ) );
                }
            }

            // A missing on-demand object on exactly one side is a change. When both exist, only
            // the drag-to-install flag is compared, so other on-demand settings are ignored.
            if( isNull( revision1.getOnDemand() ) ^ isNull( revision2.getOnDemand() ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_DRAG_ICON, DETAILS_DELIVERY_PACKAGE_DRAG_TITLE, DETAILS_DELIVERY_PACKAGE_DRAG_SUBTITLE ) );
            }
            else if( !isNull( revision1.getOnDemand() ) )
            {
                if( revision1.getOnDemand().hasDragToInstall() != revision2.getOnDemand().hasDragToInstall() )
                {
                    diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_DRAG_ICON, DETAILS_DELIVERY_PACKAGE_DRAG_TITLE, DETAILS_DELIVERY_PACKAGE_DRAG_SUBTITLE ) );
                }
            }

            // Authentication levels are compared by identity.
            if( revision1.getAuthenticationLevel() != revision2.getAuthenticationLevel() )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_AUTHENTICATION_ICON, DETAILS_DELIVERY_PACKAGE_AUTHENTICATION_TITLE, DETAILS_DELIVERY_PACKAGE_AUTHENTICATION_SUBTITLE ) );
            }

            // Either component option differing adds a single components marker. For example,
            // users-can-choose true versus false with presets equal still gives one marker.
            if( revision1.hasUsersCanChooseComponents() != revision2.hasUsersCanChooseComponents() || revision1.hasAllowComponentPresets() != revision2.hasAllowComponentPresets() )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_COMPONENTS_ICON, DETAILS_DELIVERY_PACKAGE_COMPONENTS_TITLE, DETAILS_DELIVERY_PACKAGE_COMPONENTS_SUBTITLE ) );
            }

            // The RCP product shares the pack requirements icon but has its own title and subtitle
            // keys.
            if( !CompareUtil.equalsWithNull( revision1.getRCPProduct(), revision2.getRCPProduct() ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_ICON, DETAILS_DELIVERY_PACKAGE_RCP_TITLE, DETAILS_DELIVERY_PACKAGE_RCP_SUBTITLE ) );
            }

            // A change in the principal package id, including null versus set, is reported with
            // the delegation keys.
            if( !CompareUtil.equalsWithNull( revision1.getPrincipalPackageId(), revision2.getPrincipalPackageId() ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_DELEGATION_ICON, DETAILS_DELIVERY_PACKAGE_PACK_DELEGATION_TITLE,
                        DETAILS_DELIVERY_PACKAGE_PACK_DELEGATION_SUBTITLE ) );
            }
        }

        else
        {
            // Either revision is missing. Branding, pack requirements and versions markers are
            // added unconditionally, and the notes marker is added at the end.
            diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_BRANDING_ICON, DETAILS_DELIVERY_PACKAGE_TITLE, DETAILS_DELIVERY_PACKAGE_SUBTITLE ) );
            diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_TITLE,
                    DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_SUBTITLE ) );
            diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_VERSIONS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_VERSIONS_TITLE, DETAILS_DELIVERY_PACKAGE_PACK_VERSIONS_SUBTITLE ) );

            // Each optional check below needs a non-null first revision, so when only the second
            // revision exists, just the four unconditional markers are returned. For example, a
            // first revision with policies and a null second one adds the policies marker.
            if( revision1 != null && revision1.getPolicies() != null )
            {
                diffs.add( new VersionedModelObjectChanges( POLICY_ICON, DETAILS_DELIVERY_PACKAGE_PACK_POLICIES_TITLE, DETAILS_DELIVERY_PACKAGE_PACK_POLICIES_SUBTITLE ) );
            }

            if( revision1 != null && revision1.getWorkspaceTasks() != null )
            {
                diffs.add( new VersionedModelObjectChanges( PROJECTS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_WORKSPACE_TITLE, DETAILS_DELIVERY_PACKAGE_PACK_WORKSPACE_SUBTITLE ) );
            }

            // Extra software here looks only at included IUs, not at included software or primary
            // pack components.
            if( revision1 != null && !isEmpty( revision1.getIncludedIUs() ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_ICON, DETAILS_DELIVERY_PACKAGE_PACK_EXTRA_SOFTWARE_TITLE, DETAILS_DELIVERY_PACKAGE_PACK_EXTRA_SOFTWARE_SUBTITLE ) );
            }

            if( revision1 != null && revision1.getNotifications() != null )
            {
                diffs.add( new NotificationChange( DETAILS_DELIVERY_PACKAGE_NOTIFICATIONS_ICON, DETAILS_DELIVERY_PACKAGE_NOTIFICATIONS_TITLE, DETAILS_DELIVERY_PACKAGE_NOTIFICATIONS_SUBTITLE ) );
            }

            // Any inclusion mode other than INCLUDE_ITEMS_IN_SET is reported. With that mode, a
            // marker is added only when the group set is non-empty.
            if( revision1 != null && revision1.getGroupsInclusionMode() != GroupsInclusionMode.INCLUDE_ITEMS_IN_SET )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_GROUPS_ICON, DETAILS_DELIVERY_PACKAGE_GROUPS_TITLE, DETAILS_DELIVERY_PACKAGE_GROUPS_SUBTITLE ) );
            }
            else if( revision1 != null && !isGroupsEmpty( revision1.getGroupsForInclusionMode() ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_GROUPS_ICON, DETAILS_DELIVERY_PACKAGE_GROUPS_TITLE, DETAILS_DELIVERY_PACKAGE_GROUPS_SUBTITLE ) );
            }

            // Reported only when the drag-to-install option is on, not merely when an on-demand
            // object exists.
            if( revision1 != null && revision1.getOnDemand() != null && revision1.getOnDemand().hasDragToInstall() )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_DRAG_ICON, DETAILS_DELIVERY_PACKAGE_DRAG_TITLE, DETAILS_DELIVERY_PACKAGE_DRAG_SUBTITLE ) );
            }

            // Any authentication level other than PUBLIC is reported as a change.
            if( revision1 != null && revision1.getAuthenticationLevel() != DeliveryAuthenticationLevel.PUBLIC )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_AUTHENTICATION_ICON, DETAILS_DELIVERY_PACKAGE_AUTHENTICATION_TITLE, DETAILS_DELIVERY_PACKAGE_AUTHENTICATION_SUBTITLE ) );
            }

            if( revision1 != null && revision1.getMarketplace() != null )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_MARKETPLACE_ICON, DETAILS_DELIVERY_PACKAGE_MARKETPLACE_TITLE, DETAILS_DELIVERY_PACKAGE_MARKETPLACE_SUBTITLE ) );
            }

            // Reported when either component option is on, matching the combined check used when
            // both revisions exist.
            if( revision1 != null && ( revision1.hasUsersCanChooseComponents() || revision1.hasAllowComponentPresets() ) )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_COMPONENTS_ICON, DETAILS_DELIVERY_PACKAGE_COMPONENTS_TITLE, DETAILS_DELIVERY_PACKAGE_COMPONENTS_SUBTITLE ) );
            }

            if( revision1 != null && revision1.getRCPProduct() != null )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_ICON, DETAILS_DELIVERY_PACKAGE_RCP_TITLE, DETAILS_DELIVERY_PACKAGE_RCP_SUBTITLE ) );
            }

            if( revision1 != null && revision1.getPrincipalPackageId() != null )
            {
                diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_DELEGATION_ICON, DETAILS_DELIVERY_PACKAGE_PACK_DELEGATION_TITLE,
                        DETAILS_DELIVERY_PACKAGE_PACK_DELEGATION_SUBTITLE ) );
            }

            // Notes are always reported in this branch, even when the first revision has no notes.
            diffs.add( new VersionedModelObjectChanges( DETAILS_DELIVERY_PACKAGE_PACK_NOTES_ICON, DETAILS_DELIVERY_PACKAGE_PACK_NOTES_TITLE, DETAILS_DELIVERY_PACKAGE_PACK_NOTES_SUBTITLE ) );
        }

        // Returns a new set on each call. It is empty only when both revisions exist and no
        // section differs.
        return diffs;
    }
        
    /**
     * Treats a null requirements object, null components and an empty component set all as empty,
     * so the XOR checks see them as the same state.
     */
    private boolean isComponentsEmpty( DeliveryPackagePackRequirements packRequirements )
    {
        if( packRequirements == null || packRequirements.getComponents() == null || packRequirements.getComponents().isEmpty() )
            return true;
        return false;
    }

    /**
     * Used on both sides of the XOR checks. For example, isNull(a) ^ isNull(b) is true only when
     * exactly one of a and b is null.
     */
    private boolean isNull( Object object )
    {
        if( object == null )
            return true;
        return false;
    }

    /**
     * Null and empty count as the same, so switching between them is never reported as a change.
     */
    private boolean isSoftwareEmpty( SortedSet<DeliveryPackageIncludeExposedSoftware> includedSoftware )
    {
        if( includedSoftware == null || includedSoftware.isEmpty() )
            return true;
        return false;
    }

    /**
     * Same rule for included IUs. It is also used in the null branch, where it decides whether the
     * first revision has extra software.
     */
    private boolean isEmpty( SortedSet<DeliveryPackageIncludeExposedIU> includedIus )
    {
        if( includedIus == null || includedIus.isEmpty() )
            return true;
        return false;
    }

    /**
     * Same null-or-empty rule for the group sets used by the inclusion-mode comparison and the
     * null branch.
     */
    private boolean isGroupsEmpty( SortedSet<IDValue> list )
    {
        if( list == null || list.isEmpty() )
            return true;
        return false;
    }

}
