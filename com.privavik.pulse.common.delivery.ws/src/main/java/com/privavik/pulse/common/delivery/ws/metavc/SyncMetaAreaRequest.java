/*
 * Describes an authenticated metavc sync call to the admin web service, answered with a
 * BinaryWebServiceResponse. The caller sets a sync type and a directory structure, and adds the
 * locally modified files. JAXB writes these as the syncMetaRequest root with a type attribute and
 * structure and modifiedLocally elements. getWSRelativePath is kept out of the XML and only gives
 * the endpoint.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.metavc.DirectoryStructure;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "syncMetaRequest")
public class SyncMetaAreaRequest extends
		AuthenticatedWebServiceRequest<BinaryWebServiceResponse> {

	// sync type sent as the "type" attribute
	private String syncType = "admin.console";
	private DirectoryStructure structure;
	private SortedSet<VCFile> modifiedLocally;
	
	/**
	 * Creates a new metavc sync request.
	 */
	public SyncMetaAreaRequest() {
		super(BinaryWebServiceResponse.class);
		// Created here so getModifiedFiles never returns null. Callers add files to the returned
		// set, which keeps them in VCFile's natural order and drops any that compare equal.
		modifiedLocally = new TreeSet<VCFile>();
	}

	@Override
	@XmlTransient
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "metavc/sync");
	}

	@XmlElement
	public DirectoryStructure getStructure() {
		return structure;
	}

	public void setStructure(DirectoryStructure structure) {
		this.structure = structure;
	}

	@XmlAttribute(name = "type")
	public String getSyncType() {
		return syncType;
	}

	public void setSyncType(String syncType) {
		this.syncType = syncType;
	}

	@XmlElement(name = "modifiedLocally")
	public SortedSet<VCFile> getModifiedFiles() {
		return modifiedLocally;
	}

}
