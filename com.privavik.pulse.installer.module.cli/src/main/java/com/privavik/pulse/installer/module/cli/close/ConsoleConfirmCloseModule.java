/*
 * Provides a close-confirmation step for console runs that asks nothing: run returns a next result
 * in either direction, so the sequence simply proceeds.
 */
package com.privavik.pulse.installer.module.cli.close;

import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

@ContainerConsumer(IContainer.class)
public class ConsoleConfirmCloseModule extends Module {

    @Override
    public SequenceResult run(RunDirection runDirection) {
        return SequenceResult.createNext();
    }
}
