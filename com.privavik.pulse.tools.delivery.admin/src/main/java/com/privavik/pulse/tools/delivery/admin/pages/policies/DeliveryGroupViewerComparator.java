/*
 * Orders delivery groups by name ignoring case, then breaks ties with a case-sensitive compare, so
 * "Alpha" and "alpha" get a fixed order: "Alpha" comes first because 'A' (65) is less than 'a'
 * (97).
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class DeliveryGroupViewerComparator extends ViewerComparator
{
  @Override
  public int compare( Viewer viewer, Object o1, Object o2 )
  {
    int caseInsensitiveCompare = ( ( DeliveryGroup ) o1 ).getName( ).compareToIgnoreCase( ( ( DeliveryGroup ) o2 ).getName( ) );

    if( caseInsensitiveCompare == 0 )
    {
      return ( ( DeliveryGroup ) o1 ).getName( ).compareTo( ( ( DeliveryGroup ) o2 ).getName( ) );
    }
    else
    {
      return caseInsensitiveCompare;
    }
  }
}
