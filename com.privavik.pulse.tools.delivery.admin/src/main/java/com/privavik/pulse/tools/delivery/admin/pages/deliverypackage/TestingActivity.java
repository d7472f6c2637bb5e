/*
 * Package testing activities, each with a display label and a flag for whether it is actionable.
 * actionableValues filters the list to the actionable ones.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import java.util.ArrayList;
import java.util.List;

public enum TestingActivity {
    VERIFY(true, "Verify Package"),
    BUILD(true, "Build Package"),
    INSTALL(true, "Install Package"),
    COMMIT(true, "Commit Package"),
    MODEL_CHANGED(false, "Model Changed"),
    ;

    private String prettyString;
    private boolean actionable;
    
    private TestingActivity(boolean actionable, String prettyString) {
        this.prettyString = prettyString;
        this.actionable = actionable;
    }

    public String getPrettyString() {
        return prettyString;
    }
    
    public boolean isActionable() {
        return actionable;
    }
    
    /**
     * Keeps declaration order, so with the current constants it returns VERIFY, BUILD, INSTALL and
     * COMMIT and leaves out MODEL_CHANGED. The list is presized to the number of constants, its
     * upper bound.
     */
    public static TestingActivity[] actionableValues() {
        List<TestingActivity> activities = new ArrayList<TestingActivity>(TestingActivity.values().length);
        for (TestingActivity value : values()) {
            if (value.isActionable())
                activities.add(value);
        }
        return activities.toArray(new TestingActivity[activities.size()]);
    }
}
