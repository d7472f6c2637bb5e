package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import org.eclipse.equinox.internal.p2.engine.Operand;

/**
 * The p2 operands that install the package.
 */
public interface IProfileInstallOperandsContext extends ITypedContext {

	Operand[] getOperands();

	void setOperands(Operand[] operands);
}
