/*
 * A module that does no work of its own and returns createNext for either run direction. Its
 * annotation ties it to the GUI container.
 */
package com.privavik.pulse.tools.delivery.admin.modules.getpacks;

import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

@ContainerConsumer(IGUIContainer.class)
public class WelcomeGetPacks extends Module {

    public WelcomeGetPacks() {
    }

    @Override
    public SequenceResult run(RunDirection direction) {
        return SequenceResult.createNext();
    }
}
