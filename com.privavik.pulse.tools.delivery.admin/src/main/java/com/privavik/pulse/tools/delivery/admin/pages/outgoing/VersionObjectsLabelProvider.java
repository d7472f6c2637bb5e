/*
 * Sets a table cell's text to the delivery package's id and leaves cells for any other element
 * type unchanged.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class VersionObjectsLabelProvider extends CellLabelProvider{

	@Override
	public void update(ViewerCell cell) {
		Object element = cell.getElement();
		if(element instanceof DeliveryPackage){
			cell.setText(((DeliveryPackage)element).getId());
		}
	}

}
