/*
 * Builds a two-column composite: a custom-painted strip of tab titles on the left and a
 * StackLayout page area on the right. createControls must run before setTabs. setTabs sizes the
 * strip from the titles and images, then selects the first tab. A mouse-up on the strip maps its y
 * position to a tab index. select creates that tab's contents on first use, caches them and puts
 * them on top of the stack. Replacing the tabs disposes the cached contents.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Tabs listed top-down on the left, the contents of the selected tab on the right. A tab's
 * contents are created when it is first selected.
 */
public class TransTabVerticalFolder implements ITransBackgroundContributorAware {
	/**
	 * Supplies one tab. For each setTabs, createContents is called at most once, with the page
	 * area as both parent and background contributor.
	 */
	public interface ITransTab {
		public String getTitle();

		/** Font of the title; null uses the folder font. */
		public Font getFont();

		public Image getImage();

		public Control createContents(TransComposite parent, ITransBackgroundContributor backgroundContributor);
	}

	private final String transName;
	private final ITransBrandingProvider branding;
	/**
	 * Pixel height of each tab row. It also divides a click's y into a tab index, so it must be
	 * above zero.
	 */
	private final int tabHeight;
	private boolean showTopLine;
	private TransComposite root;
	private TransComposite tabList;
	private TransComposite pages;
	private ITransTab[] tabs = new ITransTab[0];
	private Control[] contents = new Control[0];
	/**
	 * Index of the shown tab, or -1 when none is shown.
	 */
	private int selected = -1;

	public TransTabVerticalFolder(String transName, ITransBrandingProvider branding, int tabHeight) {
		this.transName = transName;
		this.branding = branding;
		this.tabHeight = tabHeight;
	}

	public void setShowTopLine(boolean showTopLine) {
		this.showTopLine = showTopLine;
		// root is still null before createControls, so the redraw waits until then.
		if (root != null)
			root.redraw();
	}

	public void createControls(Composite parent) {
		root = new TransComposite(transName, branding, parent) {
			@Override
			protected void doOnPaint(PaintEvent e, Rectangle clientArea) {
				if (showTopLine) {
					e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
					e.gc.drawLine(0, 0, clientArea.width, 0);
				}
			}
		};
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		// The 1-pixel top margin keeps the children clear of the optional line drawn at y 0.
		layout.marginTop = 1;
		root.setLayout(layout);
		tabList = new TransComposite(transName + ".tabs", branding, root) {
			@Override
			protected void doOnPaint(PaintEvent e, Rectangle clientArea) {
				paintTabs(e.gc, clientArea);
			}
		};
		tabList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		// Example: with tabHeight 24, a click at y 50 selects index 2. Clicks below the last tab
		// give an out-of-range index, which select ignores.
		tabList.addListener(SWT.MouseUp, e -> select(e.y / tabHeight));
		pages = new TransComposite(transName + ".pages", branding, root);
		pages.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		pages.setLayout(new StackLayout());
	}

	public Control getControl() {
		return root;
	}

	public void setBackgroundContributor(ITransBackgroundContributor contributor) {
		root.setBackgroundContributor(contributor);
	}

	public void setTabs(ITransTab[] tabs) {
		// Contents cached for the old tabs are disposed because their index slots no longer apply.
		for (Control c : contents)
			if (c != null)
				c.dispose();
		this.tabs = tabs;
		contents = new Control[tabs.length];
		selected = -1;
		GC gc = new GC(tabList);
		int width = 0;
		for (ITransTab tab : tabs) {
			gc.setFont(tab.getFont() != null ? tab.getFont() : tabList.getFont());
			int w = gc.textExtent(tab.getTitle() == null ? "" : tab.getTitle()).x;
			// Each tab needs its title width, plus its image width and a 4-pixel gap, plus 16
			// pixels of padding. Example: a 60-pixel title with a 16-pixel image needs 60 + 20 +
			// 16 = 96.
			width = Math.max(width, w + (tab.getImage() == null ? 0 : tab.getImage().getBounds().width + 4) + 16);
		}
		gc.dispose();
		((GridData) tabList.getLayoutData()).widthHint = width;
		((GridData) tabList.getLayoutData()).minimumHeight = tabs.length * tabHeight;
		// selected was reset to -1 above, so select(0) is not skipped as if it were the current
		// tab.
		if (tabs.length > 0)
			select(0);
		// The deep layout applies the new widthHint and minimumHeight.
		root.layout(true, true);
	}

	public void select(int index) {
		// Out-of-range indexes and the tab already shown return without any change.
		if (index < 0 || index >= tabs.length || index == selected)
			return;
		selected = index;
		if (contents[index] == null)
			contents[index] = tabs[index].createContents(pages, pages);
		((StackLayout) pages.getLayout()).topControl = contents[index];
		pages.layout(true, true);
		tabList.redraw();
	}

	private void paintTabs(GC gc, Rectangle area) {
		for (int i = 0; i < tabs.length; i++) {
			int y = i * tabHeight;
			if (i == selected) {
				gc.setBackground(tabList.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
				gc.fillRectangle(0, y, area.width, tabHeight);
				gc.setForeground(tabList.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
			} else {
				gc.setForeground(tabList.getForeground());
			}
			int x = 6;
			Image image = tabs[i].getImage();
			if (image != null) {
				// Images and titles are centred in the row. When either is taller than the row,
				// the offset clamps to 0 so it starts at the row's top.
				gc.drawImage(image, x, y + Math.max(0, (tabHeight - image.getBounds().height) / 2));
				x += image.getBounds().width + 4;
			}
			gc.setFont(tabs[i].getFont() != null ? tabs[i].getFont() : tabList.getFont());
			String title = tabs[i].getTitle() == null ? "" : tabs[i].getTitle();
			// Drawn transparent so the selection fill stays visible behind the text.
			gc.drawText(title, x, y + Math.max(0, (tabHeight - gc.getFontMetrics().getHeight()) / 2), true);
		}
	}
}
