/*
 * JAXB-bound reply carrying host and server health figures for a SystemHealthRequest. Each value
 * is a plain property that the server fills through its setter and that is marshalled through its
 * annotated getter. All fields are primitives, so any value never set is sent as zero rather than
 * left out. Elements take the property name, except the two signing-agent counts, which use the
 * explicit names in their annotations.
 */
package com.privavik.pulse.common.delivery.ws.health;

import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "healthResponse")
public class SystemHealthResponse extends DeliveryWebServiceResponse {

	/**
	 * Host-wide CPU usage, as opposed to serverCpuUsage for the server process.
	 */
	private double systemCpuUsage;
	private long systemUptime;
	private long totalRam;
	private long usedRam;
	/**
	 * Uptime of the server process, kept apart from systemUptime for the host.
	 */
	private long serverUptime;
	private double serverCpuUsage;
	/**
	 * Heap totals sit beside the process memory totals below, so the two can be compared.
	 */
	private long totalHeap;
	private long usedHeap;
	private long totalServerMemory;
	private long diskFree;
	private long residentServerMemory;

	/**
	 * Counts of signing agents per platform, reported alongside the resource figures.
	 */
	private int osxSigningAgents;
	private int winSigningAgents;

	@XmlElement
	public double getSystemCpuUsage() {
		return systemCpuUsage;
	}

	public void setSystemCpuUsage(double systemCpuUsage) {
		this.systemCpuUsage = systemCpuUsage;
	}

	@XmlElement
	public long getSystemUptime() {
		return systemUptime;
	}

	public void setSystemUptime(long systemUptime) {
		this.systemUptime = systemUptime;
	}

	@XmlElement
	public long getTotalRam() {
		return totalRam;
	}

	public void setTotalRam(long totalRam) {
		this.totalRam = totalRam;
	}

	@XmlElement
	public long getUsedRam() {
		return usedRam;
	}

	public void setUsedRam(long usedRam) {
		this.usedRam = usedRam;
	}

	@XmlElement
	public long getServerUptime() {
		return serverUptime;
	}

	public void setServerUptime(long serverUptime) {
		this.serverUptime = serverUptime;
	}

	@XmlElement
	public double getServerCpuUsage() {
		return serverCpuUsage;
	}

	public void setServerCpuUsage(double serverCpuUsage) {
		this.serverCpuUsage = serverCpuUsage;
	}

	@XmlElement
	public long getTotalHeap() {
		return totalHeap;
	}

	public void setTotalHeap(long totalHeap) {
		this.totalHeap = totalHeap;
	}

	@XmlElement
	public long getUsedHeap() {
		return usedHeap;
	}

	public void setUsedHeap(long usedHeap) {
		this.usedHeap = usedHeap;
	}

	@XmlElement
	public long getResidentServerMemory() {
		return residentServerMemory;
	}

	public void setResidentServerMemory(long residentServerMemory) {
		this.residentServerMemory = residentServerMemory;
	}

	@XmlElement
	public long getTotalServerMemory() {
		return totalServerMemory;
	}

	public void setTotalServerMemory(long totalServerMemory) {
		this.totalServerMemory = totalServerMemory;
	}

	@XmlElement
	public long getDiskFree() {
		return diskFree;
	}

	public void setDiskFree(long diskFree) {
		this.diskFree = diskFree;
	}

	/**
	 * Marshalled as the element named here rather than the property name, so readers must use this
	 * exact name.
	 */
	@XmlElement(name = "osx-signing-agents")
	public int getOsxSigningAgents() {
		return osxSigningAgents;
	}

	public void setOsxSigningAgents(int count) {
		this.osxSigningAgents = count;
	}

	/**
	 * Uses its own explicit element name; clients must match it exactly.
	 */
	@XmlElement(name = "win-signing-agent")
	public int getWinSigningAgents() {
		return winSigningAgents;
	}

	public void setWinSigningAgents(int count) {
		this.winSigningAgents = count;
	}

}
