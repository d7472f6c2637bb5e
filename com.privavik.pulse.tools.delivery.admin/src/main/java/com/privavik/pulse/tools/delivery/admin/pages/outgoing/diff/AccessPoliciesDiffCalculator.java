/*
 * Works out which settings of an access policy differ between two AccessPolicy revisions and
 * returns one VersionedModelObjectChanges entry per differing setting. Each entry is an icon plus
 * a title key and a subtitle key. Both revisions are fixed in the constructor, and getDiffs reads
 * them on each call. When revision2 is present, the revisions are compared setting by setting.
 * When revision2 is null, revision1 alone is read and its settings are listed as entries, so the
 * result describes a policy with nothing to compare against.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff;

import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.OutgoingChangesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.AccessPoliciesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.DeliveryGroupKeys;

import java.util.HashSet;
import java.util.Set;

/**
 * Implements IDiffCalculator for one pair of policies. Each call to getDiffs builds a new set from
 * the current state of the two referenced policies, and no result is cached between calls.
 */
public class AccessPoliciesDiffCalculator implements IDiffCalculator {

    /**
     * Read in both branches of getDiffs without a null check, so a null revision1 makes getDiffs
     * throw a NullPointerException.
     */
    private final AccessPolicy revision1;
    /**
     * May be null, and its nullness alone decides which branch getDiffs takes: compare against
     * revision1, or list revision1's settings.
     */
    private final AccessPolicy revision2;

    /**
     * Keeps the references as given, so any change made to either policy before getDiffs runs
     * shows up in the result.
     */
    public AccessPoliciesDiffCalculator( AccessPolicy revision1, AccessPolicy revision2 ) {
        this.revision1 = revision1;
        this.revision2 = revision2;
    }

    /**
     * Each setting check adds at most one entry. A setting whose presence and value match in both
     * revisions adds nothing, so identical revisions give an empty set rather than null.
     */
    @Override
    public Set< VersionedModelObjectChanges > getDiffs() {
        // Delivery group details, such as company, installer texts, background, shortcut and CPU
        // optimization, get this page image as their icon. Policy-level settings use
        // AccessPoliciesKeys.POLICY_ICON, so the icon tells the two groups apart.
        ImageKey ACCESS_POLICY_IMAGE = DeliveryGroupKeys.PAGE_IMAGE;
        // A HashSet keeps no insertion order, so the order of the checks below does not decide the
        // order in which callers see the entries.
        Set< VersionedModelObjectChanges > retval = new HashSet< VersionedModelObjectChanges >();

        // revision2 is the only thing tested here. A non-null revision2 means a field-by-field
        // comparison, and a null one means revision1's settings are reported without comparison.
        if ( revision2 != null ) {
            // both revisions exist: compare each setting
            if ( ( revision1.getTitle( ) == null && revision2.getTitle( ) != null )
                    || ( revision1.getTitle( ) != null && revision2.getTitle( ) == null ) ) {
                // The title is tested for null only, not with isNullOrEmpty. So a title going from
                // null to "" counts as a change, unlike the delivery group strings further down.
                // For example, null to "Sales" adds the title entry.
                retval
                        .add( new VersionedModelObjectChanges( AccessPoliciesKeys.POLICY_ICON,
                                OutgoingChangesKeys.DETAILS_ACCESS_POLICY_TITLE_TITLE,
                                OutgoingChangesKeys.DETAILS_ACCESS_POLICY_TITLE_SUBTITLE ) );
            } else if ( revision1.getTitle( ) != null && revision2.getTitle( ) != null ) {
                // Both titles are present, so they are compared with case-sensitive String.equals.
                // "Sales" against "sales" adds an entry, while "Sales" against "Sales" adds none.
                if ( !revision1.getTitle( ).equals( revision2.getTitle( ) ) ) {
                    retval
                            .add( new VersionedModelObjectChanges( AccessPoliciesKeys.POLICY_ICON,
                                    OutgoingChangesKeys.DETAILS_ACCESS_POLICY_TITLE_TITLE,
                                    OutgoingChangesKeys.DETAILS_ACCESS_POLICY_TITLE_SUBTITLE ) );
                }
            }

            // check is options on portal changed
            if ( (revision1.getAvailableOnPortal( ) == null && revision2
                    .getAvailableOnPortal( ) != null)
                    || (revision2.getAvailableOnPortal( ) == null && revision1
                            .getAvailableOnPortal( ) != null) ) {
                // Only a switch between null and non-null is reported here. Two non-null values
                // are not compared, so this check adds nothing when both revisions carry a portal
                // setting, whatever their values. The same presence-only rule holds for the
                // installer, visibility and restrict OS checks that follow.
                retval
                        .add( new VersionedModelObjectChanges( AccessPoliciesKeys.POLICY_ICON,
                                OutgoingChangesKeys.DETAILS_ACCESS_POLICY_AVAILABLE_ON_PORTAL_TITLE,
                                OutgoingChangesKeys.DETAILS_ACCESS_POLICY_AVAILABLE_ON_PORTAL_SUBTITLE ) );
            }

            // check is offline installers changed
            if ( (revision1.getOfflineInstaller( ) == null && revision2
                    .getOfflineInstaller( ) != null)
                    || (revision2.getOfflineInstaller( ) == null && revision1
                            .getOfflineInstaller( ) != null) ) {
                // Presence-only test of the offline installer setting: an entry is added when
                // exactly one revision has it.
                retval
                        .add( new VersionedModelObjectChanges( AccessPoliciesKeys.POLICY_ICON,
                                OutgoingChangesKeys.DETAILS_ACCESS_POLICY_OFFLINE_INSTALLER_TITLE,
                                OutgoingChangesKeys.DETAILS_ACCESS_POLICY_OFFLINE_INSTALLER_SUBTITLE ) );
            }

            // check is online installers changed
            if ( (revision1.getOnlineInstaller( ) == null && revision2
                    .getOnlineInstaller( ) != null)
                    || (revision2.getOnlineInstaller( ) == null && revision1
                            .getOnlineInstaller( ) != null) ) {
                // Presence-only test of the online installer setting, the same as the offline one,
                // with its own title and subtitle keys.
                retval
                        .add( new VersionedModelObjectChanges( AccessPoliciesKeys.POLICY_ICON,
                                OutgoingChangesKeys.DETAILS_ACCESS_POLICY_ONLINE_INSTALLER_TITLE,
                                OutgoingChangesKeys.DETAILS_ACCESS_POLICY_ONLINE_INSTALLER_SUBTITLE ) );
            }

            // check is group page visibility changed
            if ( ( revision1.getHideFromGroupPortalPages( ) == null && revision2
                    .getHideFromGroupPortalPages( ) != null )
                    || ( revision2.getHideFromGroupPortalPages( ) == null && revision1
                            .getHideFromGroupPortalPages( ) != null ) ) {
                // Presence-only test of getHideFromGroupPortalPages, reported under the SHOW_GROUP
                // title and subtitle keys.
                retval
                        .add( new VersionedModelObjectChanges( AccessPoliciesKeys.POLICY_ICON,
                                OutgoingChangesKeys.DETAILS_ACCESS_POLICY_SHOW_GROUP_TITLE,
                                OutgoingChangesKeys.DETAILS_ACCESS_POLICY_SHOW_GROUP_SUBTITLE ) );
            }

         // check is home page visibility changed
            if ( ( revision1.getListOnPortalHomePage( ) == null && revision2
                    .getListOnPortalHomePage( ) != null )
                    || ( revision2.getListOnPortalHomePage( ) == null && revision1
                            .getListOnPortalHomePage( ) != null ) ) {
                // Presence-only test of getListOnPortalHomePage, reported under the SHOW_HOME
                // keys.
                retval
                        .add( new VersionedModelObjectChanges( AccessPoliciesKeys.POLICY_ICON,
                               OutgoingChangesKeys.DETAILS_ACCESS_POLICY_SHOW_HOME_TITLE,
                               OutgoingChangesKeys.DETAILS_ACCESS_POLICY_SHOW_HOME_SUBTITLE ) );
            }

            // check is restrict OS changed
            if ( ( revision1.getRestrictOS( ) == null && revision2
                    .getRestrictOS( ) != null )
                    || ( revision2.getRestrictOS( ) == null && revision1
                            .getRestrictOS( ) != null ) ) {
                // Fires only when exactly one revision has a restrict OS setting. The per-OS
                // comparison near the end of this branch needs both to be non-null, so for any
                // pair at most one of the two restrict OS entries is added.
                retval
                        .add( new VersionedModelObjectChanges( AccessPoliciesKeys.POLICY_ICON,
                                OutgoingChangesKeys.DETAILS_ACCESS_POLICY_RESTRICT_OS_TITLE,
                                OutgoingChangesKeys.DETAILS_ACCESS_POLICY_RESTRICT_OS_SUBTITLE ) );
            }

            // Delivery group details
            if ( isNullOrEmpty( revision1.getCompanyName( ) )
                    && !isNullOrEmpty( revision2.getCompanyName( ) )
                    || !isNullOrEmpty( revision1.getCompanyName( ) )
                    && isNullOrEmpty( revision2.getCompanyName( ) ) ) {
                // Company name goes through isNullOrEmpty, so a whitespace-only value counts as
                // missing. null to "   " adds nothing, while null to "Acme" adds the company entry
                // with the page image icon.
                retval
                        .add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                                DeliveryGroupKeys.COMPARE_COMPANY_TITLE,
                                DeliveryGroupKeys.COMPARE_COMPANY_SUBTITLE ) );
            } else if ( !isNullOrEmpty( revision1.getCompanyName( ) )
                    && !isNullOrEmpty( revision2.getCompanyName( ) ) ) {
                // Both names are non-blank here and are compared untrimmed, so "Acme" against
                // "Acme " differs and adds an entry, even though trimming was used to test for
                // emptiness.
                if ( !revision1.getCompanyName( ).equals( revision2.getCompanyName( ) ) ) {
                    retval
                            .add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                                    DeliveryGroupKeys.COMPARE_COMPANY_TITLE,
                                    DeliveryGroupKeys.COMPARE_COMPANY_SUBTITLE ) );

                }
            }

            // The installer welcome title follows the same blank-aware rule: blank on one side
            // only, or two different non-blank texts, add one entry.
            if ( isNullOrEmpty( revision1.getInstallerWelcomeTitle( ) )
                    && !isNullOrEmpty( revision2.getInstallerWelcomeTitle( ) )
                    || !isNullOrEmpty( revision1.getInstallerWelcomeTitle( ) )
                    && isNullOrEmpty( revision2.getInstallerWelcomeTitle( ) ) ) {
                retval
                        .add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                                DeliveryGroupKeys.COMPARE_WELCOME_TITLE,
                                DeliveryGroupKeys.COMPARE_WELCOME_SUBTITLE ) );
            } else if ( !isNullOrEmpty( revision1.getInstallerWelcomeTitle( ) )
                    && !isNullOrEmpty( revision2.getInstallerWelcomeTitle( ) ) ) {
                // Exact comparison of the two non-blank welcome titles, with case and surrounding
                // spaces counted.
                if ( !revision1.getInstallerWelcomeTitle( ).equals(
                        revision2.getInstallerWelcomeTitle( ) ) ) {
                    retval
                            .add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                                    DeliveryGroupKeys.COMPARE_WELCOME_TITLE,
                                    DeliveryGroupKeys.COMPARE_WELCOME_SUBTITLE ) );
                }
            }

            // The welcome message uses the same blank-aware presence test and then exact
            // comparison.
            if ( isNullOrEmpty( revision1.getInstallerWelcomeMessage( ) )
                    && !isNullOrEmpty( revision2.getInstallerWelcomeMessage( ) )
                    || !isNullOrEmpty( revision1.getInstallerWelcomeMessage( ) )
                    && isNullOrEmpty( revision2.getInstallerWelcomeMessage( ) ) ) {
                retval.add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                        DeliveryGroupKeys.COMPARE_WELCOME_MESSAGE_TITLE,
                        DeliveryGroupKeys.COMPARE_WELCOME_MESSAGE_SUBTITLE ) );
            } else if ( !isNullOrEmpty( revision1.getInstallerWelcomeMessage( ) )
                    && !isNullOrEmpty( revision2.getInstallerWelcomeMessage( ) ) ) {
                if ( !revision1.getInstallerWelcomeMessage( ).equals(
                        revision2.getInstallerWelcomeMessage( ) ) ) {
                    retval.add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                            DeliveryGroupKeys.COMPARE_WELCOME_MESSAGE_TITLE,
                            DeliveryGroupKeys.COMPARE_WELCOME_MESSAGE_SUBTITLE ) );
                }
            }

            // The license text follows the same pattern, so a license changed only by trailing
            // spaces is reported as changed.
            if ( isNullOrEmpty( revision1.getInstallerLicenseText( ) )
                    && !isNullOrEmpty( revision2.getInstallerLicenseText( ) )
                    || !isNullOrEmpty( revision1.getInstallerLicenseText( ) )
                    && isNullOrEmpty( revision2.getInstallerLicenseText( ) ) ) {
                retval.add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                        DeliveryGroupKeys.COMPARE_LICENSE_TITLE,
                        DeliveryGroupKeys.COMPARE_LICENSE_SUBTITLE ) );
            } else if ( !isNullOrEmpty( revision1.getInstallerLicenseText( ) )
                    && !isNullOrEmpty( revision2.getInstallerLicenseText( ) ) ) {
                if ( !revision1.getInstallerLicenseText( ).equals(
                        revision2.getInstallerLicenseText( ) ) ) {
                    retval.add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                            DeliveryGroupKeys.COMPARE_LICENSE_TITLE,
                            DeliveryGroupKeys.COMPARE_LICENSE_SUBTITLE ) );
                }
            }

            if ( isNullOrEmpty( revision1.getInstallerCopyrightText( ) )
                    && !isNullOrEmpty( revision2.getInstallerCopyrightText( ) )
                    || !isNullOrEmpty( revision1.getInstallerCopyrightText( ) )
                    && isNullOrEmpty( revision2.getInstallerCopyrightText( ) ) ) {
                retval.add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                        DeliveryGroupKeys.COMPARE_COPYRIGHT_TITLE,
                        DeliveryGroupKeys.COMPARE_COPYRIGHT_SUBTITLE ) );
            } else if ( !isNullOrEmpty( revision1.getInstallerCopyrightText( ) )
                    && !isNullOrEmpty( revision2.getInstallerCopyrightText( ) ) ) {
                if ( !revision1.getInstallerCopyrightText( ).equals(
                        revision2.getInstallerCopyrightText( ) ) ) {
                    retval.add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                            DeliveryGroupKeys.COMPARE_COPYRIGHT_TITLE,
                            DeliveryGroupKeys.COMPARE_COPYRIGHT_SUBTITLE ) );
                }
            }

            // The background image is judged by its checksum, and only with plain null tests, so
            // an empty checksum string counts as present. No image data is compared here.
            if ( revision1.getInstallerBackgroundImageChecksum( ) == null
                    && revision2.getInstallerBackgroundImageChecksum( ) != null
                    || revision1.getInstallerBackgroundImageChecksum( ) != null
                    && revision2.getInstallerBackgroundImageChecksum( ) == null ) {
                retval.add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                        DeliveryGroupKeys.COMPARE_BACKGROUND_TITLE,
                        DeliveryGroupKeys.COMPARE_BACKGROUND_SUBTITLE ) );
            } else if ( revision1.getInstallerBackgroundImageChecksum( ) != null
                    && revision2.getInstallerBackgroundImageChecksum( ) != null ) {
                // Differing checksums stand for a different background image, and equal checksums
                // add nothing.
                if ( !revision1.getInstallerBackgroundImageChecksum( ).equals(
                        revision2.getInstallerBackgroundImageChecksum( ) ) ) {
                    retval.add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                            DeliveryGroupKeys.COMPARE_BACKGROUND_TITLE,
                            DeliveryGroupKeys.COMPARE_BACKGROUND_SUBTITLE ) );
                }
            }

            // The shortcut path uses the blank-aware test, then an exact case-sensitive
            // comparison, so "C:\App" against "c:\app" adds an entry.
            if ( isNullOrEmpty( revision1.getShortcutPath( ) )
                    && !isNullOrEmpty( revision2.getShortcutPath( ) )
                    || !isNullOrEmpty( revision1.getShortcutPath( ) )
                    && isNullOrEmpty( revision2.getShortcutPath( ) ) ) {
                retval.add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                        DeliveryGroupKeys.COMPARE_SHORTCUT_PATH_TITLE,
                        DeliveryGroupKeys.COMPARE_SHORTCUT_PATH_SUBTITLE ) );
            } else if ( !isNullOrEmpty( revision1.getShortcutPath( ) )
                    && !isNullOrEmpty( revision2.getShortcutPath( ) ) ) {
                if ( !revision1.getShortcutPath( ).equals( revision2.getShortcutPath( ) ) ) {
                    retval.add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                            DeliveryGroupKeys.COMPARE_SHORTCUT_PATH_TITLE,
                            DeliveryGroupKeys.COMPARE_SHORTCUT_PATH_SUBTITLE ) );
                }
            }

            // Presence-only test of the CPU optimization setting for the online installer. Two
            // non-null values are not compared.
            if ( ( revision1.getOnlineInstallerOptimizeCPU( ) == null && revision2
                    .getOnlineInstallerOptimizeCPU( ) != null )
                    || ( revision2.getOnlineInstallerOptimizeCPU( ) == null && revision1
                            .getOnlineInstallerOptimizeCPU( ) != null ) ) {
                retval
                        .add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                                DeliveryGroupKeys.COMPARE_ONLINE_INSTALLER_OPTIMIZATION_TITLE,
                                DeliveryGroupKeys.COMPARE_ONLINE_INSTALLER_OPTIMIZATION_SUBTITLE ) );
            }
            
            // Check restrict OS options
            // Compare options checkboxes only when restrict OS setting is not changed
            if (revision1.getRestrictOS() != null && revision2.getRestrictOS() != null
                    && (revision1.getRestrictOS().hasLinux() != revision2
                            .getRestrictOS().hasLinux()
                            || revision1.getRestrictOS().hasMac() != revision2.getRestrictOS().hasMac()
                            || revision1.getRestrictOS().hasWindows() != revision2
                                    .getRestrictOS().hasWindows())) {

                // Both revisions restrict OS, and at least one of Linux, Mac or Windows differs.
                // For example, Linux and Windows against Linux alone differ on Windows, so one
                // entry is added with the CHANGED subtitle rather than the plain restrict OS
                // subtitle.
                retval.add(new VersionedModelObjectChanges(AccessPoliciesKeys.POLICY_ICON,
                        OutgoingChangesKeys.DETAILS_ACCESS_POLICY_RESTRICT_OS_TITLE,
                        OutgoingChangesKeys.DETAILS_ACCESS_POLICY_RESTRICT_OS_CHANGED_SUBTITLE));
            }

        } else {
            // no previous revision: report the policy's settings
            retval
                    .add( new VersionedModelObjectChanges( AccessPoliciesKeys.POLICY_ICON,
                            OutgoingChangesKeys.DETAILS_ACCESS_POLICY_TITLE_TITLE,
                            OutgoingChangesKeys.DETAILS_ACCESS_POLICY_TITLE_SUBTITLE ) );
            // The title entry just above is added whatever the title holds. Each delivery group
            // string below is listed only when it is non-blank, judged by isNullOrEmpty, so
            // whitespace-only values are left out.
            if ( !isNullOrEmpty( revision1.getCompanyName( ) ) ) {
                retval
                        .add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                                DeliveryGroupKeys.COMPARE_COMPANY_TITLE,
                                DeliveryGroupKeys.COMPARE_COMPANY_SUBTITLE ) );
            }
            if ( !isNullOrEmpty( revision1.getInstallerWelcomeTitle( ) ) ) {
                retval
                        .add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                                DeliveryGroupKeys.COMPARE_WELCOME_TITLE,
                                DeliveryGroupKeys.COMPARE_WELCOME_SUBTITLE ) );
            }

            if ( !isNullOrEmpty( revision1.getInstallerWelcomeMessage( ) ) ) {
                retval.add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                        DeliveryGroupKeys.COMPARE_WELCOME_MESSAGE_TITLE,
                        DeliveryGroupKeys.COMPARE_WELCOME_MESSAGE_SUBTITLE ) );
            }

            if ( !isNullOrEmpty( revision1.getInstallerLicenseText( ) ) ) {
                retval.add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                        DeliveryGroupKeys.COMPARE_LICENSE_TITLE,
                        DeliveryGroupKeys.COMPARE_LICENSE_SUBTITLE ) );
            }
            
            // Here the image itself is tested for null, not its checksum as in the compare branch,
            // so a revision1 with a checksum but no image object adds no background entry.
            if ( revision1.getInstallerBackgroundImage( ) != null ) {
                retval.add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                        DeliveryGroupKeys.COMPARE_BACKGROUND_TITLE,
                        DeliveryGroupKeys.COMPARE_BACKGROUND_SUBTITLE ) );
            }

            if ( !isNullOrEmpty( revision1.getShortcutPath( ) ) ) {
                retval.add( new VersionedModelObjectChanges( ACCESS_POLICY_IMAGE,
                        DeliveryGroupKeys.COMPARE_SHORTCUT_PATH_TITLE,
                        DeliveryGroupKeys.COMPARE_SHORTCUT_PATH_SUBTITLE ) );
            }

            // Uses the boolean hasAvailableOnPortal, not the null test of getAvailableOnPortal
            // used in the compare branch, so the two branches decide presence differently.
            if ( revision1.hasAvailableOnPortal( ) ) {
                retval
                        .add( new VersionedModelObjectChanges( AccessPoliciesKeys.POLICY_ICON,
                                OutgoingChangesKeys.DETAILS_ACCESS_POLICY_AVAILABLE_ON_PORTAL_TITLE,
                                OutgoingChangesKeys.DETAILS_ACCESS_POLICY_AVAILABLE_ON_PORTAL_SUBTITLE ) );
            }

            // From here on, the offline installer, online installer, restrict OS, group page and
            // home page entries are added unconditionally, whatever revision1 holds for them.
            retval
                    .add( new VersionedModelObjectChanges( AccessPoliciesKeys.POLICY_ICON,
                            OutgoingChangesKeys.DETAILS_ACCESS_POLICY_OFFLINE_INSTALLER_TITLE,
                            OutgoingChangesKeys.DETAILS_ACCESS_POLICY_OFFLINE_INSTALLER_SUBTITLE ) );

            retval
                    .add( new VersionedModelObjectChanges( AccessPoliciesKeys.POLICY_ICON,
                            OutgoingChangesKeys.DETAILS_ACCESS_POLICY_ONLINE_INSTALLER_TITLE,
                            OutgoingChangesKeys.DETAILS_ACCESS_POLICY_ONLINE_INSTALLER_SUBTITLE ) );

            retval
                    .add( new VersionedModelObjectChanges( AccessPoliciesKeys.POLICY_ICON,
                            OutgoingChangesKeys.DETAILS_ACCESS_POLICY_RESTRICT_OS_TITLE,
                            OutgoingChangesKeys.DETAILS_ACCESS_POLICY_RESTRICT_OS_SUBTITLE ) );
            
            retval
            .add( new VersionedModelObjectChanges( AccessPoliciesKeys.POLICY_ICON,
                    OutgoingChangesKeys.DETAILS_ACCESS_POLICY_SHOW_GROUP_TITLE,
                    OutgoingChangesKeys.DETAILS_ACCESS_POLICY_SHOW_GROUP_SUBTITLE ) );
            
            retval
            .add( new VersionedModelObjectChanges( AccessPoliciesKeys.POLICY_ICON,
                    OutgoingChangesKeys.DETAILS_ACCESS_POLICY_SHOW_HOME_TITLE,
                    OutgoingChangesKeys.DETAILS_ACCESS_POLICY_SHOW_HOME_SUBTITLE ) );
        }
        // The set holds only entries from the branch chosen above, and it may be empty in the
        // compare branch.
        return retval;
    }

    /**
     * Returns true for null and for any string that String.trim reduces to length zero, such as "
     * " or "\t\n". It is used for text settings so that blank and missing values count as equal.
     */
    private boolean isNullOrEmpty( String value ) {
        if ( value == null || value.trim( ).length( ) == 0 ) {
            return true;
        }
        return false;
    }

}
