/*
 * No-op selection listener that discards every selection change event, standing in for a listener
 * that must be suppressed.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public class IgnoreSelectionChangedListener implements ISelectionChangedListener {

  public void selectionChanged(SelectionChangedEvent event) {
    // do nothing
  }

}
