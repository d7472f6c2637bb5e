/*
 * Lists the features that p2 update sites offer, mirrors a chosen third-party library version into
 * a local sandbox site, edits that site's metadata, and zips and uploads a folder to the delivery
 * web service. getExposedUIs may first probe remote sites in parallel with TestURIJob. It then
 * loads each source site, adding group IUs to the caller's ExposedIU set and metadata references
 * to the caller's referenced-site set. mirrorLibraryVersion runs a LibraryMirrorApplication over
 * the imported-from and referenced sites, and its finalizeRepositories fills a set of imported
 * IUs. doImport uses that set to remove, replace and list units, then writes imported-ius.xml.gz
 * and third-party.xml beside the site. uploadLibraryVersion archives the folder it is given and
 * sends it with an import request; no mutable state is kept between calls.
 */
package com.privavik.pulse.client.delivery.admin;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.delivery.admin.internal.Activator;
import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.FileUploadServiceClient;
import com.privavik.pulse.common.delivery.installer.resolve.DependencyGraphNode;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitID;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitIDs;
import com.privavik.pulse.common.delivery.model.thirdparty.MissingArtifactDescriptor;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.library.ImportLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.library.ImportLibraryVersionResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ecf.filetransfer.BrowseFileTransferException;
import org.eclipse.equinox.internal.p2.director.QueryableArray;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.p2.repository.AuthenticationFailedException;
import org.eclipse.equinox.internal.p2.repository.Transport;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.internal.repository.tools.RepositoryDescriptor;
import org.eclipse.equinox.p2.internal.repository.tools.SlicingOptions;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.IRepositoryReference;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Version;

/**
 * Stateless service used through one shared instance; every working value lives in locals or in
 * the per-call mirror application and jobs.
 */
public class LibraryServices {
    /**
     * Created eagerly when the class is initialised, so getInstance needs no locking.
     */
    private static final LibraryServices instance = new LibraryServices();
    
    /**
     * Private so getInstance is the only way to obtain the service.
     */
    private LibraryServices() {}
    
    public static LibraryServices getInstance() {
        return instance;
    }
    
    /**
     * Status codes set on failures from site probing and loading: 101 for unexpected errors, 102
     * for connection failures and timeouts, 103 for HTTP-level errors carried by an HTTPException.
     */
    public static final int ERROR_UNKNOWN = 101;
    public static final int ERROR_CONNECT = 102;
    public static final int ERROR_HTTP = 103;
    
    /**
     * Mirror application that narrows what is copied to the library's exposed IUs and their
     * dependency closure, drops units whose artifacts are listed as missing, adds the categories
     * of exposed IUs, and records every unit left in the destination into a set the caller owns.
     */
    private final class LibraryMirrorApplication extends MirrorApplication {
        /**
         * Set owned by mirrorLibraryVersion, filled in finalizeRepositories and read by doImport
         * after run returns.
         */
        private final Set<IInstallableUnit> importedIUs;
        private final ThirdPartyLibraryVersion version;
        /**
         * Stays null when the library version lists no exposed IUs, because initializeRepos
         * assigns it only inside that branch.
         */
        private List<IInstallableUnit> exposedIUs;
        /**
         * Category IUs with at least one exposed member; null when nothing was exposed, which
         * finalizeRepositories checks.
         */
        private List<IInstallableUnit> requiredCategories;
        /**
         * May be null, meaning no IU is filtered out for missing artifacts.
         */
        private List<IArtifactKey> missingDescriptors;
        
        private LibraryMirrorApplication(Set<IInstallableUnit> importedIUs, ThirdPartyLibraryVersion version, List<IArtifactKey> missingDescriptors) {
            this.importedIUs = importedIUs;
            this.version = version;
            this.missingDescriptors = missingDescriptors;
        }
        
        public List<IInstallableUnit> getExposedIUs() {
            return exposedIUs;
        }

        /**
         * Resolves each exposed IU against the composite metadata of all sources, optionally
         * restricts the mirror to them, and picks the categories that contain them.
         * super.initializeRepos must run first, because getCompositeMetadataRepository is queried
         * right after it.
         */
        @Override
        public void initializeRepos(IProgressMonitor monitor) throws ProvisionException {
            super.initializeRepos(monitor);
            
            List<IInstallableUnit> exposed = new ArrayList<IInstallableUnit>();
            if (version.getExposed() != null) {
                IMetadataRepository repo = getCompositeMetadataRepository();
                for (ExposedIU iu : version.getExposed()) {
                    // Inside this loop the name version refers to the decorator and shadows the
                    // field; after the loop, version.isImportAll() at the next use reads the
                    // library version field again.
                    ExposedIUVersion version = iu.getDecorator(ExposedIUVersion.class, null);
                    IQuery query;
                    // With a selected version the query matches one exact id and version;
                    // otherwise it matches every version of the id, so several IUs can be added
                    // for one entry.
                    if (version.hasVersions()) {
                        query = QueryUtil.createIUQuery(iu.getInstallableUnitId(), version.getSelectedVersion());
                    } else {
                        query = QueryUtil.createIUQuery(iu.getInstallableUnitId());
                    }
                    IQueryResult result = repo.query(query, new NullProgressMonitor());
                    // An exposed IU that no source provides is only logged; the mirror goes on
                    // without it.
                    if (result.isEmpty()) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE,  "Unable to find expected exposed IU: " + iu.getInstallableUnitId());
                    } else {
                        exposed.addAll(result.toSet());
                    }
                }
                this.exposedIUs = exposed;
                // Only when not importing everything do the exposed IUs become the source IUs;
                // that set sourceIUs is what switches slice onto the dependency-graph path below.
                if (!version.isImportAll()) {
                    setSourceIUs(exposed);
                }
                
                // prepare IUs needed for exposed categories
                if (!exposed.isEmpty()) {
                    // Example: categories A with members x and y, and B with member z, with y
                    // exposed: A is added once when y matches, and the labelled continue moves on
                    // to B, which is not added.
                    requiredCategories = new ArrayList<IInstallableUnit>();
                    Set<IInstallableUnit> categories = repo.query(QueryUtil.createIUCategoryQuery(), new NullProgressMonitor()).toSet();
                    creatingCategories:
                    for (IInstallableUnit category: categories) {
                        Set<IInstallableUnit> elements = repo.query(QueryUtil.createIUCategoryMemberQuery(category), new NullProgressMonitor()).toSet();
                        for (IInstallableUnit member: elements) {
                            if (exposed.contains(member)) {
                                requiredCategories.add(category);
                                continue creatingCategories;
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * True when the IU carries at least one artifact key from missingDescriptors; slice drops
         * such IUs before building the dependency graph.
         */
        private boolean isMissingDescriptor(IInstallableUnit iu) {
            if (missingDescriptors == null) {
                return false;
            }
            
            Collection<IArtifactKey> artefacts = iu.getArtifacts();
            // An IU without artifacts, such as a group or category, can never match and is kept.
            if (artefacts != null && !artefacts.isEmpty()) {
                for (IArtifactKey descriptor : missingDescriptors) {
                    if (artefacts.contains(descriptor)) {
                        return true;
                    }
                }
            }
            
            return false;
        }

        /**
         * When source IUs are set, builds the slice itself instead of using the superclass slicer.
         * It takes every unit of the composite repository, removes those with missing descriptors,
         * builds the dependency graph, and lets each node whose IU is a source IU add into one
         * result set.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected IQueryable<IInstallableUnit> slice(IProgressMonitor monitor) throws ProvisionException {
            if (sourceIUs != null) {
                Set<IInstallableUnit> ius = getCompositeMetadataRepository().query(QueryUtil.ALL_UNITS, new NullProgressMonitor()).toSet();
                
                Iterator<IInstallableUnit> setIter = ius.iterator();
                while (setIter.hasNext()) {
                    // Filtering happens before calculateDependencyGraph, so removed units are
                    // absent from the graph the source IUs are walked in.
                    if (isMissingDescriptor(setIter.next())) {
                        setIter.remove();
                    }
                }
                
                List<DependencyGraphNode> graphs = DependencyGraphNode.calculateDependencyGraph(ius);
                // A HashSet, so an IU reached from several source IUs is kept once.
                Set<IInstallableUnit> elements = new HashSet<IInstallableUnit>();
                for (DependencyGraphNode node : graphs)
                    if (sourceIUs.contains(node.getIU()))
                        node.collect(elements, null);
                // Wraps the collected units so the mirror can query them like a repository.
                return (IQueryable<IInstallableUnit>) new QueryableArray(elements.toArray(new IInstallableUnit[elements.size()]));
            } else {
                // Without source IUs, for example when the library imports everything, the
                // superclass slicer applies the SlicingOptions set in mirrorLibraryVersion.
                return super.slice(monitor);
            }
        }
        
        /**
         * Adds the chosen categories, refines a file-based artifact repository, and copies every
         * unit now in the destination metadata into importedIUs. All of this happens before the
         * superclass finalization runs, so the caller's set reflects the categories as well.
         */
        @Override
        protected void finalizeRepositories() {
            if (requiredCategories != null && !requiredCategories.isEmpty()) {
                getDestinationMetadataRepository().addInstallableUnits(requiredCategories);
            }
            // The refiner needs file access to artifacts, so it runs only when the destination
            // artifact repository is file based.
            if (getDestinationArtifactRepository() instanceof IFileArtifactRepository) {
                UpdateSiteRefiner refinery = new UpdateSiteRefiner(getDestinationMetadataRepository(), (IFileArtifactRepository) getDestinationArtifactRepository());
                refinery.resolvePartialIUs();
                refinery.fixFileMeta();
            }
            if (getDestinationMetadataRepository() != null) {
                importedIUs.addAll(getDestinationMetadataRepository().query(QueryUtil.ALL_UNITS, new NullProgressMonitor()).toSet());
            }
            super.finalizeRepositories();
        }
    }
    
    /**
     * Mirrors a library version into the site folder of the sandbox and then post-processes it
     * with doImport. excludedIUs and excludedIUsFromMissing are comma-separated IU ids. A failed
     * mirror or post-processing step returns an error status after deleting the sandbox; only
     * exceptions from setup, such as an unparsable source URI, propagate to the caller.
     */
    public IStatus mirrorLibraryVersion(ThirdPartyLibraryVersion version, List<IArtifactKey> missingDescriptors, File sandbox, IMirrorSliceStep sliceStep, String excludedIUs, String excludedIUsFromMissing, IProgressMonitor monitor) throws Exception {
        SlicingOptions options = new SlicingOptions();
        // Greedy, optional-including slicing that follows all requirements, not only filtered
        // ones; only the latest versions are kept unless the version imports everything.
        options.everythingGreedy(true);
        options.followOnlyFilteredRequirements(false);
        options.includeOptionalDependencies(true);
        options.latestVersionOnly(!version.isImportAll());
        RepositoryDescriptor destination = new RepositoryDescriptor();
        // The destination is a compressed site that is not appended to, named after the version
        // title and located at sandbox/site.
        destination.setCompressed(true);
        destination.setAppend(false);
        File siteFolder = new File(sandbox, "site");
        URI siteURL = siteFolder.toURI();
        destination.setLocation(siteURL);
        destination.setName(version.getTitle());
        // Shared with the application, which fills it in finalizeRepositories; doImport reads it
        // afterwards.
        Set<IInstallableUnit> importedIUs = new HashSet<IInstallableUnit>(); 
        LibraryMirrorApplication app = new LibraryMirrorApplication(importedIUs, version, missingDescriptors);
        app.setSliceStep(sliceStep);
        app.setSlicingOptions(options);
        app.addDestination(destination);
        // Errors are not ignored, references are not copied and the result is not validated;
        // verbose output goes to mirror.log in the sandbox.
        app.setIgnoreErrors(false);
        app.setRaw(false);
        app.setReferences(false);
        app.setValidate(false);
        app.setVerbose(true);
        app.setLog(new File(sandbox, "mirror.log"));
        // The imported-from sites are always added as sources; referenced sites, collected by
        // getExposedUIs, are added only when the list is present.
        for (URIValue uri : version.getImportedFrom()) {
            RepositoryDescriptor source = new RepositoryDescriptor();
            source.setLocation(URIUtil.fromString(uri.getURI()));
            app.addSource(source);
        }
        if (version.getReferencedSites() != null) {
	        for (URIValue uri : version.getReferencedSites()) {
	            RepositoryDescriptor source = new RepositoryDescriptor();
	            source.setLocation(URIUtil.fromString(uri.getURI()));
	            app.addSource(source);
	        }
        }
        return doImport(app, sandbox, version, importedIUs, siteURL, excludedIUs, excludedIUsFromMissing, monitor);
    }
    
    /**
     * Runs the mirror, then reopens the written site and classifies each imported IU. Other
     * versions of an exposed id are removed, ids in excludedIUs are removed, and units whose
     * requirements name an excluded id are replaced by loosened copies. Every kept unit is listed
     * in imported-ius.xml.gz. Any exception deletes the whole sandbox and becomes an error status
     * naming the version id and version.
     */
    private IStatus doImport(LibraryMirrorApplication app, File repositoryStorage, ThirdPartyLibraryVersion version, Set<IInstallableUnit> importedIUs, URI siteURL, String excludedIUs, String excludedIUsFromMissing, IProgressMonitor monitor) throws Exception {
            try {
                // run drives initializeRepos, slice and finalizeRepositories, so importedIUs and
                // the exposed list are filled once it returns.
                IStatus status = app.run(monitor);
                if (status.matches(IStatus.ERROR)) {
                    // On an error status nothing is post-processed: the sandbox is deleted and the
                    // mirror status is returned unchanged.
                    System.err.println("Failed to import library: " + status);
                    // cleanup local folder
                    PlatformServices.getInstance().deleteAll(repositoryStorage, new NullProgressMonitor());
                    
                    return status;
                }
                
                // create list of all exposed IUs needed immediately on the application side
                Set<IInstallableUnit> exposed = new HashSet<IInstallableUnit>(app.getExposedIUs());

                // handle IUs contents
                Set<String> exposedIds = new HashSet<String>();
                for (IInstallableUnit iu: exposed) {
                    exposedIds.add(iu.getId());
                }
                
                // The site is loaded again through the repository managers so its metadata and
                // artifact descriptors can be edited in place.
                IMetadataRepositoryManager mrm = Activator.getInstance().getService(IMetadataRepositoryManager.class);
                IMetadataRepository metadataRepository = mrm.loadRepository(siteURL, new NullProgressMonitor());
                IArtifactRepositoryManager arm = Activator.getInstance().getService(IArtifactRepositoryManager.class);
                IArtifactRepository artifactRepository = arm.loadRepository(siteURL, new NullProgressMonitor());
                
                SortedSet<InstallableUnitID> actuallyImportedList = new TreeSet<InstallableUnitID>();
                
                // Labels of listed IUs are read with this fixed locale, not with the default
                // locale used by createExposedIU.
                Locale locale = new Locale("df", "LT");
                
                SortedSet<IInstallableUnit> removedSet = new TreeSet<IInstallableUnit>();
                Map<IInstallableUnit, IInstallableUnit> replaceMap = new HashMap<IInstallableUnit, IInstallableUnit>();
                SortedSet<String> problemSet = new TreeSet<String>();
                // An empty string gives an empty set, and StringTokenizer skips empty tokens, so
                // "a,,b" yields a and b.
                StringTokenizer tokenizer = new StringTokenizer(excludedIUsFromMissing, ","); //$NON-NLS-1$
                while (tokenizer.hasMoreElements()) {
                    problemSet.add(tokenizer.nextToken());
                }
                SortedSet<String> accomodateSet = new TreeSet<String>();
                tokenizer = new StringTokenizer(excludedIUs, ","); //$NON-NLS-1$
                while (tokenizer.hasMoreElements()) {
                    accomodateSet.add(tokenizer.nextToken());
                }

                // Example: exposed org.x 2.0 and imported org.x 1.0 and 2.0. Version 1.0 is
                // removed and skipped by continue, so it is never listed. Version 2.0 is marked
                // exposed, then listed unless org.x is in excludedIUs, in which case it is
                // removed.
                for (IInstallableUnit iuToImport : importedIUs) {
                    InstallableUnitID id = new InstallableUnitID();
                    if (exposedIds.contains(iuToImport.getId())) {
                        if (!exposed.contains(iuToImport)) {
                            removedSet.add(iuToImport);
                            continue;
                        } else {
                            id.setExposed(true);
                        }
                    }
                    // An excluded id is removed even when exposed, and it is not listed; the id
                    // flag set above is simply discarded.
                    if (accomodateSet.contains(iuToImport.getId())) {
                        removedSet.add(iuToImport);
                    } else {
                        List<IRequirement> newRequiredCapabilities = new ArrayList<IRequirement>();
                        // newRequiredCapabilities collects every requirement, changed or not, so
                        // the replacement keeps the full requirement list.
                        if (loosenRequirements(problemSet, accomodateSet, iuToImport.getRequirements(), newRequiredCapabilities)) {
                            IInstallableUnit newIU = createLossenIU(iuToImport, newRequiredCapabilities);
                            replaceMap.put(iuToImport, newIU);
                        }
                        // Group is true only when the group type property is exactly "true".
                        id.setGroup("true".equals(iuToImport.getProperty("org.eclipse.equinox.p2.type.group")));
                        id.setId(iuToImport.getId());
                        id.setLabel(IULicenseAndPropertyHelper.getIUProperty(iuToImport, IInstallableUnit.PROP_NAME, locale));
                        // The p2 version is converted to an OSGi Version through its string form;
                        // a string OSGi cannot parse throws and ends in the error status.
                        id.setVersion(new Version(iuToImport.getVersion().toString()));
                        // TreeSet ordering comes from InstallableUnitID's compareTo, so entries
                        // that compare equal are kept once.
                        actuallyImportedList.add(id);
                    }
                }
                
                // Removed units lose both metadata and artifact descriptors. Replaced units have
                // the same id and version as their new copies, so the originals are removed before
                // the copies are added.
                metadataRepository.removeInstallableUnits(removedSet);
                removeUnitFromArtifacts(artifactRepository, removedSet);
                metadataRepository.removeInstallableUnits(replaceMap.keySet());
                metadataRepository.addInstallableUnits(replaceMap.values());
                
                InstallableUnitIDs ids = new InstallableUnitIDs();
                ids.setIUs(actuallyImportedList);
                // Closing the writer also closes the GZIP and file streams, which writes the GZIP
                // trailer; the finally keeps that from being skipped when marshalling fails.
                Writer writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(new File(repositoryStorage, "imported-ius.xml.gz"))), "UTF-8");
                try {
                    DeliveryMarshaller.getInstance().marshalToUTF8Writer(ids, writer);
                } finally {
                    writer.close();
                }
                DeliveryMarshaller.getInstance().marshalToFile(version, new File(repositoryStorage, "third-party.xml"));
            } catch (Exception ex) {
                PlatformServices.getInstance().deleteAll(repositoryStorage, new NullProgressMonitor());
                
                return new Status(IStatus.ERROR, "com.privavik.pulse.client.delivery.library", "Could not import " + version.getId() + " [" + version.getVersion() + "]", ex);
            }
            
        return Status.OK_STATUS;
    }

    /**
     * Removes the artifact descriptor of every key the given IUs reference; IUs with a null
     * artifact collection are skipped.
     */
    private void removeUnitFromArtifacts(IArtifactRepository artifactRepository, Collection<IInstallableUnit> removedSet) {
        for (IInstallableUnit iuToRemove : removedSet) {
            Collection<IArtifactKey> artifacts = iuToRemove.getArtifacts();
            if (artifacts != null) {
                for (IArtifactKey artifact : artifacts) {
                    artifactRepository.removeDescriptor(artifact);
                }
            }
        }
    }

    /**
     * Builds a copy of the IU with the same id, version, artifacts, capabilities, licenses,
     * properties and other attributes, but with the given requirement list in place of its own.
     * The copy has the same identity as the original, which is what lets doImport swap one for the
     * other.
     */
    private IInstallableUnit createLossenIU(IInstallableUnit iuToImport, List<IRequirement> newRequiredCapabilities) {
        MetadataFactory.InstallableUnitDescription description = new MetadataFactory.InstallableUnitDescription();
        description.setArtifacts(iuToImport.getArtifacts().toArray(new IArtifactKey[iuToImport.getArtifacts().size()]));
        description.setCapabilities(iuToImport.getProvidedCapabilities().toArray(new IProvidedCapability[iuToImport.getProvidedCapabilities().size()]));
        description.setCopyright(iuToImport.getCopyright());
        description.setFilter(iuToImport.getFilter());
        description.setId(iuToImport.getId());
        description.setLicenses(iuToImport.getLicenses().toArray(new ILicense[iuToImport.getLicenses().size()]));
        description.setMetaRequirements(iuToImport.getMetaRequirements().toArray(new IRequirement[iuToImport.getMetaRequirements().size()]));
        @SuppressWarnings("unchecked")
        Map<String, String> properties = iuToImport.getProperties();
        // Properties are copied one key at a time; a null or empty map leaves the description
        // without properties.
        if (properties != null && !properties.isEmpty()) 
            for (String key : properties.keySet())
                description.setProperty(key, properties.get(key));
        description.setRequirements(newRequiredCapabilities.toArray(new IRequirement[newRequiredCapabilities.size()]));
        description.setSingleton(iuToImport.isSingleton());
        description.setTouchpointType(iuToImport.getTouchpointType());
        description.setUpdateDescriptor(iuToImport.getUpdateDescriptor());
        description.setVersion(iuToImport.getVersion());
        return MetadataFactory.createInstallableUnit(description);
    }

    /**
     * Copies requirements into newRequirements in order, and returns whether any was changed. Only
     * IU and osgi.bundle requirements whose name is in either set are changed: the version range
     * becomes emptyRange, which matches any version, and the copy is neither optional nor
     * multiple. Example: osgi.bundle org.foo [1.2,2.0) with org.foo listed becomes org.foo at any
     * version, and the method returns true.
     */
    private boolean loosenRequirements(SortedSet<String> missingRequirements, SortedSet<String> accommodatedMissingRequirements, Collection<IRequirement> requirements, List<IRequirement> newRequirements) {
        boolean changes = false;
        for (IRequirement requires : requirements) {
            // Requirements that are not IRequiredCapability, such as general match expressions,
            // are kept unchanged because their namespace and name cannot be read this way.
            if (requires instanceof IRequiredCapability) {
                IRequiredCapability capability = (IRequiredCapability) requires;
                String namespace = capability.getNamespace();
                
                if ("org.eclipse.equinox.p2.iu".equals(namespace) || "osgi.bundle".equals(namespace)) {
                    String name = capability.getName();
                    if (accommodatedMissingRequirements.contains(name) || missingRequirements.contains(name)) {
                        newRequirements.add(MetadataFactory.createRequirement(capability.getNamespace(), capability.getName(), VersionRange.emptyRange, capability.getFilter(), false, false));
                        changes = true;
                    } else {
                        newRequirements.add(requires);
                    }
                } else {
                    newRequirements.add(requires);
                }
            } else {
                newRequirements.add(requires);
            }
        }
        return changes;
    }

    private static final boolean DEBUG_ZIP_EXISTS = false;

    /**
     * Sixty seconds, measured again from the start of each probed file rather than once per site.
     */
    static final int SITE_CONNECT_TIMEOUT = 60000;
    
    /**
     * Probed in this order by TestURIJob; a file that is not found is skipped, and any other
     * failure ends the probe for that site.
     */
    static final String[] interestingSiteExtensions = new String[] {
        "p2.index", "content.jar", "content.xml",
        "compositeContent.jar", "compositeContent.xml", "site.xml"
    };
    
    /**
     * System job that probes one site by calling getLastModified reflectively on each interesting
     * file. Its result starts as a timeout error and becomes OK or a specific error. run and
     * getResultWithBlocking share result, timeoutAt and finished on this object's monitor: run
     * signals completion, and the waiter may give up first and stop further probing.
     */
    private static final class TestURIJob extends Job {

        private URI siteToTest;
        private Transport transport;
        private IStatus result;
        /**
         * Moved forward before each file in run, and re-read by the waiter on each loop, so one
         * slow site can keep the waiter busy longer than sixty seconds overall.
         */
        private long timeoutAt;
        /**
         * Set by run when it ends or by the waiter when it gives up; run checks it before each
         * file to stop early.
         */
        private boolean finished;
        private Method lastModified;
        
        public TestURIJob(Transport transport, Method lastModified, URI siteToTest) {
            super("Test site availability");
            setSystem(true);
            
            this.siteToTest = siteToTest;
            this.transport = transport;
            this.lastModified = lastModified;
            this.timeoutAt = System.currentTimeMillis() + SITE_CONNECT_TIMEOUT;
            // The timeout error is what the waiter returns if the deadline passes before run
            // replaces it.
            this.result = new Status(IStatus.ERROR, "com.privavik.pulse.client.delivery.library", ERROR_CONNECT, URIUtil.toUnencodedString(siteToTest), new TimeoutException("Timeout connecting to site at " + URIUtil.toUnencodedString(siteToTest)));
            this.finished = false;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            boolean ok = true;
            try {
                for (String extension: interestingSiteExtensions) {
                    if (finished) break;
                    try {
                        timeoutAt = System.currentTimeMillis() + SITE_CONNECT_TIMEOUT;
                        // Invoked reflectively, so exceptions from getLastModified arrive wrapped
                        // in InvocationTargetException.
                        lastModified.invoke(transport, URIUtil.append(siteToTest, extension), new NullProgressMonitor());
                    } catch (InvocationTargetException ex) {
                        Throwable t = ex.getTargetException();

                        // A missing file only means this kind of site index is absent; the next
                        // file is tried.
                        if (t instanceof FileNotFoundException) {
                            // ignore
                        } else if (t instanceof AuthenticationFailedException) {
                            // An authentication failure is reported as an HTTP 401 error, keeping
                            // the original exception as its cause.
                            HTTPException hex = new HTTPException(siteToTest.toString(), HttpURLConnection.HTTP_UNAUTHORIZED);
                            hex.initCause(t);
                            result = new Status(IStatus.ERROR, "com.privavik.pulse.client.delivery.library", ERROR_HTTP, URIUtil.toUnencodedString(siteToTest), hex);
                            DeliveryLog.io().log(Level.WARNING, "Could not access " + URIUtil.toUnencodedString(siteToTest), t);
                            ok = false;
                            break;
                        } else if (t instanceof CoreException) {
                            // A CoreException whose status is null or wraps FileNotFoundException
                            // counts as a missing file; the loop continues with the next file.
                            IStatus loadStatus = ((CoreException) t).getStatus();
                            if (loadStatus != null && !(loadStatus.getException() instanceof FileNotFoundException)) {            
                                String siteURI = URIUtil.toUnencodedString(siteToTest);
                                Throwable rootEx = loadStatus.getException();
                                // A browse transfer error carries its own error code, which is
                                // copied into the HTTPException so callers see the server's code.
                                if (rootEx instanceof BrowseFileTransferException) {
                                    DeliveryLog.io().log(Level.WARNING, "Could not access " + siteURI, rootEx);
                                    BrowseFileTransferException bEx = (BrowseFileTransferException) rootEx; 
                                    result = new Status(IStatus.ERROR, "com.privavik.pulse.client.delivery.library", ERROR_HTTP, siteURI, new HTTPException(bEx.getMessage(), bEx.getErrorCode()));
                                } else {
                                    result = new Status(IStatus.ERROR, "com.privavik.pulse.client.delivery.library", ERROR_CONNECT, siteURI, rootEx);
                                    DeliveryLog.io().log(Level.WARNING, "Could not access " + siteURI, rootEx);
                                }
                                ok = false;
                                break;
                            }
                        } else {
                            result = new Status(IStatus.ERROR, "com.privavik.pulse.client.delivery.library", ERROR_UNKNOWN, URIUtil.toUnencodedString(siteToTest), t);
                            DeliveryLog.io().log(Level.WARNING, "Could not access " + URIUtil.toUnencodedString(siteToTest), t);
                            ok = false;
                            break;
                        }
                    } catch (Throwable t) {
                        result = new Status(IStatus.ERROR, "com.privavik.pulse.client.delivery.library", ERROR_UNKNOWN, URIUtil.toUnencodedString(siteToTest), t);
                        DeliveryLog.io().log(Level.WARNING, "Could not access " + URIUtil.toUnencodedString(siteToTest), t);
                        ok = false;
                        break;
                    }
                }
                // ok stays true when every file was found or merely missing, or when the waiter
                // ended the loop early.
                if (ok) {
                    result = Status.OK_STATUS;
                }
            } finally {
                // Set and notified under the lock so a waiting getResultWithBlocking wakes at once
                // instead of at its next 500 ms slice.
                synchronized (this) {
                    finished = true;
                    notify();
                }
            }
            // The job status is always OK; the probe outcome is read only through
            // getResultWithBlocking.
            return Status.OK_STATUS;
        }
        
        /**
         * Waits until run finishes or the deadline passes, then returns the current result. It
         * also sets finished so run stops before its next file. Example: with the deadline sixty
         * seconds away, about 120 slices of up to 500 ms pass, each reporting one unit of a
         * freshly sized remaining budget of 100.
         */
        public IStatus getResultWithBlocking(SubMonitor monitor) {
            synchronized(this) {
                // wait no longer than the timeout
                while (!finished && System.currentTimeMillis() < timeoutAt) {
                    long timeLeft = timeoutAt - System.currentTimeMillis();
                    try {
                        // Each wait is capped at 500 ms so progress is reported regularly even
                        // while the probe is still running.
                        wait(Math.min(500, timeLeft));
                    } catch (InterruptedException ex) {
                        // ignore
                    }
                    monitor.setWorkRemaining(100);
                    monitor.worked(1);
                }
                
                IStatus currentResult = result;
                finished = true;
                return currentResult;
            }
        }
    }
    
    /**
     * Fills exposedIUNames with the group IUs of every source site, merging versions by id, and
     * adds metadata references that are not themselves sources to referencedSites. Unless the
     * prevalidate.library.import property is "false", remote sites are probed first and any probe
     * failure ends the call. Load failures are collected per site into one MultiStatus; OK means
     * every site loaded.
     */
    @SuppressWarnings("restriction")
    public IStatus getExposedUIs(SortedSet<URIValue> sourceURIs, Set<URIValue> referencedSites, SortedSet<ExposedIU> exposedIUNames, IProgressMonitor monitor) {
        SubMonitor subMonitor = SubMonitor.convert(monitor, "", 100);
        
        // Any value other than exactly "false", including no value at all, enables pre-validation.
        if (!"false".equals(System.getProperty("prevalidate.library.import"))) {
            Transport transport = null;
            Method lastModified = null;
            try {
                // attempt to connect to URIs first in parallel
                Class<?> repositoryTransportClass = Platform.getBundle("org.eclipse.equinox.p2.repository").loadClass("org.eclipse.equinox.internal.p2.repository.RepositoryTransport");
                Method getInstance = repositoryTransportClass.getMethod("getInstance");
                transport = (Transport) getInstance.invoke(null);
                lastModified = repositoryTransportClass.getMethod("getLastModified", URI.class, IProgressMonitor.class);
            } catch (Throwable e) {
                try {
                    lastModified = Transport.class.getMethod("getLastModified", URI.class, IProgressMonitor.class);
                    transport = (Transport) Activator.getInstance().getP2Agent().getService(Transport.class.getName());
                } catch (Exception ex) {
                    // nothing more to do
                }
            }
            
            if (transport != null) {
                List<TestURIJob> jobs = new ArrayList<TestURIJob>();
                try {
                    for (URIValue siteToTest : sourceURIs) {
                        URI siteURI = URIUtil.fromString(siteToTest.getURI());
						// Only remote sites are probed; local ones are checked by the load step
						// below.
						if (PulseURIUtil.isRemote(siteURI)) {
                            TestURIJob job = new TestURIJob(transport, lastModified, siteURI);
                            // Jobs run concurrently; the results are then collected one by one,
                            // each waiting against its own deadline.
                            job.schedule();
                            jobs.add(job);
                        }
                    }
                } catch (Exception ex) {
                    // A failure while scheduling, such as an unparsable URI, returns at once; jobs
                    // already scheduled keep running.
                    return new Status(IStatus.ERROR, "com.privavik.pulse.client.delivery.library", ex.toString(), ex);
                }
                List<IStatus> errors = new ArrayList<IStatus>();
                for (TestURIJob job : jobs) {
                    IStatus status = job.getResultWithBlocking(subMonitor);
                    if (status.matches(IStatus.ERROR)) {
                        errors.add(status);
                    }
                }
                if (!errors.isEmpty()) {
                    // Any probe error ends the call before a repository is loaded, so
                    // referencedSites and exposedIUNames are left unchanged.
                    return new MultiStatus("com.privavik.pulse.client.delivery.library", IStatus.ERROR, errors.toArray(new IStatus[errors.size()]), "Could not load update sites", null);
                }
            } else {
                DeliveryLog.io().log(Level.WARNING, "Unable to determine Transport to use; bypassing pre-validation");
            }
        }
        
        // Four units per site: two for loading, one for the IU query and one for the category
        // query.
        subMonitor.setWorkRemaining(4 * sourceURIs.size());
        IMetadataRepositoryManager manager = Activator.getInstance().getService(IMetadataRepositoryManager.class);
        List<IStatus> errors = new ArrayList<IStatus>();
        for (URIValue uri : sourceURIs) {
            String siteURI = uri.getURI();
            try {
                URI location = URIUtil.fromString(siteURI);
                IMetadataRepository repositoryToAdd = manager.loadRepository(location, subMonitor.newChild(2));
                Collection<IRepositoryReference> references = repositoryToAdd.getReferences();
                if (references != null && !references.isEmpty()) {
                    for (IRepositoryReference reference : references) {
                        URI referenceLocation = reference.getLocation();
                        URIValue value = new URIValue(URIUtil.toUnencodedString(referenceLocation));
	                    // Only metadata references are recorded, and a reference equal to one of
	                    // the source URIs is not added again.
	                    if (reference.getType() == IRepository.TYPE_METADATA) {
	                        if (!sourceURIs.contains(value)) {
	                            referencedSites.add(value);
	                        } 
	                    }                    	
                    }
                }
                
                // get all available IUs
                IQueryResult<IInstallableUnit> queryResult = repositoryToAdd.query(QueryUtil.createIUAnyQuery(), subMonitor.newChild(1));
                // get all available categories
                Set<IInstallableUnit> categories = repositoryToAdd.query(QueryUtil.createIUCategoryQuery(), subMonitor.newChild(1)).toSet();
                // First pass over the non-category group IUs. When the site has categories, only
                // groups matched by some category's requirement are exposed here; without
                // categories every group is exposed.
                Set<IInstallableUnit> exposed = queryResult.toSet();
                Set<IInstallableUnit> handledIUs = new HashSet<IInstallableUnit>(); 
                for (IInstallableUnit iu : exposed) {
                    if (QueryUtil.isCategory(iu)) {
                        // skip categories, they are not to be displayed
                        continue;
                    }
                    
                    if (!QueryUtil.isGroup(iu)) {
                        // skip non feature
                        continue;
                    }
                    
                    ExposedIU newExposed = null;
                    if (!categories.isEmpty()) {
	                    for (IInstallableUnit category : categories) {
	                        boolean isleaf = false;
	                        if (category == iu) {
	                            isleaf = true;
	                        } else {
		                        Collection<IRequirement> requirements = category.getRequirements();
		                        for (IRequirement capability : requirements) {
		                            // A group is treated as a category member when any requirement
		                            // of the category matches it.
		                            if (capability.isMatch(iu)) {
		                                isleaf = true;;
		                            }
		                        }
	                        }
	                        if (isleaf) {
	                            // This can run once per matching category, so newExposed keeps the
	                            // last result. That result is null when the id was already known,
	                            // in which case only the version was merged into the existing
	                            // entry.
	                            newExposed = createExposedIU(iu, exposedIUNames);
	                        }
	                    }
                    } else {
                        newExposed = createExposedIU(iu, exposedIUNames);
                    }
                    
                    // if the IU is exposed, we mark the categories as handled too so that we do not handle them further
                    if (newExposed != null) {
                        // Only IUs that produced a new entry are marked handled; the remaining
                        // ones are offered to the second pass.
                        handledIUs.add(iu);
                        exposedIUNames.add(newExposed);
                    }
                }
                
                // What remains are groups outside every category, plus groups whose id was merged
                // instead of created.
                exposed.removeAll(categories);
                exposed.removeAll(handledIUs);
                // enlist what is left of other exposed iu in this repository
                for (IInstallableUnit iu : exposed) {
                    if (QueryUtil.isCategory(iu)) {
                        // skip categories, they are not to be displayed
                        continue;
                    }
                    
                    if (!QueryUtil.isGroup(iu)) {
                        // skip non feature
                        continue;
                    }
                    
                    // Entries for ids seen earlier, from this site or an earlier one, return null
                    // and only contribute a version.
                    ExposedIU newExposed = createExposedIU(iu, exposedIUNames);
                    if (newExposed != null) {
                        exposedIUNames.add(newExposed);
                    }
                }
            } catch (Exception ex) {
                // Failures are classified per site and the loop continues with the next one. A
                // browse transfer error becomes an HTTP error with its code, and a missing
                // repository gets a message asking to check the URL. Other provision failures
                // become connection errors, and anything else, or a provision failure without
                // status, becomes an unknown error.
                if (ex instanceof ProvisionException) {
                	ProvisionException pex = (ProvisionException) ex;
                    IStatus exStatus = pex.getStatus();
                    if (exStatus != null) {
                        Throwable rootEx = exStatus.getException();
                        if (rootEx instanceof BrowseFileTransferException) {	//e.g. HTTP 404
                            DeliveryLog.io().log(Level.WARNING, "Could not access " + siteURI, rootEx);
                        	BrowseFileTransferException bEx = (BrowseFileTransferException) rootEx; 
                        	errors.add(new Status(IStatus.ERROR, "com.privavik.pulse.client.delivery.library", ERROR_HTTP, uri.getURI(), new HTTPException(bEx.getMessage(), bEx.getErrorCode())));
                        } else if (ProvisionException.REPOSITORY_NOT_FOUND == exStatus.getCode()) {
                            errors.add(new Status(IStatus.ERROR, "com.privavik.pulse.client.delivery.library", ProvisionException.REPOSITORY_NOT_FOUND, "Are you sure you've got the right update site url?\n\nIt seems that [" + siteURI + "] is not a valid update site, please verify the url." , exStatus.getException()));
                            DeliveryLog.io().log(Level.WARNING, exStatus.getMessage(), pex);
                        } else {
                            errors.add(new Status(IStatus.ERROR, "com.privavik.pulse.client.delivery.library", ERROR_CONNECT, uri.getURI(), rootEx));
                            DeliveryLog.io().log(Level.WARNING, "Could not access " + siteURI, rootEx);
                        }
                    } else {
	                    errors.add(new Status(IStatus.ERROR, "com.privavik.pulse.client.delivery.library", ERROR_UNKNOWN, siteURI, ex));
	                    DeliveryLog.io().log(Level.WARNING, "Could not access " + siteURI, ex);
                    }
                } else {
                    errors.add(new Status(IStatus.ERROR, "com.privavik.pulse.client.delivery.library", ERROR_UNKNOWN, siteURI, ex));
                    DeliveryLog.io().log(Level.WARNING, "Could not access " + siteURI, ex);
                }
            }
        }
        
        // Entries already added for sites that did load remain in exposedIUNames even when an
        // error status is returned.
        if (!errors.isEmpty()) {
            return new MultiStatus("com.privavik.pulse.client.delivery.library", IStatus.ERROR, errors.toArray(new IStatus[errors.size()]), "Could not load update sites", null);
        }
        
        return Status.OK_STATUS;
    }

    /**
     * Returns a new entry for an unseen id, or merges the IU into the existing entry with the same
     * id and returns null. The caller must add a non-null result itself. Example: an existing
     * org.x whose latest version is 1.0, given org.x 2.0, gets 2.0 added and its title and
     * description taken from 2.0.
     */
    private ExposedIU createExposedIU(IInstallableUnit iu, SortedSet<ExposedIU> exposedIUNames) {
        // check if we have such one already in the list
        for (ExposedIU existing : exposedIUNames) {
            if (existing.getInstallableUnitId().equals(iu.getId())) {
                ExposedIUVersion version = existing.getDecorator(ExposedIUVersion.class, null);
                
                org.eclipse.equinox.p2.metadata.Version latestVersion = version.getLatestVersion();
                // Title and description follow only a version newer than the latest one known; the
                // version itself is added in every case.
                if (iu.getVersion().compareTo(latestVersion) > 0) {
                    String name = IULicenseAndPropertyHelper.getIUProperty(iu, IInstallableUnit.PROP_NAME, Locale.getDefault());
                    String desc = IULicenseAndPropertyHelper.getIUProperty(iu, IInstallableUnit.PROP_DESCRIPTION, Locale.getDefault());
                    // The id becomes the title only when neither the stored title nor the new name
                    // exists.
                    if (existing.getTitle() == null && name == null) {
                        name = iu.getId();
                    }
                    existing.setTitle(name);
                    existing.setDescription(desc);
                }
                version.addVersion(iu.getVersion());
                
                // this is an alternate version of an already existing IU
                return null;
            }
        }
        String name = IULicenseAndPropertyHelper.getIUProperty(iu, IInstallableUnit.PROP_NAME, Locale.getDefault());
        // Name and description are read with the default locale and may be null.
        ExposedIU newIU = new ExposedIU(iu.getId(), name);
        String desc = IULicenseAndPropertyHelper.getIUProperty(iu, IInstallableUnit.PROP_DESCRIPTION, Locale.getDefault());
        newIU.setDescription(desc);
        
        ExposedIUVersion version = newIU.getDecorator(ExposedIUVersion.class, null);
        version.addVersion(iu.getVersion());
        return newIU;
    }
    
    /**
     * Zips the folder using 5 of 110 progress units, uploads the archive using 100, then sends an
     * import request with the version, the upload identifier and the missing descriptors, and
     * returns the status the service reports. The archive is deleted whether or not the upload and
     * request succeed, and both monitors are marked done.
     */
    public IStatus uploadLibraryVersion(ThirdPartyLibraryVersion version, List<IArtifactKey> missingDescriptors, File archiveFolder, IProgressMonitor monitor) throws IOException, DeliveryException {
        SubMonitor subMonitor = SubMonitor.convert(monitor, 110);
        try {
            File archive = createArchive(archiveFolder, subMonitor.newChild(5));
            try {
                UploadedFileIdentifier id = FileUploadServiceClient.getInstance().upload(archive, subMonitor.newChild(100));
                
                ImportLibraryVersionRequest request = new ImportLibraryVersionRequest();
                request.setVersionToImport(version);
                request.setFileIdentifier(id);
                request.setMissingDescriptors(getMissingDescriptors(missingDescriptors));
                ImportLibraryVersionResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
                subMonitor.worked(5);
                return response.getStatus();
            } finally {
                if (archive != null) {
                    archive.delete();
                }
            }
        } finally {
            subMonitor.done();
            monitor.done();
        }
    }
    
    /**
     * Converts p2 artifact keys into service descriptors, copying id and classifier. A null list
     * gives null, a key without version gets the empty OSGi version, and other versions are parsed
     * from their string form.
     */
    private List<MissingArtifactDescriptor> getMissingDescriptors(List<IArtifactKey> descriptors) {
        if (descriptors == null) {
            return null;
        }
        
        List<MissingArtifactDescriptor> desc = new ArrayList<MissingArtifactDescriptor>();
        for (IArtifactKey key : descriptors) {
            MissingArtifactDescriptor descriptor = new MissingArtifactDescriptor();
            descriptor.setId(key.getId());
            descriptor.setClassifier(key.getClassifier());
            if (key.getVersion() == null) {
                descriptor.setVersion(Version.emptyVersion);
            } else {
                descriptor.setVersion(Version.parseVersion(key.getVersion().toString()));
            }
            desc.add(descriptor);
        }
        return desc;
    }

    /**
     * Writes folder.zip next to the folder, walking it breadth first with a queue. Only files get
     * entries, named by their path relative to the folder with forward slashes, so empty
     * directories are not stored. Example: folder /tmp/lib holding site/content.jar gives the
     * entry site/content.jar.
     */
    private File createArchive(File archiveFolder, SubMonitor monitor) throws IOException {
        File archive = new File(archiveFolder.getParentFile(), archiveFolder.getName() + ".zip");
        ZipOutputStream zis = new ZipOutputStream(new FileOutputStream(archive));
        try {
            List<File> items = new ArrayList<File>();
            items.add(archiveFolder);
            while (!items.isEmpty()) {
                File item = items.remove(0);
                
                if (item.isDirectory()) {
                    File list[] = item.listFiles();
                    if (list != null) {
                        for (File f : list) {
                            items.add(f);
                        }
                    }
                } else {
                    // The extra character skips the separator after the folder path; replacing
                    // backslashes gives Windows paths the zip separator.
                    String name = item.getAbsolutePath().substring(
                        archiveFolder.getAbsolutePath().length() + 1).replace('\\', '/');
                    ZipEntry zipEntry = new ZipEntry(name);
                    zipEntry.setSize(item.length());
                    zipEntry.setTime(item.lastModified());
                    zis.putNextEntry(zipEntry);
                    InputStream source = new BufferedInputStream(new FileInputStream(item));
                    try {
                        StreamServices.copy(source, zis);
                    } finally {
                        source.close();
                    }
                    zis.closeEntry();
                }
                monitor.worked(1);
                // Progress counts one unit per item processed, and the remaining budget is set to
                // the current queue length.
                monitor.setWorkRemaining(items.size());
            }
            
            return archive;
        } finally {
            // Closing writes the zip central directory; the finally runs before the returned file
            // reaches the caller, so it is complete when used.
            zis.close();
        }
    }

}
