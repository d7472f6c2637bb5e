/*
 * Reports whether alert retrieval gave nothing, contents, or an error.
 */
package com.privavik.pulse.tools.delivery.admin.pages.dashboard;

public interface IAlertsRetrievalListener {

    void setState(AlertsRetrievalState state);
    
    enum AlertsRetrievalState { EMPTY, HAS_CONTENTS, ERROR };
}
