/*
 * Keeps the running environment's client blueprint in step with p2 profile changes made by callers
 * outside the client. Before a change, profileToBeUpdatedExternally loads the blueprint and allows
 * the change only if its PERSONAL scope is modifiable. After the change, profileUpdatedExternally
 * turns each added installable unit into a required capability, plus an update site when a
 * repository holding the unit is found. It then removes matching requirements for removed units,
 * may carry over leftover context repositories as sites, and scrubs sites no capability still
 * uses. Last, it marks the blueprint applied and post-processes the profile. Each edit goes to the
 * blueprint and, when installed metadata exists, to a pending-deltas copy built from it.
 */
package com.privavik.pulse2.client.common.p2;

import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.eclipseaccess.IExternalProfileUpdateHandler;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.launcher.internal.DefaultLocalEnvironment;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintPendingDeltas;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class ExternalClientBlueprintUpdateHandler implements
		IExternalProfileUpdateHandler {

	/**
	 * Veto hook that reads neither the change request nor the plan. It returns ERROR when no
	 * blueprint can be loaded or its PERSONAL scope is locked, and OK otherwise.
	 */
	@Override
	public IStatus profileToBeUpdatedExternally(
			IProfileChangeRequest changeRequest, IProvisioningPlan plan) {
		// see if we can find a source blueprint
		ClientBlueprint blueprint = null;
		// A CoreException leaves blueprint null, so a failed load and a missing blueprint give the
		// same error status.
		try {
			blueprint = ClientBlueprintServices.getThisBlueprint(
					ClientBlueprintFreshness.CLIENTONLY,
					new NullProgressMonitor());
		} catch (CoreException e) {
			// ignore, we discover this fact below
		}
		if (blueprint == null) {
			return new Status(
					IStatus.ERROR,
					"com.privavik.pulse2.client.common.exec",
					"Could not locate the current blueprint for the running environment");
		}

		// The audit entry is written before the permission check, so refused attempts are logged
		// as well.
		blueprint.logToAudit("Profile updated by external API consumer");

		// ensure the current blueprint remains modifiable
		if (blueprint
				.isScopeModifiable(ClientBlueprintRequirementScope.PERSONAL)) {
			// Only the PERSONAL scope is checked, because that is the only scope this handler
			// later edits.
			return Status.OK_STATUS;
		} else {
			// otherwise the user is unauthorized to do this
			return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec",
					"You are not authorized to make changes to this configuration");
		}
	}

	/**
	 * Runs after the change. Any Throwable is logged as a warning and swallowed, so the p2 caller
	 * never sees a failure here, but earlier edits may already have been made. Progress uses 10
	 * ticks: 1 for loading, 4 for additions and 5 after markApplied.
	 */
	@Override
	public void profileUpdatedExternally(IProfileChangeRequest changeRequest,
			IProvisioningPlan plan, IStatus status, IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor, 10);
		try {
			ClientBlueprint blueprint = ClientBlueprintServices
					.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY,
							subMonitor.newChild(1));
			if (blueprint == null) {
				throw new FileNotFoundException(
						"Could not locate the current blueprint for the running environment");
			}

			// get the deltas so far (if any)
			IClientBlueprintMeta deltas;
			ClientBlueprintPendingDeltas pendingDeltas = null;
			// If installed metadata cannot be read, pendingDeltas stays null and every helper
			// skips the delta side. A non-null result is cast to ClientBlueprintSnapshot.
			try {
				deltas = blueprint.getInstalledMeta();
			} catch (Exception e) {
				deltas = null;
			}
			if (deltas != null)
				pendingDeltas = new ClientBlueprintPendingDeltas(
						(ClientBlueprintSnapshot) deltas);

			// get the sites from the provisioning context, if any
			Set<URI> sites = new HashSet<URI>();
			// Records whether the sites came from the plan's provisioning context. Only then are
			// unused sites copied into the blueprint after the additions.
			boolean contextUsed = false;
			URI[] contextMetaRepos = P2Accessor
					.ProvisioningContext_getMetadataRepositories(plan
							.getContext());
			if (contextMetaRepos != null) {
				contextUsed = true;
				sites.addAll(Arrays.asList(contextMetaRepos));
			}
			// A present but empty context array also falls back to the known repositories, and
			// contextUsed is reset so none of them are carried over.
			if (sites.isEmpty()) {
				// fall back to all known metadata repositories
				IMetadataRepositoryManager metaManager = P2Provider
						.service(IMetadataRepositoryManager.class);
				sites.addAll(Arrays.asList(metaManager.getKnownRepositories(0)));
				contextUsed = false;
			}

			// usedSites gathers repositories in which an added unit was found. droppedSites
			// gathers update sites named by removed capabilities, which are only removed later
			// once nothing else uses them.
			Set<URI> usedSites = new HashSet<URI>();
			Set<ClientBlueprintUpdateSite> droppedSites = new HashSet<ClientBlueprintUpdateSite>();

			// add requirements for newly installed IUs
			SubMonitor additionsMonitor = subMonitor.newChild(4);
			// One tick per added unit, spent on loading and querying candidate repositories.
			additionsMonitor.beginTask("", changeRequest.getAdditions().size());
			boolean hadAdditions = false;
			for (IInstallableUnit iu : changeRequest.getAdditions()) {
				addRequirementsTo(
						createRequirementsFor(sites, iu, usedSites,
								additionsMonitor.newChild(1)), blueprint, pendingDeltas);
				hadAdditions = true;
			}

			// remove requirements of removed IUs
			for (IInstallableUnit iu : changeRequest.getRemovals()) {
				// Removals pass null sites, so no repository is searched and only a bare
				// capability is built. Its stored equivalent is matched by equivalent(), and its
				// site is looked up from that stored copy.
				removeRequirementsTo(createRequirementsFor(null, iu, null, null),
						blueprint, pendingDeltas, droppedSites);
			}
			
			// if we have additions, add all update sites into the configured set
			if (hadAdditions && contextUsed) {
				// remove sites we used from those selected, leaving those not
				// used to carry over
				sites.removeAll(usedSites);
				// Example: the context holds A, B and C, and the only addition is found in A. A
				// was already added with a "Site for" alias, so B and C become sites aliased by
				// their unencoded URI.
				List<ClientBlueprintRequirement> requirements = new ArrayList<ClientBlueprintRequirement>(
						sites.size());
				for (URI site : sites) {
					ClientBlueprintUpdateSite updateSite = new ClientBlueprintUpdateSite();
					updateSite.setAlias(URIUtil.toUnencodedString(site));
					updateSite.setArtifacts(true);
					updateSite.setMetadata(true);
					updateSite.setUpdateSiteURI(site);
					requirements.add(updateSite);
				}

				// add new sites as requirements
				addRequirementsTo(requirements, blueprint, pendingDeltas);
			}
			
			// scrub update sites that are no longer needed in the
			// blueprint/deltas
			scrubForUnneededUpdateSites(droppedSites, blueprint, pendingDeltas);

			// mark the blueprint as done with this pending change
			blueprint.markApplied(pendingDeltas, plan.getProfile(), null, true);
			// Completes the remaining 5 of the 10 ticks, after the 1 for loading and the 4 for
			// additions.
			subMonitor.worked(5);

			// post-configure the profile properties if possible
			postConfigureProfile(plan, blueprint);
		} catch (Throwable t) {
			// The message includes the change request's string form, so the warning names the
			// change that could not be mapped.
			Logger.getLogger(ExternalClientBlueprintUpdateHandler.class
					.getName()).log(Level.WARNING,
					"Could not provide compatibility mapping into client blueprint for changes " + changeRequest, t);
		}
	}

	/**
	 * Adds each requirement to the blueprint and to the deltas in separate try blocks. A failure
	 * on one side, for example a duplicate, neither stops the other side nor the next requirement.
	 */
	private void addRequirementsTo(List<ClientBlueprintRequirement> requirements,
			ClientBlueprint blueprint, ClientBlueprintPendingDeltas pendingDeltas) {
		for (ClientBlueprintRequirement requirement : requirements) {
			try {
				blueprint.addRequirement(ClientBlueprintRequirementScope.PERSONAL,
						requirement);
			} catch (Exception e) {
				// ignore, probably already there
			}
			// With pendingDeltas null, only the blueprint receives the requirement.
			try {
				if (pendingDeltas != null)
					pendingDeltas.addRequirement(
							ClientBlueprintRequirementScope.PERSONAL, requirement);
			} catch (Exception f) {
				// ignore, probably already there
			}
		}
		
	}

	/**
	 * Update-site entries are skipped here. For each capability the stored PERSONAL equivalent is
	 * removed from the blueprint and from the deltas on its own. If it named a site URI, that site
	 * is only recorded in droppedSites, because other capabilities may still point at it.
	 */
	private void removeRequirementsTo(List<ClientBlueprintRequirement> requirements,
			ClientBlueprint blueprint, ClientBlueprintPendingDeltas pendingDeltas, Set<ClientBlueprintUpdateSite> droppedSites) {
		for (ClientBlueprintRequirement requirement : requirements) {
			// update sites are followed separately, no need to run around
			// search for them
			if (requirement instanceof ClientBlueprintUpdateSite) {
				continue;
			}
			try {
				ClientBlueprintRequirement equivalent = findExistingMatch(
						blueprint, requirement);
				if (equivalent != null) {
					blueprint.removeRequirement(
							ClientBlueprintRequirementScope.PERSONAL,
							equivalent);
					if (equivalent instanceof ClientBlueprintRequiredCapability) {
						ClientBlueprintRequiredCapability requiredCapability = (ClientBlueprintRequiredCapability) equivalent;
						if (requiredCapability.getUpdateSiteURI() != null) {
							// The site is looked up in the same meta the capability came from, so
							// blueprint and delta copies are tracked apart.
							ClientBlueprintUpdateSite droppedStie = findUpdateSiteForURI(blueprint, requiredCapability.getUpdateSiteURI());
							if (droppedStie != null)
								droppedSites.add(droppedStie);
						}
					}
				}
			} catch (Exception e) {
				// ignore
			}
			// When pendingDeltas is null the lookup throws, and the catch below skips the delta
			// side.
			try {
				ClientBlueprintRequirement newEquivalent = findExistingMatch(
						pendingDeltas, requirement);
				if (newEquivalent != null) {
					pendingDeltas
							.removeRequirement(
									ClientBlueprintRequirementScope.PERSONAL,
									newEquivalent);
					if (newEquivalent instanceof ClientBlueprintRequiredCapability) {
						ClientBlueprintRequiredCapability requiredCapability = (ClientBlueprintRequiredCapability) newEquivalent;
						if (requiredCapability.getUpdateSiteURI() != null) {
							ClientBlueprintUpdateSite droppedStie = findUpdateSiteForURI(pendingDeltas, requiredCapability.getUpdateSiteURI());
							if (droppedStie != null)
								droppedSites.add(droppedStie);
						}
					}
				}
			} catch (Exception f) {
				// ignore
			}
		}
		
	}

	/**
	 * Scans the PERSONAL scope with equivalent() and returns the stored instance, not the
	 * candidate, so removal gets the object the meta holds. Returns null when nothing matches.
	 */
	private ClientBlueprintRequirement findExistingMatch(IClientBlueprintMeta blueprint,
			ClientBlueprintRequirement candidate) {
		Set<ClientBlueprintRequirement> requirements = blueprint
				.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL);
		for (ClientBlueprintRequirement requirement : requirements) {
			if (requirement.equivalent(candidate)) {
				return requirement;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first PERSONAL update site whose URI equals the candidate, or null.
	 */
	private ClientBlueprintUpdateSite findUpdateSiteForURI(IClientBlueprintMeta blueprint,
			URI candidate) {
		Set<ClientBlueprintRequirement> requirements = blueprint
				.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL);
		for (ClientBlueprintRequirement requirement : requirements) {
			if (requirement instanceof ClientBlueprintUpdateSite) {
				ClientBlueprintUpdateSite updateSite = (ClientBlueprintUpdateSite) requirement;
				if (updateSite.getUpdateSiteURI().equals(candidate))
					return (ClientBlueprintUpdateSite) requirement;
			}
		}
		return null;
	}

	/**
	 * A dropped site is removed from the blueprint only when no capability there still points at
	 * its URI. Likewise it is removed from the delta when no delta capability uses it.
	 */
	private void scrubForUnneededUpdateSites(Set<ClientBlueprintUpdateSite> sites,
			ClientBlueprint blueprint,
			ClientBlueprintPendingDeltas pendingDeltas) {
		// Each dropped site is checked against the blueprint and the deltas on its own, so it can
		// leave one while staying in the other.
		for (ClientBlueprintUpdateSite site : sites) {
			// is it still used in the blueprint? if not, remove it
			if (!isSiteStillInUse(blueprint, site.getUpdateSiteURI(),
					ClientBlueprintRequirementScope.PERSONAL)) {
				try {
					blueprint.removeRequirement(
							ClientBlueprintRequirementScope.PERSONAL, site);
				} catch (Exception f) {
					// ignore
				}
			}
			// is it still used in the pending delta? if not, remove it there too
			if (pendingDeltas != null && !isSiteStillInUse(pendingDeltas, site.getUpdateSiteURI(),
					ClientBlueprintRequirementScope.PERSONAL)) {
					try {
						pendingDeltas.removeRequirement(
								ClientBlueprintRequirementScope.PERSONAL, site);
					} catch (Exception f) {
						// ignore
					}
			}
		}
	}

	/**
	 * Only required capabilities count, so an update-site entry never keeps its own URI alive.
	 * Returns true at the first capability whose site URI equals siteURI.
	 */
	private boolean isSiteStillInUse(IClientBlueprintMeta meta, URI siteURI,
			ClientBlueprintRequirementScope scope) {
		boolean stillInUse = false;
		for (ClientBlueprintRequirement current : meta.getRequirementsByScope(scope)) {
			if (current instanceof ClientBlueprintRequiredCapability) {
				if (siteURI.equals(((ClientBlueprintRequiredCapability)current).getUpdateSiteURI())) {
					stillInUse = true;
					break;
				}
			}
		}
		return stillInUse;
	}

	/**
	 * Builds at most two requirements: the update site of the first repository found to hold the
	 * unit, then the capability. The site comes first, so addRequirementsTo adds it before the
	 * capability that refers to it.
	 */
	private List<ClientBlueprintRequirement> createRequirementsFor(Set<URI> sites, IInstallableUnit iu, Set<URI> usedSites, IProgressMonitor monitor) {
		URI site = findSiteForIU(sites, iu, monitor);
		List<ClientBlueprintRequirement> requirements = new ArrayList<ClientBlueprintRequirement>(2);

		ClientBlueprintRequiredCapability cap = new ClientBlueprintRequiredCapability();
		// The unit's filter is kept as an LDAP string, so the capability stays limited to the same
		// environments as the unit.
		if (iu.getFilter() != null) {
			cap.setFilter(P2Provider.getLDAPString(iu.getFilter()));
		}
		cap.setGreedy(true);
		cap.setMultiple(false);
		cap.setName(iu.getId());
		cap.setNamespace("org.eclipse.equinox.p2.iu");
		// emptyRange is p2's unbounded range, so the requirement names the unit by id without
		// pinning the installed version.
		cap.setOmniRange(VersionRange.emptyRange);
		cap.setOptional(false);
		if (site != null) {
			cap.setUpdateSiteURI(site);
			// usedSites must be non-null whenever sites is. The removal path passes null for both
			// and never reaches this line.
			usedSites.add(site);

			// add that site as a requirement as well
			ClientBlueprintUpdateSite updateSite = new ClientBlueprintUpdateSite();
			// The alias uses the unit's localized name, or its id when it has none.
			updateSite.setAlias("Site for " + getIUName(iu));
			updateSite.setArtifacts(true);
			updateSite.setMetadata(true);
			updateSite.setUpdateSiteURI(site);
			requirements.add(updateSite);
		}

		requirements.add(cap);
		return requirements;
	}

	private String getIUName(IInstallableUnit iu) {
		// The name is read for the default locale, and the id is used when that yields null.
		String name = IULicenseAndPropertyHelper.getIUProperty(iu,
				IInstallableUnit.PROP_NAME, Locale.getDefault());
		if (name == null) {
			name = iu.getId();
		}
		return name;
	}

	/**
	 * Null sites means no lookup. Each site costs two ticks, one to load and one to query. The
	 * first site whose repository holds the unit wins, and with a HashSet the order among several
	 * matching sites is unspecified. Sites that fail to load or query are skipped.
	 */
	private URI findSiteForIU(Set<URI> sites, IInstallableUnit iu,
			IProgressMonitor monitor) {
		if (sites == null) {
			return null;
		}
		SubMonitor subMonitor = SubMonitor.convert(monitor, sites.size() * 2);
		IMetadataRepositoryManager metaManager = P2Provider
				.service(IMetadataRepositoryManager.class);
		for (URI candidate : sites) {
			try {
				IMetadataRepository repo = metaManager.loadRepository(
						candidate, subMonitor.newChild(1));
				if (!repo.query(QueryUtil.createIUQuery(iu),
						subMonitor.newChild(1)).isEmpty()) {

					// match
					return candidate;
				}
			} catch (Exception e) {
				// ignore site that does not work
			}
		}
		return null;
	}

	/**
	 * Reads the server URL property under SystemOverrideScope. A malformed value is logged, and
	 * post-processing is skipped when no URI results.
	 */
	private void postConfigureProfile(IProvisioningPlan plan,
			ClientBlueprint blueprint) {
		// update the profile with the provision server location first
		URI serverURI = null;
		try {
			serverURI = URIUtil.fromString(DelegatingPropertyService
					.getInstance().getStringProperty(
							"com.privavik.pulse.common.server.url",
							new SystemOverrideScope(), null));
		} catch (URISyntaxException e) {
			CommonExecActivator.getDefault().getLog().log(
					new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec",
							"Could not retrieve server url from properties", e));
		}
		if (serverURI != null) {
			try {
				// we don't care about the local environment bit but its
				// required
				DefaultLocalEnvironment localEnvironment = new DefaultLocalEnvironment(
						serverURI);
				// The local environment only carries the server URI. Any failure from P2Bridge
				// goes to the activator log instead of being thrown.
				new P2Bridge(localEnvironment).postProcessProfileAfterChanges(
						blueprint, plan.getProfile());
			} catch (Exception e) {
				CommonExecActivator.getDefault().getLog().log(
						new Status(IStatus.ERROR,
								"com.privavik.pulse2.client.common.exec",
								"Could not initialize P2Bridge", e));
			}
		}

	}

}
