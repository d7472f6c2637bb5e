/*
 * Paints the installer window background: a branding base image stretched to the canvas size, with
 * an overlay image pinned to its top-right corner. The composed image is cached in the branding
 * context as the alternate background and is rebuilt only when its size no longer matches the area
 * being painted. On Linux the same image also becomes the shell's own background whenever the
 * shell is resized.
 */
package com.privavik.pulse.installer.dash.ui.container.base;

import com.privavik.pulse.client.trans.ui.TransCanvas;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public class DashBackgroundCanvas extends TransCanvas {

    protected IShellBrandingContext branding;
    private Shell shell;
    private IImagesContext images;

    public DashBackgroundCanvas(final IImagesContext images,
            final IShellBrandingContext branding, final Shell shell) {
        // Double buffering avoids flicker, since every paint redraws the full image.
        super("backgroundcanvas", shell, SWT.DOUBLE_BUFFERED);
        this.shell = shell;
        this.branding = branding;
        this.images = images;
        addPaintListener(new PaintListener() {

            public void paintControl(final PaintEvent e) {
                onPaint(e);
            }
        });
        // Only on Linux is the shell background itself kept in step with resizes.
        if ("linux".equals(Platform.getOS())) {
            shell.addControlListener(new ShellResizeListener());
        }
    }

    protected void onPaint(final PaintEvent e) {
        Rectangle bounds = getBounds();
        Image backgroundImage = calculateBackgroundImage(bounds);
        // The source rectangle starts at 0,0 of an image already sized to the canvas, and it is
        // drawn at the canvas bounds' offset.
        e.gc.drawImage(backgroundImage, 0, 0, bounds.width, bounds.height, bounds.x,
                bounds.y, bounds.width, bounds.height);
    }

    protected Image calculateBackgroundImage(Rectangle bounds) {
        Image alternateImage = branding.getAlternateBackgroundImage();
        Rectangle sourceBounds = alternateImage == null? null : alternateImage
                .getBounds();
        // Rebuild when there is no cached image or its size differs; for example, a cached 800x600
        // image is replaced when the bounds are 1024x768.
        if (sourceBounds == null || sourceBounds.width != bounds.width
                || sourceBounds.height != bounds.height) {
            Image newBackgroundImage = new Image(getShell().getDisplay(),
                    new Rectangle(0, 0, bounds.width, bounds.height));
            GC gc = new GC(newBackgroundImage);
            gc.setAdvanced(true);
            gc.setAntialias(SWT.ON);
            Image baseImage = branding.getOriginalBackgroundImage();
            Rectangle baseSize = baseImage.getBounds();
            gc.drawImage(baseImage, baseSize.x, baseSize.y, baseSize.width,
                    baseSize.height, 0, 0, bounds.width, bounds.height);
            Image overlayImage = images.get(DashKeys.BACKGROUND_OVERLAY_IMAGE);
            Rectangle overlaySize = overlayImage.getBounds();
            // The overlay keeps its own size at the right edge: with bounds 800 wide and a 200x100
            // overlay it lands at x=600, y=0.
            gc.drawImage(overlayImage, 0, 0, overlaySize.width,
                    overlaySize.height, bounds.width - overlaySize.width, 0,
                    overlaySize.width, overlaySize.height);
            gc.dispose();
            // The new image is stored before the old one is disposed, so the branding context
            // never holds a disposed image.
            branding.setAlternateBackgroundImages(newBackgroundImage);
            if (alternateImage != null) {
                alternateImage.dispose();
            }
            alternateImage = newBackgroundImage;
        }
        return alternateImage;
    }

    public class ShellResizeListener implements ControlListener {

        public void controlMoved(final ControlEvent e) {
        }

        public void controlResized(final ControlEvent e) {
            Rectangle bounds = shell.getClientArea();
            // Client areas under 50 pixels wide or high are ignored, and the previous background
            // stays.
            if (bounds.width < 50 || bounds.height < 50)
                return;
            shell.setBackgroundImage(calculateBackgroundImage(bounds));
            shell.redraw();
        }

    }
}
