/*
 * Carries an admin user name and password to the WSADMIN "login" endpoint as a loginRequest
 * element whose two XML attributes come from the getters. It registers AdminLoginResponse as the
 * type the reply is read into. The two-argument constructor chains to the no-argument one, which
 * JAXB needs, so that the response type is set either way.
 */
package com.privavik.pulse.common.delivery.ws.auth;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "loginRequest")
public class AdminLoginRequest extends DeliveryWebServiceRequest<AdminLoginResponse> {
  private String username;
  private String password;

  public AdminLoginRequest() {
    super( AdminLoginResponse.class );
  }

  public AdminLoginRequest( String username, String password ) {
    this();
    this.username = username;
    this.password = password;
  }

  @Override
  public WSPath getWSRelativePath() {
    return new WSPath( WSType.WSADMIN, "login" );
  }

  public void setUsername( String username ) {
    this.username = username;
  }

  @XmlAttribute
  public String getUsername() {
    // The name is lowercased on every read, so "Admin" is sent as "admin". A null name makes this
    // call throw NullPointerException.
    return this.username.toLowerCase();
  }

  public void setPassword( String password ) {
    this.password = password;
  }

  @XmlAttribute
  public String getPassword() {
    return this.password;
  }
}
