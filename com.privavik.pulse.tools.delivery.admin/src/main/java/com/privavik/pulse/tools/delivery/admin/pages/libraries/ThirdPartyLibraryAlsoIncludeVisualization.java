/*
 * Shows a one-column checkbox table of the other exposed software entries of a third-party
 * library, with a check on each entry that the selected entry lists as included. updateModel
 * stores the library version, collects the ids of the selected entry's included units, fills the
 * table with every exposed entry except the selected one, and checks those whose id is in that
 * set. A row's text is the entry's own title; if it has none, the text is the title of the exposed
 * unit in the stored version with the same installable unit id. Rows sort by that text, ignoring
 * case. createViewer must run before updateModel, because updateModel uses the viewer it creates.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.AlphanumericComparator;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareIncludedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ThirdPartyLibraryAlsoIncludeVisualization
      extends
      TraditionalTransTableVisualization<ThirdPartyLibrarySoftwareExposedIU, ThirdPartyLibraryAlsoIncludeVisualization.Columns>
{

   /**
    * Set by updateModel. getText reads it to find a fallback title for entries that have no title
    * of their own, so it must be set before such rows are labelled.
    */
   private ThirdPartyLibraryVersion libraryVersion;

   public enum Columns
   {
      /**
       * The only column: the entry's display text, with the row's checkbox.
       */
      EXPOSED_IU
   }

   public ThirdPartyLibraryAlsoIncludeVisualization( IAdminDashboard dashboard )
   {
      super( "alsoinclude", dashboard.getBranding(), Columns.class );
   }

   @Override
   protected int getStyleBits()
   {
      // SWT.CHECK puts a checkbox on each row. Here a check means the selected entry also includes
      // that row's entry.
      return SWT.CHECK;
   }

   @Override
   protected int getRowHeight()
   {
      return 18;
   }

   @Override
   public TransCheckboxTableViewer createViewer( Composite parent )
   {
      TransTableRowRenderer renderer = (TransTableRowRenderer) getRenderer();
      // Hides the header row, so the empty text from getColumnHeader is never shown.
      renderer.setShowHeader( false );

      // Assigns the inherited viewer field. The cast on return and the cast in updateModel both
      // depend on this being a TransCheckboxTableViewer.
      viewer = new TransCheckboxTableViewer( "alsoincludetable", branding,
            renderer, parent, getStyleBits() );
      setupViewer( parent );
      // With an ArrayContentProvider, updateModel can pass a plain Object array as input.
      viewer.setContentProvider( new ArrayContentProvider() );
      return (TransCheckboxTableViewer) viewer;
   }

   @Override
   protected String getText( ThirdPartyLibrarySoftwareExposedIU item,
         Columns column )
   {
      // An entry's own title takes precedence over the lookup in the library version.
      if ( item.getTitle() != null )
      {
         return item.getTitle();
      }

      // Linear scan for the first exposed unit whose installable unit id equals the entry id. For
      // example, an untitled entry "a.b" and an exposed unit with id "a.b" titled "A B" give "A
      // B".
      for ( ExposedIU exposed : libraryVersion.getExposed() )
      {
         if ( item.getId().equals( exposed.getInstallableUnitId() ) )
         {
            return exposed.getTitle();
         }
      }

      // With no title and no matching unit, the row shows empty text.
      return "";
   }

   @Override
   protected int compare( ThirdPartyLibrarySoftwareExposedIU item1,
         ThirdPartyLibrarySoftwareExposedIU item2 )
   {
      // Passes a null column because getText never reads it. Lowercasing both texts makes the sort
      // case-insensitive, so "beta" and "Beta" compare as equal.
      return AlphanumericComparator.compareAlphanum( getText( item1, null )
            .toLowerCase(), getText( item2, null ).toLowerCase() );
   }

   @Override
   protected String getColumnHeader( Columns columns )
   {
      return "";
   }

   @Override
   protected ColumnLayoutData getColumnLayoutData( Columns columns,
         TransTableViewer viewer )
   {
      // A single weighted column takes all the width of the table.
      return new ColumnWeightData( 100 );
   }

   public void updateModel( ThirdPartyLibrarySoftware thirdParty,
         ThirdPartyLibraryVersion libraryVersion,
         ThirdPartyLibrarySoftwareExposedIU libraryIU )
   {
      // Stored before the input is set, so rows from this input can use the version for fallback
      // titles.
      this.libraryVersion = libraryVersion;

      // A null included list leaves the set empty, so no row ends up checked.
      Set<String> alsoSet = new HashSet<String>();
      if ( libraryIU.getIncludedIUs() != null )
      {
         for ( ThirdPartyLibrarySoftwareIncludedIU alsoIU : libraryIU
               .getIncludedIUs() )
         {
            alsoSet.add( alsoIU.getId() );
         }
      }

      // The capacity is one less than the number of exposed entries, because the selected entry
      // itself is left out.
      List<ThirdPartyLibrarySoftwareExposedIU> available = new ArrayList<ThirdPartyLibrarySoftwareExposedIU>(
            thirdParty.getExposedIU().size() - 1 );
      List<ThirdPartyLibrarySoftwareExposedIU> alsos = new ArrayList<ThirdPartyLibrarySoftwareExposedIU>(
            alsoSet.size() );
      for ( ThirdPartyLibrarySoftwareExposedIU exposed : thirdParty
            .getExposedIU() )
      {
         // Uses equals, so the selected entry never appears as an option to include itself. An
         // included id that matches no other exposed entry is not checked and is otherwise
         // ignored.
         if ( !exposed.equals( libraryIU ) )
         {
            available.add( exposed );
            if ( alsoSet.contains( exposed.getId() ) )
            {
               alsos.add( exposed );
            }
         }
      }

      // The input is set before the checks, so the checked elements refer to rows that already
      // exist.
      viewer.setInput( available.toArray() );
      ( (TransCheckboxTableViewer) viewer ).setCheckedElements( alsos
            .toArray() );
      // Clears any row selection left over from an earlier model.
      viewer.setSelection( new StructuredSelection() );
   }
}
