/*
 * Answers whether introduction pages may appear: true unless the server runtime of the admin
 * console root reports them disabled.
 */
package com.privavik.pulse.tools.delivery.admin.pages.introduction;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;

/** 
 * Introduction pages utility tools 
 */
public abstract class IntroductionPagesTools {
    
    public static boolean canShowIntrodunction() {
        AdminConsoleRoot root = AdminConsoleRoot.getRoot();
        return !root.getServerRuntime().hasIntroductionPagesDisabled();
    }

}
