/*
 * No-op open listener, used in place of a real one to swallow open events.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.OpenEvent;

public class IgnoreOpenListener implements IOpenListener {

  public void open(OpenEvent event) {
    // do nothing
  }

}
