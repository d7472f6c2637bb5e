/*
 * Reply to a file retrieval that adds a version string as an XML element. It also converts the
 * base status code into a RetrieveFileError, reporting NONE when there is no status.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "retrieveFileResponse")
public class RetrieveFileResponse extends BinaryWebServiceResponse {
    private String version;

    @XmlTransient
    public RetrieveFileError getResponseCode() {
        if (getStatus() == null) {
            return RetrieveFileError.NONE;
        }
        return RetrieveFileError.fromCode(getStatus().getCode());
    }
    
    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the version
     */
    @XmlElement(name = "version")
    public String getVersion() {
        return version;
    }
    
    public enum RetrieveFileError {
        /**
         * Uses the same codes as the commit and meta-area enums but is a separate type, so values
         * cannot be swapped between them.
         */
        NONE(0), UNKNOWN(-1), INVALID_SYNCTYPE(100), ZIP_OUTPUT_ERROR(500);

        private int code;

        private RetrieveFileError(int code) {
            this.code = code;
        }

        public int code() {
            return this.code;
        }

        /**
         * Returns the first constant with the given code, so 500 yields ZIP_OUTPUT_ERROR and any
         * unlisted code yields UNKNOWN. A code of -1 matches UNKNOWN directly.
         */
        public static RetrieveFileError fromCode(int code) {
            for (RetrieveFileError error : values()) {
                if (error.code() == code) {
                    return error;
                }
            }
            return UNKNOWN;
        }
    };
}
