/*
 * Scans every source and referenced p2 site named in the library import context, and collects
 * artifact keys that an installable unit declares but the same site's artifact repository cannot
 * find. For each site it loads both the artifact and the metadata repository at one URI, queries
 * all units, and checks each unit's artifact keys with an exact-version query. Network settings
 * from the context are copied in before any loading and reset in a finally block, so they are
 * reset even when a load throws. When any key is missing, the list goes into the
 * missing-descriptors context and the missing-descriptors branch is taken.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import com.privavik.pulse.common.delivery.model.URIValue;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IRequestedAuthenticationContext;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsContext;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsTestResultsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.online.authentication.IAuthCallbackContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IMissingDescriptorsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IOriginalNetworkSettingsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.ArtifactKeyQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

@ContextProvider(IMissingDescriptorsContext.class)
@ContextConsumer({LibraryVersionImportContext.class,
    IConfigurationContext.class,
    ISimpleNetworkSettingsTestResultsContext.class,
    ISimpleNetworkSettingsContext.class,
    IOriginalNetworkSettingsContext.class, IAuthCallbackContext.class, IRequestedAuthenticationContext.class})
@Branches(
required = {
    CheckForMissingDescriptorsProcessor.MissingDescriptorsBranch.class
})
public class CheckForMissingDescriptorsProcessor
    extends ProcessorWithFatalErrorHandling {

    // The branch reuses this processor's context provider, so it sees the missing-descriptor list
    // stored in the context just before branching.
    @BranchID("missing-descriptors")
    public class MissingDescriptorsBranch implements IBranch {
      @Override
      public IScopedContextProvider getContextProvider() {
        return CheckForMissingDescriptorsProcessor.this.getContextProvider();
      }
    }

    // Returns false for every status and error context, adding no description of its own.
    @Override
    protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
      return false;
    }

    // Progress budget is 100 ticks per site: 5 for the artifact load, 5 for the metadata load, 10
    // for the unit query and 80 for checking units. For 3 sites that makes 300 ticks.
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
        throws Exception {
      SubMonitor sub = SubMonitor.convert(monitor);

      LibraryVersionImportContext libraryContext =
          getContextProvider().getContext(
              LibraryVersionImportContext.class);

      // Referenced sites are added into the same SortedSet that getSourceSites returned, so a site
      // listed in both is visited only once.
      SortedSet<URIValue> resultingSet =
          libraryContext.getSourceSites();

      if (libraryContext.getReferencedSites() != null) {
        resultingSet.addAll(libraryContext.getReferencedSites());
      }

      sub.beginTask("checking for missing descriptors",
          resultingSet.size() * 100);

      IProvisioningAgent agent = P2Provider.getAgent();
      IArtifactRepositoryManager artifactRepositoryManager =
          (IArtifactRepositoryManager) agent.getService(
              IArtifactRepositoryManager.SERVICE_NAME);
      IMetadataRepositoryManager metadataRepositoryManager =
          (IMetadataRepositoryManager) agent.getService(
              IMetadataRepositoryManager.SERVICE_NAME);

      List<IArtifactKey> missingDescriptors = new ArrayList<IArtifactKey>();
      // Copied in before any repository is loaded, so every load and query below uses the
      // context's network settings; the finally block resets them.
      NetworkSettingsServices.getInstance().copyNetworkSettings(
          getContextProvider());
      try {

        for (URIValue site : resultingSet) {
          URI uri = URIUtil.fromString(site.getURI());

          IArtifactRepository repository = artifactRepositoryManager
              .loadRepository(uri, sub.newChild(5));

          IMetadataRepository metadata = metadataRepositoryManager
              .loadRepository(uri, sub.newChild(5));
          IQueryResult iqr =
              metadata.query(QueryUtil.ALL_UNITS, sub.newChild(10));


          Iterator iter = iqr.iterator();
          // The unit count sizes the 80-tick slice at 100 ticks per unit; for example, 40 units
          // gives 4000 ticks within that slice.
          int totalResults = iqr.toSet().size();
          SubMonitor resultsMonitor = sub.newChild(80);
          resultsMonitor.beginTask("extracting descriptors",
              totalResults * 100);
          resultsMonitor.setWorkRemaining(totalResults * 100);
          while (iter.hasNext()) {
            IInstallableUnit iu = (IInstallableUnit) iter.next();

            Collection<IArtifactKey> artifacts = iu.getArtifacts();
            // A unit with a null or empty artifact collection is charged its full 100 ticks at
            // once and skipped.
            if (artifacts == null || artifacts.isEmpty()) {
              resultsMonitor.worked(100);
              continue;
            }

            processArtifactKeys(repository, resultsMonitor, missingDescriptors,
                artifacts);
          }

        }

        // The context is written and the branch taken only when at least one key is missing;
        // otherwise the context is left untouched.
        if (!missingDescriptors.isEmpty()) {
          IMissingDescriptorsContext missingDescriptorsContext = getContextProvider().getContext(
              IMissingDescriptorsContext.class);
          missingDescriptorsContext
              .setMissingArtifactDescriptors(missingDescriptors);
          branch(new MissingDescriptorsBranch());
        }
        return null;
      } finally {
        NetworkSettingsServices.getInstance().resetConnectionSettings(
            getContextProvider());
      }
    }

    // For each key it queries by classifier, id and a version range closed at both ends on the
    // key's own version, so only that exact version matches. Each key is charged 50 ticks to the
    // query's child monitor plus 50 directly. Keys are appended to a list, so a key declared by
    // several units or sites can appear more than once.
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void processArtifactKeys(IArtifactRepository repository,
        SubMonitor sub, List<IArtifactKey> missingDescriptors,
        Collection<IArtifactKey> artifacts) {
      for (IArtifactKey key : artifacts) {
        IQueryResult result = repository.query(
            new ArtifactKeyQuery(key.getClassifier(), key.getId(),
                new VersionRange(key.getVersion(), true, key
                    .getVersion(), true)),
            sub.newChild(50));
        // A null result and an empty result both count the key as missing.
        if (result == null)
          missingDescriptors.add(key);
        else if (result.isEmpty())
          missingDescriptors.add(key);
        sub.worked(50);
      }
    }

}
