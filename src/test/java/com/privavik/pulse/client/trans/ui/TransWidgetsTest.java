/*
 * Exercises the toolkit's SWT widgets on a real display. Each test gets a fresh Display and Shell,
 * plus a blank 16×16 image to use as placeholder art, and all of them are disposed afterwards.
 * Most tests build widgets, pump the event queue so layout and painting happen, and then assert on
 * text, size, pixels or recorded clicks. The pixel test reads back what was drawn on screen
 * through a GC on the display, so it depends on the shell really being visible.
 */
package com.privavik.pulse.client.trans.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The toolkit's widgets, and the console's actions showing their labels where their art is a blank
 * placeholder: image buttons whose label is their tooltip, and group actions that don't fit on one
 * row of a narrow group. Needs a display: run under Xvfb with DISPLAY set.
 */
class TransWidgetsTest {
	/**
	 * The column order must match the row arrays: NAME has ordinal 0 and SIZE has ordinal 1.
	 */
	private enum Column {
		NAME, SIZE
	}

	/** Rows are {name, size}, sorted by name. */
	private static class RowsVisualization extends TraditionalTransTableVisualization<String[], Column> {
		RowsVisualization(ITransBrandingProvider branding) {
			super("rows", branding, Column.class);
		}

		@Override
		protected String getColumnHeader(Column column) {
			return column.name();
		}

		@Override
		protected String getText(String[] row, Column column) {
			// Picks the cell by the column's ordinal, so for the row {"java", "120"} NAME gives
			// "java" and SIZE gives "120".
			return row[column.ordinal()];
		}

		@Override
		protected int compare(String[] row1, String[] row2) {
			// Compares names only, so sizes never affect the order, and two rows with the same
			// name compare as equal.
			return row1[0].compareTo(row2[0]);
		}
	}

	/**
	 * An empty anonymous class, so only what the interface itself supplies is used.
	 */
	private final ITransBrandingProvider branding = new ITransBrandingProvider() {
	};
	private Display display;
	private Shell shell;
	/**
	 * A placeholder image with no art, used where a widget or action needs an image, so that
	 * labels come from text or tooltips.
	 */
	private Image blank;

	@BeforeEach
	void openShell() {
		display = new Display();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		// Created on the test's display, so it has to be disposed before that display.
		blank = new Image(display, 16, 16);
	}

	@AfterEach
	void closeShell() {
		// The image is disposed first, while its display still exists. Disposing the display then
		// also disposes the shell.
		blank.dispose();
		display.dispose();
	}

	@Test
	void shellShowsWidgetsAndSortedRowsFromContentProvider() {
		TransComposite composite = new TransComposite("main", branding, shell);
		composite.setLayout(new GridLayout(1, false));
		TransLabel label = new TransLabel(branding, composite);
		label.setText("Packages");
		TransText text = new TransText("filter", branding, composite);
		text.setText("a");
		TransCheckbox checkbox = new TransCheckbox("filtered", branding, composite);
		checkbox.setSelection(true);
		TransTableViewer<?> viewer = new RowsVisualization(branding).createViewer(composite);
		// The input is a List, and this provider turns it into the array of elements the viewer
		// shows.
		viewer.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object input) {
				return ((List<?>) input).toArray();
			}
		});
		// While the checkbox is selected, a row stays only if its name contains the filter text.
		// With "a" that keeps "java" and "ant" and drops "eclipse".
		viewer.addFilter(new org.eclipse.jface.viewers.ViewerFilter() {
			public boolean select(org.eclipse.jface.viewers.Viewer v, Object parent, Object element) {
				return !checkbox.getSelection() || ((String[]) element)[0].contains(text.getText());
			}
		});
		viewer.setInput(List.of(new String[] { "java", "120" }, new String[] { "ant", "20" },
				new String[] { "eclipse", "300" }));
		shell.setSize(400, 300);
		shell.open();
		// Dispatches events until the queue is empty, so the table is filled and laid out before
		// the items are read.
		while (display.readAndDispatch()) {
		}

		List<String> rows = new ArrayList<String>();
		for (TransTableItem item : viewer.getTable().getItems())
			rows.add(item.getText(0) + "=" + item.getText(1));
		// After the filter and the sort by name: "ant" comes before "java", and each row is shown
		// as name=size.
		assertEquals(List.of("ant=20", "java=120"), rows);
		assertEquals("SIZE", viewer.getTable().getColumn(1).getText());
		assertEquals("Packages", label.getText());
		assertTrue(label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x > 0);
		assertEquals("main", composite.getBaseAutomationID());
	}

	@Test
	void radioTableViewerKeepsOneRowChecked() {
		TransRadioTableViewer viewer = new TransRadioTableViewer("versions", branding, new TransTableRowRenderer(),
				shell, SWT.SINGLE);
		new TransTableViewerColumn(viewer, SWT.NONE).setLabelProvider(new org.eclipse.jface.viewers.ColumnLabelProvider());
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setInput(new String[] { "1.0", "2.0", "3.0" });
		viewer.setChecked("1.0", true);
		viewer.setChecked("3.0", true);
		// Checking "3.0" after "1.0" unchecks "1.0", so only one row is ever checked.
		assertArrayEquals(new Object[] { "3.0" }, viewer.getCheckedElements());
	}

	@Test
	void imageButtonsShowTheirTooltipAsLabel() {
		// A grid layout stacks the widgets so each one gets its own measured size.
		shell.setLayout(new GridLayout(1, false));
		// as the security policy page and the library import wizard make their site buttons
		TransClickableLabel addSite = new TransClickableLabel("addsite", branding, shell);
		addSite.setImage(blank);
		addSite.setToolTipText("Add site");
		TransButton selectAll = new TransButton("selectall", branding, shell);
		selectAll.setImage(blank);
		selectAll.setToolTipText("Select all");
		TransButton withText = new TransButton("reset", branding, shell);
		withText.setText("reset");
		withText.setToolTipText("Reset the filter");
		TransCheckbox checkbox = new TransCheckbox("check", branding, shell);
		checkbox.setToolTipText("A tooltip only");

		// The image label has no text of its own, so its text is taken from the tooltip.
		assertEquals("Add site", addSite.getText());
		// The width must go past the 16-pixel image plus 20 pixels, which shows the text is
		// measured beside the image and not dropped.
		assertTrue(addSite.computeSize(SWT.DEFAULT, SWT.DEFAULT).x > 16 + 20, "the label is measured beside the image");
		addSite.setToolTipText("Add a site");
		assertEquals("Add a site", addSite.getText(), "the label follows its tooltip");
		assertEquals("Select all", selectAll.getText());
		// A button whose text was set keeps it; the tooltip is only a fallback.
		assertEquals("reset", withText.getText(), "a button's own text stays");
		// A checkbox with only a tooltip gets no text from it.
		assertEquals("", checkbox.getText(), "only push buttons take their tooltip");
	}

	@Test
	void toggleShowsItsStateAndIsNamedByItsText() {
		shell.setLayout(new GridLayout(1, false));
		// as a policy page's toggle beside its title, and the commit dialog's with texts of its own
		TransToggle dropins = new TransToggle("dropins", branding, shell);
		dropins.setText("Allow dropins");
		TransToggle build = new TransToggle("buildnow", branding, shell);
		build.setEnabledText("Yes");
		build.setDisabledText("No");
		build.setSelected(false);
		build.setText("Build Installers");

		// The displayed text shows the state, "Off" by default, while the text that was set
		// becomes the tooltip.
		assertEquals("Off", dropins.getText());
		assertEquals("Allow dropins", dropins.getToolTipText());
		dropins.setSelected(true);
		assertEquals("On", dropins.getText());
		// Custom state texts are used in place of On/Off, and setText does not replace them.
		assertEquals("No", build.getText());
	}

	@Test
	void checkMarkShowsOnTheBackgroundOfItsGroup() throws InterruptedException {
		shell.setLayout(new GridLayout(1, false));
		// A text field in the shell, presumably so that none of the buttons holds focus and
		// changes how it is drawn.
		new TransText("focus", branding, shell);
		// as the policy pages lay their check boxes and radio buttons on a group's background
		ITransBackgroundContributor group = () -> display.getSystemColor(SWT.COLOR_WHITE);
		List<Button> buttons = new ArrayList<Button>();
		// Builds four buttons in this order: check off group, check on group, radio off group,
		// radio on group. Each even index is then paired with the next one.
		for (int style : new int[] { SWT.CHECK, SWT.RADIO }) {
			for (boolean onGroup : new boolean[] { false, true }) {
				TransButton button = new TransButton("choice", branding, shell, style);
				button.setText("Linux");
				if (onGroup)
					button.setBackgroundContributor(group);
				button.setSelection(true);
				buttons.add(button);
			}
		}
		shell.open();
		// Keeps dispatching for half a second, sleeping 20 ms whenever the queue is idle, so the
		// shell is really painted before the screen is read.
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				Thread.sleep(20);
		// the middle of the box, where the mark is
		for (int i = 0; i < buttons.size(); i += 2)
			assertArrayEquals(mark(buttons.get(i)), mark(buttons.get(i + 1)), "the mark of " + buttons.get(i + 1));
	}

	/** The pixels of the middle of the button's box as it is on the screen. */
	private int[] mark(Control control) {
		// Maps the control's bounds to display coordinates, because the GC below copies from the
		// screen and not from the parent.
		Rectangle bounds = display.map(control.getParent(), null, control.getBounds());
		Image shot = new Image(display, 6, 6);
		GC gc = new GC(display);
		// Copies a 6×6 square that starts 7 pixels in from the left edge and is centred
		// vertically. For a control 20 pixels high, the copy starts at y + 7.
		gc.copyArea(shot, bounds.x + 7, bounds.y + bounds.height / 2 - 3);
		gc.dispose();
		ImageData data = shot.getImageData();
		shot.dispose();
		// 36 values for a 6×6 square; row y fills indices y*6 to y*6+5.
		int[] pixels = new int[36];
		for (int y = 0; y < 6; y++)
			data.getPixels(0, y, 6, pixels, y * 6);
		return pixels;
	}

	@Test
	void everyActionOfANarrowGroupCanBeClicked() {
		TransGroup group = new TransGroup("marketplaces", branding, shell);
		group.setText("Secure Marketplaces");
		Set<String> clicked = new LinkedHashSet<String>();
		for (String label : new String[] { "Add Secure Marketplace...", "Remove Secure Marketplace", "Help" }) {
			group.addAction(new ITransAction() {
				public Image getImage() {
					return blank;
				}

				public String getText() {
					return label;
				}

				public boolean isEnabled() {
					return true;
				}

				public void run(int x, int y) {
					clicked.add(label);
				}
			});
		}
		// narrower than the actions together, as the marketplaces page at the console's default size
		shell.setSize(300, 200);
		shell.open();
		while (display.readAndDispatch()) {
		}
		// The client area's top edge is the height of the header strip where the group draws its
		// title and actions.
		int header = group.getClientArea().y;
		// Sends a left-button MouseUp every 4 pixels across and every 2 pixels down the header.
		// Every action has to be hit by at least one of these points.
		for (int y = 0; y < header; y += 2) {
			for (int x = 0; x < group.getSize().x; x += 4) {
				Event up = new Event();
				up.button = 1;
				up.x = x;
				up.y = y;
				group.notifyListeners(SWT.MouseUp, up);
			}
		}
		// The set drops repeated clicks on the same action, so this checks that each action was
		// reached, not how often.
		assertEquals(Set.of("Add Secure Marketplace...", "Remove Secure Marketplace", "Help"), clicked);
	}
}
