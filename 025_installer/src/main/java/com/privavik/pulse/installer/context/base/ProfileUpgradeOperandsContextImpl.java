package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.TypedContext;

import org.eclipse.equinox.internal.p2.engine.Operand;

/**
 * The operands that upgrade the installed package: unless set, those that bring its profile to
 * the package's latest version.
 */
@SuppressWarnings("restriction")
public class ProfileUpgradeOperandsContextImpl extends TypedContext implements IProfileUpgradeOperandsContext {

	private static final String OPERANDS = "operands";

	public synchronized Operand[] getOperands() {
		Operand[] operands = (Operand[]) data.getData(OPERANDS);
		if (operands == null) {
			operands = ProfileInstallOperandsContextImpl.plan(contexts);
			setOperands(operands);
		}
		return operands;
	}

	public void setOperands(Operand[] operands) {
		data.setData(OPERANDS, operands);
	}
}
