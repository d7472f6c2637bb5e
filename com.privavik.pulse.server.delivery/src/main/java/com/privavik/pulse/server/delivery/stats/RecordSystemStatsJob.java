/*
 * Appends a row of host and server-process statistics to a CSV file about every ten minutes.
 * startMonitoring must be called first: it picks the file name and schedules the first run five
 * seconds later. Each run takes the latest snapshot from SystemStatsService. It writes a header on
 * the first run, then a timestamped row of values. It always reschedules itself at the next
 * ten-minute boundary, even after a failure.
 */
package com.privavik.pulse.server.delivery.stats;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.stats.SystemStatsService.IStat;
import com.privavik.pulse.server.delivery.stats.SystemStatsService.SigarSnapshot;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Job which logs system stats in a CSV file
 * 
 * 
 */
public class RecordSystemStatsJob extends Job {

	private static final DateFormat DATE_FORMATTER = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
	
	/**
	 * Set by startMonitoring; run opens it in append mode, so every run adds to the same file.
	 */
	private File statsLogFile;
	/**
	 * Null until the first run; fixed afterwards, so every row has the columns the header named.
	 */
	private IStat[] stats;

	public RecordSystemStatsJob() {
		super("system-metrics");
		setSystem(true);
	}
	
	protected IStatus run(IProgressMonitor monitor) {
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(statsLogFile, true));
			try {
				SigarSnapshot snapshot = SystemStatsService.getSigarSnapshot();
				// The column set is chosen and the header written only once for this job instance.
				if (stats == null) {
					stats = prepareStats(snapshot);
					writer.print("When");
					for (int i = 0 ; i < stats.length ; i++) {
						writer.print(',');
						writer.print(stats[i].name());
					}
					writer.println();
				}
				writer.print(DATE_FORMATTER.format(new Date()));
				for (int i = 0 ; i < stats.length ; i++) {
					writer.print(',');
					writer.print(stats[i].value(snapshot));
				}
				writer.println();
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Unable to log statistics on system and process usage", e);
		} finally {
			// Rescheduling in finally keeps the series going after I/O or statistic errors, and
			// the returned status is always OK.
			scheduleAtNext10MinuteInterval();
		}
		
		return Status.OK_STATUS;
	}
	
	/**
	 * Keeps a statistic only if available does not throw and returns true for this snapshot;
	 * otherwise its column is left out. Sorting by name, ignoring case, gives a stable column
	 * order.
	 */
	private IStat[] prepareStats(SigarSnapshot snapshot) {
		List<IStat> result = new ArrayList<IStat>();
		for (IStat stat : SystemStatsService.getAllSystemStats()) {
			boolean available;
			try {
				available = stat.available(snapshot);
				if (!available) 
					DeliveryLog.io().log(Level.INFO, "Statistic [{0}] not available on this platform; will be skipped", stat);
			} catch (Exception e) {
				DeliveryLog.io().log(Level.INFO, "Statistic [{0}] not available on this platform: " + e.toString(), stat);
				available = false;
			}
			if (available)
				result.add(stat);
		}
		Collections.sort(result, new Comparator<IStat>() {
			public int compare(IStat s1, IStat s2) {
				return s1.name().compareToIgnoreCase(s2.name());
			}
		});
		DeliveryLog.io().log(Level.INFO, "Statistics for this platform: {0}", result);
		return result.toArray(new IStat[result.size()]);
	}

	private void scheduleAtNext10MinuteInterval() {
		Calendar c = Calendar.getInstance();
		int val = c.get(Calendar.MINUTE);
		// schedule at the next 10 minute boundary
		c.add(Calendar.MINUTE, ((val / 10) + 1) * 10 - val);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Delay in milliseconds from now to the boundary, with seconds and milliseconds zeroed.
		schedule(c.getTimeInMillis()-System.currentTimeMillis());
	}
	
	public void startMonitoring(File dataFolder) {
		String when = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		// The start time in the name gives each monitoring session its own file.
		statsLogFile = new File(dataFolder, "server-stats-"+when+".csv");
		schedule(5000);
	}
	

}
