/*
 * Mutable per-activity holder of enabled and checked flags, both false until a caller sets them.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

public class TestingActivityState {
    public final TestingActivity activity;
    public boolean enabled = false;
    public boolean checked = false;

    public TestingActivityState(TestingActivity activity) {
        this.activity = activity;
    }
}
