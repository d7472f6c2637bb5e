/*
 * Builds an authenticated admin commit to the "metavc/commit" path. The XML body lists the files
 * to write and the files to remove, along with the sync type, version, comment, promote and
 * build-on-promote flags and the originator id. The binary content travels through a stream
 * provider that is kept out of the XML. Callers fill the two file sets either by replacing them
 * through the setters or by adding one file at a time. The reply is a CommitResponse, whose enum
 * maps the status code.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.IBinaryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "commitRequest")
public class CommitRequest
		extends
			AuthenticatedWebServiceRequest<BinaryWebServiceResponse>
		implements
			IBinaryWebServiceRequest {

	private String syncType;
	private SortedSet<VCFile> filesToWrite;
	private SortedSet<VCFile> filesToRemove;
	private String version;
	private String directoryPath;
	private String comment;
	private FlagValue promote;
	private IBinaryStreamProvider streamProvider;
	private String originatorID;
	private FlagValue buildOnPromote;

	public CommitRequest() {
		// Ties the request to CommitResponse, which extends the BinaryWebServiceResponse named in
		// the type parameter.
		super(CommitResponse.class);
		// Both sets start as empty TreeSets with no comparator. Files are therefore kept in
		// natural order, and a file that compares equal to one already present is not added again.
		filesToWrite = new TreeSet<VCFile>();
		filesToRemove = new TreeSet<VCFile>();
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "metavc/commit");
	}

	/**
	 * @return the syncType
	 */
	@XmlAttribute(name = "type")
	public String getSyncType() {
		return syncType;
	}

	/**
	 * @param syncType
	 *            the syncType to set
	 */
	public void setSyncType(String syncType) {
		this.syncType = syncType;
	}

	/**
	 * @return the files to write
	 */
	@XmlElement(name = "filesToWrite")
	public SortedSet<VCFile> getFilesToWrite() {
		return filesToWrite;
	}

	/**
	 * @param filesToWrite
	 *            the files to write
	 */
	public void setFilesToWrite(SortedSet<VCFile> filesToWrite) {
		// Replaces the set as a whole, and the set keeps its own ordering. Passing null makes a
		// later addFileToWrite throw NullPointerException.
		this.filesToWrite = filesToWrite;
	}

	/**
	 * @param file
	 *            the file to add to the files to write
	 */
	public void addFileToWrite(VCFile file) {
		this.filesToWrite.add(file);
	}

	/**
	 * @return the files to remove
	 */
	@XmlElement(name = "filesToRemove")
	public SortedSet<VCFile> getFilesToRemove() {
		return filesToRemove;
	}

	/**
	 * @param filesToRemove
	 *            the files to remove
	 */
	public void setFilesToRemove(SortedSet<VCFile> filesToRemove) {
		// Follows the same rule as setFilesToWrite: passing null here makes addFileToRemove fail.
		this.filesToRemove = filesToRemove;
	}

	/**
	 * @param file
	 *            the file to add to the files to remove
	 */
	public void addFileToRemove(VCFile file) {
		this.filesToRemove.add(file);
	}

	/**
	 * @param directoryPath
	 *            the directoryPath to set
	 */
	public void setDirectoryPath(String directoryPath) {
		this.directoryPath = directoryPath;
	}

	/**
	 * @return the directoryPath
	 */
	public String getDirectoryPath() {
		return directoryPath;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@XmlElement(name = "comment")
	public String getComment() {
		// A null comment is replaced by an empty string and stored back. The comment element is
		// then written as empty instead of being left out, and later reads return the same empty
		// string.
		if (comment == null) {
			comment = "";
		}
		return comment;
	}

	/**
	 * The Java property is named currentVersion, but the XML element is version.
	 */
	@XmlElement(name = "version")
	public String getCurrentVersion() {
		return version;
	}

	public void setCurrentVersion(String version) {
		this.version = version;
	}

	/**
	 * @param promote
	 *            the promote to set
	 */
	public void setPromote(FlagValue promote) {
		this.promote = promote;
	}

	/**
	 * @return the promote
	 */
	@XmlElement(name = "promote")
	public FlagValue getPromote() {
		return promote;
	}

	@Override
	public void setStreamProvider(IBinaryStreamProvider streamProvider) {
		this.streamProvider = streamProvider;
	}

	@Override
	@XmlTransient
	public IBinaryStreamProvider getStreamProvider() {
		return streamProvider;
	}

	/**
	 * With no name given, the attribute takes the property's name, originatorID.
	 */
	@XmlAttribute
	public String getOriginatorID() {
		return originatorID;
	}

	public void setOriginatorID(String originatorID) {
		this.originatorID = originatorID;
	}

	/**
	 * @return the buildOnPromote
	 */
	@XmlElement(name = "buildOnPromote")
	public FlagValue getBuildOnPromote() {
		return buildOnPromote;
	}

	/**
	 * @param buildOnPromote
	 *            the buildOnPromote to set
	 */
	public void setBuildOnPromote(FlagValue buildOnPromote) {
		this.buildOnPromote = buildOnPromote;
	}
}
