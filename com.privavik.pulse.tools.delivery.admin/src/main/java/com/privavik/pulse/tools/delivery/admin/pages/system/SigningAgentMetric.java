/*
 * Health metric that shows how many signing agents are available for one OS, using title and value
 * templates from the dashboard configuration.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;

import org.eclipse.swt.graphics.Image;

/**
 * Metric showing the number of available signing agents for an OS
 */
public class SigningAgentMetric extends AbstractServerHealthMetric {

    private String os;
    private int agentsAvailable;

    public SigningAgentMetric(IAdminDashboard dashboard, String os, int agentsAvailable) {
        super(dashboard);
        this.os = os;
        this.agentsAvailable = agentsAvailable; 
    }

    public String getOS() {
        return os;
    }

    @Override
    Image getImage() {
        // The metric has no icon.
        return null;
    }

    @Override
    String getMetricTitle() {
        String title = getDashboard().getConfiguration().get(SystemKeys.HEALTH_SIGNING_AGENTS_TITLE);
        // Any os value other than "macosx", null included, is labelled "Windows".
        String osName = "macosx".equals(os)?"Mac":"Windows";
        // The configured title is a template whose {0} becomes the OS label.
        return MessageFormat.format(title, osName);
    }

    @Override
    String getMetricValue() {
        // MessageFormat formats the count as a number in the default locale, so 1500 appears as
        // "1,500" in English.
        return MessageFormat.format(getDashboard().getConfiguration().get(
                SystemKeys.HEALTH_SIGNING_AGENTS_VALUE), agentsAvailable);
    }

}
