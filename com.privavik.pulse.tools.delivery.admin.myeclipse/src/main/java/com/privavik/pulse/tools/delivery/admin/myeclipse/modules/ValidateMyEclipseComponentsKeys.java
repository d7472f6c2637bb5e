/*
 * Declares one consumed text key, TITLE, registered under the name
 * validate.myeclipse.components.title through its KeyMeta annotation.
 */
package com.privavik.pulse.tools.delivery.admin.myeclipse.modules;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ValidateMyEclipseComponentsKeys extends ConsumedKeySet {

    @KeyMeta(name = "validate.myeclipse.components.title")
    public TextKey TITLE = new TextKey();

}
