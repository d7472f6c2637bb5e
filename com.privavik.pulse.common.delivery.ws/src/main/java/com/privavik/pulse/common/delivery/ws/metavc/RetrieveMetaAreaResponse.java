/*
 * Reply to a meta-area retrieval that maps the base status code to a RetrieveMetaError and answers
 * NONE when no status is present.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "retrieveMetaResponse")
public class RetrieveMetaAreaResponse extends BinaryWebServiceResponse {
  @XmlTransient
  public RetrieveMetaError getResponseCode() {
    if (getStatus()==null) {
      return RetrieveMetaError.NONE;
    }
    return RetrieveMetaError.fromCode(getStatus().getCode());
  }
  

  
  public enum RetrieveMetaError {
    NONE(0),
    UNKNOWN(-1),
    INVALID_SYNCTYPE(100),
    ZIP_OUTPUT_ERROR(500);
    
    private int code;
    private RetrieveMetaError(int code) {
      this.code=code;
    }
    
    public int code() {
      return code;
    }
    
    /**
     * Checks each constant in declaration order: 0 gives NONE, and any unlisted code, for example
     * 7, gives UNKNOWN.
     */
    public static RetrieveMetaError fromCode( int code) {
      for (RetrieveMetaError error : RetrieveMetaError.values()) {
        if (error.code()==code) return error;
      }
      return UNKNOWN;
    }
  };
}
