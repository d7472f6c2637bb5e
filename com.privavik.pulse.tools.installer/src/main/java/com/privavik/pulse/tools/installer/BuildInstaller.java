/*
 * Builds installers either from a definition file on disk or from a definition that is already
 * parsed, and hands the real work to the default InstallerBuilderFactory builder. Both paths check
 * the input and output directories, create a cache subdirectory under the output, run the EARLY
 * authorization stage, and fill in missing server and fallback server URLs. They then pass the
 * same static InstallerAuthorizationChecks instance on to the builder. Problems are added as
 * statuses to the returned InstallerBuildResult and are not thrown, except for cancellation in the
 * in-process path. The file-based path also registers command-line UI services on the provisioning
 * agent so that HTTP credentials come from the supplied map.
 */
package com.privavik.pulse.tools.installer;

import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MURL;
import com.privavik.pulse.installer.model.parser.ModelParserException;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.installer.builder.InstallerBuilderFactory;
import com.privavik.pulse.tools.installer.internal.InstallerToolsActivator;
import com.privavik.pulse.tools.installer.model.InstallerBuildResult;
import com.privavik.pulse.tools.installer.model.PackagingStrategy;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.commandline.common.Credentials;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.UIServices;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.XMLException;
import org.exolab.castor.xml.location.FileLocation;

/**
 * This class has static entry points for building installers from a definition
 */
public class BuildInstaller {
	/**
	 * Shared by every build in this JVM; stays null until it is first requested or set, see
	 * getInstallerAuthorizationCheck.
	 */
	private static InstallerAuthorizationChecks installerAuthorizationChecks;
	
	/**
	 * Builds an installer from the given installer definition file into the given root directory
	 * @param source the installer definition file
	 * @param rootDir the location to write the installer binaries
	 * @param monitor an optional monitor for completion operations
	 * @return the resulting status of the operation
	 */
	public static InstallerBuildResult buildInstaller( File source, Set<String> targets, File rootDir, Map<String, String> props, boolean multipart, Map<String, Credentials> httpCredentials, IProgressMonitor monitor ) {
		// 120 units: 1 for argument checks, 2 for parsing, 10 for the early checks, 5 for the
		// child after credential registration and 100 for the builder, 118 in total.
		SubMonitor progress = SubMonitor.convert( monitor, "Building", 120);
		InstallerBuildResult result = new InstallerBuildResult();
		
		// Ensure source and target directories are specified
		if ( source == null || !source.exists() ) {
			result.addError("The source file of the installer definition is required");
			return result;
		}
		// Made absolute so that source.getParentFile(), passed to the builder below, is not null
		// even for a bare file name such as def.xml.
		source = source.getAbsoluteFile();
		if ( rootDir == null || !rootDir.exists() ) {
			result.addError("The base directory for where to write the installer binaries is required");
			return result;
		}
		// Absolute, so the cacheDirectory derived from it is absolute as well.
		rootDir = rootDir.getAbsoluteFile();
		progress.worked( 1 );
		
		// Ensure cache directory exists 
		File cacheDirectory = new File( rootDir, "cache" );
		// Reuses an existing directory. It fails only when mkdirs cannot create the path, which
		// includes the case where a plain file named cache already exists there.
		if ( !cacheDirectory.isDirectory() && !cacheDirectory.mkdirs() ) {
			result.addError("Could not create cache directory");
			return result;
		}

		// parse the installer definition
		MInstallerDefinition definition = null;
		ValidatedModelMarshaller marshaller = ValidatedModelMarshaller
				.getInstance();
		try {
			definition = marshaller.unmarshalDefinition(source);
		} catch (ModelParserException e) {
			// Starts at OK severity; each ERROR child merged into it raises the multi-status to
			// ERROR.
			MultiStatus exceptionStatus = new MultiStatus( "com.privavik.pulse.tools.installer", IStatus.OK, "Error installer configuration file", null );
			boolean castorException = false;
			// For a Castor marshalling failure, two children are reported: the file, line and
			// column of the fault, and Castor's own message.
			if (e.getCause() instanceof MarshalException) {
				MarshalException castorError = (MarshalException) e.getCause();
				try {
					// the location of the parse error is only held in a private field
					Field locationField = XMLException.class
							.getDeclaredField("_location");
					// Any failure in this reflective read, including a null location, leaves
					// castorException false so that the cause chain is reported instead.
					locationField.setAccessible(true);
					FileLocation location = (FileLocation) locationField
							.get(castorError);
					exceptionStatus.merge( new Status(IStatus.ERROR, "com.privavik.pulse.tools.installer", location.getFilename() + " at line " + location.getLineNumber() 
							+ " column " + location.getColumnNumber()) );
					exceptionStatus.merge( new Status(IStatus.ERROR, "com.privavik.pulse.tools.installer", castorError.getMessage()) );
					castorException = true;
				} catch (Exception e2) {
					//just silently drop it
				}
			}
			// Adds one ERROR child for each throwable from e down its cause chain. For example, a
			// parser exception wrapping an IOException gives two children, with the outer one
			// first.
			if ( !castorException ) {
				Throwable current = e;
				do {
					exceptionStatus.merge( new Status(IStatus.ERROR, "com.privavik.pulse.tools.installer", current.toString()) );
					current = current.getCause();
				} while ( current != null );
			}
			result.add( exceptionStatus );
			return result;
		} catch (IOException e) {
			result.addError("Error reading source file", e);
			return result;
		}
		
		progress.worked( 2 );

		// Run early checks
		definition = getInstallerAuthorizationCheck().ensureBuildCanProceed( definition, result, InstallerAuthorizationChecks.Stage.EARLY, null );
		if ( result.hasErrors() ) {
			return result;
		}
		
		progress.worked( 10 );

		// Get default server URLs if none provided
		if ( definition.getRuntimeSettings() != null 
				&& definition.getRuntimeSettings().getPulseServer() == null ) {
			// The configured property wins, looked up with system overrides; otherwise the
			// client's active server URI is used.
			URI serverURI = DelegatingPropertyService.getInstance().getURIProperty( "com.privavik.pulse.common.server.url", new SystemOverrideScope(), CommunicationsServices.getActiveServerURI());
			definition.getRuntimeSettings().setPulseServer( new MURL( URIUtil.toUnencodedString( serverURI ) ) );
		}
		if ( definition.getRuntimeSettings() != null 
				&& definition.getRuntimeSettings().getPulseServerFallback() == null ) {
			URI serverURI = DelegatingPropertyService.getInstance().getURIProperty( "com.privavik.pulse.common.server.fallback.url", new SystemOverrideScope(), CommunicationsServices.getFallbackServerURI());
			// Unlike the primary server, the fallback is left unset when neither the property nor
			// the client supplies one.
			if ( serverURI != null ) {
				definition.getRuntimeSettings().setPulseServerFallback( new MURL( URIUtil.toUnencodedString( serverURI ) ) );
			}
		}

		// register UI services supplying the HTTP credentials
		CommandLineUIServices uiServices = new CommandLineUIServices(httpCredentials);
		// The handler turns each host without credentials into one error on this build's result.
		uiServices.registerMissingCredentialsHandler( new MissingCredentialsHandler(result) );
		((IProvisioningAgent)ServiceHelper.getService(InstallerToolsActivator.getContext(), IProvisioningAgent.SERVICE_NAME)).registerService( UIServices.SERVICE_NAME, uiServices );
	
		// Will be ahead at this point unless new children have been added
		progress.newChild( 5 );
		
		// Build the installer
		SubMonitor childMonitor = progress.newChild( 100 );
		// Optional compression settings file named by the pulse.compress.settings system property;
		// null when the property is unset.
		File settings = null;
		if (System.getProperty("pulse.compress.settings")!=null)
		{
			settings = new File(System.getProperty("pulse.compress.settings"));
		}
		PackagingStrategy packagingStrategy = PackagingStrategy.fromSkipPackaging();
		// The builder adds its errors and info to this same result; targets, props and multipart
		// are passed through as given.
		InstallerBuilderFactory.getDefault().buildInstaller( definition, source.getParentFile(), targets, rootDir, cacheDirectory, props, multipart, result, getInstallerAuthorizationCheck(), settings, packagingStrategy, new JavaLoggingBuildLog(), childMonitor );
		childMonitor.done();

		return result;
	}
	
	/**
	 * Same as the overload below, with a new JavaLoggingBuildLog as the build log.
	 */
	public static InstallerBuildResult buildInstallerInProcess( MInstallerDefinition def, File baseDirectory,
			Collection<String> variants, File targetDirectory, boolean multipart, File settings, PackagingStrategy packagingStrategy,
		IProgressMonitor monitor) {
		return buildInstallerInProcess(def,baseDirectory,variants,targetDirectory, multipart, settings,packagingStrategy,new JavaLoggingBuildLog(),monitor);
	}

	/**
	 * Builds an installer from the given installer definition into the given target directory
	 * @param def the installer definition
	 * @param baseDirectory the base directory of the installer definition
	 * @param targetDirectory the location to write the installer binaries
	 * @param monitor the monitor for completion operations
	 * @return the resulting status of the operation
	 */
	public static InstallerBuildResult buildInstallerInProcess( MInstallerDefinition def, File baseDirectory,
			Collection<String> variants, File targetDirectory, boolean multipart, File settings, PackagingStrategy packagingStrategy,
		IBuildLog log,
			IProgressMonitor monitor ) {
		SubMonitor progress = SubMonitor.convert( monitor, "Building", 100);
		InstallerBuildResult result = new InstallerBuildResult();
		
		// Ensure source and target directories are specified
		if ( baseDirectory == null || !baseDirectory.isDirectory() ) {
			result.addError("The base directory of the installer definition is required");
			return result;
		}
		if ( targetDirectory == null || !targetDirectory.exists() ) {
			result.addError("The target directory for where to write the installer binaries is required");
			return result;
		}
		targetDirectory = targetDirectory.getAbsoluteFile();
		progress.worked( 1 );
		
		// Ensure cache directory exists 
		File cacheDirectory = new File( targetDirectory, "cache" );
		if ( !cacheDirectory.isDirectory() && !cacheDirectory.mkdirs() ) {
			result.addError("Could not create cache directory");
			return result;
		}

		// Run early checks
		MInstallerDefinition definition = getInstallerAuthorizationCheck().ensureBuildCanProceed( def, result, InstallerAuthorizationChecks.Stage.EARLY, null );
		if ( result.hasErrors() ) {
			return result;
		}
		progress.worked( 1 );
		


		// Get default server URLs if none provided
		if ( definition.getRuntimeSettings() != null 
				&& definition.getRuntimeSettings().getPulseServer() == null ) {
			URI serverURI = DelegatingPropertyService.getInstance().getURIProperty( "com.privavik.pulse.common.server.url", new SystemOverrideScope(), CommunicationsServices.getActiveServerURI());
			definition.getRuntimeSettings().setPulseServer( new MURL( URIUtil.toUnencodedString( serverURI ) ) );
		}
		if ( definition.getRuntimeSettings() != null 
				&& definition.getRuntimeSettings().getPulseServerFallback() == null ) {
			URI serverURI = DelegatingPropertyService.getInstance().getURIProperty( "com.privavik.pulse.common.server.fallback.url", new SystemOverrideScope(), CommunicationsServices.getFallbackServerURI());
			if ( serverURI != null ) {
				definition.getRuntimeSettings().setPulseServerFallback( new MURL( URIUtil.toUnencodedString( serverURI ) ) );
			}
		}
				
		// Two units are already used; resetting to 100 lets the builder child below take the whole
		// remaining bar.
		progress.setWorkRemaining(100);
		// Cancellation is thrown instead of being recorded in result, so callers must catch
		// OperationCanceledException.
		if ( progress.isCanceled() ) {
			throw new OperationCanceledException("Building stopped as another build scheduled");
		}
		
		// Build the installer
		InstallerBuilderFactory.getDefault().buildInstaller(definition, baseDirectory, variants, targetDirectory, cacheDirectory, new HashMap<String, String>(), multipart, result, getInstallerAuthorizationCheck(), settings, packagingStrategy, log, progress.newChild(100));
		progress.done();
		monitor.done();
		
		return result;
	}
	
	/**
	 * Lazily creates the default checks unless setInstallerAuthorizationChecks supplied some;
	 * every later build in the JVM shares that instance.
	 */
	protected static InstallerAuthorizationChecks getInstallerAuthorizationCheck() {
		if ( installerAuthorizationChecks == null ) {
			installerAuthorizationChecks = new InstallerAuthorizationChecks();
		}
		return installerAuthorizationChecks;
	}
	
	/**
	 * Replaces the shared checks for all later builds; passing null makes the next build create a
	 * new default instance.
	 */
	public static void setInstallerAuthorizationChecks( InstallerAuthorizationChecks installerAuthorizationChecks ) {
		BuildInstaller.installerAuthorizationChecks = installerAuthorizationChecks;
	}

	/**
	 * Adds one error to the build result for each distinct host that lacked credentials.
	 */
	public static class MissingCredentialsHandler implements CommandLineUIServices.IMissingCredentialsHandler {
		private final InstallerBuildResult result;
		/**
		 * Hosts already reported, so repeated credential requests for the same host add only a
		 * single error.
		 */
		private final Set<String> missingCredentialsHosts;
		
		public MissingCredentialsHandler(InstallerBuildResult result) {
			this.result = result;
			missingCredentialsHosts = new HashSet<String>();
		}
		
		public void missingCredentialsFor(String host) {
			// Set.add returns false for a repeat; for example, three lookups of the same host
			// produce one status.
			if (missingCredentialsHosts.add( host )) {
				IStatus status = new Status(IStatus.ERROR, "com.privavik.pulse.tools.installer", "Credentials are required for host [" + host + "].  Add the [credentials." + host 
						+ ".user] property and optionally the [credentials." + host 
						+ ".password] property to your server definition file.  If you do not include the password property, you will be prompted for it during the build.");
				result.add( status );
			}
			
		}
	}
}
