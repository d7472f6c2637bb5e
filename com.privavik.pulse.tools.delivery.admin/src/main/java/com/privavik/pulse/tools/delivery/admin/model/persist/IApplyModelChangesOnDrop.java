/*
 * Change contract that is also handed the SWT drop event, so changes can follow from a
 * drag-and-drop.
 */
package com.privavik.pulse.tools.delivery.admin.model.persist;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import org.eclipse.swt.dnd.DropTargetEvent;

public interface IApplyModelChangesOnDrop<E extends VersionedModelObject> extends IApplyModelChanges<E> {
	void setEvent(DropTargetEvent event);
}
