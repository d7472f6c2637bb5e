/*
 * Sends a package update to api/packages/update on the WSBUILD service through the authenticated
 * request base, with replies read as APIUpdatePackageResponse. The guid is the only attribute;
 * message, match-id and the pack and library identifiers and versions are child elements, each
 * left out by JAXB when null. Versions here are plain strings, so no adapter or format check
 * applies, unlike the OSGi Version used by the remove-versions request.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element name matches the promote-package request's, so the two share one XML shape for
 * guid, message and match-id and differ by the path they are sent to.
 */
@XmlRootElement(name="promote-package-request")
public class APIUpdatePackageRequest extends AuthenticatedWebServiceRequest<APIUpdatePackageResponse> {
   
   private String guid;
   private String message;
   private String matchId;
   private String packID;
   private String packVersion;
   private String libraryID;
   private String libraryVersion;
   
   
   
   public APIUpdatePackageRequest() {
      super(APIUpdatePackageResponse.class);
   }

   
   @Override
   public WSPath getWSRelativePath() {
      return new WSPath(WSType.WSBUILD, "api/packages/update");
   }
   
   @XmlAttribute(name="guid")
   public String getGuid() {
      return guid;
   }
   
   public void setGuid(String guid) {
      this.guid = guid;
   }
   
   @XmlElement(name="message")
   public String getMessage() {
      return message;
   }
   
   public void setMessage(String message) {
      this.message = message;
   }
   
   @XmlElement(name="match-id")
   public String getMatchId() {
      return matchId;
   }
   
   public void setMatchId(String matchId) {
      this.matchId = matchId;
   }

   @XmlElement(name="pack-id")
   public String getPackID() {
      return packID;
   }


   public void setPackID(String packID) {
      this.packID = packID;
   }

   @XmlElement(name="pack-version")
   public String getPackVersion() {
      return packVersion;
   }


   public void setPackVersion(String packVersion) {
      this.packVersion = packVersion;
   }


   @XmlElement(name="library-id")
   public String getLibraryID() {
      return libraryID;
   }


   public void setLibraryID(String libraryID) {
      this.libraryID = libraryID;
   }


   @XmlElement(name="library-version")
   public String getLibraryVersion() {
      return libraryVersion;
   }


   public void setLibraryVersion(String libraryVersion) {
      this.libraryVersion = libraryVersion;
   }
}
