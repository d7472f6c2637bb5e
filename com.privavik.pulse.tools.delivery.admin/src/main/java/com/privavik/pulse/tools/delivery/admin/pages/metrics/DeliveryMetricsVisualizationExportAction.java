/*
 * Offers a popup menu with two CSV exports for a metrics visualization: one writes the trend
 * records already held in memory, the other saves a report fetched from the delivery web service.
 * Each call to run builds a fresh menu and first disposes the previous one, and each menu item's
 * listener calls one export method. Both exports ask for a save path with an SWT FileDialog,
 * create missing parent directories, write the file and then report success or failure in a
 * message dialog. isEnabled keeps the action off until the visualization has finished loading and
 * holds metrics.
 */
package com.privavik.pulse.tools.delivery.admin.pages.metrics;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metrics.CorrelationResolution;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.metrics.MachinesDataRequest;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class DeliveryMetricsVisualizationExportAction implements ITransAction {
	private final DeliveryMetricsVisualization visualization;
	private IAdminDashboard dashboard;
	/**
	 * Last menu built by run, kept so the next run can dispose it; at most one menu from this
	 * action is live at a time.
	 */
	private Menu popupMenu;

	DeliveryMetricsVisualizationExportAction(
			DeliveryMetricsVisualization visualization) {
		this.visualization = visualization;
		this.dashboard = visualization.dashboard;
	}

	public Image getImage() {
		return dashboard.getImages().get(AdminConsoleKeys.COMMON_EXPORT_16);
	}

	public String getText() {
		return dashboard.getConfiguration().get(
				AdminConsoleKeys.COMMON_EXPORT_LABEL);
	}

	public void run(int x, int y) {
		// Without this dispose, every click would leave another menu parented to the group until
		// the group itself is disposed.
		if (popupMenu != null && !popupMenu.isDisposed()) {
			popupMenu.dispose();
		}
		Menu menu = new Menu(visualization.group);
		popupMenu = menu;
		MenuItem export = new MenuItem(menu, SWT.NONE);
		export.setText("Export usage trend...");
		export.addSelectionListener(new ExportUsageListener());

		MenuItem exportMachines = new MenuItem(menu, SWT.NONE);
		exportMachines.setText("Export machines and developers...");
		exportMachines.addSelectionListener(new ExportMachinesListener());

		menu.setLocation(x, y);
		menu.setVisible(true);
	}

	private final class ExportUsageListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent ev) {
			exportToCSV();
		}
	};

	private final class ExportMachinesListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent ev) {
			exportMachinesAndDevelopers();
		}
	};

	protected void exportToCSV() {
		FileDialog fileDialog = new FileDialog(visualization.group.getShell(),
				SWT.SAVE);
		fileDialog.setText("Export Usage to CSV File:");

		// On Windows the all-files pattern becomes "*.*"; the first filter accepts both .csv and
		// .txt, with the semicolon separating the patterns.
		String[] filterNames = new String[] { "CSV Files", "All Files (*)" };
		String[] filterExtensions = new String[] { "*.csv;*.txt", "*" };
		if (Platform.OS_WIN32.equals(Platform.getOS())) {
			filterNames = new String[] { "CSV Files", "All Files (*.*)" };
			filterExtensions = new String[] { "*.csv;*.txt", "*.*" };
		}
		fileDialog.setFilterNames(filterNames);
		fileDialog.setFilterExtensions(filterExtensions);
		fileDialog.setFileName("metrics-export.csv");

		// open returns null when the user cancels, and then nothing is written.
		String fileName = fileDialog.open();
		if (fileName != null) {
			File outputFile = new File(fileName);
			// getParentFile is null for a bare file name with no directory part, so mkdirs is
			// skipped.
			if (outputFile.getParentFile() != null) {
				outputFile.getParentFile().mkdirs();
			}
			try {
				PrintWriter pw = new PrintWriter(new FileWriter(outputFile));
				try {
					// The header is "WHERE" followed by one column per value type name, so with
					// valueTypes holding only USAGE it reads WHERE,USAGE.
					pw.print("WHERE");
					for (GlobalMetricsEntityValueType type : visualization.metrics.valueTypes) {
						pw.print(',');
						pw.print(type.name());
					}
					pw.println();
					// Each row is the record's date in the locale's short format followed by its
					// values, so rows match the header only if every record.values has one entry
					// per value type in the same order.
					DateFormat dformat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
					for (DeliveryMetricsVisualization.DataRecord record : visualization.metrics.records) {
						pw.print(dformat.format(new Date(record.when)));
						for (int value : record.values) {
							pw.print(',');
							pw.print(value);
						}
						pw.println();
					}

				} finally {
					pw.close();
				}
				// PrintWriter never throws on a failed write and only sets an error flag, so this
				// check is what turns a failed write into the error dialog.
				if (pw.checkError()) {
					throw new IOException("Unable to write " + outputFile.getName());
				}
				// Only the file name, not its full path, is shown to the user.
				TransMessageDialog.open(new TransDialogBrandingProvider(visualization.dashboard), SWT.ICON_INFORMATION,
						visualization.group.getShell(),
						"Metrics Exported",
						"Metrics have been saved to "+outputFile.getName(), 0);
			} catch (Exception e) {
				TransMessageDialog.open(new TransDialogBrandingProvider(visualization.dashboard), SWT.ICON_ERROR,
						visualization.group.getShell(), "Unable to Export CSV",
						"An unexpected error occurred while saving CSV: " + e,
						0);
			}
		}

	}
	
	protected void exportMachinesAndDevelopers() {
		FileDialog fileDialog = new FileDialog(visualization.group.getShell(),
				SWT.SAVE);
		fileDialog.setText("Export Machines to CSV File:");

		String[] filterNames = new String[] { "CSV Files", "All Files (*)" };
		String[] filterExtensions = new String[] { "*.csv;*.txt", "*" };
		if (Platform.OS_WIN32.equals(Platform.getOS())) {
			filterNames = new String[] { "CSV Files", "All Files (*.*)" };
			filterExtensions = new String[] { "*.csv;*.txt", "*.*" };
		}
		fileDialog.setFilterNames(filterNames);
		fileDialog.setFilterExtensions(filterExtensions);
		fileDialog.setFileName("machines-export.csv");

		String fileName = fileDialog.open();
		if (fileName != null) {
			File outputFile = new File(fileName);
			if (outputFile.getParentFile() != null) {
				outputFile.getParentFile().mkdirs();
			}
			try {
				// The request covers USAGE data at MONTH resolution for the entity this
				// visualization shows; the file holds whatever the response stream delivers.
				MachinesDataRequest request = new MachinesDataRequest();
				request.setEntityType(visualization.entity.getType());
				request.setEntityID(visualization.entity.getId());
				request.setType(GlobalMetricsEntityValueType.USAGE);
				request.setResolution(CorrelationResolution.MONTH);
				
				// The output file is created before the service is called, so a failed call still
				// leaves an empty or partial file at the chosen path; writes go through a 64 KiB
				// buffer.
				OutputStream os = new BufferedOutputStream(new FileOutputStream(outputFile), 65536);
				try {
					BinaryWebServiceResponse response = DeliveryWebServiceClient
							.getInstance().invoke(request);
					InputStream is = response.getStream();
					// The nested finally blocks close the input stream and then the output stream
					// even when invoke or copy throws.
					try {
						StreamServices.copy(is, os);
					} finally {
						is.close();
					}
				} finally {
					os.close();
				}
				TransMessageDialog.open(new TransDialogBrandingProvider(visualization.dashboard), SWT.ICON_INFORMATION,
						visualization.group.getShell(),
						"Machines Exported",
						"Machines and developers have been saved to "+outputFile.getName(), 0);
			} catch (Exception e) {
				// Unlike the usage export, a failure here is also logged at WARNING with its stack
				// trace before the dialog opens.
				DeliveryLog.io().log(Level.WARNING, "Unable to retrieve machines for usage export", e);
				TransMessageDialog.open(new TransDialogBrandingProvider(visualization.dashboard), SWT.ICON_ERROR,
						visualization.group.getShell(), "Unable to Export CSV",
						"An unexpected error occurred while saving CSV: " + e,
						0);
			}
		}
		
	}

	public boolean isEnabled() {
		// exportToCSV reads visualization.metrics directly, so the action stays disabled while the
		// loading composite is on top or metrics is still null.
		return visualization.stackLayout.topControl != visualization.loadingComposite && visualization.metrics != null;
	}
}
