/*
 * Group action that also listens to viewer selection changes.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.ISelectionChangedListener;

public interface ITransSelectionAwareAction extends ITransAction, ISelectionChangedListener {
}
