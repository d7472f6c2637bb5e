package com.privavik.pulse.tools.delivery.admin.model;

/**
 * Indicates that the master node can be identified by a unique ID.
 * 
 */
public interface IIdentifiedMasterNode {

	/**
	 * Returns this node's fixed, unique id, for example "groups" or "ondemand".
	 */
	String getNodeId();

}
