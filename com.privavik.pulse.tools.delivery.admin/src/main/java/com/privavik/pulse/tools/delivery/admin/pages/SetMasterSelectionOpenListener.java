/*
 * When an element of a viewer is opened, moves the master viewer's selection to the master node
 * that the opened model object's MasterDecorator names for the current master node. Opened
 * elements that are not model objects are ignored, and only the first element of the opened
 * selection counts.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.model.MasterDecorator;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;

public class SetMasterSelectionOpenListener implements IOpenListener {

	private final ISelectionProvider masterProvider;

	public SetMasterSelectionOpenListener(ISelectionProvider masterProvider) {
		this.masterProvider = masterProvider;
	}

	public void open(OpenEvent event) {
		IStructuredSelection ss = (IStructuredSelection) event
				.getSelection();
		Object openedElement = ss.getFirstElement();

		if (openedElement instanceof ModelObject) {
			IStructuredSelection masterSel = (IStructuredSelection) masterProvider
					.getSelection();
			// The master selection's first element is cast as the current master node; an empty
			// master selection yields null here.
			AbstractMasterNode currentMaster = (AbstractMasterNode) masterSel
					.getFirstElement();

			ModelObject mo = (ModelObject) openedElement;

			MasterDecorator dec = mo.getDecorator(
					MasterDecorator.class, currentMaster);
			
			AbstractMasterNode masterNode = dec.getMasterNode();
			
			masterProvider.setSelection(new StructuredSelection(masterNode));
			
		}

	}

}
