/*
 * Estimates the download bytes and on-disk bytes of a p2 provisioning run as a Sizing phase.
 * initializePhase puts an empty list under "artifactRequests" in the phase parameters.
 * completePhase reads the request arrays stored under that key and removes duplicate requests. For
 * each request it then picks sizes from the artifact descriptors of repositories ordered
 * local-first. The running totals and counters live in fields that are never reset, so an instance
 * only makes sense for one run; the getters and isConsideredValid read them afterwards.
 */
package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.phases.Sizing;
import org.eclipse.equinox.internal.provisional.p2.artifact.repository.processing.ProcessingStepHandler;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.artifact.IProcessingStepDescriptor;

public class PulseSizing extends Sizing {
  private long sizeOnDisk;
  private long dlSize;
  private int totalIUsToDownload = 0;
  private int totalIUsWithoutDownloadSize = 0;

  public PulseSizing( int weight ) {
    super( weight );
  }

  /**
   * Only operands with a non-null second unit are sized; an operand whose second unit is null is
   * skipped.
   */
  protected boolean isApplicable( InstallableUnitOperand op ) {
    if( op.second() != null ) {
      return true;
    }
    return false;
  }

  public long getDiskSize() {
    return sizeOnDisk;
  }

  public long getDlSize() {
    return dlSize;
  }

  public boolean isConsideredValid() {
    // Valid while unknown-size requests are at most 20% of all counted requests: with 10 requests,
    // 2 unknown gives 2 <= 2.0 (true) and 3 gives false; with no requests, 0 <= 0 is true.
    if( totalIUsWithoutDownloadSize <= totalIUsToDownload * .2 ) {
      return true;
    }
    return false;
  }

  @Override
@SuppressWarnings( "rawtypes" )
  protected String getProblemMessage() {
    return "Sizing Errors";
  }

  @Override
@SuppressWarnings( { "rawtypes", "unchecked" } )
  protected IStatus completePhase( IProgressMonitor monitor, IProfile profile, Map parameters ) {
    // The list is expected to have been created by initializePhase; each element is an array of
    // requests, and null arrays are skipped.
    List artifactRequests = ( List )parameters.get( "artifactRequests" );
    // The set merges requests that are equal, so each one is sized and counted once.
    Set requestSet = new HashSet( artifactRequests.size() );
    OfflineInstallerBundleService bundleService = OfflineInstallerBundleService.getInstance();
    for( Object object : artifactRequests ) {
      IArtifactRequest[] requests = ( IArtifactRequest[] )object;
      if( requests == null )
        continue;
      for( int i = 0; i < requests.length; i++ ) {
        requestSet.add( requests[ i ] );
      }
    }
    IArtifactRepositoryManager manager
      = P2Provider.service( IArtifactRepositoryManager.class );
    URI[] repos = null;
    // Repositories come from the provisioning context when one is given; otherwise, or if it
    // yields none, every repository the manager knows is used.
    ProvisioningContext ctx = ( ProvisioningContext )parameters.get( "context" );
    if( ctx != null ) {
      repos = P2Accessor.ProvisioningContext_getArtifactRepositories( ctx );
    }
    if( repos == null ) {
      repos = manager.getKnownRepositories( IRepositoryManager.REPOSITORIES_ALL );
    }
    // Local URIs map to 0 and remote ones to 1, so local repositories sort first (0 - 1 = -1);
    // ties fall back to natural URI order, which keeps the order fixed.
    Arrays.sort( repos, new Comparator<URI>() {
      public int compare( final URI lhs, final URI rhs ) {
        int xorComp = ( PulseURIUtil.isRemote( lhs ) ? 1 : 0 ) - ( PulseURIUtil.isRemote( rhs ) ? 1 : 0 );
        if( xorComp != 0 )
          return xorComp;
        return lhs.compareTo( rhs );
      }
    } );
    IArtifactRepository[] repositories = new IArtifactRepository[repos.length];
    for( int j = 0; j < repos.length; j++ ) {
      try {
        // A repository that fails to load leaves a null slot, which the descriptor scan below
        // skips.
        repositories[ j ] = manager.loadRepository( repos[ j ], null );
      } catch( ProvisionException ex ) {
        // ignore
      }
    }
    for( IArtifactRequest req : ( Set<IArtifactRequest> )requestSet ) {
      long thisDlSize = -1;
      long thisDiskSize = -1;
      IArtifactDescriptor bestDescriptor = null;
      for( int m = 0; m < repos.length; m++ ) {
        IArtifactRepository next = repositories[ m ];
        if( next == null )
          continue;
        IArtifactDescriptor descriptors[] = next.getArtifactDescriptors( req.getArtifactKey() );
        outer: for( IArtifactDescriptor descriptor : descriptors ) {
          // A descriptor with a "format" property is used only if it can be processed and every
          // one of its processing steps can be created; otherwise "continue outer" moves on to the
          // next descriptor.
          if( descriptor.getProperty( "format" ) != null ) {
            // Check if the artifact is processed or not.
            if( !ProcessingStepHandler.canProcess( descriptor ) ) {
              System.out.println( "++  Unprocessable: " + descriptor );
              continue;
            }
            IProcessingStepDescriptor[] steps = descriptor.getProcessingSteps();
            ProcessingStepHandler handler = new ProcessingStepHandler();
            for( int k = 0; k < steps.length; k++ ) {
              if( !handler.create( P2Provider.getAgent(), steps[ k ], descriptor ).getStatus().isOK() ) {
                System.out.println( "++  Can't process due to bad step: " + descriptor + " - "
                                    + steps[ k ].getData() );
                continue outer;
              }
            }
          }
          // Missing sizes stand in for each other, and disk size is never below download size:
          // download.size 500 alone gives 500/500; artifact.size 300 with download.size 400 gives
          // disk 400. A non-numeric property throws NumberFormatException.
          long diskSize = 0;
          long tempDlSize = 0;
          if( descriptor.getProperty( "artifact.size" ) != null ) {
            diskSize = Long.parseLong( descriptor.getProperty( "artifact.size" ) );
          }
          if( descriptor.getProperty( "download.size" ) != null ) {
            tempDlSize = Long.parseLong( descriptor.getProperty( "download.size" ) );
          }
          if( diskSize == 0 && tempDlSize > 0 ) {
            diskSize = tempDlSize;
          }
          if( tempDlSize == 0 && diskSize > 0 ) {
            tempDlSize = diskSize;
          }
          if( diskSize < tempDlSize ) {
            diskSize = tempDlSize;
          }
          // consider local repositories free
          if( !PulseURIUtil.isRemote( repos[ m ] ) ) {
            thisDlSize = 0;
            if( diskSize > 0 ) {
              thisDiskSize = diskSize;
            }
            bestDescriptor = descriptor;
            break;
          }
          // Artifacts already held by the offline installer bundle service also cost no download;
          // this branch keeps whatever bestDescriptor was chosen before.
          if( bundleService.isEnabled() || bundleService.containExtraArtifacts() ) {
            if( bundleService.isBundledJRE( descriptor.getArtifactKey() )
                || bundleService.hasArtifact( descriptor.getArtifactKey() ) ) {
              thisDlSize = 0;
              if( diskSize > 0 ) {
                thisDiskSize = diskSize;
              }
              break;
            } else if( next instanceof SimpleArtifactRepository ) {
              // For simple repositories, the descriptor's resolved location is checked against
              // bundled content, but only while the service is enabled.
              SimpleArtifactRepository safeRepo = ( SimpleArtifactRepository )next;
              URI location = safeRepo.getLocation( descriptor );
              if( location != null && bundleService.isEnabled() && bundleService.hasContentForURI( location ) ) {
                thisDlSize = 0;
                if( diskSize > 0 ) {
                  thisDiskSize = diskSize;
                }
                break;
              }
            }
          }
          // Across all repositories, the smallest positive download size wins, and bestDescriptor
          // follows it.
          if( tempDlSize > 0 ) {
            if( thisDlSize == -1 || tempDlSize < thisDlSize ) {
              bestDescriptor = descriptor;
              thisDlSize = tempDlSize;
            }
          }
          // The disk size kept is likewise the smallest positive value seen.
          if( diskSize > 0 ) {
            if( thisDiskSize == -1 ) {
              thisDiskSize = diskSize;
            } else {
              thisDiskSize = Math.min( diskSize, thisDiskSize );
            }
          }
        }
      }
      // A request still at -1 had no usable download size anywhere; a request that resolved to 0
      // is not counted here.
      if( thisDlSize == -1 ) {
        totalIUsWithoutDownloadSize++;
      }
      System.out.println( "Best descriptor is: " + bestDescriptor );
      // Only positive sizes add to the totals, so -1 and 0 contribute nothing.
      if( thisDlSize > 0 )
        dlSize += thisDlSize;
      if( thisDiskSize > 0 ) {
        sizeOnDisk += thisDiskSize;
      }
      totalIUsToDownload++;
    }
    return null;
  }

  public int getTotalIUsToDownload() {
    return totalIUsToDownload;
  }

  public int getTotalIUsWithoutDownloadSize() {
    return totalIUsWithoutDownloadSize;
  }

  @Override
  @SuppressWarnings( { "rawtypes", "unchecked" } )
  protected IStatus initializePhase( IProgressMonitor monitor,
                                                    IProfile profile,
                                                    Map<String, Object> parameters ) {
    parameters.put( "artifactRequests", new ArrayList() );
    return null;
  }
}
