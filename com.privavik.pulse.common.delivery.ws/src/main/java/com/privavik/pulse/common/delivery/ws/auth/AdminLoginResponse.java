/*
 * Holds the reply to an admin login: the authentication key, a console download URL, a
 * system-admin flag, the sorted set of groups the user administers, and the server version. The
 * failure reason has no field of its own. getResponseCode reads the status code inherited from the
 * base response and maps it through AdminLoginError, so a caller checks that code before trusting
 * the other fields.
 */
package com.privavik.pulse.common.delivery.ws.auth;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

@XmlRootElement(name = "loginResponse")
public class AdminLoginResponse extends AbstractDeliveryWebServiceResponse {
  /**
   * Each constant pairs with a numeric status code: 0 means no error, -1 means unknown, and 100 to
   * 103 and 500 name specific login failures.
   */
  public static enum AdminLoginError {
    NONE( 0 ),
    UNKNOWN( -1 ),
    INVALID_USER( 100 ),
    INVALID_PASSWORD( 101 ),
    OUT_OF_DATE( 102 ),
    SERVER_UNAVAILABLE( 103 ),
    AUTHENTICATION_NOT_AVAILABLE( 500 );
    private int code;

    AdminLoginError( int code ) {
      this.code = code;
    }

    public int code() {
      return this.code;
    }

    /**
     * Scans values() in order and returns the first constant whose code matches. A code that is
     * not listed, such as 42, falls back to UNKNOWN and never to null.
     */
    public static AdminLoginError fromCode( int code ) {
      for( AdminLoginError e : AdminLoginError.values() ) {
        if( e.code() == code )
          return e;
      }

      return UNKNOWN;
    }
  }

  private AuthenticationKey authentication;
  private String consoleDownloadURL;
  private boolean systemAdmin;
  private SortedSet<IDValue> groups;
  private Version serverVersion;

  /**
   * XmlTransient keeps this derived value out of the XML. A missing status is treated as NONE
   * rather than UNKNOWN.
   */
  @XmlTransient
  public AdminLoginError getResponseCode() {
    if( getStatus() == null )
      return AdminLoginError.NONE;

    return AdminLoginError.fromCode( getStatus().getCode() );
  }

  public void setAuthentication( AuthenticationKey authentication ) {
    this.authentication = authentication;
  }

  public AuthenticationKey getAuthentication() {
    return authentication;
  }

  public void setConsoleDownloadURL( String consoleDownloadURL ) {
    this.consoleDownloadURL = consoleDownloadURL;
  }

  public String getConsoleDownloadURL() {
    return consoleDownloadURL;
  }

  public void setSystemAdmin( boolean systemAdmin ) {
    this.systemAdmin = systemAdmin;
  }

  public boolean isSystemAdmin() {
    return systemAdmin;
  }

  public void setAdminOfGroups( SortedSet<IDValue> groups ) {
    this.groups = groups;
  }

  /**
   * Each group is written as a repeated delivery-group-admin element with no wrapper element
   * around the set.
   */
  @XmlElement(name = "delivery-group-admin")
  public SortedSet<IDValue> getAdminOfGroups() {
    return groups;
  }

  /**
   * The mapping annotations sit on the setter, and VersionXmlAdapter converts the OSGi Version to
   * and from the server-version attribute.
   */
  @XmlAttribute(name = "server-version")
  @XmlJavaTypeAdapter(VersionXmlAdapter.class)
  public void setServerVersion( Version serverVersion ) {
    this.serverVersion = serverVersion;
  }

  public Version getServerVersion() {
    return this.serverVersion;
  }
}
