/*
 * Persists one alert row in PER_ALERT, including the alert's IStatus stored as XML text. setStatus
 * marshals an IStatus through the common delivery marshaller into statusString, and getStatus
 * parses that text back. Text written directly through setStatusString must be in the same XML
 * form, or getStatus fails.
 */
package com.privavik.pulse.server.delivery.model;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.adapters.IStatusXmlAdapter;
import com.privavik.pulse.common.delivery.model.status.DeliveryStatus;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.xml.bind.JAXBException;

import org.eclipse.core.runtime.IStatus;

@Entity(name = "PER_ALERT")
public class PersistentAlert implements Serializable {

	private static final long serialVersionUID = -1134918868812005578L;

	/**
	 * No generator, so callers supply the id.
	 */
	@Column(name = "ID")
	@Id
	private long id;

	/**
	 * -1 until set, so an unset time differs from a stored 0.
	 */
	@Column(name = "STARTED_AT")
	private long startedAt = -1;

	@Column(name = "STOPPED_AT")
	private long stoppedAt = -1;

	/**
	 * Lob column holding the XML written by setStatus.
	 */
	@Column(name = "STATUS")
	@Lob
	private String statusString;
	
	/**
	 * Stored by constant name, so renaming an AlertType constant breaks existing rows while
	 * reordering does not.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "TYPE")
	private AlertType type;

	@Column(name = "BTASK_TYPE")
	private String backgroundTaskType;

	@Column(name = "BTASK_ID")
	private String backgroundTaskId;

	@Column(name = "SERVER_ID")
	private long serverSessionID;

	public long getServerSessionID() {
		return serverSessionID;
	}

	public void setServerSessionID(long serverSessionID) {
		this.serverSessionID = serverSessionID;
	}

	public AlertType getType() {
		return type;
	}

	public void setType(AlertType type) {
		this.type = type;
	}

	public String getBackgroundTaskType() {
		return backgroundTaskType;
	}

	public void setBackgroundTaskType(String backgroundTaskType) {
		this.backgroundTaskType = backgroundTaskType;
	}

	public String getBackgroundTaskId() {
		return backgroundTaskId;
	}

	public void setBackgroundTaskId(String backgroundTaskId) {
		this.backgroundTaskId = backgroundTaskId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getStartedAt() {
		return startedAt;
	}

	public void setStartedAt(long startedAt) {
		this.startedAt = startedAt;
	}

	public long getStoppedAt() {
		return stoppedAt;
	}

	public void setStoppedAt(long stoppedAt) {
		this.stoppedAt = stoppedAt;
	}

	public String getStatusString() {
		return statusString;
	}

	public void setStatusString(String statusString) {
		this.statusString = statusString;
	}

	/**
	 * Converts through IStatusXmlAdapter, then writes UTF-8 XML into a StringWriter; a
	 * JAXBException is wrapped with a message, and the column changes only when marshalling
	 * succeeds.
	 */
	public void setStatus(IStatus status) throws Exception {
		StringWriter sw = new StringWriter();
		try {
			DeliveryMarshaller.getInstance().marshalToUTF8Writer(
					new IStatusXmlAdapter().marshal(status), sw);
		} catch (JAXBException e) {
			throw new Exception("Unexpected exception while encoding the status",
					e);
		}
		setStatusString(sw.toString());
	}

	public IStatus getStatus() throws Exception {
		try {
			String string = getStatusString();
			// Null or whitespace-only text yields null; otherwise the trimmed text is parsed as
			// DeliveryStatus, so the result is a new object, not the one given to setStatus.
			if (string == null || (string = string.trim()).length() == 0) {
				return null;
			}
			return (IStatus) DeliveryMarshaller.getInstance()
					.unmarshalFromUTF8Reader(DeliveryStatus.class,
							new StringReader(string), true);
		} catch (Exception e) {
			throw e;
		}
	}
}
