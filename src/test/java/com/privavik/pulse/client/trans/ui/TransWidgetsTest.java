package com.privavik.pulse.client.trans.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Needs a display: run under Xvfb with DISPLAY set. */
class TransWidgetsTest {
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
			return row[column.ordinal()];
		}

		@Override
		protected int compare(String[] row1, String[] row2) {
			return row1[0].compareTo(row2[0]);
		}
	}

	private final ITransBrandingProvider branding = new ITransBrandingProvider() {
	};
	private Display display;
	private Shell shell;

	@BeforeEach
	void openShell() {
		display = new Display();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
	}

	@AfterEach
	void closeShell() {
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
		viewer.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object input) {
				return ((List<?>) input).toArray();
			}
		});
		viewer.addFilter(new org.eclipse.jface.viewers.ViewerFilter() {
			public boolean select(org.eclipse.jface.viewers.Viewer v, Object parent, Object element) {
				return !checkbox.getSelection() || ((String[]) element)[0].contains(text.getText());
			}
		});
		viewer.setInput(List.of(new String[] { "java", "120" }, new String[] { "ant", "20" },
				new String[] { "eclipse", "300" }));
		shell.setSize(400, 300);
		shell.open();
		while (display.readAndDispatch()) {
		}

		List<String> rows = new ArrayList<String>();
		for (TransTableItem item : viewer.getTable().getItems())
			rows.add(item.getText(0) + "=" + item.getText(1));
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
		assertArrayEquals(new Object[] { "3.0" }, viewer.getCheckedElements());
	}
}
