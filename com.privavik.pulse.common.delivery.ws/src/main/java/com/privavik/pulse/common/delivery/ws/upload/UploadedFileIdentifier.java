/*
 * Key for an uploaded file plus a flag telling whether its upload is finalized, both sent as XML
 * attributes.
 */
package com.privavik.pulse.common.delivery.ws.upload;

import javax.xml.bind.annotation.XmlAttribute;

public class UploadedFileIdentifier {

	private String key;
	private boolean isFinalized;

	public UploadedFileIdentifier() {
	};

	public UploadedFileIdentifier(String key, boolean isFinalized) {
		setKey(key);
		setFinalized(isFinalized);
	}

	@XmlAttribute(name = "key")
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@XmlAttribute(name = "is-finalized")
	public boolean isFinalized() {
		return isFinalized;
	}

	public void setFinalized(boolean isFinalized) {
		this.isFinalized = isFinalized;
	}

	@Override
	public String toString() {
		return "File identifier: [" + key + (isFinalized ? " finalized]"
				: " in processing]");
	}
}
