package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.context.NamedInputStream;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * The files the installer brings: its own program (which also serves as uninstaller), its JRE,
 * its settings and its data files, by location relative to the installer folder.
 */
public interface IInstallerDataSourceContext extends ITypedContext {

	/**
	 * The data file at the location, or null if the installer has none.
	 */
	NamedInputStream getData(String location);

	IStatus copyInstallerFile(String location, File target, IProgressMonitor monitor);

	IStatus copyJRE(File targetDirectory, IProgressMonitor monitor);

	IStatus copyUninstallerInstallerContents(File targetDirectory, IProgressMonitor monitor);

	IStatus copyUninstallerSettingsDirectory(File targetDirectory, IProgressMonitor monitor);
}
