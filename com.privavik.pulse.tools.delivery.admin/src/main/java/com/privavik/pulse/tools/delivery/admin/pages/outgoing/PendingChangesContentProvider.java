/*
 * Supplies the promote table's rows. For the admin console root it takes the promote list and
 * keeps the objects that AccessControlUtil.selectEditable allows for the viewer's control. It then
 * maps each kept object to the promotion change from its VersionedChangeDecorator.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public class PendingChangesContentProvider implements IStructuredContentProvider {

	private static final Object[] EMPTY_ARRAY = new Object[0];
	/**
	 * Viewer control recorded by inputChanged and passed to the access check; while it is null,
	 * getElements returns no rows.
	 */
	private Control control;

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (viewer == null)
			this.control = null;
		else
			this.control = viewer.getControl();
	}

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof AdminConsoleRoot && control != null) {
			AdminConsoleRoot root = (AdminConsoleRoot) inputElement;

			// A set, so a promotion change reached twice appears once; the order is arbitrary, and
			// the promote section's viewer sorts it.
			Set<VersionedChange> promoteChanges = new HashSet<VersionedChange>();
			{
				Set<VersionedModelObject> promote = root.getPromoteList();
				// A null promote list yields an empty array.
				if (promote != null) {
					for (VersionedModelObject mo : AccessControlUtil
							.selectEditable(promote, control)) {
						VersionedChangeDecorator decorator = mo
								.getDecorator(VersionedChangeDecorator.class,
										null);
						promoteChanges.add(decorator.getPromotionChange());
					}
				}
			}
			return promoteChanges.toArray();
		} else {
			// Any other input, or no viewer control yet, gives no rows.
			return EMPTY_ARRAY;
		}
	}

}
