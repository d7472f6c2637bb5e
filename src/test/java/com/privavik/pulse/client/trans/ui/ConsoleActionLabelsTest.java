package com.privavik.pulse.client.trans.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The console's actions show their labels where their art is a blank placeholder: image buttons
 * whose label is their tooltip, and group actions that don't fit on one row of a narrow group.
 * Needs a display: run under Xvfb with DISPLAY set.
 */
class ConsoleActionLabelsTest {
	private final ITransBrandingProvider branding = new ITransBrandingProvider() {
	};
	private Display display;
	private Shell shell;
	private Image blank;

	@BeforeEach
	void openShell() {
		display = new Display();
		shell = new Shell(display);
		blank = new Image(display, 16, 16);
	}

	@AfterEach
	void closeShell() {
		blank.dispose();
		display.dispose();
	}

	@Test
	void imageButtonsShowTheirTooltipAsLabel() {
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

		assertEquals("Add site", addSite.getText());
		assertTrue(addSite.computeSize(SWT.DEFAULT, SWT.DEFAULT).x > 16 + 20, "the label is measured beside the image");
		addSite.setToolTipText("Add a site");
		assertEquals("Add a site", addSite.getText(), "the label follows its tooltip");
		assertEquals("Select all", selectAll.getText());
		assertEquals("reset", withText.getText(), "a button's own text stays");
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

		assertEquals("Off", dropins.getText());
		assertEquals("Allow dropins", dropins.getToolTipText());
		dropins.setSelected(true);
		assertEquals("On", dropins.getText());
		assertEquals("No", build.getText());
	}

	@Test
	void everyActionOfANarrowGroupCanBeClicked() {
		shell.setLayout(new FillLayout());
		TransGroup group = new TransGroup("marketplaces", branding, shell);
		group.setText("Secure Marketplaces");
		List<String> clicked = new ArrayList<String>();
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
		int header = group.getClientArea().y;
		Set<String> found = new LinkedHashSet<String>();
		for (int y = 0; y < header; y += 2) {
			for (int x = 0; x < group.getSize().x; x += 4) {
				Event up = new Event();
				up.button = 1;
				up.x = x;
				up.y = y;
				group.notifyListeners(SWT.MouseUp, up);
			}
		}
		found.addAll(clicked);
		assertEquals(Set.of("Add Secure Marketplace...", "Remove Secure Marketplace", "Help"), found);
	}
}
