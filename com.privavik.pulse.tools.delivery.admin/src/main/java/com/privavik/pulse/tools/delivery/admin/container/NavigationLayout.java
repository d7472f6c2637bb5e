/*
 * Stacks exactly two children: the first fills the top 480 pixels at full width and the second
 * takes the remaining height. Preferred size is always 500 tall and at least 200 wide.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class NavigationLayout extends Layout {

  @Override
  protected Point computeSize(Composite composite, int widthHint, int heightHint,
      boolean flushCache) {
    // With no width hint, SWT.DEFAULT (-1) passes through the max and gives 200.
    return new Point(Math.max(200, widthHint), 500);
  }

  @Override
  protected void layout(Composite composite, boolean flushCache) {
    Control[] children = composite.getChildren();
    // Any other child count, including zero, throws.
    if (children.length != 2)
      throw new IllegalArgumentException("Incorrect number of children");

    Point pt = composite.getSize();

    children[0].setBounds(0, 0, pt.x, 480);

    // For example, a 600-pixel-high composite leaves 120 pixels for the second child.
    children[1].setBounds(0, 480, pt.x, pt.y - 480);
  }

}
