package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.health.SystemHealthRequest;
import com.privavik.pulse.common.delivery.ws.health.SystemHealthResponse;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.time.Instant;
import java.util.Map;

import com.sun.management.OperatingSystemMXBean;

/**
 * Answers metrics/system from the JVM's management beans: loads as fractions, memory and free
 * disk (of the data folder) in bytes, the host's boot as a time and the server's uptime in ms; and
 * the OS X and Windows signing agents that asked for work lately (SigningService).
 */
class SystemHealthHandler implements IWebServiceHandler<SystemHealthRequest> {

	public IDeliveryWebServiceResponse handle(SystemHealthRequest request, Map<String, byte[]> streams) {
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
		SystemHealthResponse response = new SystemHealthResponse();
		response.setSystemCpuUsage(os.getCpuLoad());
		response.setServerCpuUsage(os.getProcessCpuLoad());
		// the start of process 1 is the host's boot where there is such a process; else unknown (0)
		response.setSystemUptime(ProcessHandle.of(1).flatMap(p -> p.info().startInstant()).map(Instant::toEpochMilli).orElse(0L));
		response.setTotalRam(os.getTotalMemorySize());
		response.setUsedRam(os.getTotalMemorySize() - os.getFreeMemorySize());
		response.setServerUptime(ManagementFactory.getRuntimeMXBean().getUptime());
		response.setTotalHeap(Runtime.getRuntime().maxMemory());
		response.setUsedHeap(memory.getHeapMemoryUsage().getUsed());
		response.setResidentServerMemory(memory.getHeapMemoryUsage().getCommitted() + memory.getNonHeapMemoryUsage().getCommitted());
		response.setTotalServerMemory(os.getTotalMemorySize());
		response.setDiskFree(new File(System.getProperty(SyncMetaAreaHandler.DATA_DIR, ".")).getUsableSpace()); //$NON-NLS-1$
		response.setOsxSigningAgents(SigningService.getInstance().countAvailableAgents("macosx")); //$NON-NLS-1$
		response.setWinSigningAgents(SigningService.getInstance().countAvailableAgents("win32")); //$NON-NLS-1$
		return response;
	}
}
