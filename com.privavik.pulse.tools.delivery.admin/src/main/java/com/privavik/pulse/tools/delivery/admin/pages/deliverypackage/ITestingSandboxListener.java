/*
 * Callback for testing sandbox results being added or changing state.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

public interface ITestingSandboxListener {
    public void resultAdded(TestingActivityResult r);
    public void resultStateChanged(TestingActivityResult r);
}
