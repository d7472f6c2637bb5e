package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import org.eclipse.equinox.internal.p2.engine.Operand;

/**
 * The p2 operands that upgrade the package.
 */
public interface IProfileUpgradeOperandsContext extends ITypedContext {

	Operand[] getOperands();

	void setOperands(Operand[] operands);
}
