/*
 * Builds the admin page for third-party libraries. It places a libraries section and a versions
 * section above a tab folder with two tabs: "Exposed Software Details" and "Library Contents". The
 * first tab nests "Exposed Software" and "Used In" tabs beside a details section bound to that
 * exposed software section. The second tab lays out exposed software, browser and dependencies
 * sections side by side. All sections come from the protected factory methods, which return
 * third-party versions; every section is wired to the same versions section. Two inner classes
 * make the nested exposed software list resolve the last version of the chosen library and show a
 * per-entry image and catalog status.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.common.widgets.ui.ImageServices;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransTabFolderRenderer;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.LibraryAccessControl;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.io.InputStream;
import java.util.logging.Level;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ThirdPartyLibraryPage extends LibraryPage
{

   /**
    * Created in createContents. Its children are the two top-level tabs.
    */
   private CTabFolder tabFolder;
   /**
    * Kept so selectAndReveal can forward selections to it. It is null until createContents has
    * run.
    */
   private LibrariesSection librariesSection;

   public ThirdPartyLibraryPage( Composite parent, IAdminDashboard dashboard )
   {
      super( parent, dashboard );
   }

   @Override
   public String getPageMessage()
   {
      return getConfiguration().get( LibrariesKeys.THIRD_PARTY_PAGE_MESSAGE );
   }

   @Override
   public String getPageTitle()
   {
      return getConfiguration().get( LibrariesKeys.THIRD_PARTY_PAGE_TITLE );
   }

   @Override
   public Image getPageImage()
   {
      return Activator.getImage( TITLE_IMAGE_SIZE, getConfiguration()
            .get( LibrariesKeys.THIRD_PARTY_PAGE_IMAGE ) );
   }

   @Override
   public void createContents()
   {
      // The access control is installed before any section is created.
      setAccessControl( new LibraryAccessControl() );

      // create libraries section
      librariesSection = createLibrariesSection();
      librariesSection.createControls( this );
      addSection( librariesSection );

      // create libraries versions section
      LibraryVersionsSection librariesVersionsSection = createLibraryVersionsSection( this,
            librariesSection );

      tabFolder = new CTabFolder( this, SWT.BORDER | SWT.TOP );
      tabFolder.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true,
            true ) );
      tabFolder.setRenderer( new TransTabFolderRenderer( tabFolder, branding ) );
      // This layout data replaces the one set just above. The folder spans two grid columns and
      // grabs only vertical space.
      GridData detailsSash = new GridData( SWT.FILL, SWT.FILL, false, true, 2, 1 );
      tabFolder.setLayoutData( detailsSash );

      // Tabs are added in creation order, so index 0 is "Exposed Software Details" and index 1 is
      // "Library Contents".
      createSoftwareTab( librariesVersionsSection );
      createDetailsTab( librariesVersionsSection );

      tabFolder.setSelection( 0 );
   }

   private void createSoftwareTab( LibraryVersionsSection librariesVersionsSection ) {
      CTabItem item = new CTabItem(tabFolder, SWT.NONE );
      item.setText( "Exposed Software Details" );

      TransComposite parent = new TransComposite("detailscomp", dashboard.getBranding(), tabFolder);
      // Five equal columns: the nested tab folder takes two, and the details section goes into the
      // same grid after it.
      parent.setLayout( GridLayoutUtil.toTabLayout(new GridLayout(5, true)) );
      parent.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
      
      CTabFolder detailsSubTabFolder = new CTabFolder( parent, SWT.BORDER | SWT.TOP );
      detailsSubTabFolder.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true,
            true, 2, 1 ) );
      detailsSubTabFolder.setRenderer( new TransTabFolderRenderer( detailsSubTabFolder, branding ) );
      
      // exposed software
      LibraryVersionExposedSoftwareSection exposedSoftwareSection = createExposedSoftwareNestedTab(librariesVersionsSection, detailsSubTabFolder);
      
      // used in
      createUsedInTab(librariesVersionsSection, detailsSubTabFolder);      

      // Opens the nested folder on "Exposed Software", the first tab added.
      detailsSubTabFolder.setSelection( 0 );

      // details for selected exposed software
      createSoftwareDetailsSection( parent, exposedSoftwareSection );
      
      item.setControl( parent );
   }

/**
    * Creates the exposed software subsection
    * @return the exposed software details
    */
   private LibraryVersionExposedSoftwareSection createExposedSoftwareNestedTab( LibraryVersionsSection librariesVersionsSection, CTabFolder detailsSubTabFolder ) {
      CTabItem item = new CTabItem( detailsSubTabFolder, SWT.NONE );
      item.setText( "Exposed Software" );
      
      // Uses the image variant, which adds images and status subtitles and swaps a selected
      // version for the library's last version.
      LibraryVersionExposedSoftwareSection exposedSection = createExposedSoftwareWithImageSection( detailsSubTabFolder, librariesVersionsSection );
      item.setControl( exposedSection.getControl() );
      
      return exposedSection;
   }

/**
    * Creates the "used in" subsection
    */
   private void createUsedInTab( LibraryVersionsSection librariesVersionsSection, CTabFolder detailsSubTabFolder ) {
      CTabItem item = new CTabItem( detailsSubTabFolder, SWT.NONE );
      item.setText( "Used In" );

      // The "Used In" section is created on the nested folder and shown as this tab's control.
      item.setControl( createUsedInSection( detailsSubTabFolder, librariesVersionsSection ).getControl() );
   }
   
   @Override
   public void selectAndReveal( Object selection )
   {
      // Delegates to the libraries section, so it requires createContents to have run first.
      librariesSection.setSelection( selection );
   }

   private void createSoftwareDetailsSection( TransComposite detailsTab,
         LibraryVersionExposedSoftwareSection ivExposedSection ) {
      
      // The section object is not kept; after createControls has built its controls in the tab
      // composite, the page keeps no reference to it.
      new ThirdPartyLibraryExposedIUDetailsSection(dashboard, ivExposedSection).createControls( detailsTab );
      
   }
   
   private void createDetailsTab( LibraryVersionsSection librariesVersionsSection )
   {
      CTabItem item = new CTabItem(tabFolder, SWT.NONE );
      item.setText( "Library Contents" );

      TransComposite bottom = new TransComposite(
            "detailstab", dashboard.getBranding(), tabFolder );
      // Three equal columns for the exposed software, browser and dependencies sections, in that
      // order.
      bottom.setLayout( GridLayoutUtil.toTabLayout( new GridLayout( 3, true ) ) );
      bottom.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

      // exposed software
      LibraryVersionExposedSoftwareSection exposedSoftwareSection = createExposedSoftwareSection(
            bottom, librariesVersionsSection );

      // contents
      createBrowserSection( bottom, librariesVersionsSection,
            exposedSoftwareSection );

      // dependencies
      createDependenciesSection( bottom, librariesVersionsSection );

      item.setControl( bottom );
   }

   @Override
   protected LibrariesSection createLibrariesSection()
   {
      return new ThirdPartyLibrariesSection( dashboard );
   }

   @Override
   protected LibraryVersionsSection createLibraryVersionsSection(
         Composite parent, LibrariesSection librariesSection )
   {
      return new ThirdPartyLibraryVersionsSection( parent, dashboard,
            librariesSection );
   }

   /**
    * A separate factory, not an override, used only for the nested "Exposed Software" tab.
    */
   protected LibraryVersionExposedSoftwareSection createExposedSoftwareWithImageSection(
         Composite parent, LibraryVersionsSection librariesVersionsSection )
   {
      return new ThirdPartyLibraryVersionExposedSoftwareWithImageSection(
            parent, dashboard, librariesVersionsSection );
   }
   
   @Override
   protected LibraryVersionExposedSoftwareSection createExposedSoftwareSection(
         Composite parent, LibraryVersionsSection librariesVersionsSection )
   {
      return new ThirdPartyLibraryVersionExposedSoftwareSection(
            parent, dashboard, librariesVersionsSection );
   }

   @Override
   protected LibraryVersionBrowserSection createBrowserSection(
         Composite parent, LibraryVersionsSection librariesVersionsSection,
         LibraryVersionExposedSoftwareSection exposedSoftwareSection )
   {
      return new ThirdPartyLibraryVersionBrowserSection( parent, dashboard,
            librariesVersionsSection );
   }

   @Override
   protected LibraryVersionDependenciesSection createDependenciesSection(
         Composite parent, LibraryVersionsSection librariesVersionsSection )
   {
      return new ThirdPartyLibraryVersionDependenciesSection( parent, dashboard,
            librariesVersionsSection );
   }
   
   @Override
   protected LibraryVersionUsedInSection createUsedInSection(
         Composite parent, LibraryVersionsSection librariesVersionsSection )
   {
      return new ThirdPartyLibraryVersionUsedIn( parent, dashboard,
            librariesVersionsSection );
   }

   /**
    * A section whose selection listener swaps the incoming version for the last entry in its
    * library's version set before the usual handling runs.
    */
   private final class ThirdPartyLibraryVersionExposedSoftwareWithImageSection
         extends ThirdPartyLibraryVersionExposedSoftwareSection
   {
      private ThirdPartyLibraryVersionExposedSoftwareWithImageSection(
            Composite parent, IAdminDashboard dashboard,
            LibraryVersionsSection librariesVersionsSection )
      {
         super( parent, dashboard, librariesVersionsSection );
      }

      @Override
      protected ExposedSoftwareVisualization setupVisualization()
      {
         return new ExposedSoftwareWithImageVisualization( getDashboard() );
      }

      @Override
      public void selectionChanged( SelectionChangedEvent event )
      {
         IStructuredSelection selection = (IStructuredSelection) event
               .getSelection();
         // Only the first selected element is used. It is assumed to be a
         // ThirdPartyLibraryVersion.
         ThirdPartyLibraryVersion version = (ThirdPartyLibraryVersion) selection
               .getFirstElement();
         if ( version != null )
         {
            // Looks up the library by the selected version's id and takes the last element of its
            // versions. For example, selecting an older version gets replaced by the last one in
            // that set.
            version = AdminConsoleRoot.getRoot()
                  .getThirdPartyLibraryByID( version.getId() ).getVersions()
                  .last();
            // A new event is built because only the selection changes; the original selection
            // provider is kept.
            event = new SelectionChangedEvent( event.getSelectionProvider(),
                  new StructuredSelection( version ) );
         }
         // An empty selection reaches the superclass unchanged.
         super.selectionChanged( event );
      }
   }

   private final class ExposedSoftwareWithImageVisualization extends
         ExposedSoftwareVisualization
   {
      private ExposedSoftwareWithImageVisualization( IAdminDashboard dashboard )
      {
         super( dashboard );
         // 32-pixel images, matching the size used when scaling images below.
         setImageSize( 32 );
      }

      @Override
      protected Image getImage( ModelObject item )
      {
         // Items that are not ExposedIU skip the lookup and get the default library version image.
         if ( item instanceof ExposedIU )
         {
            ExposedIU iu = (ExposedIU) item;

            // find the library
            ThirdPartyLibraryVersion version = (ThirdPartyLibraryVersion) iu
                  .getParent();
            ThirdPartyLibrarySoftware thirdPartyLibrarySoftware = AdminConsoleRoot
                  .getRoot()
                  .getThirdPartyLibrarySoftware( version.getId() );
            if ( thirdPartyLibrarySoftware != null )
            {
               // find the software
               ThirdPartyLibrarySoftwareExposedIU exposed = null;
               if ( thirdPartyLibrarySoftware.getExposedIU() != null )
               {
                  // Linear scan for the first exposed entry whose id equals the unit's installable
                  // unit id.
                  for ( ThirdPartyLibrarySoftwareExposedIU exposedCandidate : thirdPartyLibrarySoftware
                        .getExposedIU() )
                  {
                     if ( exposedCandidate.getId().equals(
                           iu.getInstallableUnitId() ) )
                     {
                        exposed = exposedCandidate;
                        break;
                     }
                  }
               }

               // we have the exposed software
               if ( exposed != null && exposed.getImage() != null )
               {
                  try
                  {
                     // Reads the image file through the library's content provider, cast to
                     // IVersionedContentProvider, using the image path.
                     InputStream is = ( (IVersionedContentProvider) thirdPartyLibrarySoftware
                           .getContentProvider() )
                           .getStream( exposed.getImage().getPath() );
                     try
                     {
                        // Scales the image to 32 by 26 pixels.
                        return ImageServices.createScaled( is, 32, 26 );
                     }
                     finally
                     {
                        // Closes the stream in a finally block, so it is closed even when scaling
                        // throws.
                        is.close();
                     }
                  }
                  catch ( Exception e )
                  {
                     // Any failure, including a failed cast or read, is logged as a warning, and
                     // the default image is returned instead.
                     DeliveryLog.io().log( Level.WARNING,
                           "Can not get image for exposed software", e );
                  }
               }
            }
         }
         // The fallback for every case that does not return a scaled image.
         return ThirdPartyLibraryPage.this.dashboard.getImages().get(
               LibrariesKeys.THIRD_PARTY_LIBRARY_VERSION_IMAGE );
      }

      @Override
      protected String getSubtitle( ModelObject item )
      {
         // Stays as the subtitle unless a matching entry with a non-null catalog flag is found.
         String messageAboutExposedIU = "Not available in catalog";

         if ( item instanceof ExposedIU )
         {
            ExposedIU iu = (ExposedIU) item;

            // find the library
            ThirdPartyLibraryVersion version = (ThirdPartyLibraryVersion) iu
                  .getParent();
            ThirdPartyLibrarySoftware thirdPartyLibrarySoftware = AdminConsoleRoot
                  .getRoot()
                  .getThirdPartyLibrarySoftware( version.getId() );
            if ( thirdPartyLibrarySoftware != null )
            {
               // find the software
               ThirdPartyLibrarySoftwareExposedIU exposed = null;
               if ( thirdPartyLibrarySoftware.getExposedIU() != null )
               {
                  for ( ThirdPartyLibrarySoftwareExposedIU exposedCandidate : thirdPartyLibrarySoftware
                        .getExposedIU() )
                  {
                     if ( exposedCandidate.getId().equals(
                           iu.getInstallableUnitId() ) )
                     {
                        exposed = exposedCandidate;
                        break;
                     }
                  }
               }

               // we have the exposed software
               if ( exposed != null && exposed.getCatalogAvailable() != null )
               {
                  // Builds a status line. For example, an entry with an image and an empty
                  // description gives "In catalog; has image; no description set".
                  StringBuffer tooltip = new StringBuffer(
                        "In catalog;" );
                  if ( exposed.getImage() != null )
                  {
                     tooltip.append( " has image;" );
                  }
                  else
                  {
                     tooltip.append( " no image set;" );
                  }
                  // An empty description counts the same as no description.
                  if ( exposed.getDescription() != null
                        && exposed.getDescription().length() > 0 )
                  {
                     tooltip.append( " has description" );
                  }
                  else
                  {
                     tooltip.append( " no description set" );
                  }
                  messageAboutExposedIU = tooltip.toString();
               }
            }
         }
         return messageAboutExposedIU;
      }
   }
}
