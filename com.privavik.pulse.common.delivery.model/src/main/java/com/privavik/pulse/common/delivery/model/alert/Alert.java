/*
 * Describes an administrator notice for XML exchange: timing, progress, a status and an identifier
 * whose element name tells which kind it is. Start and stop times use -1 for unset, and any stop
 * time other than -1 makes the alert inactive. Ordering puts the latest report time first and
 * falls back to id on ties. Clones are shallow, so the copy shares its status and identifier with
 * the original.
 */
package com.privavik.pulse.common.delivery.model.alert;

import com.privavik.pulse.common.delivery.model.adapters.IStatusXmlAdapter;

import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.core.runtime.IStatus;

/**
 * A notice shown to administrators. It is active until it has a stop time. Alerts sort newest first
 * (by stop time, else start time), then by id.
 */
@XmlRootElement(name = "alert")
public class Alert implements Comparable<Alert>, Cloneable {

	/**
	 * Seeded at class load with the clock in milliseconds; a seed of 1000 gives ids 1001, 1002 and
	 * so on.
	 */
	private static final AtomicLong nextID = new AtomicLong(System.currentTimeMillis());

	private long id;
	private long startedAt = -1;
	private long stoppedAt = -1;
	private double progress;
	private IStatus status;
	private AlertIdentifier identifier;

	/**
	 * Ids are unique within this VM and grow with time, so they do not repeat across restarts.
	 */
	public static long assignNextID() {
		return nextID.incrementAndGet();
	}

	@XmlAttribute
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@XmlAttribute(name = "started-at")
	public long getStartedAt() {
		return startedAt;
	}

	public void setStartedAt(long startedAt) {
		this.startedAt = startedAt;
	}

	@XmlAttribute(name = "stopped-at")
	public long getStoppedAt() {
		return stoppedAt;
	}

	public void setStoppedAt(long stoppedAt) {
		this.stoppedAt = stoppedAt;
	}

	/**
	 * @return the progress from 0.0 to 1.0
	 */
	@XmlAttribute
	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	@XmlElement
	@XmlJavaTypeAdapter(IStatusXmlAdapter.class)
	public IStatus getStatus() {
		return status;
	}

	public void setStatus(IStatus status) {
		this.status = status;
	}

	/**
	 * On reading, the element name selects the subclass: system-notification or background-task.
	 */
	@XmlElements({ @XmlElement(name = "system-notification", type = SystemNotificationIdentifier.class),
			@XmlElement(name = "background-task", type = BackgroundTaskIdentifier.class) })
	public AlertIdentifier getIdentifier() {
		return identifier;
	}

	public void setIdentifier(AlertIdentifier identifier) {
		this.identifier = identifier;
	}

	@XmlTransient
	public boolean isActive() {
		return stoppedAt == -1;
	}

	@Override
	public Alert clone() {
		try {
			return (Alert) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private long getReportedAt() {
		// A stopped alert is dated by its stop time, an active one by its start time.
		return stoppedAt != -1 ? stoppedAt : startedAt;
	}

	@Override
	public int compareTo(Alert o) {
		// The arguments are swapped to sort descending, so an alert reported at 200 comes before
		// one at 100; equal times fall back to ascending id.
		int result = Long.compare(o.getReportedAt(), getReportedAt());
		return result != 0 ? result : Long.compare(id, o.id);
	}

}
