/*
 * Holds one payment record as a mutable bean: identifying strings, dates, total and remaining
 * enablement counts, a payment type and a set of enablement entries. Callers fill it through the
 * setters and addEnablement and read it back through the getters. The nested enum turns a type
 * name into a constant and gives each constant a display description.
 */
package com.privavik.pulse.tools.installer.license;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class PaymentInfo {
    private String id;
    private Date paymentDate;
    private Integer totalEnablements;
    private Integer remainingEnablements;
    private PaymentType type;
    private String kind;
    private Integer order;
    /**
     * Starts empty and only grows through addEnablement; being a HashSet, entries that are equal
     * under EnablementInfo's equals and hashCode collapse into one.
     */
    private Set<EnablementInfo> enablements = new HashSet<EnablementInfo>();
    /**
     * Read and written as the installer guid through setInstallerGuid and getInstallerGuid.
     */
    private String guid;
    private Date expiresOn;
    private String installerAlias;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getKind() {
        return kind;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getOrder() {
        return order;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public void setRemainingEnablements(Integer remainingEnablements) {
        this.remainingEnablements = remainingEnablements;
    }

    public Integer getRemainingEnablements() {
        return remainingEnablements;
    }

    public void setTotalEnablements(Integer totalEnablements) {
        this.totalEnablements = totalEnablements;
    }

    public Integer getTotalEnablements() {
        return totalEnablements;
    }

    public void setType(PaymentType type) {
        this.type = type;
    }

    public PaymentType getType() {
        return type;
    }

    public void addEnablement(EnablementInfo enablement) {
        enablements.add(enablement);
    }

    public Set<EnablementInfo> getEnablements() {
        // Returns a new HashSet on each call, so adding to or removing from the returned set
        // leaves this payment's enablements unchanged; the elements themselves are the same
        // objects.
        return new HashSet<EnablementInfo>(enablements);
    }

    public void setInstallerGuid(String installerGuid) {
        this.guid = installerGuid;
    }

    public String getInstallerGuid() {
        return guid;
    }

    public void setExpiresOn(Date expiresOn) {
        this.expiresOn = expiresOn;
    }

    public Date getExpiresOn() {
        return expiresOn;
    }

    public void setInstallerAlias(String installerAlias) {
        this.installerAlias = installerAlias;
    }

    public String getInstallerAlias() {
        return installerAlias;
    }

    enum PaymentType {

        UNKNOWN, FREELANCE, ONEINSTALL_PERPETUAL, ONEINSTALL_SAAS;

        public String getDescription() {
            switch (this) {
            // The default label sits on the UNKNOWN branch, so any constant without its own case
            // falls through to Unknown, and the switch returns on every path without a return
            // after it.
            default:
            case UNKNOWN:
                return "Unknown";

            case FREELANCE:
                return "Managed Team";

            case ONEINSTALL_PERPETUAL:
                return "OneInstall Perpetual License";

            case ONEINSTALL_SAAS:
                return "OneInstall Software License";
            }
        }

        public static PaymentType fromString(String type) {
            try {
                // valueOf needs the exact constant name, case included: "FREELANCE" gives
                // FREELANCE, while "freelance", an unknown name or null (which makes valueOf
                // throw) all give UNKNOWN.
                return PaymentType.valueOf(type);
            } catch (Exception ex) {
                return UNKNOWN;
            }
        }

    }
}
