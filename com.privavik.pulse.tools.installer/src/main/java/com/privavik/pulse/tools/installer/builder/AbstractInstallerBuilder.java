/*
 * Assembles a native installer from a build request: it lays down installer content with the p2
 * engine, validates it, optionally resolves an install profile and an Eclipse plugin, generates
 * settings, and packages the result through platform-specific subclass hooks. buildNativeInstaller
 * is the entry point. It stores the request and a fresh content container in instance fields that
 * the later steps read and write, so those steps depend on its order, and the method is
 * synchronized. Each phase records problems in the request's result, and the run stops after the
 * first phase that leaves errors there. Helpers cover update-site repositories, signing and
 * embedding a generated metadata bundle, ${...} parameter substitution, zip and 7-Zip compression,
 * and rewriting config.ini and launcher ini files.
 */
package com.privavik.pulse.tools.installer.builder;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.model.IInstallerConstants;
import com.privavik.pulse.installer.model.MBundleSigning;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MImage;
import com.privavik.pulse.installer.model.MImages;
import com.privavik.pulse.installer.model.MImagesEntry;
import com.privavik.pulse.installer.model.MInstallDefinition;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerInclude;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MKeyedValue;
import com.privavik.pulse.installer.model.MParam;
import com.privavik.pulse.installer.model.MParameters;
import com.privavik.pulse.installer.model.MSequence;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.installer.validation.defaults.InstallerDefaultsServices;
import com.privavik.pulse.tools.installer.InstallerAuthorizationChecks;
import com.privavik.pulse.tools.installer.actions.SettingsGenerator;
import com.privavik.pulse.tools.installer.internal.InstallerToolsActivator;
import com.privavik.pulse.tools.installer.model.BuildRequest;
import com.privavik.pulse.tools.installer.model.BuildResult;
import com.privavik.pulse.tools.installer.model.NativeBuildRequest;
import com.privavik.pulse.tools.installer.model.PackagedBinary;
import com.privavik.pulse.tools.installer.model.PackagedBinaryOS;
import com.privavik.pulse2.client.common.PulseBuild;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.common.util.StreamServices;
import com.privavik.pulse2.tools.brandinstalls.internal.MonitorInputStream;
import com.privavik.pulse2.tools.site.internal.JarSignerTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.URI;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.RawMirrorRequest;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.repository.Transport;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IPhaseSet;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.ArtifactKeyQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Bundle;

/**
 * Generic logic shared between platform specific installer builders.
 */
@SuppressWarnings("restriction")
public abstract class AbstractInstallerBuilder implements IInstallerConstants
{
    protected static final String PROP_SETTINGS_DIR = "pulse.settings.directory";
    protected static final String PROP_ARTIFACT_BIN_PATH = "pulse.artifact.bin.path";
    protected static final String PROP_ARTIFACT_BIN_OFFSET = "pulse.artifact.bin.offset";

    /**
     * Artifact repository property, set to "true" only when setupUpdateSiteRepositories has to
     * create a new update-site artifact repository.
     */
    private static final String PUBLISH_PACK_FILES_AS_SIBLINGS = 
        "publishPackFilesAsSiblings";
    /**
     * Read once when the class loads; when the system property is "true", compress7zip echoes the
     * 7-Zip process output to standard out.
     */
    private static final boolean DEBUG_7_ZIP = "true".equals(System.getProperty("debug.7z.output"));

    /**
     * Per-build state shared by buildNativeInstaller, the resolution services it constructs and
     * the helpers below. Fields are filled phase by phase, so a field read before its phase has
     * run is still null or false. For example, installerOperands and installerProvContext come
     * from installer resolution, and the consumed key sets come from validateInstaller.
     */
    public class CommonContent
    {
        /**
         * Taken from the settings generator at the end of buildSettingsContent; writeAboutFiles
         * reads its sequences and configuration.
         */
        public MInstallerInstance installerInstance;

        // installer
        File workDirectory;
        /**
         * Directory under workDirectory (at getNativeInstallerRelativePath) where the p2 engine
         * lays down the installer; it is wiped before each layout.
         */
        File installerTargetDirectory;
        /**
         * Receives installer.xml, images and onemeta/META-INF; when the request names a compress
         * target, this whole folder is zipped.
         */
        File settingsTargetDirectory;
        /**
         * Plan operands from installer resolution; they are scanned for the installer.meta
         * version, the installer base group version, and the artifacts that must be mirrored
         * locally.
         */
        Operand[] installerOperands;
        ProvisioningContext installerProvContext;
        boolean installerMultipleArchitectures;

        // profile resolution
        IClientBlueprintMeta profileSnapshot;
        IClientBlueprintMeta profileResolveSnapshot;
        ProvisioningContext profileProvContext;
        /**
         * Replaced by the previous run's units when an incremental build finds the resolution
         * unchanged; only the onemeta unit is then taken from the new resolution.
         */
        IInstallableUnit[] profileResolvedIUs;
        SortedSet<ClientCatalogSoftware> profileCatalogSoftware;

        /**
         * When non-null and an update site exists, processMetadataIUIfNeeded replaces this unit in
         * the update site and writes its jar.
         */
        IInstallableUnit profileMetadataIU;
        String profileMetadataIUIDBase;

        // plugin resolution
        Map<String, IInstallableUnit[]> pluginResolvedIUs;
        /**
         * Merged with the profile's artifact repositories, duplicates removed, before they are
         * handed to the settings generator.
         */
        public URI[] pluginURIs;
        
        // settings
        boolean profileUseLineupIU = false;
        String profileLineupIUIDBase = null;
        Version profileLineupIUVersion;
        String profileLineupName;
        public boolean profileUseLooseLineupIU = false;

        /**
         * Recreated as empty sorted sets on each validateInstaller call, filled by the validator's
         * verify, and passed to the settings generator.
         */
        public Set<String> consumedPropertyKeys;
        public Set<String> consumedConfigurationKeys;
        public Set<String> consumedSequences;
        /**
         * Loaded or created by setupUpdateSiteRepositories; both stay null when the request has no
         * update-site directory.
         */
        IMetadataRepository builtUpdateSiteMetadata;
        IArtifactRepository builtUpdateSiteArtifact;
    }

    /**
     * Adds the resources file, which is set only when the request has installer bundle artifacts;
     * code that uses it checks for null first.
     */
    class NativeCommonContent extends CommonContent
    {
        // settings
        File resourcesTargetFile;
    }

    /**
     * Carries no extra state; buildWebCommonContent hands out a new instance.
     */
    class WebCommonContent extends CommonContent
    {
    }

    /**
     * One MiB scratch buffer used by every call of the four-argument copy on this builder
     * instance.
     */
    protected final byte[] buf = new byte[1024 * 1024];
    /**
     * Set at the start of buildNativeInstaller and read by nearly every helper through getRequest
     * or directly.
     */
    protected BuildRequest request;

    /**
     * Replaced with a new NativeCommonContent at the start of each buildNativeInstaller call.
     */
    protected CommonContent content;
    protected InstallerResolutionService installerResolution;
    protected InstallerTargetValidator installerValidator;
    protected ProfileResolutionService profileResolution;
    private PluginResolutionService pluginResolution;

    protected BuildRequest getRequest() {
    	return request;
    }
    
    protected CommonContent getContent() {
    	return content;
    }
    
    /**
     * Platform hooks supply the relative paths under workDirectory, the about and package files,
     * and the archive suffix that is appended to the work directory name.
     */
    protected abstract File getPackageFile();
    protected abstract File getAboutFile(String extension);
    protected abstract String getArchiveNameSuffix();
    protected abstract String getNativeSettingsRelativePath();
    protected abstract String getNativeResourcesRelativePath();
    protected abstract String getNativeInstallerRelativePath();

    /**
     * Called only when the packaging strategy does not skip packaging; the returned binary becomes
     * the result's packaged binary.
     */
    protected abstract PackagedBinary packageNativeInstaller(IProgressMonitor monitor);
    protected abstract void postProcessInstallerContent(IProgressMonitor monitor);
    /**
     * The first installer environment is used for the temporary profile in buildInstallerContent.
     */
    protected abstract String[] getInstallerTargetEnvironments();
    protected abstract String[] getProfileTargetEnvironments();
    protected abstract String[] getPluginTargetEnvironments();
    /**
     * Called for both the with-defaults and without-defaults definitions, and only when resolution
     * returned a different number of environments than were requested.
     */
    protected abstract void updateProfileTargetEnvironments(MInstallerDefinition def, String envs[]);
    protected abstract void updatePluginTargetEnvironments(MInstallerDefinition def, String envs[]);
    protected abstract void setConfigIniOSDefaults(Properties properties);
    
    
    /**
     * Runs the whole build in this order: work directory setup, installer resolution and layout,
     * post-processing, the defaulted definition, validation, optional profile and plugin
     * resolution with incremental checks, update-site setup, settings, metadata unit, packaging,
     * settings zip, about files. Errors are recorded in the request's result rather than thrown.
     */
    public final synchronized void buildNativeInstaller(NativeBuildRequest requestParam,
    	IProgressMonitor monitor)
    {
		// Start time, used for the timing statistics and for the elapsed time written into the
		// about files.
		long start = System.currentTimeMillis();

		this.request = requestParam;

		// initialize the content container
		MInstallerDefinition definition = requestParam.getDefinitionWithoutDefaults();
		MInstallDefinition installDefinition = definition.getInstallDefinition();

		// do we need to resolve a profile
		boolean resolveProfile = installDefinition != null
			&& installDefinition.getProfile() != null
			&& installDefinition.getProfile().getBlueprint() != null
			&& ( requestParam.hasInstallerBundleArtifacts() || 
					requestParam.getTarget().getInstallerBuild().hasInclusion() ); 
		boolean resolvePlugin = ( installDefinition != null && installDefinition.getEclipsePlugin() != null ); 

		// Progress budget: a base of 140 units plus 10 for a profile, 15 for a plugin, 150 for
		// bundle artifacts and 50 for packaging. For example, profile plus artifacts plus
		// packaging gives 140 + 10 + 150 + 50 = 350 units.
		int totalWork = 140;
		
		if ( resolveProfile ) totalWork += 10;
		if ( resolvePlugin ) totalWork += 15;
		if ( getRequest().hasInstallerBundleArtifacts() ) totalWork += 150;
		if ( !requestParam.getPackagingStrategy().isSkipPackaging() ) totalWork += 50;
		
    	SubMonitor progress = SubMonitor.convert(monitor, totalWork);
    	
		try
		{
	    	// The services receive this same container, so what they resolve lands where the later
	    	// phases read it.
	    	content = new NativeCommonContent();
	    	installerResolution = new InstallerResolutionService(requestParam, content);
	    	installerValidator = new InstallerTargetValidator(requestParam, content);
	    	profileResolution = new ProfileResolutionService(this, requestParam, content);
	    	pluginResolution = new PluginResolutionService(this, requestParam, content);

			// initialize any base directories
			String name = "work/" + resolveInstallerName() + "-" + getArchiveNameSuffix();
			content.workDirectory = new File(getRequest().getBaseDirectory(), name);
			if (!content.workDirectory.exists())
			{
				// With no earlier work directory there is nothing to reuse, so incremental mode is
				// switched off. An update site built from an installer-provided blueprint is
				// deleted as well, because its contents follow the snapshot.
				if (requestParam.isIncremental())
				{
					getRequest().getResult().addInfo("Incremental ignored as existing work directory was not found");
					requestParam.setIncremental(false);
					
					// we have to clean out the update site as it changes with
					// the snapshot taken
					MInstallDefinition definition2 = getRequest().getDefinitionWithoutDefaults().getInstallDefinition();
					if ( definition2 != null && definition2.getProfile() != null
						&& definition2.getProfile().getBlueprint() != null
						&& definition2.getProfile().getBlueprint().hasBlueprintFromInstaller() )
					{
						delete(getRequest().getUpdateSiteDirectory());
					}
				}

				if ( !content.workDirectory.mkdirs() )
				{
					getRequest().getResult().addError("Could not create working directory: " + name);
					return;
				}
			}
			else
			{
				// Full builds start from an empty work directory. delete ignores files it cannot
				// remove, so the exists check turns a partial cleanup into an error.
				if ( !requestParam.isIncremental() )
				{
					delete(content.workDirectory);
					if ( content.workDirectory.exists() )
					{
						getRequest().getResult().addError("Could not clean up previous working directory: " + name);
						return;
					}
				}
			}
			progress.worked(1);
			
			cleanPlatformSpecificBeforeBuild();

			long timestamp1 = System.currentTimeMillis();
			if ( requestParam.isTimingStatistics() )
			{
				getRequest().getResult().addTiming(timestamp1 - start, "initialize directories");
			}

			// do installer phase

			// build installer target directory
	
			content.installerTargetDirectory = new File(content.workDirectory, getNativeInstallerRelativePath());
			((BuildResult)getRequest().getResult()).setInstallerDirectory(content.installerTargetDirectory);
	
			// resolve the plan for the installer
			installerResolution.resolveInstallerPlan(getInstallerTargetEnvironments(), progress.newChild(1));
			long timestamp2 = System.currentTimeMillis();
			if ( requestParam.isTimingStatistics() )
			{
				getRequest().getResult().addTiming(timestamp2 - timestamp1, "resolve installer");
			}			
			// Returning here still runs the finally block, which deletes the work directory
			// whenever the result holds errors.
			if (getRequest().getResult().hasErrors()) return;
			
			// build settings target directory

			content.settingsTargetDirectory = new File(content.workDirectory, getNativeSettingsRelativePath());
			((BuildResult)getRequest().getResult()).setSettingsDirectory(content.settingsTargetDirectory);
	
			// build resources target directory and file
	
			if ( getRequest().hasInstallerBundleArtifacts() )
			{
				((NativeCommonContent)content).resourcesTargetFile = new File(content.workDirectory, getNativeResourcesRelativePath()); 
				((BuildResult)getRequest().getResult()).setResourcesTarget(((NativeCommonContent)content).resourcesTargetFile);
			}
	
			// build the resource file(s) for the installer
			long timestamp2c = System.currentTimeMillis();
			// The installer folder is wiped even in incremental mode, so buildInstallerContent
			// always lays it down again.
			delete(content.installerTargetDirectory);
			buildInstallerContent(progress.newChild(124));

			long timestamp3 = System.currentTimeMillis();
			if ( requestParam.isTimingStatistics() )
			{
				getRequest().getResult().addTiming(timestamp3 - timestamp2c, "build installer content");
			}
			if ( getRequest().getResult().hasErrors() ) return;
	
			// Takes the parent monitor so it can claim one child unit each for content and
			// config.ini post-processing.
			postProcessInstaller(progress);

			long timestamp4 = System.currentTimeMillis();
			if ( requestParam.isTimingStatistics() )
			{
				getRequest().getResult().addTiming(timestamp4 - timestamp3, "post-process installer content");
			}
			if ( getRequest().getResult().hasErrors() ) return;

			try
			{
				// prepare the full definition up front
				URI uris[] = new URI[] { content.installerTargetDirectory.toURI() };
				// The installer.meta bundle is looked up inside the freshly laid-down installer
				// folder, so this step must come after buildInstallerContent and before
				// removeInstallerMetaBundle deletes it.
				requestParam.setDefinitionWithDefaults(setupInstallerDefinitionWithDefaults(
					content.installerOperands, uris, true, true));
				progress.worked(1);
			}
			catch (final Exception e)
			{
				getRequest().getResult().addError("Unable to prepare definitions for installer", e);
				return;
			}
	
			// validate the installer content
	        validateInstaller(progress.newChild(5));
	        if (getRequest().getResult().hasErrors()) return;
	
	        // if an install profile or eclipse plugin than resolve the content
			if (resolveProfile)
			{
				long timestamp2b = System.currentTimeMillis();
				// The snapshot must exist before the late authorization check, which receives it.
				profileResolution.generateOrLookupSnapshot(
					getArchiveNameSuffix(), getExeSigningScript(), progress.newChild(1));
				long timestamp3b = System.currentTimeMillis();
				if ( requestParam.isTimingStatistics() )
				{
					getRequest().getResult().addTiming(timestamp3b - timestamp2b, "prepare profile snapshot");
				}
				if (getRequest().getResult().hasErrors()) return;

		        requestParam.getInstallerAuthenticationChecks().ensureBuildCanProceed(
		            getRequest().getDefinitionWithDefaults(),
		            requestParam.getResult(), InstallerAuthorizationChecks.Stage.LATE,
		            content.profileSnapshot);
		        if (getRequest().getResult().hasErrors()) return;
		        
				String targetEnvironments[] = getProfileTargetEnvironments();
				
				String resolvedEnvironments[] = profileResolution.resolveProfilePlan(
					getArchiveNameSuffix(), targetEnvironments, progress.newChild(7));
				long timestamp4b = System.currentTimeMillis();
				if ( requestParam.isTimingStatistics() )
				{
					getRequest().getResult().addTiming(timestamp4b - timestamp3b, "resolve profile");
				}				
				if (getRequest().getResult().hasErrors()) return;
				
				// if we use less environments than we expected, we have to adjust 
				if ( resolvedEnvironments != null && 
					 resolvedEnvironments.length != targetEnvironments.length )
				{
					updateProfileTargetEnvironments(requestParam.getDefinitionWithDefaults(), resolvedEnvironments);
					updateProfileTargetEnvironments(requestParam.getDefinitionWithoutDefaults(), resolvedEnvironments);
				}
				
				// run any validation
				if ( requestParam.isIncremental() )
				{
					File contentFile = new File( content.settingsTargetDirectory, "content.xml" );
					File artifactsFile = new File( content.settingsTargetDirectory, "artifacts.xml" );
					if ( !contentFile.exists() )
					{
						requestParam.setIncremental(false);
						getRequest().getResult().addInfo("Incremental ignored as existing resolution was not found");
					}
					else if ( ((NativeCommonContent)content).resourcesTargetFile != null &&
								!artifactsFile.exists() )
					{
						requestParam.setIncremental(false);
						getRequest().getResult().addInfo("Incremental ignored as existing artifacts.xml was not found");
					}
					else
					{
						// restore the metadata repository
						IMetadataRepository metadata = null;
						try 
						{
							// Reloads the previous settings metadata with the settings generator's
							// repository reader, using the settings folder as the repository
							// location.
							InputStream input = new BufferedInputStream(new FileInputStream(contentFile));
							try 
							{
								final SettingsGenerator.SettingsMetadataRepositoryIO metadataIO = 
									new SettingsGenerator.SettingsMetadataRepositoryIO(P2Provider.getAgent());
								metadata = metadataIO.read(URIUtil.toURL(content.settingsTargetDirectory.toURI()), input, new NullProgressMonitor());		
							} 
							finally
							{
								input.close();
							}
						} 
						catch (final Exception e) 
						{
							requestParam.setIncremental(false);
							getRequest().getResult().addInfo("Incremental ignored as existing resolution failed to load cleanly");
						}
						
						if ( metadata != null ) {
							IInstallableUnit oldUnits[] = metadata.query(QueryUtil.ALL_UNITS, new NullProgressMonitor()).toArray(IInstallableUnit.class);
							// The previous units are kept only when their artifact keys match the
							// new resolution. The onemeta unit is then swapped for the newly
							// resolved one, and the labeled break stops after the first swap.
							if ( incrementalEquivalent(oldUnits, content.profileResolvedIUs))
							{
								// keep the previous resolution but take over the newly resolved onemeta IU
								oneMetaSearch:
								for ( int i = 0; i < oldUnits.length; ++i ) 
								{
									if ( oldUnits[i].getId().startsWith("pulse.onemeta.") )
									{
										// search for the replacement
										for ( IInstallableUnit iu : content.profileResolvedIUs )
										{
											if ( iu.getId().startsWith("pulse.onemeta.") )
											{
												oldUnits[i] = iu;
												break oneMetaSearch;
											}
										}
									}
								}
								content.profileResolvedIUs = oldUnits;
							}
							else
							{
								requestParam.setIncremental(false);
								getRequest().getResult().addInfo("Incremental ignored as the profile's resolution has changed");
							}
						}
						else
						{
							requestParam.setIncremental(false);
							getRequest().getResult().addInfo("Incremental ignored as existing resolution could not be loaded");
						}
						
						long timestamp5b = System.currentTimeMillis();
						if ( requestParam.isTimingStatistics() )
						{
							getRequest().getResult().addTiming(timestamp5b - timestamp4b, "validate incremental");
						}
					}

					// Full-rebuild path: clears the settings folder and resources file, then
					// recreates the settings folder. Any earlier incremental decision in this
					// block lands here when it fails.
					if ( !requestParam.isIncremental() )
					{
						progress.worked(1);

						// we have to clean out the update site as it changes with
						// the snapshot taken
						MInstallDefinition definition2 = getRequest().getDefinitionWithDefaults().getInstallDefinition();
						if ( definition2.getProfile().getBlueprint().hasBlueprintFromInstaller() )
						{
							delete(getRequest().getUpdateSiteDirectory());
						}

						delete(content.settingsTargetDirectory);
						if ( ((NativeCommonContent)content).resourcesTargetFile != null ) 
						{
							delete(((NativeCommonContent)content).resourcesTargetFile);
						}
						if ( content.settingsTargetDirectory.exists() )
						{
							getRequest().getResult().addError("Could not clean up previous working directory: " + name);
							return;
						}
				
						if ( !content.settingsTargetDirectory.mkdirs() )
						{
							getRequest().getResult().addError("Could not create working directory: " + name);
							return;
						}
						progress.worked(1);
					}
				}
			}
			
			if (resolvePlugin)
			{
				long timestamp2b = System.currentTimeMillis();
				
				String targetEnvironments[] = getPluginTargetEnvironments();
				String resolvedEnvironments[] = pluginResolution.resolvePluginPlan(getArchiveNameSuffix(), targetEnvironments, progress.newChild(15));
				long timestamp4b = System.currentTimeMillis();
				if ( requestParam.isTimingStatistics() )
				{
					getRequest().getResult().addTiming(timestamp4b - timestamp2b, "resolve plugin");
				}				
				
				if (getRequest().getResult().hasErrors()) return;
				
				// if we use less environments than we expected, we have to adjust 
				if ( resolvedEnvironments != null && 
					 resolvedEnvironments.length != targetEnvironments.length )
				{
					updatePluginTargetEnvironments(requestParam.getDefinitionWithDefaults(), resolvedEnvironments);
					updatePluginTargetEnvironments(requestParam.getDefinitionWithoutDefaults(), resolvedEnvironments);
				}
			}
	
			try
			{
				// When the build began incremental but was switched to full, p2's in-memory
				// repositories are reset and the request reloads them, so update-site setup does
				// not see stale entries.
				if ( !requestParam.isIncremental() && requestParam.wasIncremental() )
				{
					// reset the in-memory P2 repositories before reloading
					P2Accessor.AbstractRepositoryManager_resetInMemoryRepos(
						(AbstractRepositoryManager) P2Provider.service(IArtifactRepositoryManager.class) );
					P2Accessor.AbstractRepositoryManager_resetInMemoryRepos(
						(AbstractRepositoryManager) P2Provider.service(IMetadataRepositoryManager.class) );
					requestParam.reloadRepositories();
				}
				setupUpdateSiteRepositories(progress.newChild(1));
			}
			catch (final ProvisionException e)
			{
				getRequest().getResult().add(e.getStatus());
				return;
			}
	
			// do settings phase
			requestParam.log().message("Assembling installer configuration settings...");
			// Gets 155 units when bundle artifacts exist, which covers the extra 150 added to
			// totalWork; otherwise it gets 5.
			buildSettingsContent(progress.newChild( getRequest().hasInstallerBundleArtifacts() ? 155 : 5));
			long timestamp2b = System.currentTimeMillis();
			if ( requestParam.isTimingStatistics() )
			{
				getRequest().getResult().addTiming(timestamp2b - timestamp4, "fully generate settings");
			}
			if (getRequest().getResult().hasErrors()) return;

			// remove the temporary meta bundle
			removeInstallerMetaBundle(progress.newChild(1));			

			long timestamp3b = System.currentTimeMillis();
			if ( requestParam.isTimingStatistics() )
			{
				getRequest().getResult().addTiming(timestamp3b - timestamp2b, "validate installer");
			}
			
			try
            {
				// A failure is recorded but does not stop packaging; the finally block then
				// deletes the output because the result holds errors.
				processMetadataIUIfNeeded();
            }
            catch (final Exception e)
            {
				getRequest().getResult().addError("Unable to create metadata artifact for update site", e);
            }

			// package the native content
			if ( !requestParam.getPackagingStrategy().isSkipPackaging() )
			{
				requestParam.log().message("Finalizing installer executable...");
				PackagedBinary packagedBinary = packageNativeInstaller(progress.newChild(60));
				if (getRequest().getResult().hasErrors()) return;
	
				long timestamp3c = System.currentTimeMillis();
				if ( requestParam.isTimingStatistics() )
				{
					getRequest().getResult().addTiming(timestamp3c - timestamp3b, "package installer into native distributable");
				}				
				((BuildResult)getRequest().getResult()).setPackagedBinary(packagedBinary);
			}
			
			// compress the final settings folder if needed
			if (requestParam.getCompressSettingsTarget() != null)
			{
				try
				{
					File zipFile = requestParam.getCompressSettingsTarget();
					compressZip(zipFile, content.settingsTargetDirectory, null, progress.newChild(2));
					((BuildResult)getRequest().getResult()).setPackagedBinary(new PackagedBinary(zipFile.getName(), PackagedBinaryOS.ALL, zipFile.getAbsolutePath()));
				}
				catch (Exception e)
				{
					getRequest().getResult().addError("Unable to compress settings directory", e);
				}
			}

			if (!getRequest().getResult().hasErrors())
			{
				try
				{
					long elapsed = System.currentTimeMillis() - start;
					writeAboutFiles(elapsed);
				}
				catch (final Exception e)
				{
					getRequest().getResult().addError("Unable to generate HTML and/or XML describing target at [" 
							+ getAboutFile("*").getName() + "]", e);
				}
			}
		}
		finally
		{
			// if there were errors, clean up
			if (getRequest().getResult().hasErrors())
			{
				// delete the generate installer
				PackagedBinary binary = ((BuildResult)getRequest().getResult()).getPackagedBinary();
				if (binary != null)
				{
					if (binary.getLocation() != null) new File(binary.getLocation()).delete();
				}
				PlatformServices.getInstance().deleteAll(content.workDirectory, progress.newChild(1));
			}
			else if ( requestParam.getPackagingStrategy().isSkipPackaging() ||
						requestParam.wasIncremental() )
			{
				// do nothing
			}
			else
			{
				PlatformServices.getInstance().deleteAll(content.workDirectory, progress.newChild(1));
			}
			
			// reset the in-memory P2 repositories
			P2Accessor.AbstractRepositoryManager_resetInMemoryRepos(
				(AbstractRepositoryManager) P2Provider.service(IArtifactRepositoryManager.class) );
			P2Accessor.AbstractRepositoryManager_resetInMemoryRepos(
				(AbstractRepositoryManager) P2Provider.service(IMetadataRepositoryManager.class) );
		}
    }

    /**
     * Script that can be executed to do exe signing during the build;
     * subclasses may override.
     * 
     * @return a file to execute or <code>null</code> to not perform signing
     */
	protected File getExeSigningScript() {
		return null;
	}
 	
	/**
	 * Deletes the expanded installer.meta bundle from the laid-down plugins folder. It does
	 * nothing unless exactly one match exists, so zero or two versions are left untouched.
	 */
	private void removeInstallerMetaBundle( SubMonitor progress )
	{
		// get the temporary build IU
		File plugins = new File(content.installerTargetDirectory, "plugins");
		File metaBundles[] = plugins.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.startsWith("com.privavik.pulse.installer.meta_");
			}
		});
		if ( metaBundles == null || metaBundles.length != 1 )
			return;
		
		// remove it from the disk version
		File metaBundle = metaBundles[0];
		PlatformServices.getInstance().deleteAll(metaBundle, progress);
	}
	
	/**
	 * Builds a definition by merging, in this order: sequence defaults, secondary sequences for an
	 * external lineup or plugin, configuration defaults, and finally the request's own definition.
	 * The two flags leave out the configuration or sequence defaults.
	 */
	protected MInstallerDefinition setupInstallerDefinitionWithDefaults(
		Operand[] ius, URI[] uris, boolean includeConfig, boolean includeSequences )
		throws Exception
	{
		// pull out the version of the installer.meta bundle for lookup
		String installerMetaVersion = null;
		// Takes the installer.meta version from the plan's target units. If no unit carries it,
		// the pattern ends in "null", no file matches, and the method throws
		// FileNotFoundException.
		for ( Operand op : ius )
		{
			if ( op instanceof InstallableUnitOperand &&
					((InstallableUnitOperand)op).second() != null )
			{
				IInstallableUnit iu = ((InstallableUnitOperand)op).second();
				if ( iu.getId().equals("com.privavik.pulse.installer.meta") )
				{
					installerMetaVersion = iu.getVersion().toString();
				}
			}
		}
		
		// iterate over possible places for the expanded meta bundle
		File installerMetaFile = null;
		String matchPattern = "com.privavik.pulse.installer.meta_" + installerMetaVersion;
		// The first URI whose plugins folder holds exactly one matching entry wins; a folder that
		// cannot be listed is skipped.
		for ( URI uri : uris )
		{
			final File uriFile = new File(uri.getPath());
			
			// look for the installer meta bundle
			File plugins = new File(uriFile, "plugins");
			final String ourMatchPattern = matchPattern;
			File metaBundles[] = plugins.listFiles(new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String name)
				{
					return name.startsWith(ourMatchPattern);
				}
			});
			if ( metaBundles != null &&	metaBundles.length == 1 )
			{
				installerMetaFile = metaBundles[0];
				break;
			}
		}
		if ( installerMetaFile == null )
		{
			throw new FileNotFoundException("Could not find the unique installer.meta " +
					"bundle that was expected; checked in [" + Arrays.asList(uris) 
					+ "]; looking for [" + matchPattern + "]");
		}

		// The defaults are read from the matched bundle, so they follow the installer.meta version
		// that is actually installed.
		InstallerDefaultsServices defaultsServices = 
			InstallerDefaultsServices.getDefaultsFor(installerMetaFile);
		
		MInstallerDefinition definition = new MInstallerDefinition();
		definition.setIncludes(new ArrayList<MInstallerInclude>());

		// generate the complete definition to be used
		if ( defaultsServices.getSequencesMeta() != null && includeSequences )
		{
			definition.mergeWith(defaultsServices.getSequencesMeta());
		}
		if ( request.getDefinitionWithoutDefaults().getInstallDefinition() != null )
		{
			if ( includeSequences &&
					request.getDefinitionWithoutDefaults().getInstallDefinition().getExternalLineup() != null )
			{
				definition.mergeWith(defaultsServices.getSecondarySequencesMeta(
						"sequences-external-lineup.xml"));
			}
			if ( includeSequences &&
					request.getDefinitionWithoutDefaults().getInstallDefinition().getEclipsePlugin() != null )
			{
				definition.mergeWith(defaultsServices.getSecondarySequencesMeta(
						"sequences-plugin.xml"));
			}
		}
		if ( defaultsServices.getConfigurationMeta() != null && includeConfig )
		{
			definition.mergeWith(defaultsServices.getConfigurationMeta());
		}
		definition.mergeWith(request.getDefinitionWithoutDefaults());

		return definition;
	}

	/**
	 * Swaps the generated onemeta unit into the built update site. It removes units with the same
	 * ID and any osgi.bundle descriptors for that ID, adds the new unit, writes its jar holding
	 * installer.xml and the images, signs the jar when signing is configured, extracts META-INF
	 * into settings/onemeta, and flags the request.
	 */
	protected void processMetadataIUIfNeeded() throws Exception
    {
		if ( content.profileMetadataIU == null || content.builtUpdateSiteMetadata == null )
			return;
		
		// remove the old one
		content.builtUpdateSiteMetadata.removeInstallableUnits( content.builtUpdateSiteMetadata.query(
			QueryUtil.createIUQuery(content.profileMetadataIU.getId()), 
			new NullProgressMonitor()).toSet() );
		// get rid of the old descriptor
		Collection<IArtifactKey> oldKeys = content.builtUpdateSiteArtifact.query(
				new ArtifactKeyQuery(
						"osgi.bundle", 
						content.profileMetadataIU.getId(), 
						null), 
				new NullProgressMonitor()) .toSet();

		for ( IArtifactKey oldKey :  oldKeys )
		{
			content.builtUpdateSiteArtifact.removeDescriptor(oldKey);
		}
		
		// add the replacement
		content.builtUpdateSiteMetadata.addInstallableUnits(
			Collections.singleton(content.profileMetadataIU) );
		
		// add the artifact
		ArtifactDescriptor descriptor = new ArtifactDescriptor(content.profileMetadataIU.getArtifacts().iterator().next());
        OutputStream output = content.builtUpdateSiteArtifact.getOutputStream(descriptor);
		JarOutputStream jarOutput = new JarOutputStream( new BufferedOutputStream(output),
	    		createManifestForMetadataIU(
	    				content.profileMetadataIU.getId(), 
	    				content.profileMetadataIU.getVersion() ));
		try 
		{
			addToZip(jarOutput, "installer.xml", new File(content.settingsTargetDirectory, "installer.xml"));
			// Each file in the settings images folder is stored under images/ by its name.
			for ( File image : new File(content.settingsTargetDirectory, "images").listFiles() )
			{
				addToZip(jarOutput, "images/" + image.getName(), image);	
			}
			// Closed explicitly so that a failure while finishing the jar propagates; the second
			// close in finally swallows errors.
			jarOutput.close();
		} 
		finally
		{
			try
			{
				jarOutput.close();
			}
			catch (Exception e)
			{
				// ignore if already closed
			}
		}

		// sign the onemeta
		MBundleSigning signingTarget = getRequest().getDefinitionWithDefaults().getBuildSettings().getBundleSigning();
		if ( signingTarget != null )
		{
			signArtifact(descriptor, signingTarget);
		}

		// extract out the metadata
		extractMetaInf(descriptor);
		
		// flag that we created a onemeta
		request.setCreatedOneMetaIU(true);
    }
	
	/**
	 * Reads the artifact file straight from the simple repository and copies only the file entries
	 * under META-INF/ into settings/onemeta.
	 */
	private void extractMetaInf(ArtifactDescriptor descriptor)
			throws FileNotFoundException, IOException
    {
		// open the artifact
		File file = ((SimpleArtifactRepository)content.builtUpdateSiteArtifact).getArtifactFile(descriptor);
		File onemeta = new File(content.settingsTargetDirectory, "onemeta");
		new File(content.settingsTargetDirectory, "onemeta/META-INF").mkdirs();
		ZipInputStream in = new ZipInputStream(new FileInputStream(file));
		try
        {
			ZipEntry entry = null;
			while ( ( entry = in.getNextEntry() ) != null )
			{
				if ( entry.isDirectory() )
					continue;
				if ( !entry.getName().startsWith("META-INF/") )
					continue;

				File target = new File( onemeta, entry.getName() );
				OutputStream out = new FileOutputStream(target);
				try
                {
					StreamServices.copy(in, out);
                }
                finally
                {
                	out.close();
                }
			}
        }
        finally
        {
        	in.close();
        }		
    }

	/**
	 * Resolves the alias, keystore, password and optional jarsigner path through parameter
	 * substitution. If any reference is unresolved, the error is recorded and an
	 * IllegalStateException is thrown. The jar is signed to a sibling ".signed" file, which is
	 * then renamed over the original.
	 */
	private void signArtifact(ArtifactDescriptor descriptor,
			MBundleSigning signing)
			throws FileNotFoundException, KeyStoreException, Exception
	{
		String alias = resolveParametersOrError(signing.getAlias());
		String keystore = resolveParametersOrError(signing.getKeystore());
		String password = resolveParametersOrError(signing.getPassword());
		String jarSignPath = signing.getJarSignPath();
		if (jarSignPath != null) {
			jarSignPath = resolveParametersOrError(jarSignPath);
		}
		
		if ( request.getResult().hasErrors() )
		{
			throw new IllegalStateException("Missing parameters have been reported.");
		}
		
		final File keystoreFile = new File(keystore);
		if ( !keystoreFile.exists() )
			throw new FileNotFoundException("The specified keystore " + 
					keystore + " does not exist.");
		final File jarSignFile;
		if (jarSignPath != null) {
			jarSignFile = new File(jarSignPath);
			if ( !jarSignFile.exists() )
				throw new FileNotFoundException("The specified jar sign path " + 
						jarSignPath + " does not exist.");
		}
		else {
			jarSignFile = null;
		}

		try {
			JarSignerTools jarSignerTools = new JarSignerTools();
			jarSignerTools.initialize(keystoreFile, password, alias, 
					null, jarSignFile);
			final File updateSiteFile = ((SimpleArtifactRepository)content.builtUpdateSiteArtifact).getArtifactFile(descriptor);
			final File signedFile = new File(updateSiteFile.getParentFile(), 
					updateSiteFile.getName() + ".signed");
			jarSignerTools.signJar(updateSiteFile, signedFile);
			updateSiteFile.delete();
			signedFile.renameTo(updateSiteFile);
		} catch (UnsupportedOperationException e) {
			request.getResult().addError("The jar-sign-path attribute on the " +
					"<signing> element must be speicfied when running with a JRE.");
		}
	}

	/**
	 * Unlike resolveParameters, this variant returns null and records an error when a referenced
	 * parameter is not found. When the definition has no parameters, the value is returned as is,
	 * including any ${...} markers.
	 */
	protected String resolveParametersOrError( String value )
	{
		if ( value == null )
			throw new IllegalArgumentException("a non-null value is required");
		
		// no substitution needed?
		MParameters params = getRequest().getBestAvailableDefinition().getParameters();
		if ( params == null || params.getParams() == null
				|| params.getParams().isEmpty() )
		{
			return value;
		}

		String result = resolveParametersOrError(value, params);
		if ( result == null )
			request.getResult().addError("Parameter " + value + " must be specified.");
		return result;
    }
	
	/**
	 * Replaces the first ${name} and then rescans the whole result, so a replacement that itself
	 * contains ${...} is resolved as well. For example, "${home}/ks" with home=/opt becomes
	 * "/opt/ks". An unterminated marker returns the text unchanged.
	 */
	private String resolveParametersOrError(String value, MParameters params)
    {
	    // scan for the first marker
		int index = value.indexOf("${");
		if ( index == -1 )
			return value;

		// scan for the end
		int end = value.indexOf("}", index);
		if ( end == -1 )
			return value;

		String replacement = resolveParameter( getRequest().getParameters(), 
				params, value.substring(index + 2, end), true );
		if ( replacement == null )
			return null;	// used for signalling an error			
		
		String result = value.substring(0, index) + 
			replacement + value.substring(end + 1);
		return resolveParametersOrError(result, params);
    }

	/**
	 * Minimal OSGi bundle manifest for the onemeta jar, using the unit's ID and version as the
	 * symbolic name and bundle version.
	 */
	public static Manifest createManifestForMetadataIU(String symbolicName, Version version)
	{
		Manifest manifest = new Manifest();
		Attributes values = manifest.getMainAttributes();
		values.putValue("Manifest-Version", "1.0");
		values.putValue("Bundle-ManifestVersion", "2");
		values.putValue("Bundle-Name", "OneInstall Delivery Metadata");
		values.putValue("Bundle-SymbolicName", symbolicName);
		values.putValue("Bundle-Version", version.toString());
		values.putValue("Bundle-Vendor", "Privavik, LLC");
		values.putValue("Bundle-ActivationPolicy", "lazy");
		return manifest;
	}   	
	
    /**
     * Copies one file into the jar under the given path, in 16 KiB chunks, and closes the entry;
     * the jar stream stays open for the caller.
     */
    private void addToZip(JarOutputStream jarOutput, String path, File file) throws IOException
    {
    	ZipEntry ze = new ZipEntry(path);
    	jarOutput.putNextEntry(ze);
    	FileInputStream fis = new FileInputStream(file);
    	try
        {
    		byte[] buffer = new byte[16384];
    		int len;
    		while ((len = fis.read(buffer)) >= 0) {
    			jarOutput.write(buffer, 0, len);
    		}
    		jarOutput.closeEntry();
        }
        finally
        {
        	fis.close();
        }
    }

	/**
	 * Compares the artifact keys of the two resolutions, counting only bundles, features and
	 * binaries whose IDs start with footprint.contents. Each new key must remove a matching old
	 * key; a key that is not there, or an old key left over, means the resolution changed. Keys
	 * with other classifiers are ignored. Onemeta unit IDs must also be equal or both absent.
	 */
	private boolean incrementalEquivalent(IInstallableUnit[] oldUnits,
            IInstallableUnit[] newUnits)
    {
		// gather the bundle, feature and footprint artifact keys of the previous resolution
		Set<IArtifactKey> oldKeys = new HashSet<IArtifactKey>();
		String oldOneMetaID = null;
		for ( IInstallableUnit iu : oldUnits )
		{
			if ( iu.getId().startsWith( "pulse.onemeta." ) ) {
				oldOneMetaID = iu.getId();
				continue;
			}
			
			for ( IArtifactKey key : iu.getArtifacts() )
			{
				final String classifier = key.getClassifier();
				if ( classifier.equals("osgi.bundle") ||
					 classifier.equals("org.eclipse.update.feature") ||
					 ( classifier.equals("binary") &&
							 key.getId().startsWith("footprint.contents.") ) )
				{
					oldKeys.add(key);
				}
			}
		}
		
		String newOneMetaID = null;
		for ( IInstallableUnit iu : newUnits )
		{
			if ( iu.getId().startsWith( "pulse.onemeta." ) ) {
				newOneMetaID = iu.getId();
				continue;
			}
			
			for ( IArtifactKey key : iu.getArtifacts() )
			{
				final String classifier = key.getClassifier();
				if ( classifier.equals("osgi.bundle") ||
					 classifier.equals("org.eclipse.update.feature") ||
					 ( classifier.equals("binary") &&
							 key.getId().startsWith("footprint.contents.") ) )
				{
					// if something was newly added than we won't optimize
					if ( !oldKeys.remove(key) )
					{
						return false;
					}
				}
			}
		}
		
		if ( !oldKeys.isEmpty() )
		{
			// something was removed (or replaced which is the same thing)
			return false;
		}
		
		// the onemeta IU IDs must match or both be absent
		if ( ( oldOneMetaID == newOneMetaID ) || 
				oldOneMetaID != null && oldOneMetaID.equals(newOneMetaID)  )
		{
			return true;
		}
		
		return false;
		
    }

	protected abstract void cleanPlatformSpecificBeforeBuild();

	/**
	 * Locks on the class, so validations from different builder instances run one at a time. It
	 * uses sequence defaults but not configuration defaults, writes installer.xml, and then has
	 * the validator read that file back.
	 */
	protected void validateInstaller( IProgressMonitor monitor )
	{
		synchronized ( AbstractInstallerBuilder.class )
		{
			URI uris[] = new URI[] { content.installerTargetDirectory.toURI() };
			
			File installerXml = new File(content.settingsTargetDirectory, "installer.xml");

			MInstallerDefinition definition = null;
			try
            {
                definition = setupInstallerDefinitionWithDefaults(
                	content.installerOperands, uris, false, true);
            }
            catch (Exception e)
            {
            	request.getResult().addError("Unable to setup sequence defaults for definition", e);
            	return;
            }
			
			MInstallerInstance instance = SettingsGenerator.createInstallerInstance(
				definition, null, null, request, getOS());
	
	        SettingsGenerator.writeInstallerXml(
	            content.settingsTargetDirectory, instance, request, null);
	
	        // generate the list of builder keys and those that are non-const
	
	        content.consumedConfigurationKeys = new TreeSet<String>();
	        content.consumedPropertyKeys = new TreeSet<String>();
	        content.consumedSequences = new TreeSet<String>();
	
	        HashSet<String> builderNonConst = new HashSet<String>();
	        HashSet<String> builderConst = new HashSet<String>();
	        populateBuilderKeys(builderNonConst, builderConst);
	
	        installerValidator.verify(
	            installerXml, installerResolution, uris, 
	            getArchiveNameSuffix(), builderNonConst, builderConst, 
	            content.consumedConfigurationKeys, content.consumedPropertyKeys,
	            content.consumedSequences, monitor);
		}
	}

	protected abstract String getOS();

	/**
	 * Reads the public fields of PulseBuilderKeys carrying KeyMeta; names marked required go into
	 * the first set, all others into the second. Fields without the annotation are skipped.
	 */
	protected void populateBuilderKeys(Set<String> builderNonConsts, Set<String> builderConsts)
	{
		Field fields[] = PulseBuilderKeys.class.getFields();
		for (Field field : fields)
		{
			KeyMeta meta = field.getAnnotation(KeyMeta.class);
			if (meta != null)
			{
				if (meta.required())
				{
					builderNonConsts.add(meta.name());
				}
				else
				{
					builderConsts.add(meta.name());
				}
			}
		}
	}

	/**
	 * Same scan as populateBuilderKeys, but it collects every annotated name whether or not it is
	 * required.
	 */
	protected Set<String> getBuilderKeys()
	{
		Set<String> builderKeys = new HashSet<String>();
		Field fields[] = PulseBuilderKeys.class.getFields();
		for (Field field : fields)
		{
			KeyMeta meta = field.getAnnotation(KeyMeta.class);
			if (meta != null)
			{
				builderKeys.add(meta.name());
			}
		}
		return builderKeys;
	}

	/**
	 * Rewrites the laid-down config.ini as sorted properties. It sets the installer application,
	 * drops the p2 data area and profile entries, and lets the subclass add OS defaults. Any
	 * failure is recorded, and one unit of work is reported either way.
	 */
	protected void postProcessConfigIni(IProgressMonitor monitor)
	{
		SubMonitor progress = SubMonitor.convert(monitor);
		
		try
		{
			// read in the config.ini
			File configFile = getInstallerConfigIni();
			Properties props = new SortedProperties();
			InputStream input = new BufferedInputStream(new FileInputStream(configFile));
			try
			{
				props.load(input);
			}
			finally
			{
				input.close();
			}
			
			props.setProperty("eclipse.application", "com.privavik.pulse.installer.common.application");
			props.remove("eclipse.p2.data.area");
			props.remove("eclipse.p2.profile");
			setConfigIniOSDefaults(props);
			
			// write it out
			OutputStream output = new BufferedOutputStream(new FileOutputStream(configFile));
			try
			{
				props.store(output, null);
			}
			finally
			{
				output.close();
			}
		}
		catch (Exception e)
		{
			getRequest().getResult().addError("Could not write config.ini", e);
		}
		progress.worked(1);
			
	}

	/**
	 * Loads the update-site metadata and artifact repositories, or creates compressed simple ones
	 * when loading fails. It then writes oneinstall-meta.ini with the build qualifier and the
	 * public.version and internal.version parameters. If either parameter is missing, Properties
	 * rejects the null value, and the exception is recorded as an error.
	 */
	protected void setupUpdateSiteRepositories(IProgressMonitor monitor)
    throws ProvisionException
    {
		if ( getRequest().getUpdateSiteDirectory() == null )
		{
			return;
		}
		
		File updateSiteDir = getRequest().getUpdateSiteDirectory();
		String repoName = "Update site for [" + resolveInstallerName() + "]";
		
		// create or load the update site metadata repository
		IMetadataRepositoryManager metadataManager = 
			P2Provider.service(IMetadataRepositoryManager.class);		
		try
		{
			content.builtUpdateSiteMetadata = metadataManager.loadRepository(updateSiteDir.toURI(), monitor);
		}
		catch (Exception e)
		{
			Map<String,String> properties = new HashMap<String, String>(); 
			properties.put("p2.compressed", "true");			
			content.builtUpdateSiteMetadata = metadataManager.createRepository(updateSiteDir.toURI(), 
					repoName, "org.eclipse.equinox.p2.metadata.repository.simpleRepository", properties);
		}
		
		// create or load the update site artifact repository
		IArtifactRepositoryManager artifactManager = 
			P2Provider.service(IArtifactRepositoryManager.class);		
		try
		{
			content.builtUpdateSiteArtifact = artifactManager.loadRepository(updateSiteDir.toURI(), monitor);
		}
		catch (Exception e)
		{
			Map<String,String> properties = new HashMap<String, String>(); 
			properties.put("p2.compressed", "true");			
			properties.put(PUBLISH_PACK_FILES_AS_SIBLINGS, "true");
			content.builtUpdateSiteArtifact = artifactManager.createRepository(updateSiteDir.toURI(), 
					repoName, "org.eclipse.equinox.p2.artifact.repository.simpleRepository", properties);
		}

		// write out the version file
		try
    	{
    		File versionFile = new File(updateSiteDir, "oneinstall-meta.ini");
    		Properties props = new SortedProperties();
    		props.setProperty("pulse.build.qualifier", AbstractResolutionService.getInstallerSrcVersion());
    		Map<String,String> parameters = getRequest().getParameters();
    		props.setProperty("product.public.version", parameters.get("public.version"));
    		props.setProperty("product.internal.version", parameters.get("internal.version"));
    		
    		OutputStream fos = new BufferedOutputStream(new FileOutputStream(versionFile));
    		try
    		{
    			props.store(fos, "Produced by Pulse OneInstall CLI version " + PulseBuild.getVersion(
    				"com.privavik.pulse2.commandline.common"));
    		}
    		finally
    		{
    			fos.close();
    		}
    	}
    	catch (Exception e)
    	{
    		getRequest().getResult().addError("Unable to create version.txt for built update site", e);
    	}
    }

    // **************************************************************
    // INSTALLER CONTENT BLOCK
    // **************************************************************

    protected void buildInstallerContent(IProgressMonitor monitor)
    {
        // Splits 20 units into 1 for mirroring and 19 for the engine. It lays down the installer
        // by running the resolved plan against a temporary profile that is removed afterwards.
        SubMonitor progress = SubMonitor.convert(monitor, 20);

    	// reconstruct the context as needed and ensure the destination is local
        URI mirrors[] = mirrorArtifactsLocally(progress.newChild(1));
        // The engine then fetches only from the cache and local repositories returned by
        // mirrorArtifactsLocally, not from remote ones.
        content.installerProvContext.setArtifactRepositories(mirrors);

		// create a temporary profile
		IProfile profile;
		try
		{
			profile = installerResolution.createTemporaryProfile(
				content.installerTargetDirectory, getInstallerTargetEnvironments()[0]);
		}
        catch (final ProvisionException e)
        {
			getRequest().getResult().add(e.getStatus());
			return;
        }
		
		try
		{
			// In incremental mode an existing folder is cleared of configuration, plugins and
			// pulse-one launcher files before the engine runs again.
			if ( getRequest().isIncremental() && content.installerTargetDirectory.exists() )
			{
				// delete before going in
				delete( new File(content.installerTargetDirectory, "configuration") );
				delete( new File(content.installerTargetDirectory, "plugins") );
				for ( File temp : content.installerTargetDirectory.listFiles( new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String name){ return name.startsWith("pulse-one"); }
                } ) )
				{
					delete(temp);
				}
			}

			IEngine engine = P2Provider.service(IEngine.class);
			IPhaseSet phaseSet = PhaseSetFactory.createDefaultPhaseSet();
			ProvisioningPlan plan = new ProvisioningPlan(profile, content.installerOperands, content.installerProvContext);
			IStatus status = engine.perform(plan, phaseSet, progress.newChild(19));

			// Warnings and errors are added to the result; config.ini is tweaked only when the
			// engine reported no error.
			if (status.matches(IStatus.WARNING | IStatus.ERROR))
				getRequest().getResult().add(status);

			// make sure we process the configuration correctly
			if ( !status.matches(IStatus.ERROR) )
				tweakConfigIni(getInstallerConfigIni());
		}
        finally
        {
			// remove the profile as we are done
    		P2Provider.service(IProfileRegistry.class)
					.removeProfile(profile.getProfileId());
        }
        progress.worked(1);
	}

	/**
	 * Removes the installer meta bundle from the osgi.bundles list, starts the
	 * DS bundle and records the build qualifier.
	 */
	private void tweakConfigIni( File file) 
	{
		// alter the osgi bundle settings and resave
		SortedProperties props = new SortedProperties();
		try
        {
			props.load(file);
			StringBuffer osgiBundles = new StringBuffer();
			// For example, an entry starting with reference:file:org.eclipse.equinox.ds gets
			// ":start" appended, and installer.meta entries are dropped. A missing osgi.bundles
			// property fails here and is recorded as an error.
			for ( String bundle : props.getProperty("osgi.bundles").split(",") )
			{
				if ( bundle.startsWith("reference:file:com.privavik.pulse.installer.meta_") )
					continue;
				if ( bundle.startsWith("reference:file:org.eclipse.equinox.ds") )
					bundle += ":start";	// start the DS bundle immediately
				if ( osgiBundles.length() > 0 )
					osgiBundles.append(',');
				osgiBundles.append(bundle);
			}
			props.put("osgi.bundles", osgiBundles.toString());
			props.put("pulse.build.qualifier", AbstractResolutionService.getInstallerSrcVersion());
			props.save(file, null);
        }
        catch (Exception e)
        {
        	getRequest().getResult().add( new Status( IStatus.ERROR,
    			"com.privavik.pulse.tools.installer", 
    			"Unable to update the config.ini for the built installer: " + file, 
    			e ));
        }
	}

    /**
     * Collects artifact keys from the plan's target units that the cache lacks. Local file
     * repositories that load are kept and their keys are struck off. Keys still missing are
     * raw-mirrored into the cache from the first remote repository listing them. The returned URIs
     * are the cache plus loadable local repositories, never remote ones.
     */
    protected URI[] mirrorArtifactsLocally(SubMonitor monitor)
	{
        Set<URI> mirroredRepos = new HashSet<URI>();
		URI[] repositories = P2Accessor.ProvisioningContext_getArtifactRepositories(
			content.installerProvContext);
		// Progress uses one unit per repository: local repositories report it after loading, and
		// remote ones report it through the getArtifacts child or directly when they fail to load.
		monitor.beginTask("Mirroring artifacts", repositories.length);

		Set<IArtifactKey> remoteKeys = new HashSet<IArtifactKey>();
		for ( Operand operand : content.installerOperands )
		{
			if ( !(operand instanceof InstallableUnitOperand) ||
				  ((InstallableUnitOperand)operand).second() == null ||
				  ((InstallableUnitOperand)operand).second().getArtifacts() == null )
			{
				continue;
			}
			
			for ( IArtifactKey key : ((InstallableUnitOperand)operand).second().getArtifacts() )
			{
				if ( !request.getCacheRepository().contains(key) )
				{
					remoteKeys.add(key);
				}
			}
		}
		
		// first we add the cache and any local repositories
		mirroredRepos.add(request.getCacheDirectory().toURI());
		for (URI uri : repositories)
		{
			if (!URIUtil.isFileURI(uri)) {
				continue;
			}

		    // peek to see if this repo has any value
			IArtifactRepository repo = loadRepository(uri);
			monitor.worked(1);
			if ( repo != null )
			{
				remoteKeys.removeAll( repo.query(
					ArtifactKeyQuery.ALL_KEYS, 
					new NullProgressMonitor()).toSet() ); 
				mirroredRepos.add(uri);
			}
		}
		
		// mirror the still missing artifacts from remote repositories into the cache
		for (URI uri : repositories)
		{
			if (URIUtil.isFileURI(uri)) {
				continue;
			}

			// peek to see if this repo has any value
			Set<IArtifactRequest> rawRequests = new HashSet<IArtifactRequest>();
			IArtifactRepository repo = loadRepository(uri);
			if ( repo != null )
			{
				Collection<IArtifactKey> keys = repo.query(
						ArtifactKeyQuery.ALL_KEYS, 
						new NullProgressMonitor()).toSet();
				for ( IArtifactKey key : keys )
				{
					if ( remoteKeys.contains(key) )
					{
						// remove the key once used so it is mirrored only once
						remoteKeys.remove(key);
						
						// Every descriptor of a key is requested, for example canonical and packed
						// forms, and each is copied raw into the cache repository.
						for ( IArtifactDescriptor descriptor : repo.getArtifactDescriptors(key) )
						{
							rawRequests.add( new RawMirrorRequest(descriptor, descriptor, 
								request.getCacheRepository(),
								(Transport)P2Provider.getAgent().getService(Transport.class.getName()) ) );
						}
					}
				}
				IStatus result = repo.getArtifacts(
					rawRequests.toArray(new IArtifactRequest[rawRequests.size()]), 
					monitor.newChild(1));
				
				// Mirroring failures are recorded but do not stop the method, so the engine may
				// later report the missing artifact.
				if ( !result.isOK() )
					getRequest().getResult().add( result );
			}
			else
			{
				monitor.worked(1);
			}
		}
		
		return mirroredRepos.toArray(new URI[mirroredRepos.size()]);
	}

	/**
	 * Returns null instead of throwing when the repository cannot be loaded, so callers treat such
	 * URIs as having no artifacts.
	 */
	private IArtifactRepository loadRepository(URI uri)
    {
    	// peek to see if this repo has any value
        IArtifactRepository repo = null;
	    IArtifactRepositoryManager repositoryManager = P2Provider.service(IArtifactRepositoryManager.class);
	    try
	    {
	    	repo = repositoryManager.loadRepository(uri, new NullProgressMonitor());
	    }
	    catch (ProvisionException e)
	    {
	    	// can be safely ignored
	    }
        return repo;
    }

    // **************************************************************
    // SETTINGS BUILD BLOCK
    // **************************************************************
    
    protected void buildSettingsContent(IProgressMonitor monitor)
    {
        // With a resolved profile, the generator gets the update site, the resolved units, plugin
        // units and the merged artifact repositories. Without one, those arguments are null. The
        // generator's instance is stored even when generation threw.
        SubMonitor progress = SubMonitor.convert(monitor, 2);

        // generate the settings
        SettingsGenerator generator = new SettingsGenerator();
        File resourcesTargetFile = null;
        if ( content instanceof NativeCommonContent )
        	resourcesTargetFile = ((NativeCommonContent)content).resourcesTargetFile;
        try
        {
			File definitionDirectory = getRequest().getDefinitionDirectory();
        	if (content.profileProvContext != null)
            {
                IMetadataRepository metadataRepository = content.builtUpdateSiteMetadata;
            	URI[] artifactURI1 = P2Accessor.ProvisioningContext_getArtifactRepositories(content.profileProvContext);
            	URI[] artifactURI2 = content.pluginURIs;
                Set<URI> artifactURIs = new HashSet<URI>();
            	artifactURIs.addAll(Arrays.asList(artifactURI1));
            	if ( artifactURI2 != null )
            		artifactURIs.addAll(Arrays.asList(artifactURI2));
                
                generator.generate(
                	request, definitionDirectory, 
                    content.settingsTargetDirectory,
                    resourcesTargetFile,
                    metadataRepository,
                    content.builtUpdateSiteArtifact,
                    Arrays.asList(content.profileResolvedIUs),
                    content.pluginResolvedIUs,
					artifactURIs.toArray(new URI[artifactURIs.size()]),
					content.profileSnapshot,
					content.profileCatalogSoftware,
					content.consumedConfigurationKeys,
                    content.consumedPropertyKeys,
					content.consumedSequences,
                    getInstallerConfigIni(),
                    getOS(),
                    monitor);

            }
        	else
        	{
                generator.generate(
                    request, definitionDirectory,
                    content.settingsTargetDirectory,
                    resourcesTargetFile,
                    null, null, null, null, null, null, null,
                    content.consumedConfigurationKeys,
                    content.consumedPropertyKeys,
					content.consumedSequences,
                    getInstallerConfigIni(),
                    getOS(),
                    monitor);
        	}
        }
        catch (final Exception e)
        {
            getRequest().getResult().addError("Failure building settings content for installer", e);
        }
        
        content.installerInstance = generator.instance;

        progress.worked(1);
    }

	protected File getInstallerConfigIni()
	{
		return new File(content.installerTargetDirectory, "configuration/config.ini");
	}

    // **************************************************************
    // WEB SPECIFIC COMMON BLOCK
    // **************************************************************

    protected WebCommonContent buildWebCommonContent(IProgressMonitor monitor)
    {
        // Returns a new empty container; the local variable shadows the content field, which stays
        // unchanged.
        SubMonitor progress = SubMonitor.convert(monitor);

        WebCommonContent content = new WebCommonContent();

        progress.worked(1);

        return content;
    }

    // **************************************************************
    // HELPER BLOCK
    // **************************************************************

	protected void copy(File dest, String fromFile, String toFile) throws IOException
    {
		InputStream input = new FileInputStream(new File(dest, fromFile));
		try
		{
			OutputStream output = new FileOutputStream(new File(dest, toFile));
			try
			{
		        byte[] buffer = new byte[65536];
				int read;
				while ( ( read = input.read(buffer) ) >= 0 )
				{
			        output.write(buffer, 0, read);
				}
			}
			finally
			{
				output.close();
			}
		}
		finally
		{
			input.close();
		}
    }

    /**
     * Maps one input line to its output line; returning null drops the line.
     */
    interface LineAdapter
    {
        public String adapt(String line);
    }
    
    /**
     * Line-by-line copy using the platform default charset and line separator; a null adapter
     * falls back to the plain byte copy.
     */
    protected void copy(File dest, String fromFile, String toFile, LineAdapter adapter)
        throws IOException
    {
        if (adapter == null)
        {
            copy(dest, fromFile, toFile);
            return;
        }

        BufferedReader reader = new BufferedReader(new FileReader(new File(dest, fromFile)));
        try
        {
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(new File(dest, toFile))));
            try
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (adapter != null)
                    {
                        line = adapter.adapt(line);
                        if (line != null)
                        {
                            writer.println(line);
                        }
                    }
                    else
                    {
                        writer.println(line);
                    }
                }
            }
            finally
            {
                writer.close();
            }
        }
        finally
        {
            reader.close();
        }
    }

	/**
	 * Deletes parent/name only when it exists.
	 */
	protected void delete(File parent, String name)
    {
		File child = new File(parent, name);
		
		if ( child.exists() ) delete(child);
    }

    /**
     * Depth-first recursive delete that ignores failures; callers check exists afterwards when
     * they need to know whether it worked.
     */
    public static void delete(File file)
	{
		if (file.isDirectory())
		{
			File[] children = file.listFiles();
			if ( children != null ) 
			{
				for (File child : children)
				{
					delete(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * Returns the target unit of the first unit operand with that ID, and throws
	 * FileNotFoundException when none matches.
	 */
	protected IInstallableUnit findInstallerIU( String id ) throws FileNotFoundException {
		for ( Operand operand : getContent().installerOperands )
			if (operand instanceof InstallableUnitOperand && 
				 ((InstallableUnitOperand)operand).second().getId().equals(id) )
			{
				return ((InstallableUnitOperand)operand).second();
			}
		
		throw new FileNotFoundException("Could not find IU with ID " + id);
	}

	/**
	 * Post-processes the laid-down installer content and its config.ini (a unit of progress each),
	 * then removes artifacts.xml.
	 */
	protected void postProcessInstaller(SubMonitor progress)
	{
		// apply any additional changes we need
		postProcessInstallerContent(progress.newChild(1));

		// apply remaining post-processing
		postProcessConfigIni(progress.newChild(1));

		// remove artifacts.xml as it is not needed
		delete(content.installerTargetDirectory, "artifacts.xml");
	}

	/**
	 * Writes the launcher ini of Linux x86_64, pulse-one-64.ini, from the installer's pulse-one.ini;
	 * a missing launcher IU surfaces as an exception.
	 */
	protected void copyLinux64LauncherIni(File installerFolder) throws IOException
	{
		IInstallableUnit gtkLinux64IU = findInstallerIU("org.eclipse.equinox.launcher.gtk.linux.x86_64");
		// For example, plugins/org.eclipse.equinox.launcher.gtk.linux.x86_64_<version> replaces
		// the value after --launcher.library, and the memory arguments are scaled by 1.35.
		String relativePath64 = "plugins/" + gtkLinux64IU.getId() + "_"
				+ gtkLinux64IU.getVersion().toString();
		copy(installerFolder, "pulse-one.ini", "pulse-one-64.ini",
				new EclipseINIAdapter(relativePath64, 1.35));
	}

    /**
     * The request's installer name with ${...} markers substituted; unknown names become <name>.
     */
    protected String resolveInstallerName()
    {
        return resolveParameters(getRequest().getInstallerName());
    }

    /**
     * Treats the whole value as a parameter name, not as ${...} text. It returns "<value>" when no
     * parameter matches, and returns the value unchanged when the definition has no parameters.
     */
    public String resolveParameter(String value)
    {
    	if ( value == null ) return null;
    	
		// no substitution needed?
		MParameters params = getRequest().getBestAvailableDefinition().getParameters();
		if ( params == null || params.getParams() == null
				|| params.getParams().isEmpty() )
		{
			return value;
		}

        return resolveParameter( getRequest().getParameters(), 
        	params, value, false );
    }
    
    /**
     * Replaces markers one at a time, recursing on the result. For example, "${x}-setup" with
     * x=demo gives "demo-setup", and with no x it gives "<x>-setup".
     */
    public String resolveParameters(String value)
	{
		// no substitution needed?
		MParameters params = getRequest().getBestAvailableDefinition().getParameters();
		if ( params == null || params.getParams() == null
				|| params.getParams().isEmpty() )
		{
			return value;
		}

		// scan for the first marker
		int index = value.indexOf("${");
		if ( index == -1 )
			return value;

		// scan for the end
		int end = value.indexOf("}", index);
		if ( end == -1 )
			return value;

		// use the value as is if we can't find a match
		String replacement = resolveParameter( getRequest().getParameters(), 
				params, value.substring(index + 2, end), false );
		
		value = value.substring(0, index) + 
			replacement + value.substring(end + 1);
		
		return resolveParameters(value);
	}

	/**
	 * Handles only values starting with %: the configuration key text is tried first, then a
	 * parameter with the same name. Otherwise, including when neither is found, the value is
	 * returned unchanged, % included.
	 */
	public String resolveKey(String value)
	{
		if (value.startsWith("%"))
		{
			String result = request.getConfigurationKeys().getText(value.substring(1));
			
			// assume if key was found its correct
			if ( result != null ) return result;

			// fall back to the parameters
            MParameters params = request.getBestAvailableDefinition().getParameters();
            if ( params != null && params.getParams() != null )
            {
    			result = resolveParameter(request.getParameters(), 
    					params, value.substring(1), true);
    			if ( result != null ) return result;
            }
		}
		return value;
	}

    /**
     * Request parameters take precedence over the definition's parameters, and among those the
     * first matching ID wins. allowNull chooses between returning null and returning "<value>"
     * when nothing matches.
     */
    public static String resolveParameter(Map<String,String> parameters, 
    	MParameters params, String value, boolean allowNull)
    {
    	String result = parameters.get(value);
    	if ( result != null ) return result;
    	
    	for ( MParam param : params.getParams() )
    	{
    		if ( param.getId().equals(value) )
    		{
    			return param.getValue();
    		}
    	}
    	return allowNull ? null : "<" + value + ">";
    }
    
    /**
     * Same substitution as the instance resolveParameters, but with the parameter map and
     * definition parameters supplied by the caller.
     */
    public static String resolveParameters(Map<String,String> parameters, 
    	MParameters params, String value)
	{
		// no substitution needed?
		if ( params == null || params.getParams() == null
				|| params.getParams().isEmpty() )
		{
			return value;
		}

		// scan for the first marker
		int index = value.indexOf("${");
		if ( index == -1 )
			return value;

		// scan for the end
		int end = value.indexOf("}", index);
		if ( end == -1 )
			return value;

		String replacement = resolveParameter( 
				parameters, params, value.substring(index + 2, end), false );
		
		value = value.substring(0, index) + 
			replacement + value.substring(end + 1);
		
		return resolveParameters(parameters, params, value);
	}

	/**
	 * Skipped when the running platform is win32; otherwise it waits for chmod a+x to finish and
	 * then closes the process streams.
	 */
	protected void chmod(File file) throws IOException, InterruptedException
	{
		if ("win32".equals(Platform.getOS())) return;

		ProcessBuilder builder = new ProcessBuilder("chmod", "a+x", file.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
		Process process = builder.start();
		process.waitFor();
		process.getInputStream().close();
		process.getOutputStream().close();
		process.getErrorStream().close();
	}

	/**
	 * Writes the HTML description, then an XML include listing the sequences used (taken in full
	 * from the defaulted definition) and the configuration. Image sources in the instance's
	 * configuration are reset to their original sources before the XML is marshalled as UTF-8.
	 */
	protected void writeAboutFiles(long elapsed) throws Exception
	{
		// generate the descriptor
        AboutHtmlGenerator htmlGenerator = new AboutHtmlGenerator( 
        	getAboutFile("html"), getPackageFile(), 
        	content.installerInstance, 
			((NativeBuildRequest)request).getTarget(),
            elapsed, request.getResult(), calculateInstallerVersion() );
        htmlGenerator.generate();
        
       // build the range of sequences used
        MInstallerInclude include = new MInstallerInclude();
        MInstallerDefinition definition = getRequest().getDefinitionWithDefaults();
        SortedSet<MSequence> sequences = new TreeSet<MSequence>();
        for ( MSequence sequence : content.installerInstance.getSequences() )
        {
        	sequences.add(definition.getSequenceByID(sequence.getId()));
        }
        include.setSequences(sequences);
        SortedSet<MConfiguration> configurations = new TreeSet<MConfiguration>();
        for ( MConfiguration configuration : content.installerInstance.getConfiguration() )
        {
        	for ( MKeyedValue value : configuration.getValues() )
        	{
        		if ( value instanceof MImage )
        		{
        			// use the original source
        			((MImage)value).setSrc(((MImage)value).getOriginalSrc());
        		}
        		else if ( value instanceof MImages )
        		{
        			for ( MImagesEntry entry : ((MImages)value).getImages() )
        			{
            			// use the original source
        				entry.setSrc(entry.getOriginalSrc());
        			}
        		}
        	}

        	configurations.add(configuration);
        }
        include.setConfiguration(configurations);
        
        // dump the file
    	BufferedWriter xmlOutput = new BufferedWriter( new OutputStreamWriter(
    		new FileOutputStream(getAboutFile("xml")), "UTF-8") );
    	try
    	{
    		ValidatedModelMarshaller.getInstance().marshalInclude(include, xmlOutput);
    	}
    	finally
    	{
    		xmlOutput.close();
    	}
	}	

	/**
	 * Version of the installer base group unit in the plan, or null when the plan has none.
	 */
	private Version calculateInstallerVersion()
    {
    	for ( Operand operand : content.installerOperands )
    	{
    		if ( operand instanceof InstallableUnitOperand &&
    				( (InstallableUnitOperand)operand).second() != null )
    		{
    			IInstallableUnit iu = ((InstallableUnitOperand)operand).second();
    			if ( iu.getId().equals("com.privavik.pulse.installer.base.group") )
    			{
    				return iu.getVersion();
    			}
    		}
    	}
    	
	    return null;
    }

	/**
	 * Runs the bundled 7za as "a -t7z -mx=9 -ms=off <target>" plus any extra arguments, with the
	 * source directory as working directory, so relative arguments resolve against it. A non-zero
	 * exit becomes an IOException. The extracted executable is deleted afterwards unless a fixed
	 * 7-Zip directory is configured.
	 */
	public void compress7zip(File target, final File sourceDirectory, SubMonitor progress, 
		String... additionalArgs)
            throws IOException, InterruptedException
    {
        progress.setWorkRemaining(10);
    	File tempExe = prepare7zipExecutable();
    	progress.worked(1);
	    try 
	    {
	    	ProcessBuilder builder = new ProcessBuilder();
	    	List<String> values = new ArrayList<String>();
	    	values.add(tempExe.getAbsolutePath());
	    	values.add("a");
	    	values.add("-t7z");
	    	values.add("-mx=9");
	    	values.add("-ms=off");	// non-solid archive
	    	values.add(target.getAbsolutePath());
	    	values.addAll(Arrays.asList(additionalArgs));
	    	builder.command( values );
	    	builder.directory(sourceDirectory);
	    	// When this property is set, the command and directory are printed and the JVM halts
	    	// immediately with status 0.
	    	if ( System.getProperty("debug.7z.execution") != null )
	    	{
	    		System.out.println("To execute:");
	    		System.out.println(values);
	    		System.out.println("In directory:");
	    		System.out.println(sourceDirectory);
	    		Runtime.getRuntime().halt(0);
	    	}
	    	
	    	// patch up process errors
	    	builder.redirectErrorStream(true);
    	
    		Process p = builder.start();

    		// Standard error is merged into this stream and the stream is drained, so the child is
    		// not blocked on a full pipe before waitFor.
    		InputStream in = p.getInputStream();
    		int c = -1;
    		while ((c = in.read()) > 0) {
    			if ( DEBUG_7_ZIP )
    				System.out.print((char)c);
    		}
    		p.waitFor();
    	
    		if (p.exitValue() != 0) {
    			throw new IOException("Could not properly bundle " + target + ".  Please specify a shorter path via --targetdir.");
    		}
    		progress.worked(9);
        } 
        finally 
        {
    		if (System.getProperty("sdc.installer.7z.directory") == null) 
    		{
    			tempExe.delete();
    		}
    	}	    
    }
	
    /**
     * Zips sourceDirectory with entries relative to it. CVS folders and their contents are
     * skipped, and the filter, when given, sees each file's parent and name. Entries are sorted by
     * path for a stable order, directories get a trailing slash, and timestamps come from the
     * files. A missing directory is recorded as an error.
     */
    public void compressZip(File target, File sourceDirectory, 
			final FilenameFilter filter, SubMonitor progress) throws Exception
    {
    	sourceDirectory = sourceDirectory.getCanonicalFile();
    	
		// ensure the directory is valid
		if (!sourceDirectory.isDirectory()) 
		{
			getRequest().getResult().addError("The footprint contents directory [" + sourceDirectory.getAbsolutePath() + "] " +
				"does not exist or is not a directory.");
			return;
		}
		
		// walk the filesystem
		final List<File> files = new ArrayList<File>();
		PlatformServices.getInstance().depthFirstVisit(sourceDirectory, 
			new IPlatformServices.FileVisitor()
			{
				@Override
				public void handle(File file, IProgressMonitor monitor)
								throws InterruptedException
				{
					String slashPath = file.getPath().replace('\\', '/');
					if (!(slashPath.endsWith("/CVS") || slashPath.contains("/CVS/")))
					{
						if ( filter == null || 
							 filter.accept(file.getParentFile(), file.getName()) )
						{
							files.add(file);
						}
					}
				}
			},
			new NullProgressMonitor());
		Collections.sort(files, new Comparator<File>()
		{
			@Override
			public int compare(File o1, File o2)
			{
				return o1.getPath().compareTo(o2.getPath());
			}
		});
		// The visit includes the root itself, which must not become an entry.
		files.remove(sourceDirectory);
		
		// compress
        progress.beginTask("compressing", files.size());
		target.getParentFile().mkdirs();
		// For example, with source /tmp/s the prefix is 7, so /tmp/s/a/b.txt becomes entry
		// a/b.txt.
		int prefix = sourceDirectory.getPath().length() + 1;
		ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(
			new FileOutputStream(target)));
		try
		{
			byte[] buffer = new byte[16384];
			for (File file : files)
			{
				String targetPath = file.getPath().substring(prefix).replace('\\', '/');
				if (file.isDirectory())
				{
					ZipEntry entry = new ZipEntry(targetPath + '/');
					entry.setTime(file.lastModified());
					zipOut.putNextEntry(entry);
					zipOut.closeEntry();
				}
				else
				{
					ZipEntry entry = new ZipEntry(targetPath);
					entry.setTime(file.lastModified());
					entry.setSize(file.length());
					
					zipOut.putNextEntry(entry);
					// Each file reports its bytes through its own one-unit child monitor as it is
					// read.
					InputStream input = new BufferedInputStream(new MonitorInputStream(new FileInputStream(file), 
						progress.newChild(1), (int)file.length()));
					try
					{
						int bytes;
						while ((bytes = input.read(buffer)) >= 0)
						{
							zipOut.write(buffer, 0, bytes);
						}
					}
					finally
					{
						input.close();
					}
					zipOut.closeEntry();
				}
			}
		}
		finally
		{
            progress.done();
			zipOut.close();
		}
    }

	/**
	 * Picks the bundled 7za for the running OS: win32, linux, or otherwise the macosx copy. If the
	 * 7-Zip directory property is set, an existing copy there is reused after chmod 755, or a new
	 * copy is written there. Without the property, a temporary file is used. Non-Windows copies
	 * are made executable.
	 */
	protected File prepare7zipExecutable() throws IOException, InterruptedException
    {
    	Bundle bundle = InstallerToolsActivator.getDefault().getBundle();
    	boolean chmod = false;
    	String resourceName = "7za";
    	String path = null;
    	if ("win32".equals(Platform.getOS())) {
    		path = "resources/windows/7za.exe";
    		resourceName = "7za.exe";
    	} else if ("linux".equals(Platform.getOS())) {
    		path = "resources/linux/7za";
    		chmod = true;
    	} else {
    		path = "resources/macosx/7za";
    		chmod = true;
    	}

    	File tempExe = null;
    	if (System.getProperty("sdc.installer.7z.directory") != null) 
    	{
    		File dir = new File(System.getProperty("sdc.installer.7z.directory"));
    		if (!dir.exists())
    		{
    			dir.mkdirs();
    		}
    		tempExe = new File(dir, resourceName);
    		if (tempExe.exists()) 
    		{
    			if (chmod) {
    				Process p = Runtime.getRuntime().exec(new String[] { "chmod", "755", tempExe.getAbsolutePath() });
    				p.waitFor();
    			}
    			return tempExe;
    		}
    	} 
    	else 
    	{
    		tempExe = File.createTempFile("compress-", "-" + resourceName);
    	}
        InputStream exe = bundle.getEntry(path).openStream();
        FileOutputStream fout = new FileOutputStream(tempExe);
        try 
        {
        	copyAndCloseInput(fout, exe);
        } 
        finally
        {
        	fout.close();
        }
    	if (chmod) {
    		Process p = Runtime.getRuntime().exec(new String[] { "chmod", "755", tempExe.getAbsolutePath() });
    		p.waitFor();
    	}
        return tempExe;
    }

	/**
	 * Closes only the input; the output belongs to the caller. Passing size 0 gives the monitor no
	 * work to track.
	 */
	protected void copyAndCloseInput(OutputStream out, InputStream in) throws IOException
    {
        try
        {
            copy(out, in, 0, SubMonitor.convert(null));
        }
        finally
        {
            in.close();
        }
    }

	/**
	 * Copies a whole file, using its length as the progress total, and closes the file afterwards.
	 */
	protected void copy(OutputStream out, File input, SubMonitor monitor) throws IOException
	{
		FileInputStream in = new FileInputStream(input);
		try
		{
			copy(out, in, input.length(), monitor);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Copies an in-memory byte array with its length as the progress total.
	 */
	protected void copy(OutputStream out, byte[] contents, SubMonitor monitor) throws IOException
	{
		InputStream in = new ByteArrayInputStream(contents);
        copy(out, in, contents.length, monitor);
	}
	
	/**
	 * Note: caller is responsible for closing
	 */
	protected void copy(OutputStream out, InputStream in, long inputSize, SubMonitor monitor)
    throws IOException
    {
		// Each chunk read into the shared buffer reports its byte count as work.
		monitor.setWorkRemaining((int)inputSize);
		int bytes;
		while ((bytes = in.read(buf)) > 0)
		{
			out.write(buf, 0, bytes);
			monitor.worked(bytes);
		}
    }
	
	/**
	 * Rewrites an Eclipse launcher ini line by line. The first --launcher.library is kept and the
	 * line after it is replaced with launcherLibraryPath. Later --launcher.library lines and the
	 * line after them are dropped. Any line starting with -install is dropped together with the
	 * next line. Memory arguments are scaled by memoryArgMultiplier.
	 */
	class EclipseINIAdapter implements LineAdapter
	{
		private String launcherLibraryPath;
        boolean foundLauncherLibrary = false;
		boolean launcherLibraryNext = false;
		/**
		 * Set when the next line must be dropped; it is cleared once that line has been skipped.
		 */
		boolean skipNext = false;
		private double memoryArgMultiplier;

		EclipseINIAdapter(String launcherLibraryPath, double memoryArgMultiplier)
		{
			this.launcherLibraryPath = launcherLibraryPath;
			this.memoryArgMultiplier = memoryArgMultiplier;
		}
		
		@Override
		public String adapt(String line) {
			// The kept --launcher.library line falls through the skip and memory checks unchanged.
			if (line.startsWith("--launcher.library")) {
				// skip a duplicate launcher library argument and its value
				if ( foundLauncherLibrary ) {
					skipNext = true;
					return null;
				}
				launcherLibraryNext = true;
				foundLauncherLibrary = true;
			}
			// drop any -install argument and its value
			else if ( line.startsWith("-install") ) {
				skipNext = true;
				return null;
			}
			else if (launcherLibraryNext) {
				launcherLibraryNext = false;
				return launcherLibraryPath;
			}
			
			if ( skipNext ) {
				skipNext = false;
				return null;
			}
			line = adjustMemory("-XX:MaxPermSize=", line );
			line = adjustMemory("-Xmx", line );
			line = adjustMemory("-Xms", line );
			return line;
		}
		
		/**
		 * Case-insensitive prefix match; the last character is treated as the unit. For example,
		 * "-Xmx512m" with 1.35 gives 512 × 1.35 = 691.2, truncated to 691, so "-Xmx691m". A
		 * non-numeric amount throws NumberFormatException.
		 */
		private String adjustMemory( String prefix, String value )
		{
			if ( !value.toLowerCase().startsWith(prefix.toLowerCase()) ) return value;
			int num = Integer.parseInt(
				value.substring( prefix.length(), value.length() - 1 ) );
					
			value = prefix + ( (int)(num * memoryArgMultiplier) ) + 
				value.substring(value.length() - 1);
			
			return value;
		}
	}
}
