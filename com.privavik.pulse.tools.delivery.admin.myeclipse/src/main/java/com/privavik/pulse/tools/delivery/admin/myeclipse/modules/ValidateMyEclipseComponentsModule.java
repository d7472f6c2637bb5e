/*
 * Works out how the delivery package's components change when it moves from its currently
 * referenced pack to the software pack version chosen in the SoftwarePackContext, then shows that
 * change on a page. It builds three sorted sets: components new in the chosen version, components
 * of the current version that the new one lacks (obsolete), and components the package's
 * requirements still name that the new version lacks (in use, to be removed). For a unified pack,
 * a component with a block-promote LDAP filter counts only if the filter matches a dictionary
 * holding the license under the key "license". The three sets go to
 * ValidateMyEclipseComponentsPage, and run then blocks until that page ends the step.
 */
package com.privavik.pulse.tools.delivery.admin.myeclipse.modules;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.MyEclipsePackVersionUtil;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

@ContainerConsumer(IGUIContainer.class)
@ContextProvider({
    SoftwarePackContext.class, IConfigurationContext.class,
    IShellBrandingContext.class, IImagesContext.class,
    IInstallerInstanceContext.class
})
@ConfigurationConsumer({
    ChoicePageKeys.class, ValidateMyEclipseComponentsKeys.class
})
@CloseWithoutCancel
public class ValidateMyEclipseComponentsModule extends Module {

    /* (non-Javadoc)
     * @see com.privavik.pulse.installer.module.Module#run(com.privavik.pulse.installer.module.Module.RunDirection)
     */
    @Override
    public SequenceResult run( RunDirection runDirection ) {
        // The package to update, the chosen pack version and, for unified packs, the license group
        // are read without null checks, so they must be in the context before this module runs.
        SoftwarePackContext context =
            getContextProvider().getContext(
                SoftwarePackContext.class );
        
        DeliveryPackage deliveryPackage = context.getPackageToUpdate();
        SoftwarePackVersion newSoftwarePackVersion = context.getSoftwarePackVersion();
        
        // The comparison baseline is the latest version of the pack the package references now.
        SoftwarePackVersion currentSoftwarePackVersion =
            AdvancedTeamDelegationHelper.getPrimaryPackReference( deliveryPackage ).getLatestVersion();

        // Requirements may be null; the loop below checks for that before reading required
        // component ids.
        DeliveryPackagePackRequirements requirements =
            AdvancedTeamDelegationHelper.getPrimaryPack( deliveryPackage ).getRequirements();

        /*
         * Filter everything we won't see in the new software pack
         */
        
        SortedMap<String, SoftwarePackVersionComponent> currentComponents =
            new TreeMap<String, SoftwarePackVersionComponent>();
        
        // Only a unified new version is filtered by license; for any other version every component
        // is kept.
        boolean newIsUnified =
            MyEclipsePackVersionUtil.isUnified( newSoftwarePackVersion );

        // For the new side the filter is matched against the license group chosen in the context.
        Dictionary newPackProps = new Hashtable();
        
        if( newIsUnified ) {
            newPackProps.put(
                "license",
                context.getLicenseGroup() );
        }
        
        // The map is keyed by component id, so if two components share an id, the later one wins.
        // Sorting by key gives a stable order.
        for( SoftwarePackVersionComponent item : newSoftwarePackVersion.getComponents()
            .getComponents() ) {
            // A component is dropped only when every link of the filter chain is present and the
            // filter fails to match. Any missing link keeps the component unconditionally.
            if( newIsUnified && item.getFilters( ) != null &&
                item.getFilters( ).getBlockPromoteFilter( ) != null &&
                item.getFilters( ).getBlockPromoteFilter( ).getLDAPFilter( ) != null ) {
                
                /*
                 * Check to see if the item should or should not be here
                 */
                if( item.getFilters( ).getBlockPromoteFilter( ).getLDAPFilter( )
                    .matchCase( newPackProps ) ) {
                    currentComponents.put( item.getId(), item );
                }
            } else {
                currentComponents.put( item.getId(), item );
            }
        }
        
        /*
         * Required components missing from the new version are in use and will be removed
         */
        SortedSet<SoftwarePackVersionComponent> inUseObsoleteComponents =
            new TreeSet<SoftwarePackVersionComponent>();

        // A required id that is absent from the filtered new map is looked up in the current
        // version. Ids that the current version lacks as well are ignored. The TreeSets here need
        // components with a natural ordering.
        if( requirements != null && requirements.getComponents() != null ) {
            for( IDValue requirement : requirements.getComponents() ) {
                if( !currentComponents.containsKey( requirement.getId() ) ) {
                    SoftwarePackVersionComponent component =
                        currentSoftwarePackVersion.getComponentByID( requirement.getId() );
                    if( component != null ) {
                        inUseObsoleteComponents.add( component );
                    }
                }
            }
        }

        boolean oldIsUnified =
            MyEclipsePackVersionUtil.isUnified( currentSoftwarePackVersion );

        // The old side is matched against the license the package already holds, not the newly
        // chosen group. When the old version is unified, getLicense() must be non-null.
        Dictionary oldPackProps = new Hashtable();
        
        if( oldIsUnified ) {
            oldPackProps.put(
                "license",
                deliveryPackage.getLicense()
                    .getId() );
        }
        
        /*
         * Old components missing from the new version are obsolete;
         * whatever is left in the map is new
         */
        SortedSet<SoftwarePackVersionComponent> obsoleteComponents =
            new TreeSet<SoftwarePackVersionComponent>();
        // Each old component that passes its filter removes its id from the map; if the id was not
        // there, the component is obsolete. Old components that fail their filter are skipped
        // entirely. For example, if old component A fails the old license filter but the new
        // version offers A, A is still listed as new.
        for( SoftwarePackVersionComponent item : currentSoftwarePackVersion.getComponents()
            .getComponents() ) {
            if( oldIsUnified && item.getFilters( ) != null &&
                item.getFilters( ).getBlockPromoteFilter( ) != null &&
                item.getFilters( ).getBlockPromoteFilter( ).getLDAPFilter( ) != null ) {
                
                /*
                 * Check to see if the item should or should not be here
                 */
                if( item.getFilters( ).getBlockPromoteFilter( ).getLDAPFilter( )
                    .matchCase( oldPackProps ) ) {
                    if( currentComponents.remove( item.getId() ) == null ) {
                        obsoleteComponents.add( item );
                    }
                }
            } else {
                if( currentComponents.remove( item.getId() ) == null ) {
                    obsoleteComponents.add( item );
                }
            }
        }

        // The ids that no old component claimed are what remain in the map; these are the new
        // components.
        SortedSet<SoftwarePackVersionComponent> newComponents = new TreeSet<SoftwarePackVersionComponent>();
        newComponents.addAll( currentComponents.values() );
        
        final IGUIContainer container =
            getContextProvider().getContainer(
                IGUIContainer.class );

        container.showPage( new ValidateMyEclipseComponentsPage(
            newComponents, obsoleteComponents, inUseObsoleteComponents ) );
        
        // Blocks until the page returns back or next. The page's goForward is what writes the
        // changes to the package.
        return container.waitForModule();
    }

}
