/*
 * Serializes an Eclipse status tree to XML by copying it into DeliveryStatus nodes. The copy
 * constructor walks the children recursively. Any exception is flattened to its message, or to its
 * toString when the message is null. Children are never null after construction or setChildren,
 * because NO_CHILDREN stands in for a leaf, and isMultiStatus relies on that.
 */
package com.privavik.pulse.common.delivery.model.status;

import com.privavik.pulse.common.delivery.model.exception.DeliveryException;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.core.runtime.IStatus;

/**
 * An IStatus that travels in XML. The exception is carried as its text only; getException gives
 * it back as a DeliveryException with that text.
 */
@XmlRootElement(name = "status")
public class DeliveryStatus implements IStatus {

	/**
	 * A shared empty array lets leaves allocate nothing and lets length checks skip a null test.
	 */
	private static final DeliveryStatus[] NO_CHILDREN = new DeliveryStatus[0];

	private int severity;
	private int code;
	private String plugin;
	private String message;
	private String shortTitle;
	private String exceptionText;
	private DeliveryStatus[] children = NO_CHILDREN;

	public DeliveryStatus() {
	}

	/**
	 * Copies the status and its children; an exception keeps its text.
	 */
	public DeliveryStatus(IStatus status) {
		this.severity = status.getSeverity();
		this.code = status.getCode();
		this.plugin = status.getPlugin();
		this.message = status.getMessage();
		// A DeliveryStatus copy keeps shortTitle and the stored text as they are; reading the text
		// back through getException would build a new exception object first.
		if (status instanceof DeliveryStatus) {
			this.shortTitle = ((DeliveryStatus) status).shortTitle;
			this.exceptionText = ((DeliveryStatus) status).exceptionText;
		} else if (status.getException() != null) {
			Throwable e = status.getException();
			// For example, new IllegalStateException() has a null message, so it is stored as its
			// toString, java.lang.IllegalStateException.
			this.exceptionText = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		IStatus[] source = status.getChildren();
		// Null and empty child arrays both leave the shared empty array in place.
		if (source != null && source.length > 0) {
			children = new DeliveryStatus[source.length];
			for (int i = 0; i < source.length; i++) {
				// Recursion copies the whole tree depth first, so nested multi-statuses keep their
				// structure.
				children[i] = new DeliveryStatus(source[i]);
			}
		}
	}

	@XmlAttribute(name = "severity")
	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	@XmlAttribute(name = "code")
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	@XmlAttribute(name = "plugin")
	public String getPlugin() {
		return plugin;
	}

	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}

	@XmlElement(name = "message")
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@XmlAttribute(name = "short-title")
	public String getShortTitle() {
		return shortTitle;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	@XmlElement(name = "exception")
	public String getExceptionText() {
		return exceptionText;
	}

	public void setExceptionText(String exceptionText) {
		this.exceptionText = exceptionText;
	}

	@XmlTransient
	public Throwable getException() {
		// Builds a new DeliveryException on each call. Only the text survives a round trip; the
		// original exception type and stack trace do not.
		return exceptionText == null ? null : new DeliveryException(exceptionText);
	}

	@XmlElement(name = "status")
	public DeliveryStatus[] getChildren() {
		return children;
	}

	public void setChildren(DeliveryStatus[] children) {
		// Maps null to the empty array so that isMultiStatus never dereferences null.
		this.children = children == null ? NO_CHILDREN : children;
	}

	@XmlTransient
	public boolean isMultiStatus() {
		// Multi-status is inferred from having children, so a multi-status with no children counts
		// as a plain status.
		return children.length > 0;
	}

	@XmlTransient
	public boolean isOK() {
		return severity == OK;
	}

	public boolean matches(int severityMask) {
		// This is a bitwise test as IStatus defines it: WARNING (2) matches the mask WARNING|ERROR
		// (6), while OK (0) matches no mask.
		return (severity & severityMask) != 0;
	}

	@Override
	public String toString() {
		// The text leaves out shortTitle, the exception text and the children.
		return "DeliveryStatus[severity=" + severity + ", code=" + code + ", plugin=" + plugin + ", message=" + message + "]";
	}
}
