/*
 * Works out, for each configured Eclipse target and each requested platform, which installable
 * units from the plugin's own update sites a p2 planner would install, and stores them in the
 * shared build content. resolvePluginPlan drives the loop. For each platform it creates a
 * temporary profile and uses findIUsForSite to load every site and collect its units. It then
 * builds a synthetic root unit that needs the declared requirements and asks the planner for a
 * plan against the sites plus the release repositories for the target version. Failures are
 * gathered per platform and target, so unsolvable platforms can be dropped or the whole resolution
 * reported as failed.
 */
package com.privavik.pulse.tools.installer.builder;

import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.installer.model.IInstallerConstants;
import com.privavik.pulse.installer.model.MEclipseTarget;
import com.privavik.pulse.installer.model.MInstallEclipsePlugin;
import com.privavik.pulse.installer.model.MRequirement;
import com.privavik.pulse.installer.model.MSoftware;
import com.privavik.pulse.installer.model.MUpdateSite;
import com.privavik.pulse.tools.installer.model.BuildRequest;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.p2.IUCollector;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.extensionlocation.ExtensionLocationMetadataRepositoryFactory;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class PluginResolutionService extends AbstractResolutionService 
								     implements IInstallerConstants {
	
	/**
	 * Kept from the constructor; the resolution below reads only the request and content held by
	 * the superclass.
	 */
	protected AbstractInstallerBuilder builder;
	
	PluginResolutionService(AbstractInstallerBuilder builder,
							BuildRequest request, 
							AbstractInstallerBuilder.CommonContent content) {
		super(request, content);
		this.builder = builder;
	}
	
	/**
	 * Returns the platforms to build for. A null input is returned as null with an error. On total
	 * failure or an exception the input comes back unchanged and content.pluginResolvedIUs and
	 * content.pluginURIs are left unset. When only some platforms resolve, just those are
	 * returned.
	 */
	String[] resolvePluginPlan(String flavor, String[] platforms, 
									   IProgressMonitor monitor) {
		if( platforms == null ){
			request.getResult().addError("The profile is not supported for this OS");
			return platforms;
		}
		
		// The budget is 100 ticks per platform for the 40-tick cache refresh and the 60-tick plan,
		// plus 12 for site loads at one tick each; with 2 platforms that is 212.
		SubMonitor progress = SubMonitor.convert(monitor, 
													12 + (platforms.length * 100));
		
		MInstallEclipsePlugin eclipsePlugin = request.getBestAvailableDefinition().
			getInstallDefinition().getEclipsePlugin();
		
		Map<String,IInstallableUnit[]> perTargetIUs = 
			new TreeMap<String,IInstallableUnit[]>();
		Set<URI> allUris = new HashSet<URI>();
			
		try {
			
			// Keyed by "platform on version", so a TreeMap reports the failures in sorted order.
			Map<String,IStatus> errors = new TreeMap<String,IStatus>();
			// Collected across all targets, so a platform counts as solved if it resolved for at
			// least one target.
			Set<String> platformsWithSolution = new TreeSet<String>();
			IPlanner planner = 
				P2Provider.service(IPlanner.class);
		
			for( MEclipseTarget target : eclipsePlugin.getEclipseTargets() ){
				
				// Ordered by id and then version, so the same unit planned on several platforms is
				// stored once for this target.
				Set<IInstallableUnit> requiredFrameworkIUs = new TreeSet<IInstallableUnit>(new Comparator<IInstallableUnit>() {

					@Override
					public int compare(IInstallableUnit o1, IInstallableUnit o2) {
						int i = o1.getId().compareTo( o2.getId() );
						if( i != 0 ){
							return i;
						}
						return o1.getVersion().compareTo( o2.getVersion() );
					}

				});
				for( String platform : platforms ){
					long profileStart = System.currentTimeMillis();
					// A fresh profile per platform keeps each plan free of units planned for other
					// platforms.
					IProfile profile = createTemporaryProfile(
											super.content.installerTargetDirectory,
											platform);
					
					// ensure the profile is removed no matter what happens
					try {
						final List<URI> allSiteURIs = new ArrayList<URI>();
						IUCollector iuCollector = new IUCollector();
						Set<IRequirement> iusFromRequirements = 
							new HashSet<IRequirement>();
						for( MSoftware software : target.getPluginFromInstaller().getSoftware() ){
							
							if( software.getUpdateSites() != null ){
								for( MUpdateSite updateSite : software.getUpdateSites() ){
									findIUsForSite( URIUtil.fromString( updateSite.getUrl() ),
													allSiteURIs, 
													iuCollector,
													progress.newChild(1) );
								}
							}
							
							if( software.getRequirements() != null ){
								for( MRequirement requirement : software.getRequirements() ){
									String version = requirement.getRange();
									// A requirement without a range gets the empty range rather
									// than failing.
									VersionRange range = VersionRange.emptyRange;
									if( version != null ){
										range = new VersionRange(version);
									}
									// The null filter and the two false flags make every declared
									// requirement unfiltered and mandatory, taking a single match.
									iusFromRequirements.add( MetadataFactory.createRequirement(requirement.getNamespace(), 
																				  			   requirement.getName(), 
																				  			   range, 
																				  			   null, 
																				  			   false, 
																				  			   false) );
								}
							}
							
						}
						
						Set<IInstallableUnit> siteIUs = iuCollector.toSet();
						
						// Copied before the release repositories are appended, so
						// content.pluginURIs holds only the plugin's own sites.
						allUris.addAll( allSiteURIs );
						
						addURIsForTargetEclipseVersion( allSiteURIs, 
														target.getVersion() );
						
						// The root unit's only job is to carry all declared requirements, so one
						// planner request resolves them together at the request's internal
						// version.
						InstallableUnitDescription description = new InstallableUnitDescription();
						description.setId("plugin.requirements");
						description.setVersion(request.getInternalVersion());
						description.addProvidedCapabilities(Collections.singleton(MetadataFactory.createProvidedCapability("org.eclipse.equinox.p2.iu","plugin.requirements",request.getInternalVersion())));
						description.addRequirements(iusFromRequirements);
						IInstallableUnit rootIU = MetadataFactory.createInstallableUnit(description);
						
						final IProfileChangeRequest changeRequest = planner.createChangeRequest(profile);
						
						changeRequest.add(rootIU);
						
						ProvisioningContext context = new ProvisioningContext( 
																P2Provider.getAgent() );
						URI[] allSiteURIArray = allSiteURIs.toArray( 
													new URI[ allSiteURIs.size() ]);
						context.setMetadataRepositories( allSiteURIArray );
						context.setArtifactRepositories( allSiteURIArray );

						// The cache is refreshed before planning, so the planner sees current
						// metadata for every repository in the context.
						UpdateSitesCacheService.getInstance().refreshIfNeeded(
								allSiteURIArray, false, progress.newChild(40));
						
						IProvisioningPlan iplan = planner.getProvisioningPlan(changeRequest, 
																				 context, 
																				 progress.newChild(60));
						ProvisioningPlan plan = 
							(iplan instanceof ProvisioningPlan) ? 
							(ProvisioningPlan) iplan : null;
							
						// A failed plan only records an error for this platform and target; the
						// loop goes on to the remaining platforms.
						if( plan == null || !plan.getStatus().isOK() ){
							errors.put( platform + " on " + target.getVersion(), 
										plan.getStatus() );
						} else {
							platformsWithSolution.add( platform );
							Operand[] operands = plan.getOperands();
							for( Operand operand : operands ){
								if( operand instanceof InstallableUnitOperand ){
									IInstallableUnit iu = ((InstallableUnitOperand)operand).second();
									// Units that came from the release repositories are left out,
									// because only units from the plugin's own sites are kept.
									if( siteIUs.contains( iu ) ){
										requiredFrameworkIUs.add(iu);
									}
								}
							}
						}
						
					} finally {
						// Runs even when loading or planning throws, so temporary profiles don't
						// build up in the registry.
						IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
						registry.removeProfile( profile.getProfileId() );				
					}
					
					if( request.isTimingStatistics() ){
						request.getResult().addTiming( System.currentTimeMillis() - profileStart, 
													   "resolve for " + platform + " on " + target.getVersion() );
					}
				}
				
				// One entry per target version; a later target with the same version string
				// replaces the earlier entry.
				perTargetIUs.put( target.getVersion(), 
								  requiredFrameworkIUs.toArray( new IInstallableUnit[ requiredFrameworkIUs.size() ] ) );
				
			}
			
			// Nothing resolved anywhere, so each failure is wrapped in its own MultiStatus that
			// names the platform and target.
			if( platformsWithSolution.isEmpty() ){
				for( Map.Entry<String, IStatus> entry : errors.entrySet() ){
					request.getResult().add( new MultiStatus( "com.privavik.pulse.tools.installer", 0, 
														 	  new IStatus[]{ entry.getValue() }, 
														 	  "Resolution failed on [" + entry.getKey() + "]", 
														 	  null ) );
				}
				
				return platforms;
			}

			if( !errors.isEmpty() ){
				request.getResult().addWarning( 
						"Successfully resolved software for " + platformsWithSolution + 
							"; however, the following platform(s) could not be built " + errors.keySet() + 
							". Confirm that you have exported for all the platforms that you wish to build installers for. " +
							"Installer building will continue on using the available platforms.");
				
				// Partial success narrows the returned platforms to those with at least one
				// solution.
				platforms = 
					platformsWithSolution.toArray( new String[ platformsWithSolution.size() ] );
			}
			
		} catch( CoreException e ){
			// The exception's own status is kept, so its details reach the result.
			request.getResult().add( e.getStatus() );
			return platforms;
		} catch (Exception e) {
			// This also catches the IllegalArgumentException thrown for an unsupported target
			// version.
			request.getResult().addError("Unable to resolve profile", e);
			return platforms;
		}

		// Reached only when at least one platform resolved.
		content.pluginResolvedIUs = perTargetIUs;
		content.pluginURIs = allUris.toArray( new URI[ allUris.size() ] );
		
		return platforms;
	}

	/**
	 * Each supported version adds one updates repository and one release repository; any other
	 * value, including null, throws IllegalArgumentException.
	 */
	private void addURIsForTargetEclipseVersion( List<URI> allUris, 
												 String version ) throws URISyntaxException {
		if( "3.5".equals( version ) ){
			allUris.add( URIUtil.fromString( "http://mirror.example/downloads/aux/eclipse-mirror/eclipse/updates/3.5" ) );
			allUris.add( URIUtil.fromString( "http://mirror.example/downloads/aux/eclipse-mirror/releases/galileo" ) );
		} else if( "3.6".equals( version ) ){
			allUris.add( URIUtil.fromString( "http://mirror.example/downloads/aux/eclipse-mirror/eclipse/updates/3.6" ) );
			allUris.add( URIUtil.fromString( "http://mirror.example/downloads/aux/eclipse-mirror/releases/helios" ) );
		} else if( "3.7".equals( version ) ){
			allUris.add( URIUtil.fromString( "http://mirror.example/downloads/aux/eclipse-mirror/eclipse/updates/3.7" ) );
			allUris.add( URIUtil.fromString( "http://mirror.example/downloads/aux/eclipse-mirror/releases/indigo" ) );
		} else if( "3.8".equals( version ) ){
			allUris.add( URIUtil.fromString( "http://mirror.example/downloads/aux/eclipse-mirror/eclipse/updates/3.8" ) );
			allUris.add( URIUtil.fromString( "http://mirror.example/downloads/aux/eclipse-mirror/releases/juno" ) );
		} else if( "4.2".equals( version ) ){
			allUris.add( URIUtil.fromString( "http://mirror.example/downloads/aux/eclipse-mirror/eclipse/updates/4.2" ) );
			allUris.add( URIUtil.fromString( "http://mirror.example/downloads/aux/eclipse-mirror/releases/juno" ) );
		} else {
			throw new IllegalArgumentException( 
					"Invalid target Eclipse version specified; was [" + 
					version + "]");
		}
	}

	/**
	 * Adds the site's URI to resolveSiteURIs and every unit in its metadata repository to
	 * destination. A relative URI is taken against the definition directory, so "export/site"
	 * becomes a canonical file URI under that directory.
	 */
	public void findIUsForSite( URI siteURI, 
						  		List<URI> resolveSiteURIs,
						  		IUCollector destination, 
						  		SubMonitor progress ) throws IOException, ProvisionException, Exception {
		
		Object site = null;

		if( !siteURI.isAbsolute() ){
			siteURI = new File(request.getDefinitionDirectory(), 
							   siteURI.getPath() ).getCanonicalFile().toURI();
		}
		
		// Added before loading, so the URI takes part in planning even when the site yields no
		// units.
		resolveSiteURIs.add( siteURI );

		IMetadataRepository repo = null;
		try {
			IMetadataRepositoryManager repoManager = 
					P2Provider.service(IMetadataRepositoryManager.class);
			repo = repoManager.loadRepository( siteURI, progress.newChild(7) );
		} catch( Exception e ){
			// A local directory without p2 metadata still gets units through the extension
			// location factory, which infers metadata from the exported plugins.
			if( URIUtil.isFileURI( siteURI ) ){
				ExtensionLocationMetadataRepositoryFactory factory = 
						new ExtensionLocationMetadataRepositoryFactory();
				factory.setAgent( P2Provider.getAgent() );
					
				try {
					repo = factory.load( siteURI, 0, progress.newChild(7) );
				} catch (ProvisionException e2) {
					// This case is reported as a build error and the site adds no units, instead
					// of the whole resolution being aborted.
					if( e2.getMessage().contains( "because it already contains" ) ){
						request.getResult().addError( "The export directory of " + siteURI + 
													  " contains an artifacts.jar or artifacts.xml which breaks the ability to infer metadata about the software.  To proceed, either turn off creation of p2 provisioning artifacts in your export, or better yet, point to the exported repository/ directory from your product build." );
						return;
					}
					throw e2;
				}
			} else {
				// Remote sites have no fallback, so the load failure propagates to
				// resolvePluginPlan.
				throw e;
			}
		}
		
		// get IUs
		destination.addAll( repo.query(QueryUtil.createIUAnyQuery(), null) );
	}
	    
}
