/*
 * Module that uses the generic container and only returns a next result, in either run direction,
 * so the sequence moves straight past it.
 */
package com.privavik.pulse.tools.delivery.admin.modules;

import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

@ContainerConsumer(IContainer.class)
public class CloseModule extends Module {
    public SequenceResult run(RunDirection runDirection) {
    	return SequenceResult.createNext();
    }
}
