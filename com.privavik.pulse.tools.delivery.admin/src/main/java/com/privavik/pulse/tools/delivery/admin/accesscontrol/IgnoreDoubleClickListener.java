/*
 * No-op double-click listener, for swallowing double-clicks where a listener object is still
 * required.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;

public class IgnoreDoubleClickListener implements IDoubleClickListener {

  public void doubleClick(DoubleClickEvent event) {
    // does nothing
  }

}
