/*
 * Shows a one-column checkbox table of category strings and checks the categories of an exposed
 * software entry. Each string is its own label, and rows sort alphanumerically and
 * case-sensitively. updateModel only changes which rows are checked and never sets the table
 * input, so the list of categories must already be loaded in the viewer that createViewer builds.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.AlphanumericComparator;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareExposedIU;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ThirdPartyLibraryCategoriesVisualization
      extends
      TraditionalTransTableVisualization<String, ThirdPartyLibraryCategoriesVisualization.CategoriesColumn>
{

   public enum CategoriesColumn
   {
      /**
       * The only column: the category string next to its checkbox.
       */
      CATEGORY
   }

   public ThirdPartyLibraryCategoriesVisualization( IAdminDashboard dashboard )
   {
      super( "categories", dashboard.getBranding(), CategoriesColumn.class );
   }

   @Override
   protected int getStyleBits()
   {
      // SWT.CHECK puts a checkbox on each row. A check marks a category the entry belongs to.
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
      // Header hidden, so the empty header text from getColumnHeader is never shown.
      renderer.setShowHeader( false );

      viewer = new TransCheckboxTableViewer( "categoriestable", branding,
            renderer, parent, getStyleBits() );
      setupViewer( parent );
      // With an ArrayContentProvider, an array of category strings can be passed as input.
      viewer.setContentProvider( new ArrayContentProvider() );
      return (TransCheckboxTableViewer) viewer;
   }

   @Override
   protected String getText( String item, CategoriesColumn column )
   {
      // The category string is used as the label as it is.
      return item;
   }

   @Override
   protected int compare( String item1, String item2 )
   {
      // There is no lowercasing, so case affects the order.
      return AlphanumericComparator.compareAlphanum( item1, item2 );
   }

   @Override
   protected String getColumnHeader( CategoriesColumn columns )
   {
      return "";
   }

   @Override
   protected ColumnLayoutData getColumnLayoutData( CategoriesColumn columns,
         TransTableViewer viewer )
   {
      // One weighted column takes all the width of the table.
      return new ColumnWeightData( 100 );
   }

   public void updateModel( ThirdPartyLibrarySoftwareExposedIU libraryIU )
   {
      // The set drops duplicate categories. A null category list leaves it empty, which unchecks
      // every row.
      Set<String> categorySet = new HashSet<String>();
      if ( libraryIU.getCategories() != null )
      {
         for ( String category : libraryIU.getCategories() )
         {
            categorySet.add( category );
         }
      }

      ( (TransCheckboxTableViewer) viewer ).setCheckedElements( categorySet
            .toArray() );
      // Clears any row selection so only the check state reflects the new entry.
      viewer.setSelection( new StructuredSelection() );
   }
}
