package com.privavik.pulse.tools.installer;

import com.privavik.pulse.tools.installer.builder.AbstractInstallerBuilder;
import com.privavik.pulse.tools.installer.model.VerifyBuildRequest;

/**
 * Operations run on the contents of an installer
 * before and after verification and resolution.
 */
public interface IVerifyInstallerOperation {

	public void preVerify(	VerifyBuildRequest request, AbstractInstallerBuilder.CommonContent content);
	public void postVerify(	VerifyBuildRequest request,	AbstractInstallerBuilder.CommonContent content);
	public void preResolve(	VerifyBuildRequest request,	AbstractInstallerBuilder.CommonContent content);
	public void postResolve(	VerifyBuildRequest request,	AbstractInstallerBuilder.CommonContent content);
}
