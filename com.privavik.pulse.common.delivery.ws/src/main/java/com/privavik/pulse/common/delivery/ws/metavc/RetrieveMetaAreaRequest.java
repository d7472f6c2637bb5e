/*
 * Authenticated admin request to "metavc/retrieve" that sends only a sync type, as the type
 * attribute, and is answered by a BinaryWebServiceResponse.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "retrieve")
public class RetrieveMetaAreaRequest
      extends
        AuthenticatedWebServiceRequest<BinaryWebServiceResponse> {

  public RetrieveMetaAreaRequest() {
    // It is the only request here that passes the BinaryWebServiceResponse base class itself
    // rather than a subclass.
    super(BinaryWebServiceResponse.class);
  }

  /**
   * Defaults to admin.console, so a request built without setSyncType still carries a type
   * attribute. Setting null drops the attribute.
   */
  private String syncType = "admin.console";

  @Override
  public WSPath getWSRelativePath() {
    return new WSPath(WSType.WSADMIN, "metavc/retrieve");
  }

  /**
   * @return the syncType
   */
  @XmlAttribute(name = "type")
  public String getSyncType() {
    return syncType;
  }

  /**
   * @param syncType the syncType to set
   */
  public void setSyncType(String syncType) {
    this.syncType = syncType;
  }

}
