package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.license.License;

import java.util.Set;

/**
 * The licence agreements that apply to what is installed.
 */
public interface IApplicableLicensesContext extends ITypedContext {

	Set<License> getApplicableLicenses();

	void setApplicableLicenses(Set<License> licenses);
}
