/*
 * Holds one user enablement read from a payment in the license server's response: the enabled
 * user's display name, email and user id, plus the enabled-on and expiry dates. Values are stored
 * as given, so any field stays null when the response omits it or its date cannot be parsed.
 */
package com.privavik.pulse.tools.installer.license;

import java.util.Date;

public class EnablementInfo {

    private String displayName;
    private String emailAddress;
    private Date enabledOn;
    private Date expiresOn;
    private Integer userId;

    public void setDisplayName( String displayName ) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setEmailAddress( String emailAddress ) {
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEnabledOn( Date enabledOn ) {
        this.enabledOn = enabledOn;
    }

    public Date getEnabledOn() {
        return enabledOn;
    }

    public void setExpiresOn( Date expiresOn ) {
        this.expiresOn = expiresOn;
    }

    public Date getExpiresOn() {
        return expiresOn;
    }

    public void setUserId( Integer userId ) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }

}
