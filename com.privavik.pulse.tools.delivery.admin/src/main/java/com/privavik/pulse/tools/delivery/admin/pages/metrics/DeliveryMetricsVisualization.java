/*
 * Shows a time-series plot of delivery metrics for one selected entity, fetched in the background
 * from the delivery web service. `create` builds a stack of three panes (loading indicator, plot,
 * error text), and `init` sets the time window and resolution. `setInput`, Refresh and the options
 * menu each show the loading pane and schedule a `LoadMetricsJob`. The job parses a CSV response
 * into `DataMetrics` and posts a runnable to the UI thread, which shows either the plot or the
 * error pane. `create` must run before any other call, because each path uses the widgets and
 * colours it builds.
 */
package com.privavik.pulse.tools.delivery.admin.pages.metrics;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDatePlot;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransWorkIndicator;
import com.privavik.pulse.common.delivery.model.metrics.CorrelationResolution;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.metrics.MetricEntity;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.metrics.MetricsDataRequest;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class DeliveryMetricsVisualization {

	/**
	 * Line colours used by `DataMetrics.getColorForLine`; they are created in `create` and
	 * disposed by `MetricsDisposeListener` when the stack composite is disposed.
	 */
	private Color green;
	private Color red;
	private Color orange;
	private Color blue;
	
	/**
	 * The entity currently shown. The job runnables compare their own entity against it by
	 * reference, so results that arrive late for a previous selection are dropped.
	 */
	protected MetricEntity entity;
	protected DataMetrics metrics;
	
	private CorrelationResolution resolution;
	/**
	 * Length of the requested window in days; while it is still 0 the job asks for a range whose
	 * start equals its end.
	 */
	private int daysBack;
	
	IAdminDashboard dashboard;
	TransGroup group;

	private TransComposite stackComposite;
	StackLayout stackLayout;
	
	TransComposite loadingComposite;
	private TransWorkIndicator loadingIndicator;

	private TransDatePlot graph;

	private TransLabel errorLabel;
	private TransComposite errorComposite;
	private TransComposite messageComposite;
	
	public DeliveryMetricsVisualization(IAdminDashboard dashboard) {
		this.dashboard = dashboard;
	}
	
	public void create(Composite parent, TransGroup group) {
		this.group = group;
		
		green = new Color(parent.getDisplay(), new RGB(20, 120, 20));
		red = new Color(parent.getDisplay(), new RGB(210, 35, 55));
		orange = new Color(parent.getDisplay(), new RGB(210, 165, 35));
		blue = new Color(parent.getDisplay(), new RGB(60, 80, 250));
		
		stackComposite = new TransComposite("deliverymetricsstack", dashboard.getBranding(), parent);
		stackLayout = new StackLayout();
		stackComposite.setLayout(stackLayout);
		stackComposite.setBackgroundContributor(group);
		stackComposite.addDisposeListener(new MetricsDisposeListener());
		
		loadingComposite = new TransComposite("deliverymetricsloading", dashboard.getBranding(), stackComposite);
		loadingComposite.setLayout(new GridLayout(1, true));
		loadingComposite.setBackgroundContributor(group);
		
		loadingIndicator = new TransWorkIndicator(dashboard.getBranding(), loadingComposite, 40, 40, 3);
		loadingIndicator.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		loadingIndicator.setWorking(true);
		loadingIndicator.setBackgroundContributor(group);
		
		// The loading pane is the first one shown; the plot and error pane are only stacked here
		// and become visible once a job finishes.
		stackLayout.topControl = loadingComposite;
		
		graph = new TransDatePlot("deliverymetricsgraph", dashboard.getBranding(), stackComposite);
		graph.setBackgroundContributor(group);
		
		errorComposite = new TransComposite("deliverymetricserror", dashboard.getBranding(), stackComposite);
		errorComposite.setLayout(new GridLayout(1, true));
		errorComposite.setBackgroundContributor(group);
		
		errorLabel = new TransLabel(dashboard.getBranding(), errorComposite);
		final GridData labelData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		// A small width hint together with FILL lets the label wrap to the available width instead
		// of widening the stack to fit its text.
		labelData.widthHint = 40;
		errorLabel.setLayoutData(labelData);
		errorLabel.setAlignment(SWT.CENTER);
		errorLabel.setText("No metrics graph data available at this time.\n\n\n ");
		errorLabel.setBackgroundContributor(group);
		
		addActions(group);
	}
	
	private void addActions(TransGroup group) {
		group.addAction(new OptionsAction());
		group.addAction(new RefreshAction());
		group.addAction(new TransSeparator());
		group.addAction(new DeliveryMetricsVisualizationExportAction(this));
	}

	/**
	 * The job reads these fields when it runs, so calling this before `setInput` decides the first
	 * request's window and resolution.
	 */
	public void init(CorrelationResolution resolution, int daysBack) {
		this.resolution = resolution;
		this.daysBack = daysBack;
	}
	
	public void setInput(MetricEntity entity) {
		// Skips reloading when the same instance or an equal entity is set again; two nulls also
		// count as unchanged.
		if (entity == this.entity || (entity != null && entity.equals(this.entity)))
			return;
		
		loadingIndicator.setWorking(true);
		stackLayout.topControl = loadingComposite;
		// The layout must be redone after changing `topControl`, otherwise the stack keeps showing
		// the previous pane.
		stackComposite.layout(true, true);
		
		this.entity = entity;
		
		group.redraw();
		
		LoadMetricsJob job = new LoadMetricsJob(entity);
		job.schedule();
	}
	
    /**
     * Adapts parsed rows to the plot: one line per value column and one entry per row, so
     * `getValueOfEntry(e, l)` is row e's l-th value after the time column.
     */
    public class DataMetrics implements TransDatePlot.IDataSets {
        public final GlobalMetricsEntityValueType[] valueTypes;
        public final DataRecord[] records;
        
        DataMetrics( GlobalMetricsEntityValueType[] valueTypes, DataRecord[] records ) {
            this.valueTypes = valueTypes;
            this.records = records;
        }
        
        public int getNumberOfEntries() {
            return records.length;
        }
        
        public int getNumberOfLines() {
            return valueTypes.length;
        }
        
        public long getWhenOfEntry( int entry ) {
            return records[ entry ].when;
        }
        
        public int getValueOfEntry( int entry, int line ) {
            return records[ entry ].values[ line ];
        }
        
        /**
         * Colours depend on the value type parsed from the header, not on the position of the
         * column; any other type throws here.
         */
        public Color getColorForLine(int line) {
            switch (valueTypes[line]) {
            case INSTALL:
                return green;
                
            case UNINSTALL:
                return red;
                
            case UPGRADE:
                return orange;
                
            case USAGE:
                return blue;
                
            default:
                throw new IllegalStateException("Unknown type found: " + valueTypes[line]);
            }
        }
    }
	
    /**
     * One CSV row: the first column's long value and the remaining columns as ints, in header
     * order.
     */
    public class DataRecord {
        public final long when;
        public final int[] values;
        
        DataRecord( long when, int[] values ) {
            this.when = when;            
            this.values = values;
        }
    }
    
	/**
	 * Runs off the UI thread and captures the entity when it is created, so a later change of the
	 * selection does not alter the request.
	 */
	private class LoadMetricsJob extends Job {
		private MetricEntity entity;
		
		public LoadMetricsJob(MetricEntity entity) {
			super("load-metrics");
			this.entity = entity;
		}
		
		@SuppressWarnings("synthetic-access")
        protected IStatus run(IProgressMonitor monitor) {
		    MetricsDataRequest metricsDataRequest = new MetricsDataRequest();
		    
		    metricsDataRequest.setEnd(System.currentTimeMillis());
		    // The `L` keeps the arithmetic in long: for 30 days, 86,400,000 × 30 = 2,592,000,000
		    // ms, which would overflow an int.
		    metricsDataRequest.setStart(metricsDataRequest.getEnd() - (24L * 60 * 60 * 1000 * daysBack));
		    // A null entity throws a NullPointerException here, which the catch below turns into
		    // the error pane.
		    metricsDataRequest.setEntityID(entity.getId());
		    metricsDataRequest.setEntityType(entity.getType());
		    metricsDataRequest.setResolution(resolution);
		    
		    try {
		        BinaryWebServiceResponse response = DeliveryWebServiceClient
		            .getInstance().invoke(metricsDataRequest);
		        
		        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getStream(), "UTF-8"));
		        try {
		        // header: time column followed by one value type name per column
		        String headerLine = reader.readLine();
		        String headerParts[] = headerLine.split(",");
                List<DataRecord> records = new ArrayList<DataRecord>(1024);
                String valueLine;
                
                while((valueLine = reader.readLine()) != null ) {
                    // Blank lines are skipped rather than being treated as rows with the wrong
                    // column count.
                    if (valueLine.length() == 0) continue;
                    String valueParts[] = valueLine.split(",");
                    // Every row must have exactly as many columns as the header. For example, with
                    // the header "t,INSTALL,USAGE", the row "1000,5,2" becomes when=1000,
                    // values=[5,2], while "1000,5" aborts the whole load.
                    if (headerParts.length != valueParts.length) throw new IOException("Incorrect number of columns: " + valueLine);
                    long when = Long.parseLong(valueParts[0]);
                    int values[] = new int[valueParts.length - 1];
                    for( int i = 0; i < values.length; i++ ) {
                        values[i] = Integer.parseInt(valueParts[i + 1]);
                    }
                    
                    records.add(new DataRecord(when, values));
                }
                
                final GlobalMetricsEntityValueType valueTypes[] = new GlobalMetricsEntityValueType[headerParts.length - 1];
                for( int i = 0; i < valueTypes.length; i++ ) {
                    // `valueOf` throws for a header name that is not a constant of the enum, and
                    // that failure is handled like any other parse error.
                    valueTypes[i] = GlobalMetricsEntityValueType.valueOf(headerParts[i+1]);
                }
                final DataMetrics metrics = new DataMetrics(valueTypes, records.toArray(new DataRecord[records.size()]));
                
                // Widgets may only be touched on the UI thread, so the results are handed over
                // with `asyncExec`; posting is skipped once the view has been disposed.
                if (!stackComposite.isDisposed())
                    stackComposite.getDisplay().asyncExec(new ShowMetricsRunnable(metrics));
		        } finally {
		            reader.close();
		        }
		    } catch( Exception e ) {
	            
	            InstallLog.io().log(Level.WARNING, "Unable to retrieve metrics from the server", e);

	            if (!stackComposite.isDisposed())
	                stackComposite.getDisplay().asyncExec(new ShowNoMetricsRunnable());
		        
		    }
			
			// OK is returned even after a failure, because failures are reported in the view
			// rather than through the job status.
			return Status.OK_STATUS;
		}
		
		private final class ShowMetricsRunnable implements Runnable {
			private final DataMetrics metrics;

			private ShowMetricsRunnable(DataMetrics metrics) {
				this.metrics = metrics;
			}

			public void run() {
				// The view can be disposed between posting this runnable and running it, so
				// disposal is checked again here.
				if (graph.isDisposed()) return;
				// A job for an earlier selection must not replace the current one.
				if (LoadMetricsJob.this.entity != DeliveryMetricsVisualization.this.entity) return;
				DeliveryMetricsVisualization.this.metrics = metrics;
				graph.setDataSets(metrics);
				stackLayout.topControl = graph;
				stackComposite.layout(true, true);
				// The spinner stops only after the result pane is on top, which also re-enables
				// the Options and Refresh actions through their `isEnabled` checks.
				loadingIndicator.setWorking(false);
				group.redraw();
			}
		}
		
		private final class ShowNoMetricsRunnable implements Runnable {
			public void run() {
				if (stackComposite.isDisposed()) return;
				if (LoadMetricsJob.this.entity != DeliveryMetricsVisualization.this.entity) return;
				stackLayout.topControl = errorComposite;
				stackComposite.layout(true, true);
				loadingIndicator.setWorking(false);
				group.redraw();
			}
		}
	}
	
	private class MetricsDisposeListener implements DisposeListener {
		
		/**
		 * Each colour is checked for null because the composite can be disposed before all four
		 * colours have been created.
		 */
		public void widgetDisposed(DisposeEvent event) {
			if (green != null && !green.isDisposed()) green.dispose();
			if (red != null && !red.isDisposed()) red.dispose();
			if (orange != null && !orange.isDisposed()) orange.dispose();
			if (blue != null && !blue.isDisposed()) blue.dispose();
		}
	}
	
	public class OptionsAction implements ITransAction {

		public Image getImage() { 
			return dashboard.getImages().get(AdminConsoleKeys.COMMON_OPTIONS_16);
		}

		public String getText() { 
			return dashboard.getConfiguration().get(AdminConsoleKeys.COMMON_OPTIONS_LABEL);
		}

		public void run(int x, int y) {
			final Menu menu = new Menu(group);
			
			// Each toggle passes a fixed plot line index (a column position after the first),
			// while its label names a value type. Menu order differs from index order here.
			addToggle(menu, 0, "Installs", graph.isLineVisible(0));
			addToggle(menu, 2, "Upgrades", graph.isLineVisible(2));
			addToggle(menu, 1, "Uninstalls", graph.isLineVisible(1));
			addToggle(menu, 3, "Usage", graph.isLineVisible(3));
			
            new MenuItem(menu, SWT.SEPARATOR);
			
			// "30 days" uses daily resolution and the longer windows use weekly resolution; the
			// radio button is checked when the current `daysBack` matches its value exactly.
			addRadio(menu, 30, CorrelationResolution.DAY, "30 days", daysBack == 30);
			addRadio(menu, 91, CorrelationResolution.WEEK, "3 months", daysBack == 91);
			addRadio(menu, 182, CorrelationResolution.WEEK, "6 months", daysBack == 182);
			addRadio(menu, 365, CorrelationResolution.WEEK, "1 year", daysBack == 365);
			
			menu.setLocation(x, y);
			menu.setVisible(true);
		}

		private void addRadio(final Menu menu, final int newDaysBack, final CorrelationResolution newResolution, String text, boolean selection) {
			final MenuItem item = new MenuItem(menu, SWT.RADIO);
			item.setText(text);
			item.setSelection(selection);
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// The new window and resolution are stored before the job is created, because
					// the job reads them from these fields when it runs.
					daysBack = newDaysBack;
					resolution = newResolution;
					loadingIndicator.setWorking(true);
					stackLayout.topControl = loadingComposite;
					stackComposite.layout(true, true);
					group.redraw();
					// The reload is for the entity currently shown; the same-entity check in
					// `setInput` is bypassed so the data is fetched again.
					LoadMetricsJob job = new LoadMetricsJob(entity);
					job.schedule();
				}
			});
		}

		private void addToggle(final Menu menu, final int line, String text, boolean selection) {
			final MenuItem item = new MenuItem(menu, SWT.CHECK);
			item.setText(text);
			item.setSelection(selection);
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Only the plot's visibility changes, without a reload; the new state is read
					// from the item after the click has toggled it.
					graph.setLineVisible(line, item.getSelection());
				}
			});
		}

		public boolean isEnabled() {
			// Disabled while a load is in progress, which is marked by the loading pane being on
			// top.
			return stackLayout.topControl != loadingComposite;
		}
	}
	
	public class RefreshAction implements ITransAction {

		public Image getImage() { 
			return dashboard.getImages().get(AdminConsoleKeys.COMMON_WS_REFRESH_16);
		}

		public String getText() { 
			return dashboard.getConfiguration().get(AdminConsoleKeys.COMMON_WS_REFRESH_LABEL);
		}

		/**
		 * Re-fetches the current entity with the current window and resolution.
		 */
		public void run(int x, int y) {
			loadingIndicator.setWorking(true);
			stackLayout.topControl = loadingComposite;
			stackComposite.layout(true, true);
			group.redraw();
			LoadMetricsJob job = new LoadMetricsJob(entity);
			job.schedule();
		}

		public boolean isEnabled() {
			return stackLayout.topControl != loadingComposite;
		}

	}

	public Control getControl() {
		return stackComposite;
	}

	public StackLayout getStackLayout() {
		return stackLayout;
	}

	public void setMessage(String message) {
		// Only the previous message pane is disposed; the fixed error pane built in `create`
		// remains for the job's failure path.
		if (messageComposite != null && !messageComposite.isDisposed()) messageComposite.dispose();
		final TransComposite errorComposite = new TransComposite("deliverymetricserror", dashboard.getBranding(), stackComposite);
		messageComposite = errorComposite;
		errorComposite.setLayout(new GridLayout(1, true));
		errorComposite.setBackgroundContributor(group);
		
		TransLabel errorLabel = new TransLabel(dashboard.getBranding(), errorComposite);
		final GridData labelData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		labelData.widthHint = 40;
		errorLabel.setLayoutData(labelData);
		errorLabel.setAlignment(SWT.CENTER);
		// The trailing blank lines match the padding of the default error text, so the two panes
		// look the same.
		errorLabel.setText(message + "\n\n\n ");
		errorLabel.setBackgroundContributor(group);
		
		// This pane stays on top until a job runnable, Refresh or the options menu sets another
		// `topControl`.
		stackLayout.topControl = errorComposite;
		stackComposite.layout(true, true);
		
	}

}
