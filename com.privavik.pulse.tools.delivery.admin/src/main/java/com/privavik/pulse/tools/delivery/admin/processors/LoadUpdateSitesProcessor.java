/*
 * Finds the software that the configured source sites expose, and retries the lookup under a fixed
 * order of connection setups until one works or the user backs out. runWithErrorHandling moves
 * through TryConnection states: direct, last known good proxy, admin console proxy, then prompting
 * through a network-setup branch and recovering through a download-error branch. Each attempt puts
 * settings into the contexts, calls LibraryServices.getExposedUIs and then resets the settings in
 * a finally block. During a lookup the processor is registered as the auth callback, so a
 * credential request opens an authentication branch. Results, errors and settings are passed
 * between steps through context objects from the shared context provider.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import com.privavik.pulse.client.delivery.admin.LibraryServices;
import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IRequestedAuthenticationContext;
import com.privavik.pulse.installer.context.base.IRequestedAuthenticationContext.AuthInfo;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsContext;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsTestResultsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.online.authentication.IAuthCallbackContext;
import com.privavik.pulse.installer.processor.online.load.IAuthenticationRequestCallback;
import com.privavik.pulse.tools.delivery.admin.contexts.IOriginalNetworkSettingsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IUpdateSiteErrorsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.http.CommunicationsServices;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.p2.core.UIServices.AuthenticationInfo;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * The three required branches are the inner branch classes below, which runWithErrorHandling and
 * getUsernamePassword start with branch().
 */
@ContextConsumer( value = { IConfigurationContext.class } )
@Branches( required = { LoadUpdateSitesProcessor.DownloadErrorBranch.class, LoadUpdateSitesProcessor.NetworkSetupBranch.class, LoadUpdateSitesProcessor.AuthenticationRequestedBranch.class } )
@ConfigurationConsumer( LoadUpdateSitesKeys.class )
@ContextProvider( value = { LibraryVersionImportContext.class, IUpdateSiteErrorsContext.class, ISimpleNetworkSettingsTestResultsContext.class, ISimpleNetworkSettingsContext.class, IOriginalNetworkSettingsContext.class, IAuthCallbackContext.class, IRequestedAuthenticationContext.class } )
public class LoadUpdateSitesProcessor extends ProcessorWithFatalErrorHandling implements IAuthenticationRequestCallback {

	// The value matches the 100-unit SubMonitor scale that runWithErrorHandling converts the
	// monitor to.
	@Override
	public int getTotalWork() {
		return 100;
	}

	// Returns next after an OK lookup, or when a branch returns null. Returns back when a branch
	// jumps to the parent with "no-new-data".
	@Override
	public SequenceResult runWithErrorHandling( IProgressMonitor monitor ) {
		LibraryVersionImportContext librariesContext = getContextProvider().getContext( LibraryVersionImportContext.class );

		SortedSet<URIValue> sites = librariesContext.getSourceSites();
		SubMonitor iprogress = SubMonitor.convert( monitor, "", 100 );

		// Stored before any switch below changes the settings contexts.
		NetworkSettingsServices.getInstance().saveOriginalNetworkSettings( getContextProvider() );

		IStatus exposedResult = null;
		boolean connectionSet = false;
		boolean proxySetupDone = false;
		TryConnection tryConnection = null;
		// Runs once before the first attempt, not on each retry.
		resetRepositories( sites );
		// The same set is passed to every attempt and is stored as available software only after
		// an OK result.
		TreeSet exposedUIs = new TreeSet();
		do {
			try {
				// The next state comes from the previous one. null gives DIRECT, a failed DIRECT
				// gives LAST_KNOWN_GOOD_PROXY, a failed LAST_KNOWN_GOOD_PROXY gives
				// ADMIN_CONSOLE_PROXY, and so on.
				tryConnection = TryConnection.getConnectionToTry( tryConnection, exposedResult );
				switch ( tryConnection ) {
					case DIRECT:
						connectionSet = switchToDirectConnection();
						break;
					case LAST_KNOWN_GOOD_PROXY:
						connectionSet = switchToLastKnownProxyConnection();
						// In a do-while, continue goes to the condition. exposedResult still holds
						// the failed DIRECT result, so the loop runs again and moves on to the
						// next state. The finally skips the reset because connectionSet is false.
						if ( !connectionSet ) {
							continue;
						}
						break;
					case ADMIN_CONSOLE_PROXY:
						connectionSet = switchToAdminConsoleProxyConnection();
						if ( !connectionSet ) {
							continue;
						}
						break;
					case PROMPT_PROXY:
						// Drops settings recorded by earlier attempts. They are set again only
						// after an OK lookup.
						librariesContext.setNetworkSettings( null );
						ISimpleNetworkSettingsContext simpleNetworkSettingsContext = getContextProvider().getContext( ISimpleNetworkSettingsContext.class );
						// Stays true only while the network-setup branch runs, and is cleared once
						// the branch returns.
						simpleNetworkSettingsContext.setPrepopulatingProxyRequest( true );
						NetworkSettingsServices.getInstance().loadSavedInternetProxySettings( getContextProvider() );
						proxySetupDone = true;
						// we are at a repository access error, so go and ask for proxy username and password
						SequenceResult proxyResult = branch( new NetworkSetupBranch() );
						// With no branch result the step ends as next and no lookup is attempted.
						if ( proxyResult == null ) {
							return SequenceResult.createNext();
						}
						if ( proxyResult.getType() == SequenceResult.SequenceResultType.JUMP && ISequenceIdentifier.RETURN_TO_PARENT == proxyResult.getSequenceIdentifier() ) {
							// Any extra data other than "no-new-data" counts as newly entered
							// settings to try.
							connectionSet = !"no-new-data".equals( proxyResult.getExtraData() );
							if ( !connectionSet ) {// cancelled
								return SequenceResult.createBack();
							}	// else loop back to try credentials
						}
						// done prepopulating the proxy request
						simpleNetworkSettingsContext.setPrepopulatingProxyRequest( false );
						break;
					// The settings were already entered in the download-error branch, and
					// connectionSet was left true before looping back.
					case RECOVER_PROXY_ERROR: // the exceptional case:
						break;
				}
				// Settings are copied only when a switch changed them. Otherwise the lookup runs
				// with the active settings as they are.
				if ( connectionSet ) {
					// copy to running context
					NetworkSettingsServices.getInstance().copyNetworkSettings( getContextProvider() );
				}
				// Resets the remaining work on each retry, so every attempt's newChild(80) takes
				// 80 of a fresh 100.
				iprogress.setWorkRemaining( 100 );
				IAuthCallbackContext callbackContext = getContextProvider().getContext( IAuthCallbackContext.class );
				// Registered only for the duration of the lookup. The finally removes it even when
				// getExposedUIs throws.
				callbackContext.setAuthCallback( this );
				try {
					// A new set for each attempt, placed in the context before the call that fills
					// it.
					TreeSet referencedSites = new TreeSet();
					librariesContext.setAvailableReferencedSites( referencedSites );
					exposedResult = LibraryServices.getInstance().getExposedUIs( sites, referencedSites, exposedUIs, iprogress.newChild( 80 ) );
				} finally {
					callbackContext.setAuthCallback( null );
				}

				if ( exposedResult.isOK() ) {
					librariesContext.setAvailableSoftware( exposedUIs );

					if ( connectionSet ) {
						// Only proxies that were prompted for or recovered are saved as last good.
						// Direct, last-good and admin console setups are not saved again.
						if ( tryConnection.equals( TryConnection.PROMPT_PROXY )
								|| tryConnection.equals( TryConnection.RECOVER_PROXY_ERROR ) ) {
							NetworkSettingsServices.getInstance().setLastGoodInternetProxy( CommunicationsServices.getActiveSettings() );
						}
						librariesContext.setNetworkSettings( CommunicationsServices.getActiveSettings() );
					}
				}
			} finally {
				// Runs on success, on failure and on exceptions, whenever this attempt switched
				// settings.
				if ( connectionSet ) {
					NetworkSettingsServices.getInstance().resetConnectionSettings( getContextProvider() );
				}
			}

			if ( exposedResult.isOK() ) {
				return SequenceResult.createNext();
			} else {
				// A failed DIRECT, LAST_KNOWN_GOOD_PROXY or ADMIN_CONSOLE_PROXY attempt skips this
				// block and loops on to the next state. Errors are sorted and shown only for
				// prompt and recovery attempts.
				if ( tryConnection.equals( TryConnection.PROMPT_PROXY )
						|| tryConnection.equals( TryConnection.RECOVER_PROXY_ERROR ) ) {
					List<IStatus> tcpErrors = new ArrayList<IStatus>();
					List<IStatus> httpErrors = new ArrayList<IStatus>();
					List<IStatus> otherErrors = new ArrayList<IStatus>();
					IStatus children[] = exposedResult.getChildren();
					if ( children == null ) {
						// no children -- top level status is the error
						otherErrors.add( exposedResult );
					}
					for ( IStatus status : children ) {
						// Children with codes 101 and 102 go to the TCP list, 103 goes to the HTTP
						// list and any other code goes to the other list. For example, codes 101,
						// 103 and 7 put one status in each list.
						switch ( status.getCode() ) {
							case 101:
							case 102:
								tcpErrors.add( status );
								break;
							case 103:
								httpErrors.add( status );
								break;
							default:
								otherErrors.add( status );
								break;
						}
					}

					IUpdateSiteErrorsContext updateSiteErrorsContext = getContextProvider().getContext( IUpdateSiteErrorsContext.class );
					updateSiteErrorsContext.setTCPErrors( tcpErrors );
					updateSiteErrorsContext.setHttpErrors( httpErrors );
					updateSiteErrorsContext.setOtherErrors( otherErrors );

					// Loads the saved proxy settings once, unless the PROMPT_PROXY path already
					// did, so the error branch opens with them.
					if ( !proxySetupDone ) {
						NetworkSettingsServices.getInstance().loadSavedInternetProxySettings( getContextProvider() );
						proxySetupDone = true;
					}

					SequenceResult result = branch( new DownloadErrorBranch() );
					// break leaves the do-while and reaches the final createNext even though the
					// lookup failed.
					if ( result == null ) {
						// no result: stop retrying
						break;
					}

					if ( result.getType() == SequenceResult.SequenceResultType.JUMP && ISequenceIdentifier.RETURN_TO_PARENT == result.getSequenceIdentifier() ) {
						if ( "no-new-data".equals( result.getExtraData() ) ) {
							return SequenceResult.createBack();
						}
					}

					// retry with the settings entered in the error branch
					connectionSet = true;
					tryConnection = TryConnection.RECOVER_PROXY_ERROR;
				}
			}
		} while ( !exposedResult.isOK() );
		return SequenceResult.createNext();
	}

	/**
	 * Switch to admin console configured proxy server
	 * @return true, if the admin console uses a proxy that is not the same as the last known good proxy
	 */
	private boolean switchToAdminConsoleProxyConnection() {
		if ( CommunicationsServices.getActiveSettings().hasProxies() ) {
			if ( NetworkSettingsServices.getInstance().hasLastGoodInternetProxy() ) {
				// Arrays.equals compares the proxies element by element. Equal arrays would only
				// repeat the LAST_KNOWN_GOOD_PROXY attempt, which runs just before this one.
				if ( Arrays.equals( CommunicationsServices.getActiveSettings().getProxies(), NetworkSettingsServices.getInstance().getLastGoodInternetProxy().getProxies() ) ) {
					return false;
				}
			}
			ISimpleNetworkSettingsContext adminProxyContext = getContextProvider().getContext( ISimpleNetworkSettingsContext.class );
			// Fills the settings context that runWithErrorHandling then copies to the running
			// context.
			NetworkSettingsServices.getInstance().copyProxyData( CommunicationsServices.getActiveSettings(), adminProxyContext );
			return true;	// OK, try admin console setup
		}
		return false; // no admin console proxy, no sense to test
	}

	/**
	 * @return true, if there is any last known good proxy settings
	 */
	private boolean switchToLastKnownProxyConnection() {
		if ( NetworkSettingsServices.getInstance().hasLastGoodInternetProxy() ) {
			// we have a previously known-to-work proxy setup, so try it
			ISimpleNetworkSettingsContext adminProxyContext = getContextProvider().getContext( ISimpleNetworkSettingsContext.class );
			NetworkSettingsServices.getInstance().copyProxyData( NetworkSettingsServices.getInstance().getLastGoodInternetProxy(), adminProxyContext );
			return true;	// OK, tried last known good proxy setup
		}
		return false; // no past proxies, no sense to test
	}

	// States in fallback order. The last two repeat until a lookup succeeds or a branch ends the
	// loop.
	enum TryConnection {

		DIRECT, LAST_KNOWN_GOOD_PROXY, ADMIN_CONSOLE_PROXY, PROMPT_PROXY, RECOVER_PROXY_ERROR;

		/**
		 * lastTried is null only on the first pass. PROMPT_PROXY and RECOVER_PROXY_ERROR both fall
		 * to default, so after them every retry is RECOVER_PROXY_ERROR.
		 */
		public static TryConnection getConnectionToTry( TryConnection lastTried, IStatus exposedResult ) {
			if ( lastTried == null ) {
				return DIRECT;
			}
			switch ( lastTried ) {
				case DIRECT:
					return LAST_KNOWN_GOOD_PROXY;
				case LAST_KNOWN_GOOD_PROXY:
					return ADMIN_CONSOLE_PROXY;
				case ADMIN_CONSOLE_PROXY:
					// If a failed admin console attempt matches isNoRepostoryFound, the prompt is
					// skipped. The next pass is RECOVER_PROXY_ERROR, whose failure opens the
					// download-error branch.
					if ( isNoRepostoryFound( exposedResult ) ) {
						return RECOVER_PROXY_ERROR;
					}
					return PROMPT_PROXY;
				default:
					return RECOVER_PROXY_ERROR;
			}
		}

		/**
		 * True only for a multi-status whose first child has code 1000. Later children are not
		 * checked. A null status, a single status and empty or null children all give false.
		 */
		private static boolean isNoRepostoryFound( IStatus exposedResult ) {
			if ( exposedResult == null ) {
				return false;
			}
			if ( !exposedResult.isMultiStatus() ) {
				return false;
			}
			IStatus[] children = exposedResult.getChildren();
			if ( children == null ) {
				return false;
			}
			if ( children.length < 1 ) {
				return false;
			}

			IStatus firstChild = children[ 0 ];
			if ( 1000 == firstChild.getCode() ) {
				return true;
			}
			return false;
		}

	}

	// Clears the proxy server in the context when the active settings have proxies, so the copy
	// step applies a direct setup. Returns false when there are no proxies, because the active
	// settings are already direct and nothing needs copying or resetting.
	private boolean switchToDirectConnection() {
		if ( CommunicationsServices.getActiveSettings().hasProxies() ) {
			ISimpleNetworkSettingsContext adminProxyContext = getContextProvider().getContext( ISimpleNetworkSettingsContext.class );
			adminProxyContext.setProxyServer( null );
			return true;
		}
		return false;
	}

	// Failures are logged as warnings and never thrown, so a reset problem does not stop the
	// lookup. The catch inside the loop lets the remaining sites be handled after one bad URI.
	@SuppressWarnings( "restriction" )
	private void resetRepositories( SortedSet<URIValue> sites ) {
		try {
			AbstractRepositoryManager artifactRepoMgr = (AbstractRepositoryManager) P2Provider.service( IArtifactRepositoryManager.class );
			AbstractRepositoryManager metadataRepoMgr = (AbstractRepositoryManager) P2Provider.service( IMetadataRepositoryManager.class );
			P2Accessor.AbstractRepositoryManager_resetInMemoryRepos( artifactRepoMgr );
			P2Accessor.AbstractRepositoryManager_resetInMemoryRepos( metadataRepoMgr );
			for ( URIValue siteUri : sites ) {
				if ( siteUri.getURI() == null ) {
					DeliveryLog.io().log( Level.WARNING, "URI Value is null" ); //$NON-NLS-1$
				}
				try {
					URI fixedURI = URIUtil.fromString( siteUri.getURI() );
					P2Accessor.AbstractRepositoryManager_clearNotFound( artifactRepoMgr, fixedURI );
					P2Accessor.AbstractRepositoryManager_clearNotFound( metadataRepoMgr, fixedURI );
				} catch ( Exception e ) {
					DeliveryLog.io().log( Level.WARNING, MessageFormat.format( "Unable to clear repository {0}", siteUri.getURI() ), e ); //$NON-NLS-1$
				}
			}
		} catch ( Exception e ) {
			DeliveryLog.io().log( Level.WARNING, "Can not reset repositories", e ); //$NON-NLS-1$
		}
	}

	// Always returns true. A status caused by an IOException gets the IO description, and any
	// other status gets the general one.
	@Override
	protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext ) {
		// invalid repo
		if ( status.getException() instanceof IOException ) {
			errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get( LoadUpdateSitesKeys.IO_ERROR_DESCRIPTION ) );
			return true;
		}
		// just place information about contacting URI
		errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get( LoadUpdateSitesKeys.ERROR_DESCRIPTION ) );
		return true;
	}

	@Override
	public AuthenticationInfo getUsernamePassword( String location ) {
		// Delegates with no previous credential, so the branch sees a null AuthInfo.
		return getUsernamePassword( location, null );
	}

	@Override
	public AuthenticationInfo getUsernamePassword( String url, AuthenticationInfo previousCredential ) {
		// Records the URL and the previous credential in the context, then runs the authentication
		// branch and returns its result. A null branch result or null extra data yields null.
		IRequestedAuthenticationContext requestedAuthenticationContext = getContextProvider().getContext( IRequestedAuthenticationContext.class );
		AuthInfo authInfo = toAuthInfo( previousCredential );
		requestedAuthenticationContext.addRequestedAuthentication( url, authInfo );
		SequenceResult askCredentialsResult = branch( new AuthenticationRequestedBranch() );
		if ( askCredentialsResult == null ) {
			return null;
		}
		return toAuthenticationInfo( (AuthInfo) askCredentialsResult.getExtraData() );
	}

	private AuthenticationInfo toAuthenticationInfo( AuthInfo authInfo ) {
		// null maps to null. The save flag carries over from shouldSave.
		if ( authInfo == null ) {
			return null;
		}
		return new AuthenticationInfo( authInfo.getUserName(), authInfo.getPassword(), authInfo.shouldSave() );
	}

	private AuthInfo toAuthInfo( AuthenticationInfo credential ) {
		// null maps to null. saveResult becomes the AuthInfo save flag.
		if ( credential == null ) {
			return null;
		}
		return new AuthInfo( credential.getUserName(), credential.getPassword(), credential.saveResult() );
	}

	/**
	 * Branch definition for download errors branch.
	 * 
	 */
	@BranchID( "download-error" )
	public class DownloadErrorBranch implements IBranch {

		/**
		 * Uses the processor's provider, so the branch reads the TCP, HTTP and other error lists
		 * set just before branching.
		 */
		@Override
		public IScopedContextProvider getContextProvider() {
			return LoadUpdateSitesProcessor.this.getContextProvider();
		}

	}

	/**
	 * Branch definition for Network Setup branch.
	 * 
	 */
	@BranchID( "network-setup" )
	public class NetworkSetupBranch implements IBranch {

		/**
		 * Uses the processor's provider, so the branch sees the saved proxy settings and the
		 * prepopulating flag.
		 */
		@Override
		public IScopedContextProvider getContextProvider() {
			return LoadUpdateSitesProcessor.this.getContextProvider();
		}

	}

	/**
	 * Branch definition for authentication requested branch.
	 * 
	 */
	@BranchID( "authentication-requested" )
	public class AuthenticationRequestedBranch implements IBranch {

		/**
		 * Uses the processor's provider, so the branch reads the requested URL and credential that
		 * getUsernamePassword added.
		 */
		@Override
		public IScopedContextProvider getContextProvider() {
			return LoadUpdateSitesProcessor.this.getContextProvider();
		}

	}

}
