/*
 * Runs as a background job that keeps each active delivery package's notification records in step
 * with the custom JAR files in that package's content. For every notification it looks for the
 * file "notifications/<id>.jar", computes its binary signature, and then adds, updates or removes
 * the notification's custom-jar record. Only a package where checkForChanges reported a change is
 * locked and persisted. Once scheduled, run reschedules itself 15000 ms after each pass.
 */
package com.privavik.pulse.tools.delivery.admin.internal;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotification;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotificationCustomJar;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.File;
import java.io.IOException;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class CustomNotificationsListenerJob extends Job
{
  public CustomNotificationsListenerJob()
  {
    super( "Custom notification job" );
  }

  protected IStatus run( IProgressMonitor monitor )
  {
    // Only packages that pass the ACTIVE filter are scanned, so inactive packages keep whatever
    // custom-jar records they already have.
    for( DeliveryPackage dp : AdminConsoleRoot.getRoot().getPackages( AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE ) )
    {
      if( checkForChanges( dp ) )
      {
        // The package is unlocked in the finally block, so a persist failure cannot leave it
        // locked; a RuntimeException is logged and the loop moves on to the next package.
        dp.lock();
        try
        {
          dp.persist( new ModelObject[] { dp } );
        }
        catch( RuntimeException e )
        {
          DeliveryLog.io().log( Level.WARNING, "Unable to persist package " + dp.getId() );
        }
        finally
        {
          dp.unlock();
        }
      }
    }

    // The job reschedules itself every time, whether or not anything changed or failed, which
    // produces a polling cycle of about 15 seconds.
    schedule( 15000 );
    return Status.OK_STATUS;
  }

  private boolean checkForChanges( DeliveryPackage dp )
  {
    SortedSet notifications = dp.getNotifications();
    if( notifications == null || notifications.isEmpty() )
      return false;

    boolean changed = false;
    for( Object o : notifications )
    {
      DeliveryPackageNotification notification = (DeliveryPackageNotification)o;
      DeliveryPackageNotificationCustomJar customJar = notification.getCustomJar();

      String jarPath = calculateJarPath( notification.getId() );
      String jarChecksum = getJarChecksum( dp, jarPath );
      // Three cases change the model. If there is a file but no record, a record is created and
      // the file is registered as modified locally. If there is a record but no file, the record
      // is cleared. If both exist and the checksums differ, the stored checksum is updated.
      if( customJar == null )
      {
        if( jarChecksum == null )
          continue;

        notification.setCustomJar( new DeliveryPackageNotificationCustomJar( jarPath, jarChecksum ) );

        // The registered path is relative to the package folder; for example, package "p1" with
        // notification "n1" gives "metavc/packages/p1/notifications/n1.jar".
        DataService.getInstance().addModifiedLocallyFile(
            new Path( "metavc/packages/" + dp.getId() + "/" + jarPath ) );

        changed = true;
      }
      else
      {
        if( jarChecksum == null )
        {
          notification.setCustomJar( null );
          changed = true;
        }
        else if( !customJar.getChecksum().equals( jarChecksum ) )
        {
          customJar.setChecksum( jarChecksum );
          changed = true;
        }
      }
    }

    return changed;
  }

  private String getJarChecksum( DeliveryPackage dp, String jarPath )
  {
    // The cast requires the package's content provider to implement IVersionedContentProvider; any
    // other provider fails here with a ClassCastException.
    IVersionedContentProvider provider = (IVersionedContentProvider)dp.getContentProvider();
    File jar = provider.getFileFor( jarPath );
    // A missing path, or a path that is not a regular file, yields null, which the caller treats
    // as "no custom jar".
    if( jar == null || !jar.isFile() )
      return null;

    try
    {
      return BinarySignatureService.calculateBinarySignature( jar );
    }
    catch( IOException e )
    {
      // A signature failure also returns null, so an existing record for this notification is
      // cleared on this pass.
      DeliveryLog.io().log( Level.WARNING, "Unable to calculate binary signature for " + jar.getPath() );
      return null;
    }
  }

  private String calculateJarPath( String notificationId )
  {
    return "notifications/" + notificationId + ".jar";
  }
}
