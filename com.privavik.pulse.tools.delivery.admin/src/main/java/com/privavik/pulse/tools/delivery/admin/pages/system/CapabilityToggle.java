/*
 * Shows a capability as a title with a wrapped, multi-line subtitle on the left and an on/off
 * image on the right. The private layout puts the title across the top and the image at the right
 * edge. It computes the preferred size by wrapping the subtitle with calculateLine the same way
 * onPaint draws it with renderLine. In both passes, text beside the image stays narrower and uses
 * the full width once it is below the image. The selected state is held only in which of the two
 * images the image label shows.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

public class CapabilityToggle extends TransComposite {
    private ControlDecoration titleDecoration;
    private TransLabel title;
    private TransLabel image;
    
    /**
     * Vertical shift of the image within the control; layout, painting and size computation all
     * add it so they stay aligned.
     */
    private int toggleOffset = 0;
    /**
     * Pixel gap between the title and the subtitle, and between the text and the image column.
     */
    private int textPadding = 4;
    
    private String subTitleText;
    private Color subTitleColor;
    
    private Image disabledImage;
    private Image enabledImage;
    
	public CapabilityToggle(String name, IAdminDashboard dashboard, Composite parent, String text, String subTitle) {
		// Double buffered because onPaint draws the subtitle text directly on this composite.
		super(name, dashboard.getBranding(), parent, SWT.DOUBLE_BUFFERED);
		setLayout(new ToggleLayout());
		
		PageToolkit toolkit = dashboard.getToolkit();
		
		title = toolkit.createDirectLabel(this, text);
		GridData titleGD = new GridData(SWT.LEFT, SWT.FILL, true, false);
		title.setLayoutData(titleGD);
		title.setFont(toolkit.createManagedFont(title, SWT.NORMAL, 1));
		
		titleDecoration = new ControlDecoration(title, SWT.RIGHT | SWT.TOP);
		// Starts hidden; callers reach it through getDecoration to flag the title.
		titleDecoration.hide();
		
		image = toolkit.createLocalizedImageLabel(this, AdminConsoleKeys.DISABLED_IMAGE_44);
		GridData imageGD = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 2);
		image.setLayoutData(imageGD);
		
		// The label starts with the disabled image, which is kept so setSelected can switch back
		// and getSelection can compare against the other one.
		disabledImage = image.getImage();
		enabledImage = dashboard.getImages().get( AdminConsoleKeys.ENABLED_IMAGE_44);
		
		subTitleText = subTitle;
		subTitleColor = new Color(getDisplay(), 80, 80, 80);
	}

	@Override
	protected void onPaint(PaintEvent e) {
		super.onPaint(e);
		
		e.gc.setFont(getFont());
		e.gc.setForeground(getForeground());
		e.gc.setAntialias(SWT.ON);
		e.gc.setTextAntialias(SWT.ON);
		Rectangle r = getClientArea();
		Point titleSize = title.getSize();
		Point imageSize = image.getSize();
		
		// Bottom edge of the image in client coordinates; text lines starting at or below it may
		// use the image column too.
		int imageYEnd = r.y + imageSize.y + toggleOffset;
		
		// The text area starts below the title plus padding and at first leaves out the image
		// column and its padding.
		Rectangle workingRect = new Rectangle(r.x, r.y + titleSize.y + textPadding, r.width - imageSize.x - textPadding, r.height - titleSize.y - toggleOffset);
		// Carriage returns are dropped, so both CRLF and LF separate paragraphs, and each
		// paragraph is wrapped on its own.
		String[] textParts = subTitleText.replace("\r", "").split("\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		e.gc.setForeground(subTitleColor);
		
		boolean doingSmall = false;
		for (String part : textParts) {
			part = cleanTrailing(part);
			
			String textLine = part;
			do {
				// once below the image, lines may use the full width
				if (!doingSmall && workingRect.y >= imageYEnd) {
					doingSmall = true;
					workingRect.width += imageSize.x + textPadding;
				}
				
				// renderLine draws what fits, moves workingRect.y down one line and returns the
				// remainder, or null when nothing is left.
				textLine = renderLine(e.gc, workingRect, textLine);				
			} while (textLine != null);
		}
	}

	public void setSelected(boolean flag) {
		image.setImage(flag ? enabledImage : disabledImage);
		image.setEnabled(flag);
	}
	
	public boolean getSelection() {
		// Compares by identity with the stored enabled image, so only the image set through
		// setSelected counts as selected.
		if (image.getImage() == enabledImage)
			return true;
		
		return false;
	}

	public ControlDecoration getDecoration() {
		return titleDecoration;
	}
	
	@Override
	public void setBackgroundContributor(ITransBackgroundContributor backgroundContributor) {
		// Passes the contributor on to both child labels so their backgrounds match this
		// composite.
		super.setBackgroundContributor(backgroundContributor);
		title.setBackgroundContributor(backgroundContributor);
		image.setBackgroundContributor(backgroundContributor);
	}
	
	/**
	 * Finds the longest prefix that fits renderRect.width, draws it and advances renderRect.y by
	 * one line height, or two thirds of it for a blank line. It first backs off to earlier spaces;
	 * if none is left it restarts at full length and drops one character at a time, stopping at
	 * three characters. Example: if only "hello" of "hello world" fits, the offset moves from 11
	 * to the space at 5, "hello" is drawn and "world" is returned.
	 */
	protected String renderLine(GC gc, Rectangle renderRect, String textLine) {
		Point size = null;
		
		int lineOffset = textLine.length();
		boolean done = true;
		while (lineOffset > 2 && renderRect.width < (size = gc.textExtent(textLine.substring(0, lineOffset), SWT.DRAW_TRANSPARENT)).x) {
			if (done) {
				lineOffset = textLine.lastIndexOf(' ', lineOffset - 1);
				if (lineOffset == -1) {
					lineOffset = textLine.length();
					done = false;
				}
			} else {
				lineOffset--;
			}
		}
		
		// size is still null only for text of two characters or fewer, because the loop condition
		// then never measures.
		if (size == null)
			size = gc.textExtent(textLine);
		
		gc.drawString(textLine.substring(0, lineOffset), renderRect.x, renderRect.y, true);
		
		if (textLine.trim().length() == 0) {
			renderRect.y += size.y * 2 / 3;
		} else {
			renderRect.y += size.y;
		}
		
		if (textLine.length() == lineOffset) {
			return null;
		}
		
		String newLine = textLine.substring(lineOffset).trim();
		return (newLine.length() > 0) ? newLine : null;
	}

	/**
	 * Same wrapping as renderLine but draws nothing: it adds the line height to finalSize.y and
	 * widens finalSize.x to the widest measured extent.
	 */
	protected String calculateLine(GC gc, int width, Point finalSize, String textLine) {
		Point size = null;
		
		int lineOffset = textLine.length();
		boolean done = true;
		while (lineOffset > 2 && width < (size = gc.textExtent(textLine.substring(0, lineOffset), SWT.DRAW_TRANSPARENT)).x) {
			if (done) {
				lineOffset = textLine.lastIndexOf(' ', lineOffset - 1);
				if (lineOffset == -1) {
					lineOffset = textLine.length();
					done = false;
				}
			} else {
				lineOffset--;
			}
		}
		
		if (size == null)
			size = gc.textExtent(textLine);
		
		if (textLine.trim().length() == 0) {
			finalSize.y += size.y * 2 / 3;
		} else {
			finalSize.y += size.y;
		}
		
		finalSize.x = Math.max(finalSize.x, size.x);
		
		if (textLine.length() == lineOffset) {
			return null;
		}
			
		String newLine = textLine.substring(lineOffset).trim();
		return (newLine.length() > 0) ? newLine : null;
	}
	
	/**
	 * Strips trailing spaces and tabs so they do not count toward the measured width.
	 */
	protected String cleanTrailing(String xmit) {
		while ((xmit.length() > 0 && xmit.endsWith("\t")) || xmit.endsWith(" ")) { //$NON-NLS-1$ //$NON-NLS-2$
			xmit = xmit.substring(0, xmit.length() - 1);
		}
		return xmit;
	}	
	
	private class ToggleLayout extends Layout {

		/**
		 * Replays the subtitle wrapping from onPaint to get a preferred size. Lines are wrapped
		 * narrower than the image column until the text height reaches the image height minus the
		 * title height plus toggleOffset. With no width hint the width is Integer.MAX_VALUE, so
		 * each paragraph measures as one line.
		 */
		protected Point computeSize(Composite composite, int width, int height, boolean changed) {
			Point requiredTitle = title.computeSize(width > 0 ? width : width, SWT.DEFAULT);
			Point requiredImage = image.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			
			// Temporary GC with the control's font, used only to measure text; disposed after the
			// loop.
			GC gc = new GC(composite);
			gc.setFont(getFont());
			gc.setForeground(getForeground());
			gc.setAntialias(SWT.ON);
			gc.setTextAntialias(SWT.ON);
			
			int smallWidth = requiredImage.x + textPadding;
			int largeWidth = Integer.MAX_VALUE;
			int usedWidth = width > 0 ? width : largeWidth;
			
			String[] textParts = subTitleText.replace("\r", "").split("\n"); //$NON-NLS-1$ //$NON-NLS-2$
			Point requiredText = new Point(0, 0);
			for (String part : textParts) {
				part = cleanTrailing(part);
				String textLine = part;
				
				do {
					
					int widthToUse = requiredText.y < requiredImage.y - requiredTitle.y + toggleOffset ? usedWidth - smallWidth : usedWidth;
					textLine = calculateLine(gc, widthToUse, requiredText, textLine);
				} while (textLine != null);
			}
			
			gc.dispose();
			
			int desiredWidth = Math.max(width, Math.max(requiredTitle.x, requiredText.x));
			// Height is the largest of the image height, the title plus the image offset, and the
			// title plus the text plus the padding.
			int desiredHeight = Math.max(requiredImage.y, Math.max(requiredTitle.y + toggleOffset , requiredTitle.y + requiredText.y + textPadding));
			
			return new Point(desiredWidth, desiredHeight);
		}

		/**
		 * The title spans the width minus the image from the top, and the image sits flush right,
		 * shifted down by toggleOffset.
		 */
		protected void layout(Composite composite, boolean changed) {
			Rectangle clientArea = composite.getClientArea();
			Point requiredTitle = title.computeSize(clientArea.width, SWT.DEFAULT);
			Point requiredImage = image.computeSize(SWT.DEFAULT, SWT.DEFAULT);	
			title.setBounds(0, 0, clientArea.width - requiredImage.x, requiredTitle.y);
			image.setBounds(clientArea.width - requiredImage.x, toggleOffset, requiredImage.x, requiredImage.y);
		}
	}

}
