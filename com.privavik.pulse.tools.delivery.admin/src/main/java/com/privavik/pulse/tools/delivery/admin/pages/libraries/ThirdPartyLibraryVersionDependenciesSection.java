/*
 * Fills the dependencies viewer for a selected third-party library version. The viewer input is
 * the combined contents of the version's imported-from set, pack dependencies and third-party
 * dependencies. When the selection is empty, the viewer is cleared instead.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Composite;

public class ThirdPartyLibraryVersionDependenciesSection extends
      LibraryVersionDependenciesSection
{

   public ThirdPartyLibraryVersionDependenciesSection(Composite parent,
         IAdminDashboard dashboard, LibraryVersionsSection librariesVersionsSection)
   {
      super(parent, dashboard, librariesVersionsSection);
   }
   
   /**
    * Overrides the inherited selection handling so that all three dependency kinds appear
    * together.
    */
   @Override
   public void selectionChanged( SelectionChangedEvent event )
   {
      IStructuredSelection selection = (IStructuredSelection) event
            .getSelection();
      if ( selection.isEmpty() )
      {
         // An empty array clears the viewer when nothing is selected.
         getDependenciesViewer().setInput( new Object[ 0 ] );
      }
      else
      {
         // Only the first selected element is used, cast to a ThirdPartyLibraryVersion.
         ThirdPartyLibraryVersion version = (ThirdPartyLibraryVersion) selection
               .getFirstElement();
         // A HashSet: an item found in more than one source appears only once, and the sorted
         // order of the source sets is not kept.
         Set<Object> dependencies = new HashSet<Object>();
         SortedSet<?> importedFrom = version
               .getImportedFrom();
         // Each source set may be null; a null set is skipped rather than added.
         if ( importedFrom != null )
         {
            dependencies.addAll( importedFrom );
         }
         SortedSet<?> packDependencies = version
               .getPackDependencies();
         if ( packDependencies != null )
         {
            dependencies.addAll( packDependencies );
         }
         SortedSet<?> thirdPartyDependencies = version
               .getThirdPartyDependencies();
         if ( thirdPartyDependencies != null )
         {
            dependencies.addAll( thirdPartyDependencies );
         }
         // The input is a Set rather than an array, as in the empty case.
         getDependenciesViewer().setInput( dependencies );
      }
   }
}
