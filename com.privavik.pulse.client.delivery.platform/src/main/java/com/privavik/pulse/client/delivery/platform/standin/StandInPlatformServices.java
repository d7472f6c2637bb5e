package com.privavik.pulse.client.delivery.platform.standin;

import com.privavik.pulse.client.common.shortcut.JREDescription;
import com.privavik.pulse.client.delivery.platform.linux.LinuxPlatformServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Platform services for Windows and macOS, whose registry, folders and JRE records this build
 * cannot read: the plain Java file and process operations, the file-system roots as the common
 * folders, and no system JREs.
 */
public class StandInPlatformServices extends LinuxPlatformServices {

	@Override
	public List<File> getCommonDirectories() {
		List<File> dirs = new ArrayList<File>();
		for (File root : File.listRoots())
			dirs.add(root);
		dirs.add(new File(System.getProperty("user.home"))); //$NON-NLS-1$
		return dirs;
	}

	@Override
	public SortedSet<JREDescription> getAvailableSystemJREs(IProgressMonitor monitor) {
		return new TreeSet<JREDescription>();
	}
}
