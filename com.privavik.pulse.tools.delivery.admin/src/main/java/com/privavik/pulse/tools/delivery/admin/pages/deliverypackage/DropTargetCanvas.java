/*
 * Paints a fixed-size drop area: a dashed rounded border, an optional image centered in an
 * imageSize box inside the margin, and a two-line Drop Here label with a white shadow. Alpha
 * values dim everything when the canvas is disabled. When both the image and the label show, the
 * alphas also fade them against each other. The colors and bold font it creates are released in
 * dispose; the image set through setImage is not, so it stays owned by the caller.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransPaintedCanvas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class DropTargetCanvas extends TransPaintedCanvas {

    private int margin = 10;
    private Color black;
    private Color white;
    private Point imageSize;
    private Image image = null;
    /**
     * Shared by all instances: once setAdvanced throws on any canvas, later paints of every canvas
     * skip it.
     */
    protected static boolean useAdvanced = true;    
    private String[] dropLabel = { "Drop", "Here" };
    private Font bold;
    private boolean alwaysShowDropTitle = true;

    
    public DropTargetCanvas(String metaPart, ITransBrandingProvider brandingProvider, Composite parent,
        Point imageSize)
    {
        super(metaPart, brandingProvider, parent, SWT.DOUBLE_BUFFERED);
        this.black = new Color(parent.getDisplay(), 0, 0, 0);
        this.white = new Color(parent.getDisplay(), 255, 255, 255);
        this.imageSize = imageSize;

        // Bold font, slightly larger for big images
        FontData[] fd = getFont().getFontData();
        // The first FontData entry supplies name and style; the height grows by 2 points only when
        // imageSize.x exceeds 32.
        bold = new Font(getDisplay(), fd[0].getName(), fd[0].getHeight() + (imageSize.x > 32 ? 2 : 0), fd[0].getStyle() | SWT.BOLD);
        setFont(bold);

        applyAccessControl(parent);
    }
    
    @Override
    public void dispose()
    {
      super.dispose();
      this.black.dispose();
      this.white.dispose();
      this.bold.dispose();
    }
    
    /**
     * Set the drop target image to display. Pass NULL to clear
     * @param image
     */
    public void setImage(Image image)
    {
        // The redraw is skipped after disposal, so a late call does not throw on a disposed
        // widget.
        this.image = image;
        if (!isDisposed()) {
            this.redraw();
        }
    }
    
    /**
     * @return the image associated with this target
     */
    public Image getImage()
    {
      return image;
    }
    
    /* (non-Javadoc)
     * @see com.privavik.pulse.client.trans.ui.TransPaintedCanvas#doOnPaint(org.eclipse.swt.events.PaintEvent, org.eclipse.swt.graphics.Rectangle)
     */
    protected void doOnPaint(PaintEvent e, Rectangle clientArea) {
        
        if (this.isDisposed()) {
            return;
        }
        
        if (useAdvanced) {
            try { 
                e.gc.setAdvanced(true);
            } catch (Exception ex) {
                useAdvanced = false;
                
            }
        }
        
        boolean enabled = this.isEnabled();
        
        // paint dashed line border
        e.gc.setForeground(black);
        e.gc.setAlpha(enabled ? 128 : 60);
        e.gc.setLineStyle(SWT.LINE_DASH);
        e.gc.setLineWidth(2);
        e.gc.drawRoundRectangle(clientArea.x, clientArea.y, clientArea.width, clientArea.height, this.margin * 2, this.margin * 2);
        
        // paint image, if any
        if (image != null) {
            // With the title always shown, the image is drawn at alpha 120 so the label stays
            // readable over it; otherwise it is fully opaque.
            e.gc.setAlpha(enabled ? (this.alwaysShowDropTitle == true ? 120 : 255) : 60);
            Rectangle imageBounds = image.getBounds();
            // Example: a 16x16 image in a 32x32 imageSize with margin 10 is offset by 8, landing
            // at clientArea.x + 18.
            int imageOffsetX = (imageSize.x - imageBounds.width) / 2;
            int imageOffsetY = (imageSize.y - imageBounds.height) / 2;
            e.gc.drawImage(image, clientArea.x + margin + imageOffsetX, clientArea.y + margin + imageOffsetY);
        }
        
        if (alwaysShowDropTitle || image == null)
        {
          // paint center label
          e.gc.setAlpha(enabled ? 200 : 90);
          e.gc.setFont(getFont());
          e.gc.setForeground(black);      
          // determine size of the string
          int totalHeight = 0;
          Point[] extents = new Point[dropLabel.length];
          for (int i = 0; i < dropLabel.length; i++) {
              extents[i] = e.gc.textExtent(dropLabel[i]);
              totalHeight += extents[i].y;        
          }
          int y = (clientArea.height - totalHeight) / 2 + clientArea.y; 
          for (int i = 0; i < dropLabel.length; i++) {
              e.gc.setAlpha(enabled && image == null ? 100 : 60);
              e.gc.setForeground(white);
              // The white copy, one pixel up and to the left, acts as a shadow under the black
              // text drawn next.
              e.gc.drawText(dropLabel[i], clientArea.x + (clientArea.width - extents[i].x) / 2 - 1, y - 1, true);
              e.gc.setAlpha(enabled ? (image != null ? 140 : 255) : 80);
              e.gc.setForeground(black);      
              e.gc.drawText(dropLabel[i], clientArea.x + (clientArea.width - extents[i].x) / 2, y, true);
              y += extents[i].y;                    
          }
        }
    }

    /**
     * Ignores the changed flag and delegates to computeSize(int, int)
     */
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
        return computeSize(wHint, hHint);
    }

    @Override
    public Point computeSize(int wHint, int hHint) {
        // The hints are ignored; the preferred size is imageSize plus the margin on each side, for
        // example 32 + 2*10 = 52.
        return new Point(imageSize.x + margin + margin, imageSize.y + margin + margin);
    }
    
    /**
     * Set the margin to apply to the displayed image
     * @param margin
     */
    public void setMargin(int margin)
    {
      // Only stores the value; it takes effect at the next paint and size computation, with no
      // redraw.
      this.margin = margin;
    }
    
    /**
     * @return the margin applied to the displayed image
     */
    public int getMargin()
    {
      return margin;
    }

    /**
     * When false, the label is painted only while no image is set.
     */
    public void setAlwaysShowDropTitle(boolean alwaysShowDropTitle) {
        this.alwaysShowDropTitle = alwaysShowDropTitle;
    }
}
