/*
 * Builds a policy row with a toggle: an icon painted at the top left, a title label starting 58
 * pixels in, a toggle at the right below the title, and a subtitle that onPaint draws straight
 * onto the composite, wrapping it word by word. ToggleLayout places the title and the toggle, and
 * it sizes the composite with calculateLine, the measuring twin of renderLine. Text beside the
 * toggle is wrapped narrower than text below it. Each toggle selection runs updateEnablement,
 * which enables the registered controls only while the toggle is both enabled and selected.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransToggle;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class TransToggleWithDetails extends TransComposite {
	private ControlDecoration titleDecoration;
	private TransLabel title;
	private TransToggle toggle;
	/**
	 * Vertical gap in pixels between the bottom of the title and the top of the toggle.
	 */
	private int toggleOffset = 7;
	/**
	 * Gap between the title and the subtitle, and between the subtitle text and the toggle.
	 */
	private int textPadding = 4;
	
	private Image image;
	private String subTitleText;
	private Color subTitleColor;
	/**
	 * Controls switched together with the toggle; null until setEnablementControls is called.
	 */
	private Control[] enablementControls;

	public TransToggleWithDetails(String id, IAdminDashboard dashboard,
			Composite parent, ImageKey imageKey, TextKey titleKey,
			TextKey subTitleKey) {
		this(id, dashboard, parent, imageKey, dashboard.getConfiguration().get(
				titleKey), dashboard.getConfiguration().get(subTitleKey));
	}

	public TransToggleWithDetails(String id, IAdminDashboard dashboard,
			Composite parent, ImageKey imageKey, String title, String subTitle) {
		super(id, dashboard.getBranding(), parent, SWT.DOUBLE_BUFFERED);

		ToggleLayout layout = new ToggleLayout();
		setLayout(layout);

		PageToolkit toolkit = dashboard.getToolkit();
		image = dashboard.getImages().get(imageKey);
		this.title = toolkit.createDirectLabel(this, title);
		GridData gd = new GridData(SWT.LEFT, SWT.FILL, true, false);
		this.title.setLayoutData(gd);
		this.title.setFont(toolkit.createManagedFont(this.title, SWT.NONE, 1));

		titleDecoration = new ControlDecoration(this.title, SWT.TOP | SWT.RIGHT);
		titleDecoration.hide();

		toggle = new TransToggle(getBaseAutomationID() + ".toggle", //$NON-NLS-1$
				dashboard.getBranding(), this);
		gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 2);
		toggle.setLayoutData(gd);
		toggle.setMargin(3);
		toggle.addSelectionListener(new ToggleSelectionListener());
		
		toggle.setText(this.title.getText());

		this.subTitleText = subTitle;
		subTitleColor = new Color(getDisplay(), 80, 80, 80);

		applyAccessControl(parent);
	}

	@Override
	protected void onPaint(PaintEvent event) {
		super.onPaint(event);
		
		// A disabled toggle dims the whole painting, icon and subtitle alike, to half opacity.
		if(!toggle.isEnabled())
			event.gc.setAlpha(128);

		event.gc.drawImage(image, 0, 0);
		event.gc.setFont(getFont());
		event.gc.setForeground(getForeground());
		event.gc.setAntialias(SWT.ON);
		event.gc.setTextAntialias(SWT.ON);
		
		Rectangle clientArea = getClientArea();
		Point titleSize = title.getSize();
		Point toggleSize = toggle.getSize();
		// Text below this y no longer sits beside the toggle; for example, a title of 20, a toggle
		// of 24 and an offset of 7 give 51 from the client top.
		int widenAt = clientArea.y + titleSize.y + toggleSize.y + toggleOffset;
		boolean widened = false;
		
		// Text starts right of the 58-pixel icon column and textPadding below the title, and is
		// narrowed by the toggle width plus padding; a 400-wide area with a 60-wide toggle leaves
		// 278 pixels.
		Rectangle workingArea = new Rectangle(
				clientArea.x + 58, 
				clientArea.y + titleSize.y + textPadding,
				clientArea.width - 58 - toggleSize.x - textPadding,
				clientArea.height - titleSize.y - toggleOffset);
		
		// Carriage returns are dropped so that lines split on newline alone; each source line may
		// yield several painted lines.
		String[] lines = subTitleText.replace("\r", "").split("\n");
		event.gc.setForeground(subTitleColor);
		for(String line : lines) {
			line = cleanTrailing(line);
			
			// renderLine draws one wrapped piece, moves workingArea.y down, and returns the rest
			// of the line, or null when the line is done.
			while(line != null) {
				if(!widened && workingArea.y >= widenAt) {
					widened = true;
					workingArea.width += (toggleSize.x + textPadding); // below the toggle the text may use its width as well
				}
				line = renderLine(event.gc, workingArea, line);
			}
		}
	}

	public void setEnablementControls(Control... controls) {
		this.enablementControls = controls;
	}

	public void updateEnablement() {
		if(enablementControls == null)
			return;
		
		boolean enabled = toggle.isEnabled() && toggle.getSelection();
		for(Control control : enablementControls) {
			control.setEnabled(enabled);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		toggle.setEnabled(enabled);
	}
	
	public void setSelected(boolean selected) {
		toggle.setSelected(selected);
	}
	
	public boolean getSelection() {
		return toggle.getSelection();
	}

	public ControlDecoration getDecoration() {
		return titleDecoration;
	}
	
	@Override
	public void setBackgroundContributor(
			ITransBackgroundContributor borderContributor) {
		super.setBackgroundContributor(borderContributor);
		title.setBackgroundContributor(borderContributor);
		toggle.setBackgroundContributor(borderContributor);
	}
	
	public void addSelectionListener(SelectionListener listener) {
		toggle.addSelectionListener(listener);
	}

	/**
	 * Wraps at the last space that fits restrictArea.width, falls back to cutting characters when
	 * no space fits, and stops shrinking at two characters even if the text is still too wide. For
	 * example, with "alpha beta gamma" where only "alpha beta" fits, split becomes 10, "alpha
	 * beta" is drawn and "gamma" is returned. restrictArea.y advances by the line height, or by
	 * two thirds of it for a blank line.
	 */
	protected String renderLine(GC gc, Rectangle restrictArea, String line) {
		int split = line.length();
		Point textSize = null;
		boolean spaceTerminated = true;
		while(split > 2 && restrictArea.width < (textSize = gc.textExtent(line.substring(0, split), SWT.DRAW_TRANSPARENT)).x) {
			if(spaceTerminated) {
				split = line.lastIndexOf(' ', split - 1);
				// No space is left to break at, so start again from the full line and drop one
				// character per pass.
				if(split == -1) {
					split = line.length();
					spaceTerminated = false;
				}
			} else {
				split--;
			}
		}
		
		// The loop never measured when the line had two characters or fewer, so the whole line is
		// measured for its height.
		if(textSize == null) {
			textSize = gc.textExtent(line);
		}
		
		gc.drawString(line.substring(0, split), restrictArea.x, restrictArea.y, true);
		if(line.trim().length() == 0) {
			restrictArea.y += (textSize.y * 2 / 3);
		} else {
			restrictArea.y += textSize.y;
		}
		
		if(line.length() != split) {
			line = line.substring(split).trim();
			if(line.length() > 0) {
				return line;
			}
		}
		
		return null;
	}

	/**
	 * Wraps the same way as renderLine but draws nothing: preferredSize.y grows by each line
	 * height (two thirds for blank lines), and preferredSize.x keeps the widest last-measured
	 * piece.
	 */
	protected String calculateLine(GC gc, int wOffset, Point preferredSize, String line) {
		int split = line.length();
		Point textSize = null;
		boolean spaceTerminated = true;
		while(split > 2 && wOffset < (textSize = gc.textExtent(line.substring(0, split), SWT.DRAW_TRANSPARENT)).x) {
			if(spaceTerminated) {
				split = line.lastIndexOf(' ', split - 1);
				if(split == -1) {
					split = line.length();
					spaceTerminated = false;
				}
			} else {
				split--;
			}
		}
		
		if(textSize == null) {
			textSize = gc.textExtent(line);
		}
		
		if(line.trim().length() == 0) {
			preferredSize.y += (textSize.y * 2 / 3);
		} else {
			preferredSize.y += textSize.y;
		}
		preferredSize.x = Math.max(preferredSize.x, textSize.x);
		
		if(line.length() != split) {
			line = line.substring(split).trim();
			if(line.length() > 0) {
				return line;
			}
		}
		
		return null;
	}

	protected String cleanTrailing(String line) {
		while(line.length() > 0 && line.endsWith("\t") || line.endsWith(" ")) {
			line = line.substring(0, line.length() - 1);
		}
		return line;
	}

	private class ToggleLayout extends Layout {

		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint,
				boolean flushCache) {
			// With a width hint, the title gets what remains after the 58-pixel icon column.
			Point titleSize = title.computeSize(wHint > 0 ? wHint - 58
					: wHint, SWT.DEFAULT);
			Point toggleSize = toggle.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			
			GC gc = new GC(composite);
			gc.setFont(getFont());
			gc.setForeground(getForeground());
			gc.setAntialias(SWT.ON);
			gc.setTextAntialias(SWT.ON);
			// Without a width hint nothing wraps, and every source line is measured whole.
			int wOffset = wHint > 0 ? wHint - 58 : Integer.MAX_VALUE; 

			String[] lines = subTitleText.replace("\r", "").split("\n"); //$NON-NLS-1$ //$NON-NLS-2$
			Point preferredSize = new Point(0, 0);
			for(String line : lines) {
				line = cleanTrailing(line);

				while(line != null) {
					// While the accumulated text height is below the toggle height plus
					// toggleOffset, lines are wrapped narrower by the toggle width and the
					// padding.
					line = calculateLine(gc, 
							preferredSize.y < toggleSize.y + toggleOffset ? 
									wOffset - toggleSize.x - textPadding 
									: wOffset, 
									preferredSize, line);
				}
			}
			gc.dispose();
			
			// Without a width hint the text was measured unwrapped: the image column, and beside the
			// toggle its width and padding, come on top of it, as onPaint lays the text out.
			int totalWidth = wHint > 0 ? Math.max(wHint, Math.max(titleSize.x,
					preferredSize.x)) : 58 + Math.max(titleSize.x, preferredSize.x + toggleSize.x + textPadding);
			// Tall enough for the title plus either the toggle with its offset or the subtitle
			// with its padding, whichever is larger, and never shorter than the icon.
			int totalHeight = Math.max(titleSize.y + toggleSize.y
					+ toggleOffset, titleSize.y + preferredSize.y
					+ textPadding);
			return new Point(totalWidth, Math.max(image.getBounds().height,
					totalHeight));
		}

		@Override
		protected void layout(Composite composite, boolean flushCache) {
			Rectangle clientArea = composite.getClientArea();

			Point titleSize = title
					.computeSize(clientArea.width - 58, SWT.DEFAULT);

			// The title spans from the icon column to the right edge; the toggle goes flush right,
			// toggleOffset below the title.
			title.setBounds(58, 0, clientArea.width - 58, titleSize.y);
			
			Point toggleSize = toggle.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			toggle.setBounds(clientArea.width - toggleSize.x, titleSize.y
					+ toggleOffset, toggleSize.x, toggleSize.y);
		}
	}
	
	private final class ToggleSelectionListener implements SelectionListener {
		/**
		 * Each switch of the toggle by the user re-applies enablement to the registered controls.
		 */
		public void widgetSelected(SelectionEvent e) {
			updateEnablement();
		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	public TransToggle getToggle() {
		return toggle;
	}
}
