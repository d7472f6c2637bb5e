/*
 * Collects host and server-process statistics through Sigar and exposes them as named, formatted
 * values. A background job replaces a shared SigarSnapshot every 30 seconds; getSigarSnapshot
 * starts that job on first use and returns the latest sample. getAllSystemStats builds IStat
 * objects. Each one reads a single figure from a snapshot, or from the JVM or disk directly, and
 * formats it as a percentage, an uptime or a plain number. Static availability flags record which
 * Sigar data could not be fetched, so later snapshots skip that data and its accessors throw.
 */
package com.privavik.pulse.server.delivery.stats;

import com.privavik.pulse.client.common.fileutil.DiskServices;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.NetStat;
import org.hyperic.sigar.ProcCpu;
import org.hyperic.sigar.ProcFd;
import org.hyperic.sigar.ProcMem;
import org.hyperic.sigar.ProcStat;
import org.hyperic.sigar.ResourceLimit;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.Swap;
import org.hyperic.sigar.Uptime;

/**
 * Source for system and server process statistics
 * 
 * 
 */
public class SystemStatsService {
	
	/**
	 * Turns on logging of CPU and handle figures for each snapshot when the system property is
	 * exactly true.
	 */
	private static final boolean DEBUG = "true".equals(System.getProperty("debug.server.stats")); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Represents a property of the server environment such as host available memory, amount of RAM, 
	 * or a process metric such as total CPU, amount of resident memory, etc.
	 * 
	 * 
	 */
	interface IStat {
		public String name();
		/**
		 * May throw when the snapshot lacks the underlying data; RecordSystemStatsJob treats a
		 * throw from available as the statistic being unavailable.
		 */
		public String value(SigarSnapshot snapshot) throws Exception;
		/**
		 * The implementations here return true when the raw figure is non-negative.
		 */
		public boolean available(SigarSnapshot snapshot) throws Exception;
	}

	/**
	 * Common abstract implementation
	 * 
	 * 
	 */
	static abstract class UptimeStat implements IStat {
		private String name;
		UptimeStat(String name) {
			this.name = name;
		}
		public boolean available(SigarSnapshot snapshot) throws Exception {
			return stat(snapshot) >= 0;
		}
		public String name() {
			return name;
		}
		/**
		 * Elapsed time in milliseconds; a negative result marks the statistic unavailable.
		 */
		public abstract long stat(SigarSnapshot snapshot) throws Exception;
		public final String value(SigarSnapshot snapshot) throws Exception {
			long value = stat(snapshot);
			// Zero or negative prints as a dash rather than a duration.
			if (value <= 0L) 
				return "-";
			
			int days = 0, hours = 0, minutes = 0, seconds  = 0;
			// Worked example: 90,061,000 ms gives 1 day, leaving 3,661,000, then 1 hour, 1 minute
			// and 1 second, printed as 1d 01:01:01.
			days = (int)(value / (24*3600*1000L));
			value = value - ( days * 24*3600*1000L);
			if (value > 0L) {
				hours = (int)(value / (3600*1000L));
				value = value - (hours * 3600*1000);
				if (value > 0L) {
					minutes = (int) (value / (60*1000L));
					value = value - (minutes * 60 * 1000);
					if (value > 0L) {
						seconds = (int)(value / 1000L);
						value = value - (seconds * 1000L);
					}
				}
			}
			// Adding the char '0' to a String concatenates, so 5 becomes 05; days get no padding.
			return MessageFormat.format("{0}d {1}:{2}:{3}", days, hours < 10 ? '0'+String.valueOf(hours) : String.valueOf(hours), minutes < 10 ? '0'+String.valueOf(minutes) : String.valueOf(minutes), seconds < 10 ? '0'+String.valueOf(seconds) : String.valueOf(seconds));
		}
		public String toString() {
			return name;
		}
	}

	/**
	 * Common abstract implementation
	 * 
	 * 
	 */
	static abstract class PercentStat implements IStat {
		private String name;
		PercentStat(String name) {
			this.name = name;
		}
		public boolean available(SigarSnapshot snapshot) throws Exception {
			return stat(snapshot) >= 0;
		}
		public String name() {
			return name;
		}
		/**
		 * The result is multiplied by 100 in value, so a fraction is expected here.
		 */
		public abstract double stat(SigarSnapshot snapshot) throws Exception;
		public final String value(SigarSnapshot snapshot) throws Exception {
			double value = stat(snapshot);
			// Example: 0.1234 prints as 12.34, with at most two decimals and no percent sign.
			return MessageFormat.format("{0,number,#.##}", new Double(value*100.0));
		}
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Common abstract implementation 
	 * 
	 * 
	 */
	static abstract class NumberStat implements IStat {
		private String name;
		NumberStat(String name) {
			this.name = name;
		}
		public boolean available(SigarSnapshot snapshot) throws Exception {
			return stat(snapshot) >= 0;
		}
		public String name() {
			return name;
		}
		public abstract long stat(SigarSnapshot snapshot) throws Exception;
		public final String value(SigarSnapshot snapshot) throws Exception {
			// Printed as the raw long, with no unit.
			return String.valueOf(stat(snapshot));
		}
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Builds new instances on every call; RecordSystemStatsJob filters and sorts them, so the
	 * order here does not set the CSV column order.
	 */
	public static List<IStat> getAllSystemStats() {
		List<IStat> result = new ArrayList<IStat>();
		result.add(new PercentStat("Host CPU Total") {
			public double stat(SigarSnapshot snapshot) throws Exception { return snapshot.getCpuPerc().getCombined(); }
		});
		result.add(new PercentStat("Host CPU IO Wait") {
			public double stat(SigarSnapshot snapshot) throws Exception { return snapshot.getCpuPerc().getWait(); }
		});
		result.add(new PercentStat("Host CPU Sys") {
			public double stat(SigarSnapshot snapshot) throws Exception { return snapshot.getCpuPerc().getSys(); }
		});
		result.add(new PercentStat("Host CPU User") {
			public double stat(SigarSnapshot snapshot) throws Exception { return snapshot.getCpuPerc().getUser(); }
		});
		result.add(new PercentStat("Host CPU Steal") {
			public double stat(SigarSnapshot snapshot) throws Exception { return snapshot.getCpuPerc().getStolen(); }
		});
		result.add(new UptimeStat("Host Uptime") {
			public long stat(SigarSnapshot snapshot) throws Exception {
				// Scaled by 1000 into the milliseconds that UptimeStat formats.
				return (long) (snapshot.getUptime().getUptime()*1000);
			}
		});
		result.add(new NumberStat("Host Memory Physical MBs") {
			// Passed through as Sigar returns it, with no division.
			public long stat(SigarSnapshot snapshot) throws Exception { return snapshot.getMem().getRam(); }
		});
		result.add(new NumberStat("Host Memory Total MBs") {
			// Bytes divided by 1024*1024 give whole megabytes, truncated.
			public long stat(SigarSnapshot snapshot) throws Exception { return snapshot.getMem().getTotal()/(1024*1024L); }
		});
		result.add(new NumberStat("Host Memory Used MBs") {
			public long stat(SigarSnapshot snapshot) throws Exception { return snapshot.getMem().getActualUsed()/(1024*1024L); }
		});
		result.add(new NumberStat("Host Memory Free MBs") {
			public long stat(SigarSnapshot snapshot) throws Exception { return snapshot.getMem().getActualFree()/(1024*1024L); }
		});
		result.add(new NumberStat("Host Swap Used MBs") {
			public long stat(SigarSnapshot snapshot) throws Exception { return snapshot.getSwap().getUsed()/(1024*1024L); }
		});
		result.add(new NumberStat("Host Swap Total MBs") {
			public long stat(SigarSnapshot snapshot) throws Exception { return snapshot.getSwap().getTotal()/(1024*1024L); }
		});
		result.add(new NumberStat("Host Diskspace Data MBs") {
			public long stat(SigarSnapshot snapshot) throws Exception {
				// The data directory is read from a system property each time the value is taken.
				String dataStr = System.getProperty("com.privavik.pulse.server.delivery.data.dir");
				return DiskServices.calculateDiskspace(new File(dataStr)).getTotalFreeBytes()/(1024*1024L);
			}
		});
		result.add(new NumberStat("Host Diskspace Temp MBs") {
			public long stat(SigarSnapshot snapshot) throws Exception {
				String dataStr = System.getProperty("java.io.tmpdir");
				return DiskServices.calculateDiskspace(new File(dataStr)).getTotalFreeBytes()/(1024*1024L);
			}
		});
		result.add(new NumberStat("Host Diskspace Root MBs") {
			public long stat(SigarSnapshot snapshot) throws Exception {
				String dataStr = "/";
				// On Windows the windir directory is measured instead of /.
				if (Platform.getOS().equals(Platform.OS_WIN32)) dataStr = System.getenv("windir");
				return DiskServices.calculateDiskspace(new File(dataStr)).getTotalFreeBytes()/(1024*1024L);
			}
		});
		result.add(new NumberStat("Host Handles Current") {
			public long stat(SigarSnapshot snapshot) throws Exception {
				return snapshot.getResourceLimit().getOpenFilesCur();
			}
		});
		result.add(new NumberStat("Host Handles Maximum") {
			public long stat(SigarSnapshot snapshot) throws Exception {
				return snapshot.getResourceLimit().getOpenFilesMax();
			}
		});
		result.add(new NumberStat("Host Network TCP Established Connections") {
			public long stat(SigarSnapshot snapshot) throws Exception {
				// Throws through getNetStat once net stats have failed, which leaves this column
				// out.
				return snapshot.getNetStat().getTcpEstablished();
			}
		});
		result.add(new NumberStat("SDC Server Heap Used MBs") {
			public long stat(SigarSnapshot snapshot) throws Exception {
				// Read from the JVM's memory bean; the snapshot is not used.
				return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed()/(1024*1024);
			}
		});
		result.add(new NumberStat("SDC Server Heap Max MBs") {
			public long stat(SigarSnapshot snapshot) throws Exception {
				return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax()/(1024*1024);
			}
		});
		result.add(new PercentStat("SDC Server CPU Total") {
			public double stat(SigarSnapshot snapshot) throws Exception {
				// PercentStat multiplies this figure by 100 for printing.
				return snapshot.getProcCpu().getPercent();
			}
		});
		result.add(new NumberStat("SDC Server Open Handles") {
			public long stat(SigarSnapshot snapshot) throws Exception {
				// Throws through getProcFd once descriptor data has failed, which leaves this
				// column out.
				return snapshot.getProcFd().getTotal();
			}
		});
		result.add(new NumberStat("SDC Server Memory Resident MBs") {
			public long stat(SigarSnapshot snapshot) throws Exception {
				return snapshot.getProcMem().getResident()/(1024*1024);
			}
		});
		result.add(new NumberStat("SDC Server Memory Total MBs") {
			public long stat(SigarSnapshot snapshot) throws Exception {
				return snapshot.getProcMem().getSize()/(1024*1024);
			}
		});
		result.add(new NumberStat("SDC Server Threads Current") {
			public long stat(SigarSnapshot snapshot) throws Exception {
				return snapshot.getProcStat().getThreads();
			}
		});
		return result;
	}
	
	/**
	 * One sample of Sigar data taken at construction. The four optional parts stay null when their
	 * availability flag is already false or their fetch fails.
	 */
	public static class SigarSnapshot {
		private final ProcCpu procCpu;
		private final CpuPerc cpuPerc;
		private NetStat netStat;
		private ProcFd procFd;
		private Mem mem;
		private ProcMem procMem;
		private Uptime uptime;
		private Swap swap;
		private ResourceLimit resourceLimit;
		private ProcStat procStat;
		public SigarSnapshot(Sigar sigar) throws Exception {
			// Process figures are taken for this JVM's own process id.
			final long pid = sigar.getPid();
			// These six fetches have no guard: a failure propagates out of the constructor, and
			// SigarSampleJob then keeps the previous sample.
			procCpu = sigar.getProcCpu(pid);
			cpuPerc = sigar.getCpuPerc();
			mem = sigar.getMem();
			uptime = sigar.getUptime();
			swap = sigar.getSwap();
			resourceLimit = sigar.getResourceLimit();
			// The flags are static and never set back to true, so one failure disables that data
			// for every later snapshot.
			try {
				// check for "false" sticky - if resource is not available on a platform, the records will not be collected
				if (procStatAvailable) {
					procStat = sigar.getProcStat();
				}
			} catch (Exception e) {
				// not available on this platform - record 
				procStatAvailable = false;
			}
			try {
				if (procMemAvailable) {
					procMem = sigar.getProcMem(pid);
				}
			} catch (Exception e) {
				// not available on this platform - record 
				procMemAvailable = false;
			}
			try {
				if (netStatAvailable) {
					netStat = sigar.getNetStat();
				}
			} catch (Exception e) {
				// not available on this platform - record 
				netStatAvailable = false;
			}
			try {
				if (procFdAvailable) {
					procFd = sigar.getProcFd(pid);
				}
			} catch (Exception e) { 
				// not available on this platform - record 
				procFdAvailable = false;
			}

			// Runs only in DEBUG mode; the handle count is logged only when procFd was fetched.
			if (DEBUG) {
				if (procFd != null) {
					DeliveryLog.io().log(Level.INFO, "Server process CPU {0,number,#.#}% using {1} handles with overall system CPU {2,number,#.#}%", 
							new Object[] { new Double(procCpu.getPercent()*100.0), new Long(procFd.getTotal()), new Double(cpuPerc.getCombined()*100.0) });
				} else {
					DeliveryLog.io().log(Level.INFO, "Server process CPU {0,number,#.#}% with overall system CPU {1,number,#.#}%",
							new Object[] { new Double(procCpu.getPercent()*100.0), new Double(cpuPerc.getCombined()*100.0) });
				}
			}
		}
		/**
		 * @return the procCpu
		 */
		public ProcCpu getProcCpu() {
			return procCpu;
		}
		/**
		 * @return the cpuPerc
		 */
		public CpuPerc getCpuPerc() {
			return cpuPerc;
		}
		/**
		 * @return the procFd
		 */
		public ProcFd getProcFd() {
			// Throwing rather than returning null makes dependent statistics fail their
			// availability check in prepareStats.
			if (!procFdAvailable) throw new IllegalStateException("Not available on this operating system");
			return procFd;
		}
		/**
		 * @return the netStat
		 */
		public NetStat getNetStat() {
			if (!netStatAvailable) throw new IllegalStateException("Not available on this operating system");
			return netStat;
		}
		/**
		 * @return the mem
		 */
		public Mem getMem() {
			return mem;
		}
		/**
		 * @return the procMem
		 */
		public ProcMem getProcMem() {
			if (!procMemAvailable) throw new IllegalStateException("Not available on this operating system");
			return procMem;
		}
		/**
		 * @return the uptime
		 */
		public Uptime getUptime() {
			return uptime;
		}
		/**
		 * @return the swap
		 */
		public Swap getSwap() {
			return swap;
		}
		/**
		 * @return the resourceLimit
		 */
		public ResourceLimit getResourceLimit() {
			return resourceLimit;
		}
		/**
		 * @return the procStat
		 */
		public ProcStat getProcStat() {
			if (!procStatAvailable) throw new IllegalStateException("Not available on this operating system");
			return procStat;
		}
	}
	
	/**
	 * Volatile because the sample job's thread replaces it while other threads read it.
	 */
	private static volatile SigarSnapshot sigarSample;
	/**
	 * Read and set under the class lock in getSigarSnapshot, so the job is started only once.
	 */
	private static boolean scheduled = false;
	
	/**
	 * Shared by all snapshots and read by their accessors; each flag starts true and stays false
	 * after a failed fetch.
	 */
	static boolean procFdAvailable = true;
	static boolean netStatAvailable = true;
	static boolean procMemAvailable = true;
	static boolean procStatAvailable = true;
	
	/**
	 * @return the Sigar snapshot of system and process environment
	 */
	public static synchronized SigarSnapshot getSigarSnapshot() {
		// The first call takes a sample on the calling thread so a snapshot exists before
		// returning; if that sample fails, null is returned until a later one succeeds.
		if (!scheduled) {
			scheduled = true;
			SigarSampleJob sigarSampleJob = new SigarSampleJob();
			sigarSampleJob.run(new NullProgressMonitor());
			// Sampling then repeats every 30 seconds, since run reschedules the job each time.
			sigarSampleJob.schedule(30000);
		}
		return sigarSample;
	}
	
	/**
	 * Creates and maintains the Sigar instance
	 * 
	 * 
	 */
	private static final class SigarSampleJob extends Job {
		/**
		 * Created on the first run and reused for every later sample.
		 */
		private Sigar sigar;
		SigarSampleJob() {
			super("sample-sigar");
		}
		
		protected IStatus run(IProgressMonitor monitor) {
			try {
				if (sigar == null) sigar = new Sigar();
				sigarSample = new SigarSnapshot(sigar);
			} catch (Exception e) { 
				DeliveryLog.io().log(Level.WARNING, "Unable to prepare Sigar for statistics", e);
			}
			// Rescheduled whether or not sampling succeeded, so a failure only delays the next
			// attempt by 30 seconds.
			schedule(30000L);
			return Status.OK_STATUS;
		}
	}

}
