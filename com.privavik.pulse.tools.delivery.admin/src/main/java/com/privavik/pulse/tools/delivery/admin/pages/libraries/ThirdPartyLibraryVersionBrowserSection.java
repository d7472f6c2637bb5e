/*
 * Each change of selected version reads that version's imported-IU file, decompresses and
 * unmarshals it, and hands the result to showIUs. A null result is passed for an empty selection
 * or for any failure while reading. Selections arrive only because the constructor registers this
 * section as a listener on the versions section.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitIDs;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.GZIPInputStream;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Lists the imported IUs of the selected third-party library version.
 */
public class ThirdPartyLibraryVersionBrowserSection extends
      LibraryVersionBrowserSection
{
   public ThirdPartyLibraryVersionBrowserSection(Composite parent,
         IAdminDashboard dashboard, LibraryVersionsSection librariesVersionsSection)
   {
      super(parent, dashboard, librariesVersionsSection);
      // Registers itself with the versions section, so this section changes whenever the selected
      // version does.
      librariesVersionsSection.addSelectionChangedListener( this );
   }

   @Override
   public void selectionChanged( SelectionChangedEvent event )
   {
      // An empty selection clears the list.
      if ( event.getSelection().isEmpty() )
      {
         showIUs( null );
      }
      else
      {
         // Only the first element of the selection is used, even if several versions are selected.
         ThirdPartyLibraryVersion version = (ThirdPartyLibraryVersion) ( (IStructuredSelection) event
               .getSelection() ).getFirstElement();
         // The version's content holds a gzip-compressed UTF-8 XML file of imported IU ids.
         File iuDetails = version.getContentProvider().getFileFor( "imported-ius.xml.gz" );
         try
         {
            // A missing file raises FileNotFoundException here, which the outer catch turns into
            // an empty list.
            FileInputStream fileIn = new FileInputStream( iuDetails );
            Reader reader;
            try
            {
               reader = new InputStreamReader( new GZIPInputStream( fileIn ), "UTF-8" );
            }
            catch ( Exception e )
            {
               // The GZIPInputStream constructor reads the gzip header, so bad data fails here
               // before any reader exists. The raw file stream is closed by hand before
               // rethrowing, because nothing else would close it.
               fileIn.close();
               throw e;
            }
            try
            {
               InstallableUnitIDs unmarshalled = DeliveryMarshaller.getInstance().unmarshalFromUTF8Reader(
                     InstallableUnitIDs.class, reader, false );
               showIUs( unmarshalled );
            }
            finally
            {
               // Closing the reader also closes the gzip and file streams it wraps.
               reader.close();
            }
         }
         catch ( Exception ex )
         {
            // Open, decompress and unmarshal failures all end here. The list is cleared rather
            // than left showing the previous version's IUs.
            ex.printStackTrace();
            showIUs( null );
         }
      }
   }
   
   @Override
   protected GridData getIUsGroupLayoutData() {
      // Spans 2 columns and 2 rows of the parent grid.
      return new GridData( SWT.FILL, SWT.FILL, true, true, 2, 2 );
   }
}
