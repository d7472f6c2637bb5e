/*
 * Validates a built installer by running a validation service inside a temporary OSGi composite
 * framework filled with the installer's own bundles. prepareComposite loads the validation-side
 * artifact repositories and installs into the composite the installer's single-artifact bundle
 * units that can be found there. It adds a fixed set of bundles copied from the running platform,
 * an SWT fragment for this platform when needed, and a delegate jar from this plugin's resources,
 * then starts the composite and the delegate. verify then looks up the delegate's service, calls
 * validateInstance on it by reflection, converts the returned status objects into local IStatus
 * types and records the outcome on the request's result. The composite field is set by
 * prepareComposite and read by verify, dumpCompositeState and cleanupComposite, so each successful
 * prepareComposite must be followed by cleanupComposite.
 */
package com.privavik.pulse.tools.installer.builder;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.validation.InstallerModelValidator;
import com.privavik.pulse.tools.installer.internal.InstallerToolsActivator;
import com.privavik.pulse.tools.installer.model.BuildRequest;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.tools.site.IncrementalSiteTool;
import com.privavik.pulse2.tools.site.internal.Pack200Optimizer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorRequest;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.metadata.expression.LDAPFilter;
import org.eclipse.equinox.internal.p2.metadata.expression.MatchExpression;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.actions.CollectAction;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.Collector;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.service.framework.CompositeBundle;
import org.osgi.service.framework.CompositeBundleFactory;

public class InstallerTargetValidator {
    
    /**
     * Supplies the target name, parameters, cache repository and the result that warnings and
     * errors are added to.
     */
    private final BuildRequest request;
    /**
     * Its installerOperands decide which bundles are installed into the composite.
     */
    private final AbstractInstallerBuilder.CommonContent content;
    /**
     * Holds the composite created by the latest prepareComposite; cleanupComposite stops and
     * uninstalls it.
     */
    private CompositeBundle composite;
    
    protected BundleContext defaultContext;
    
	/**
	 * Holds osgi.os, osgi.ws, osgi.arch and osgi.nl of the running platform; isApplicableForThisOS
	 * matches unit filters against it.
	 */
	private Hashtable<String, String> filterDictionary;
	
    /**
     * Reads the running platform's environment once, so every filter check in this instance uses
     * the same values.
     */
    InstallerTargetValidator(BuildRequest request, AbstractInstallerBuilder.CommonContent content) {
    	defaultContext = InstallerToolsActivator.getDefault().getBundle().getBundleContext();
        this.request = request;
        this.content = content;
        this.filterDictionary = new Hashtable<String, String>();
        filterDictionary.put( "osgi.os", Platform.getOS() );
        filterDictionary.put( "osgi.ws", Platform.getWS() );
        filterDictionary.put( "osgi.arch", Platform.getOSArch() );
        filterDictionary.put( "osgi.nl", Platform.getNL() );
    }

    @SuppressWarnings("unchecked")
    public void verify(File installerFile, InstallerResolutionService service, URI[] validationSides, 
                       String installerId, Set<String> requiredUnits, Set<String> optionalUnits, Set<String> productVariables, Set<String> resourceFiles, Set<String> taskFiles, IProgressMonitor monitor) {
        // Four progress units: one for building the composite, two for the validation call, one
        // for cleanup.
        SubMonitor submon = SubMonitor.convert(monitor, 4);
        // Adds the request's parameter names to the caller's set, so they are validated as
        // required units too.
        requiredUnits.addAll(request.getParameters().keySet());
        try {
            Set<File> tempFiles = prepareComposite(validationSides, service);
            submon.worked(1);
            try {
            	// The service is found by interface name only; the composite exports it through
            	// the filter header set in prepareComposite.
            	Object delegate = P2Provider.service("com.privavik.pulse.installer.validation.delegate.IInstallerInstanceValidator");
            	if( delegate == null ) {
            		throw new Exception( "Unable to find " + InstallerModelValidator.class.getName() );
            	}
            	// Called by reflection because the delegate's classes come from the composite
            	// framework, not from this bundle's class loader.
            	Object status = invoke( delegate, "validateInstance", 
            			installerFile, request.getTarget().getName(), installerId, requiredUnits, optionalUnits, productVariables, resourceFiles, taskFiles );
            	submon.worked(2);
            	// The returned object is converted into this side's Status or MultiStatus before
            	// isOK can be checked.
            	IStatus adapted = adaptStatus( status );
                if( !adapted.isOK() ) {
	                // attempt to see if some bundles are not started
                	Bundle[] bundles = composite.getCompositeFramework().getBundleContext().getBundles();
                	// Sorting by symbolic name gives the start attempts and their warnings a fixed
                	// order.
                	Arrays.sort( bundles, new BundlesComparator() );
                	for( Bundle bundle : bundles ) {
                		if( bundle.getState() == Bundle.INSTALLED ) {
                			 try {
                				 bundle.start();
                			 } catch( Exception e ) {
                				// Fragments can never be started, so that exception is expected
                				// and is not reported.
                				if( e.toString().indexOf( "A fragment bundle cannot be started" ) == -1 ) {
    		                		request.getResult().add( new Status( IStatus.WARNING, "com.privavik.pulse.tools.installer", 
    		                				"Bundle [" + bundle.getSymbolicName() + "]: " + e.getMessage() ) );
                				}
                			 }
                		}
                	}
	                // The validation status itself is added after any bundle start warnings.
	                request.getResult().add( adapted );
                }
            } finally {
            	// Runs even when validation throws, so the composite and unpacked temp files are
            	// removed on every path after a successful prepareComposite.
            	cleanupComposite( tempFiles );
            	submon.worked(1);
            }
        } catch( Exception e ) {
        	// Any failure, including a composite that never became ready, ends up as one error on
        	// the request result instead of propagating.
        	request.getResult().addError( "Installer target validation failure", e );
        }
    }
	
	private IStatus adaptStatus(Object status) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// The class name is compared rather than using instanceof, so a MultiStatus loaded by
		// another class loader is still recognized.
		if( status.getClass().getName().equals( MultiStatus.class.getName() ) ) {
			return adaptMultiStatus( status );
		} else {
	    	// Each field is read reflectively and boxed values are unboxed; the plug-in id, code,
	    	// message and exception are copied unchanged.
	    	return new Status( ((Integer)invoke( status, "getSeverity" )).intValue(), 
	    							(String)invoke( status, "getPlugin" ), 
	    							((Integer)invoke( status, "getCode" )).intValue(), 
	    							(String)invoke( status, "getMessage" ), (Throwable)invoke( status, "getException" ) );
		}
	}

	private IStatus adaptMultiStatus(Object status) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		IStatus[] children = null;
		// A null children array is passed on as null; otherwise each child is converted
		// recursively through adaptStatus, so nested MultiStatus trees keep their shape.
		Object[] childrenRaw = (Object[])invoke( status, "getChildren" );
		if( childrenRaw != null ) {
			children = new IStatus[childrenRaw.length];
			for( int i = 0; i < children.length; i++ ) {
				children[i] = adaptStatus( childrenRaw[i] ); 
			}
		}
		return new MultiStatus( (String)invoke( status, "getPlugin" ), ((Integer)invoke( status, "getCode" )).intValue(), 
				children, (String)invoke( status, "getMessage" ), (Throwable)invoke( status, "getException" ) );
	}

	/**
	 * Resolves a public method by name and the runtime classes of the arguments, then calls it on
	 * the target.
	 */
	private Object invoke(Object target, String methodName, Object... arguments) throws IllegalArgumentException, SecurityException, IllegalAccessException, 
		InvocationTargetException, NoSuchMethodException {
		Class<?>[] types = new Class<?>[arguments.length];
		for( int i = 0; i < arguments.length; i++ ) {
			Class<?> cls = arguments[i].getClass();
			// Any Set implementation is looked up as Set, so a HashSet argument still matches a
			// method declared with a Set parameter.
			if( Set.class.isAssignableFrom( cls ) ) {
				types[i] = Set.class;
			} else {
				types[i] = cls;
			}
		}
		return target.getClass().getMethod( methodName, types ).invoke( target, arguments );
	}

	@SuppressWarnings("unchecked")
    protected Set<File> prepareComposite(URI[] validationSides, InstallerResolutionService service) throws Exception {
        // Each validation URI must load as a file-based artifact repository, or the cast throws.
        IFileArtifactRepository[] sides = new IFileArtifactRepository[validationSides.length];
        for( int i = 0; i < sides.length; i++ ) {
            sides[i] = (IFileArtifactRepository)loadRepository( validationSides[i] );
        }
        
        composite = null;
        CompositeBundleFactory factory = P2Provider.service(
        		CompositeBundleFactory.class);
        // The timestamp keeps the symbolic name unique when a composite from an earlier run is
        // still installed.
        String bundleName = "com.privavik.pulse.installer.validation.composite." + System.currentTimeMillis();
        // Appends the composite directive to the symbolic name header value.
        bundleName += "; composite=true";
        Map configuration = new HashMap();
        Map headers = new HashMap();
        headers.put( Constants.BUNDLE_SYMBOLICNAME, bundleName ); //$NON-NLS-1$
        headers.put( Constants.BUNDLE_VERSION, "1.0.0." + System.currentTimeMillis() ); //$NON-NLS-1$
        // Lets the validator service registered inside the composite be seen by the parent
        // framework, which is how verify finds it.
        headers.put( "CompositeServiceFilter-Export", "(objectClass=com.privavik.pulse.installer.validation.delegate.IInstallerInstanceValidator)" ); //$NON-NLS-1$
        composite = factory.installCompositeBundle( configuration, bundleName, headers );
        HashSet<File> tempFiles = new HashSet<File>();
        try {

        BundleContext compositeContext = null;
        // The composite framework may not have a context right away: after a 250 ms pause it is
        // polled up to 30 times, one second apart.
        Thread.sleep( 250 );
        for( int i = 0; i < 30; i++ ) {
        	compositeContext = composite.getCompositeFramework().getBundleContext();
        	if( compositeContext != null ) {
        		break;
        	}
       		Thread.sleep( 1000 );
        }
        if( compositeContext == null ) {
        	throw new Exception( "Composite context not available" );
        }
        
        Set<IInstallableUnit> swtUnits = new HashSet<IInstallableUnit>();
        Set<String> installed = new HashSet<String>();

        // Only installable unit operands carry a unit; other operand kinds are skipped.
        for( Operand operand : content.installerOperands ) {
            if( !(operand instanceof InstallableUnitOperand) ) {
                continue;
            }
            InstallableUnitOperand iuop = (InstallableUnitOperand)operand;
            IInstallableUnit iu = iuop.second();
            // The framework unit is skipped, and only units with exactly one artifact are
            // considered.
            if( !( iu.getId().equals( "org.eclipse.osgi" ) ) && iu.getArtifacts() != null && iu.getArtifacts().size() == 1 ) { //$NON-NLS-1$ //$NON-NLS-2$
                IArtifactKey key = iu.getArtifacts().iterator().next();
                // May return a temp file unpacked from a packed artifact, which is then recorded
                // in tempFiles for later deletion.
                File file = findMatch( sides, key, tempFiles );
                // Artifacts not found in any side are skipped; a message is printed only when the
                // missing artifact is a bundle.
                if ( file == null || !file.exists() ) {
                    if( "osgi.bundle".equals( key.getClassifier() ) ) { //$NON-NLS-1$
                        System.err.println( "Missing : " + key ); //$NON-NLS-1$
                    }
                    continue;
                }
            	// SWT units are collected only when their artifact was found; addSWTIfNeeded uses
            	// them to decide whether a native fragment must be added.
            	if( isSWTIU( iu ) ) {
            		swtUnits.add( iu );
            	}
                try {
                	// Only bundle artifacts are installed; an install failure is printed and the
                	// loop continues with the next unit.
                	if( "osgi.bundle".equals( key.getClassifier() ) ) { //$NON-NLS-1$
                		compositeContext.installBundle( file.toURL().toString() );
                		installed.add( iu.getId() );
                	}
                } catch( Exception e ) {
                    System.err.println( file );
                    e.printStackTrace();
                }
            }
        }
        
        // These bundles are taken from the running platform; each is skipped if a unit with the
        // same id was already installed above.
        addFromParentRuntime( compositeContext, installed, "org.apache.commons.logging" );
        addFromParentRuntime( compositeContext, installed, "org.apache.xml.resolver" );
        addFromParentRuntime( compositeContext, installed, "org.apache.xerces" );
        addFromParentRuntime( compositeContext, installed, "org.exolab.castor.xml" );
        addFromParentRuntime( compositeContext, installed, "com.privavik.pulse.installer.validation" );
        addFromParentRuntime( compositeContext, installed, "javax.xml" );
        addFromParentRuntime( compositeContext, installed, "org.apache.xml.serializer" );
        addSWTIfNeeded( compositeContext, swtUnits, service );
        // The delegate jar ships in this plugin's resources and is started separately once the
        // composite is active.
        Bundle delegateBundle = addFromResources( compositeContext, "com.privavik.pulse.installer.validation.delegate.jar" );
        
        // Started transiently, then polled up to ten times one second apart until it is ACTIVE.
        composite.start( Bundle.START_TRANSIENT );
        for( int i = 0; i < 10; i++ ) {
        	if( composite.getState() == Bundle.ACTIVE ) {
        		break;
        	}
        	Thread.sleep( 1000 );
        }
    	if( composite.getState() != Bundle.ACTIVE ) {
    		throw new Exception( composite.getSymbolicName() + " did not start" );
    	}
    	try {
    		delegateBundle.start();
    	} catch( Throwable t ) {
    		// Prints every bundle's state and tries to start each one, so the cause of the
    		// delegate failure shows on the console.
    		dumpCompositeState();
    		throw new Exception( delegateBundle.getSymbolicName() + " did not start", t );
    	}
        // The delegate may reach ACTIVE asynchronously, so its state is polled up to ten seconds.
        for( int i = 0; i < 10; i++ ) {
        	if( delegateBundle.getState() == Bundle.ACTIVE ) {
        		break;
        	}
       		Thread.sleep( 1000 );
        }
    	if( delegateBundle.getState() != Bundle.ACTIVE ) {
    		throw new Exception( delegateBundle.getSymbolicName() + " did not start" );
    	}
    	
		return tempFiles;
        } catch( Exception e ) {
        	cleanupComposite( tempFiles );
        	throw e;
        }
    }
    
	private void dumpCompositeState() {
		// Only used for diagnostics; start failures are printed and never rethrown.
		Bundle[] bundles = composite.getCompositeFramework().getBundleContext().getBundles();
		System.out.println();
		for( Bundle bundle : bundles ) {
			System.out.println( bundle + " " + bundle.getState() );
			try {
				bundle.start( Bundle.START_TRANSIENT );
			} catch( Throwable t ) {
				System.out.println( t );
			}
		}
	}

	private IArtifactRepository loadRepository(URI uri) throws ProvisionException {
        IArtifactRepositoryManager manager = P2Provider.service(
        		IArtifactRepositoryManager.class);
        return manager.loadRepository( uri, new NullProgressMonitor() );
    }
    
	/**
	 * Counts a unit as SWT when its id starts with the SWT prefix and it has at least one
	 * artifact.
	 */
	private boolean isSWTIU(IInstallableUnit iu) {
		if( iu.getId().startsWith( "org.eclipse.swt." ) && iu.getArtifacts() != null && iu.getArtifacts().size() > 0 ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Adds a native SWT fragment for this platform when the installer's SWT units contain none
	 * that match it.
	 */
	private void addSWTIfNeeded(BundleContext context, Set<IInstallableUnit> ius, InstallerResolutionService service) throws Exception {
		// No SWT units in the installer means nothing to add.
		if( ius.isEmpty() ) {
			return;
		}
		Version referenceVersion = null;
		// Returns as soon as any unit fits this platform; otherwise referenceVersion ends up as
		// the version of the last unit iterated.
		for( IInstallableUnit iu : ius ) {
			if( isApplicableForThisOS( iu ) ) {
				return;
			}
			referenceVersion = iu.getVersion();
		}
		// Accepts the same major.minor line: for a reference version 3.5.2 the range is [3.5.0,
		// 3.6.0).
		VersionRange range = new VersionRange( Version.createOSGi( ((Integer)referenceVersion.getSegment( 0 )).intValue(), ((Integer)referenceVersion.getSegment( 1 )).intValue(), 0 ), true, 
				Version.createOSGi( ((Integer)referenceVersion.getSegment( 0 )).intValue(), ((Integer)referenceVersion.getSegment( 1 )).intValue() + 1, 0 ), false );
		SWTInstallableUnitQuery query = new SWTInstallableUnitQuery( range );
		
		BestIUCollector collector = new BestIUCollector();
		// Each base repository is queried; one that fails to load is printed and skipped, and the
		// collector keeps the best match across all of them.
		for( URI uri : service.getBaseURIs() ) {
			try {
				IMetadataRepository repository = P2Provider.service(
						IMetadataRepositoryManager.class).loadRepository( uri, new NullProgressMonitor() );
				collector.addAll( repository.query( query , new NullProgressMonitor() ) );
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		
		if( collector.match == null ) {
			request.getResult().add( new Status( IStatus.WARNING, "com.privavik.pulse.tools.installer", 
					"No SWT fragment found for this platform in range " + range ) );
			return;
		}
		// Mirrored artifacts go into the request's cache repository, from which the bundle file is
		// prepared below.
		SimpleArtifactRepository tempRepository = request.getCacheRepository();
		Set<IArtifactRequest> requests = new HashSet<IArtifactRequest>();
		for( IArtifactKey key : collector.match.getArtifacts() ) {
			Map<String, String> descriptorProperties = CollectAction.createArtifactDescriptorProperties( collector.match );
			requests.add( P2Provider.service(IArtifactRepositoryManager.class).
				createMirrorRequest( key, tempRepository, null, descriptorProperties ) );
		}
		IArtifactRepository source = null;
		// The source is the first base repository containing the key of one mirror request taken
		// from the set.
		for( URI uri : service.getBaseURIs() ) {
			try {
				IArtifactRepository repository = P2Provider.service(
					IArtifactRepositoryManager.class).loadRepository( uri, new NullProgressMonitor() );
				if( repository.contains( ((MirrorRequest)requests.iterator().next()).getArtifactKey() ) ) {
					source = repository;
					break;
				}
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		if( source == null ) {
			request.getResult().add( new Status( IStatus.WARNING, "com.privavik.pulse.tools.installer", 
					"No base repository provides the SWT fragment " + collector.match.getId() ) );
			return;
		}
		source.getArtifacts( requests.toArray( new IArtifactRequest[requests.size()] ), new NullProgressMonitor() );
		
		// Only the first artifact of the match and its first descriptor in the cache repository
		// are installed.
		IArtifactKey key = collector.match.getArtifacts().iterator().next();
		IncrementalSiteTool.ComparableFile tempFile = IncrementalSiteTool.prepareFileForDescriptor( tempRepository, tempRepository.getArtifactDescriptors( key )[0], new NullProgressMonitor() );
		try {
			context.installBundle( tempFile.file.toURL().toString() );
		} catch( Exception e ) {
			System.err.println( tempFile.file );
			e.printStackTrace();
		} finally {
			// The prepared file is cleaned up whether or not installation succeeded.
			tempFile.cleanup();
		}
	}
	
	/**
	 * Keeps the highest-version unit seen; a unit with an equal version replaces the earlier one,
	 * and accept always returns true so collection continues.
	 */
	private final class BestIUCollector extends Collector {
		public IInstallableUnit match = null;
		@Override
		public boolean accept(Object match) {
			if( !(match instanceof IInstallableUnit) ) {
				return true;
			}
			IInstallableUnit iu = (IInstallableUnit)match;
			if( this.match != null ) {
				if( iu.getVersion().compareTo( this.match.getVersion() ) < 0 ) {
					return true;
				}
			}
			this.match = iu;
			return true;
		}
	};
	
	private final class SWTInstallableUnitQuery extends MatchQuery {
		private VersionRange acceptableRange;

		public SWTInstallableUnitQuery(final VersionRange acceptableRange) {
			this.acceptableRange = acceptableRange;
		}

		/**
		 * Matches only installable units inside the range that are SWT units whose filter fits
		 * this platform.
		 */
		public boolean isMatch(final Object candidate) {
			if( !( candidate instanceof IInstallableUnit) ) {
				return false;
			}
			IInstallableUnit iu = (IInstallableUnit)candidate;
			if( !acceptableRange.isIncluded( iu.getVersion() ) ) {
				return false;
			}
			if( isSWTIU( iu ) && isApplicableForThisOS( iu ) ) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * A unit without a filter fits every platform; otherwise its first parameter is taken as an
	 * LDAP filter, re-parsed and matched against filterDictionary.
	 */
	protected boolean isApplicableForThisOS(IInstallableUnit iu) {
		if( iu.getFilter() == null ) {
			return true;
		}
		MatchExpression filter = (MatchExpression)iu.getFilter();
		try {
			return InstallerToolsActivator.createFilter(
					((LDAPFilter)filter.getParameters()[0] ).toString() ).match( filterDictionary );
		} catch( Exception e ) {
			e.printStackTrace();
			// A filter that cannot be read or parsed counts as not applicable.
			return false;
		}
	}

	/**
	 * Marks the name as installed before installing, so later calls with the same name return
	 * null; the running platform's copy of the bundle is installed.
	 */
	private Bundle addFromParentRuntime(BundleContext context, Set<String> installed, String symbolicName) throws IOException, BundleException {
		if( installed.contains( symbolicName ) ) {
			return null;
		}
		installed.add( symbolicName );
		return context.installBundle( FileLocator.getBundleFile( Platform.getBundle( symbolicName ) ).toURL().toString() );
	}
	
	private Bundle addFromResources(BundleContext context, String fileName) throws IOException, BundleException {
		// The resource entry is resolved to a file URL so the composite framework can install it
		// by location.
		return context.installBundle( FileLocator.toFileURL(
			InstallerToolsActivator.getDefault().getBundle().getEntry( "resources/" + fileName ) ).toString() );
	}
	
	private class BundlesComparator implements Comparator<Bundle> {
		public int compare(Bundle b1, Bundle b2) {
			return b1.getSymbolicName().compareTo( b2.getSymbolicName() );
		}
	}
	
	/**
	 * Stops and uninstalls the composite, then deletes each recorded temp file; any exception is
	 * swallowed, so callers in finally or catch blocks keep their original error.
	 */
	protected void cleanupComposite(Set<File> tempFiles) {
		try {
			composite.stop();
			composite.uninstall();
			for( File file : tempFiles ) {
				PlatformServices.getInstance().deleteAll( file, null );
			}
		} catch( Exception e ) {
			// just in case
		}
	}
	
    /**
     * Uses the first side that has descriptors for the key: its canonical file if present, else a
     * temp file unpacked from packed content.
     */
    private File findMatch(IFileArtifactRepository[] sides, IArtifactKey key, Set<File> tempFiles) throws IOException {
        for( IFileArtifactRepository side : sides ) {
            IArtifactDescriptor[] descriptors = side.getArtifactDescriptors( key );
            if( descriptors == null || descriptors.length == 0 ) {
                continue;
            }
            File file = side.getArtifactFile( key );
            if( file != null ) {
                return file;
            }
            file = prepareFromPackedContent( side, descriptors );
            if( file != null ) {
                tempFiles.add( file );
                return file;
            }
        }
        // Null when no side has a descriptor for the key.
        return null;
    }
        
    /**
     * Throws FileNotFoundException when no descriptor is in packed format; with several packed
     * ones, the last one is used.
     */
    private File prepareFromPackedContent(IArtifactRepository side, IArtifactDescriptor[] descriptors) throws IOException {
        IArtifactDescriptor matching = null;
        for( IArtifactDescriptor descriptor : descriptors ) {
            if( isPacked( descriptor ) ) {
                matching = descriptor;
            }
        }
        if( matching == null ) {
            throw new FileNotFoundException( "Could not find canonical or packed version of " + descriptors[0].getArtifactKey() );
        }
        File unpacked = File.createTempFile( "pulse.unpacked.", ".jar" ); //$NON-NLS-1$ //$NON-NLS-2$
        // Stays true only when unpacking throws, so the partial temp file is deleted on failure
        // and kept on success.
        boolean success = true;
        OutputStream os = new BufferedOutputStream( new FileOutputStream( unpacked ) );
        try {
            Pack200Optimizer.getArtifact( (SimpleArtifactRepository)side, matching, os, new NullProgressMonitor() ); 
            success = false;
        } finally {
            os.close();
            if( success )
                unpacked.delete();
        }
        return unpacked;
    }
    
    private static boolean isPacked(IArtifactDescriptor descriptor) {
        return "packed".equals( descriptor.getProperty( IArtifactDescriptor.FORMAT ) ); //$NON-NLS-1$
    }
}
