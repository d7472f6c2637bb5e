/*
 * Collects the licenses of a third-party library version being imported and binds each distinct
 * license to the installable units that carry it. runWithErrorHandling builds a
 * ThirdPartyLibraryVersion from LibraryVersionImportContext and hands it to
 * LibraryServices.mirrorLibraryVersion together with a SliceStep. The SliceStep records the
 * queryable slice of units, and the slice is queried after the temporary folder is deleted.
 * License URLs and bodies that begin with '%' are resolved to localized unit properties before
 * being used as map keys. The resulting LicenseBinding set is stored in
 * LibraryLicenseImportContext. Network settings are copied into the context provider before
 * mirroring and reset afterwards, even on failure.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.delivery.admin.ExposedIUVersion;
import com.privavik.pulse.client.delivery.admin.IMirrorSliceStep;
import com.privavik.pulse.client.delivery.admin.LibraryServices;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.GenerateID;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeDeliveryRuntimePlugins;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.license.LicenseBinding;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.tools.delivery.admin.contexts.IMissingDescriptorsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IOriginalNetworkSettingsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryLicenseImportContext;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.metadata.License;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * Declares the contexts this processor supplies and the ones it reads. runWithErrorHandling reads
 * LibraryVersionImportContext, fetches the missing artifact descriptors from
 * IMissingDescriptorsContext and writes its bindings to LibraryLicenseImportContext.
 */
@ContextProvider({
    LibraryLicenseImportContext.class,  
    IMissingDescriptorsContext.class })
@ContextConsumer({ 
    LibraryVersionImportContext.class, 
    IOriginalNetworkSettingsContext.class, 
    ISimpleNetworkSettingsContext.class })
public class LoadImportLicensesProcessor extends ProcessorWithFatalErrorHandling {
    
    // Orders versions by Version.compareTo. searchUnitByVersion passes the requested version
    // first, so a positive result means the target lies above the candidate.
    private final class UnitVersionComparator implements Comparator<Version>{
        public int compare( Version version1, Version version2 ) {
            return version1.compareTo( version2 );
        }
    }
    
    // Callback given to mirrorLibraryVersion whose only job is to keep the slice it receives.
    // getSlice returns null until run has been called.
    private class SliceStep implements IMirrorSliceStep {

        private IQueryable<IInstallableUnit> slice;

        /**
         * Always reports OK, so any failure of the mirroring comes only from the status that
         * mirrorLibraryVersion itself returns.
         */
        public IStatus run( IQueryable<IInstallableUnit> slice ) {
            setSlice( slice );
            return Status.OK_STATUS;
        }

        public IQueryable<IInstallableUnit> getSlice() {
            return slice;
        }

        private void setSlice( IQueryable<IInstallableUnit> slice ) {
            this.slice = slice;
        }
    }

    /**
     * Searches for the iu with a given version. 
     * It uses binary search over the sorted ius.
     * Returns null when no iu has that version.
     */
    private IInstallableUnit searchUnitByVersion( List<IInstallableUnit> ius, Version version ) {
        // Sorts the caller's list in place. The halving below only finds a match when this order
        // is ascending by version, as it is for the single-id lists built in runWithErrorHandling.
        Collections.sort( ius );
        int first = 0;
        int last = ius.size() - 1;
        // Example with five units: first=0, last=4, mid=2. If the requested version is higher than
        // unit 2's, first becomes 3 and mid becomes 3.
        int mid = ( first + last ) / 2;
        IInstallableUnit found = null;
        final Comparator comparator = new UnitVersionComparator();
        while( first <= last ) {
            IInstallableUnit candidate = ius.get( mid );
            // A positive result moves the lower bound up and a negative one moves the upper bound
            // down; zero is an exact version match.
            final int nCompareResult = comparator.compare( version, candidate.getVersion() );
            if( nCompareResult > 0 ) {
                first = mid + 1;
            } else if( nCompareResult < 0 ) {
                last = mid - 1;
            } else {
                found = candidate;
                break;
            }
            mid = ( first + last ) / 2;
        }
        // On an empty list last starts at -1, the loop never runs, and null is returned.
        return found;
    }

    @Override
    protected boolean describeError( IStatus error, IUnexpectedErrorContext ctx ) {
        // A ProvisionException gets the message pointing at invalid import or referenced sites;
        // every other failure gets the generic license message. Both branches return true.
        if (error.getException() instanceof ProvisionException){
            ctx.setSimpleErrorDescription( "One of sites or referenced sites where this library is being imported are not valid, please check the logs for more information" );
        }
        else{
            ctx.setSimpleErrorDescription( "Can not load licenses for this library" );
        }
        return true;
    }
    
    protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception {
        // The 100 units of work are split as 66 for mirroring, 4 for deleting the temp folder and
        // three steps of 10 for the phases that follow.
        SubMonitor progress = SubMonitor.convert( monitor, 100 );
        try {
            LibraryVersionImportContext importCtx = getContextProvider().getContext( LibraryVersionImportContext.class );
            String id = importCtx.getID();
            // A null or empty id means no existing library is being extended, so a fresh
            // third-party library id is generated.
            if (id == null || id.length() == 0){
                //this is a new version only import
                id = GenerateID.generateThirdPartyLibraryID();
            }
            //primera pasada, cargar los IU del slice en memoria.
            ThirdPartyLibraryVersion version = new ThirdPartyLibraryVersion();
            version.setId( id );
            version.setTitle( importCtx.getTitle() );
            version.setVersion( importCtx.getVersion() );
            version.setImportedFrom( importCtx.getSourceSites() );
            version.setExposed( importCtx.getExposedSoftware() );
            version.setPackDependencies( importCtx.getSoftwarePackDependencies() );
            version.setThirdPartyDependencies( importCtx.getThirdPartyLibraryDependencies() );
            version.setImportAll( importCtx.isImportAll() );
            version.setReferencedSites( importCtx.getReferencedSites() );

            AbstractConnectionSettings networkSettings = importCtx.getNetworkSettings();
            // Settings present in the import context mark the version as imported through a proxy
            // and are saved before mirroring starts.
            if (networkSettings != null){
                version.setProxyUsedForImport( true );
                NetworkSettingsServices.getInstance().saveSuccessfulInternetProxySettings( networkSettings );
            }
            File buildTemp;
            try {
                // Temporary location that mirrorLibraryVersion receives for its output. The outer
                // finally deletes it whatever the mirroring outcome.
                buildTemp = DeliveryDataService.getInstance().createTempFile("library-import-slice", "", true); 
                final SliceStep step = new SliceStep();
                try{
                    try{
                        // The copy is undone in the matching finally, so the copied settings are
                        // reset even when mirroring throws.
                        NetworkSettingsServices.getInstance().copyNetworkSettings( getContextProvider() );
                        final ServerRuntimeDeliveryRuntimePlugins deliveryRuntimePlugins = AdminConsoleRoot.getRoot().getServerRuntime().getDeliveryRuntimePlugins();
                        IStatus status = LibraryServices.getInstance().mirrorLibraryVersion(
                                version, 
                                getContextProvider().getContext( IMissingDescriptorsContext.class ).getMissingArtifactDescriptors(),
                                buildTemp, 
                                step,
                                deliveryRuntimePlugins.getPluginsToExclude(),
                                deliveryRuntimePlugins.getPluginsToLoosen(),
                                progress.newChild( 66 ) );
                        // Only ERROR severity aborts the import; warnings pass through. The
                        // CoreException is caught below, logged and rethrown.
                        if (status.matches( IStatus.ERROR )){
                            throw new CoreException( status );
                        }
                    } finally{
                        NetworkSettingsServices.getInstance().resetConnectionSettings( getContextProvider() );
                    }
                } finally{
                    // Runs whether or not mirroring succeeded. The slice captured by step is only
                    // queried after this deletion.
                    PlatformServices.getInstance().deleteAll( buildTemp, progress.newChild( 4 ) );
                }

                //a partir de aquí, los licenses que tenemos en el slice.
                Map<License, Set<IInstallableUnit>> licenses = new HashMap<License, Set<IInstallableUnit>>();

                //primero, asegurar que incluimos los que nos dicen que exponemos
                Set<IInstallableUnit> exposedIUs = new HashSet<IInstallableUnit>();
                // For each exposed unit, keeps either the version the user selected through its
                // ExposedIUVersion decorator or, if none was selected, the highest version found
                // in the slice.
                Iterator<ExposedIU> itexposed = importCtx.getExposedSoftware().iterator();
                Version reqVersion;
                while( itexposed.hasNext() ) {
                    ExposedIU exposedIU = itexposed.next();
                    ExposedIUVersion exposedVersion = exposedIU.getDecorator( ExposedIUVersion.class, null );
                    reqVersion = null;
                    if( exposedVersion != null ) {
                        reqVersion = exposedVersion.getSelectedVersion();
                    }
                    // Matches every unit in the slice with this id, across all versions. An id
                    // absent from the slice adds nothing.
                    final IQueryResult iuQueryResult = step.getSlice().query( QueryUtil.createIUQuery( exposedIU.getInstallableUnitId() ), new NullProgressMonitor() );
                    if( !iuQueryResult.isEmpty() ) {
                        Iterator it = iuQueryResult.toSet().iterator();
                        final List<IInstallableUnit> list = new ArrayList<IInstallableUnit>();
                        while( it.hasNext() ) {
                            list.add( (IInstallableUnit)it.next() );
                        }

                        if( reqVersion == null ) {
                            // no version requested, take the highest one
                            Collections.sort( list );
                            // After sorting, the last element is the highest. For example, with
                            // 1.0 and 2.0 present, 2.0 is kept.
                            exposedIUs.add( list.get( list.size() - 1 ) );
                        } else {
                            // version requested
                            IInstallableUnit iu = searchUnitByVersion( list, reqVersion );
                            // If the selected version is not in the slice, the exposed unit is
                            // skipped silently rather than failing the import.
                            if( iu != null ) {
                                exposedIUs.add( iu );
                            }
                        }

                    }
                }
                
                progress.worked( 10 );

                // Adds every unit of the slice to the same set. The set already holds the chosen
                // exposed units, so the final set is all slice units, with no duplicates.
                @SuppressWarnings("unchecked")
                IQueryResult<IInstallableUnit> result = step.getSlice().query(QueryUtil.ALL_UNITS, new NullProgressMonitor() );  
                @SuppressWarnings("unchecked")
                Iterator<IInstallableUnit> itCandidates = result.toSet().iterator();
                IInstallableUnit candidate;
                while( itCandidates.hasNext() ) {
                    candidate = itCandidates.next();
                    if( exposedIUs.contains( candidate ) ) {
                        continue;
                    }
                    exposedIUs.add( candidate );
                }

                // Each license of each unit is normalized by resolving property references, then
                // grouped with the units that share it.
                Iterator<IInstallableUnit> itLicenses = exposedIUs.iterator();
                while( itLicenses.hasNext() ) {
                    IInstallableUnit iu = itLicenses.next();
                    Collection iulicenses = iu.getLicenses();
                    if( iulicenses != null && !iulicenses.isEmpty() ) {
                        Iterator itIUlicenses = iulicenses.iterator();
                        while( itIUlicenses.hasNext() ) {
                            ILicense iuLicense = (ILicense)itIUlicenses.next();
                            // The License is built only from the resolved URL and body and is used
                            // as the map key. Units land in the same entry only when License
                            // equality treats their resolved licenses as equal.
                            License democratizedLicense = new License( getLicenseURL(iuLicense, iu), getLicenseBody(iuLicense, iu), null ); 

                            Set<IInstallableUnit> s = licenses.get( democratizedLicense );
                            if( s == null ) {
                                s = new HashSet<IInstallableUnit>();
                                licenses.put( democratizedLicense, s );
                            }
                            s.add( iu );
                        }
                    }
                }
                
                progress.worked( 10 );
                
                // create the bindings
                Set<LicenseBinding> bindings = new HashSet<LicenseBinding>();
                // Resets the count kept by LicenseBinding before this run creates its bindings,
                // one per distinct license key.
                LicenseBinding.restartLicenseCount();
                Iterator<License> itKeys = licenses.keySet().iterator();
                while( itKeys.hasNext() ) {
                    License license = itKeys.next();
                    LicenseBinding lb = new LicenseBinding( license );
                    Set<IInstallableUnit> s = licenses.get( license );
                    lb.addAll( s );
                    bindings.add( lb );
                }

                // Hands the bindings to the provided context so later steps in the sequence can
                // read them.
                Object lastCtx = getContextProvider().getContext( LibraryLicenseImportContext.class );
                ((LibraryLicenseImportContext)lastCtx).setLicenseBindings( bindings );

                progress.worked( 10 );
            } catch( CoreException e2 ) {
                // Logged here and rethrown so the fatal error handling of the base class still
                // receives the failure.
                DeliveryLog.io( ).log( Level.SEVERE, "Can not find applicable licenses", e2 );
                throw e2;
            }
        } finally{
            // Completes the monitor on both success and failure paths.
            progress.done();
        }
        return SequenceResult.createNext();
    }

    private String getLicenseBody( ILicense iuLicense, IInstallableUnit unit ) {
        // A body of the form "%key" is a reference to a unit property. For "%license" the key
        // "license" is looked up in the locale of the DelegatingPropertyService language.
        String result = iuLicense.getBody();
        //verificar si existe referencia para una licencia.
        if (result != null && result.length() > 0){
            if (result.charAt( 0 ) == '%'){
                String propertyKey = result.substring( 1 );
                String licenseBody = IULicenseAndPropertyHelper.getLocalizedIUProperty( unit, propertyKey, new Locale(DelegatingPropertyService.getInstance().getLanguage()) );
                // The lookup replaces the body only when it yields a value that is not another '%'
                // reference and differs from the key. Otherwise the original "%key" text is kept.
                if (licenseBody != null && licenseBody.charAt(0) != '%' && ! propertyKey.equals( licenseBody )){
                    result = licenseBody;
                }
            }
        }
        return result;
    }

    private URI getLicenseURL( ILicense iuLicense, IInstallableUnit unit ) {
        // The location is first turned into an unencoded string so that a "%key" reference can be
        // detected the same way as in getLicenseBody.
        URI iulicenseURI = iuLicense.getLocation();

        String value = null;
        try{
            // Any conversion failure is ignored, leaving value null, which later falls back to the
            // original location.
            value = URIUtil.toUnencodedString(iulicenseURI);
        } catch(Exception ex){
            
        }
        //verificar si existe referencia para una licencia.
        if (value != null && value.length() > 0){
            // Resolves "%key" references exactly as getLicenseBody does, keeping the raw value
            // when the property is missing, unresolved or equal to its key.
            if (value.charAt( 0 ) == '%'){
                String propertyKey = value.substring( 1 );
                String licenseURL = IULicenseAndPropertyHelper.getLocalizedIUProperty( unit, propertyKey, new Locale(DelegatingPropertyService.getInstance().getLanguage()) );
                if (licenseURL != null && licenseURL.charAt(0) != '%' && ! propertyKey.equals( licenseURL )){
                    value = licenseURL;
                }
            }
        }
        // With nothing usable, the unit's own location is returned unchanged, possibly null.
        if (value == null || value.length() == 0){
            return iuLicense.getLocation();
        }
        else{
            try{
                // The resolved text is parsed back into a URI; text that cannot be parsed yields
                // null instead of an exception.
                return URIUtil.fromString(value);
            } catch( Exception e ) {
                return null;
            }
        }
    }    
}
