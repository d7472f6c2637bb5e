/*
 * Copies a resolved package's root folder from the local data area into the resolution's mirror
 * path, recursively and byte for byte. Copy failures are not thrown but added as error statuses to
 * the resolution. ResolvePackageJob checks those errors before it resolves requirements.
 */
package com.privavik.pulse.tools.delivery.admin.jobs.testing;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class ResolutionMirrorService {

	private final ClientPackageResolution resolution;

	public ResolutionMirrorService(ClientPackageResolution resolution) {
		this.resolution = resolution;
	}
	
	public void mirrorFiles(SubMonitor progress) {
		progress.beginTask("", 100);
		try {
			DeliveryPackage pkg = resolution.getDeliveryPackage();
			// The mirror destination comes from the resolution itself for this package.
			mirror(pkg, resolution.getMirrorBasePath(pkg).toFile(), progress.newChild(10));
		} finally {
			progress.done();
		}
	}

	private void mirror(DeliveryPackage pkg, File destDir,
			SubMonitor progress) {
		copyPath(pkg.getRoot().getPathInMetaVC(), destDir, progress);
	}

	/**
	 * The package path is relative to the data base path; for example, base /data and path a/b
	 * give /data/a/b.
	 */
	private void copyPath(IPath path, File destDir, SubMonitor progress) {
		// resolve to a FS path
		IPath basePath = new Path(DataService.getInstance().getBasePath().getAbsolutePath());
		IPath fullPath = basePath.append(path);
		
		File file = fullPath.toFile();
		
		// copy
		try {
			// The first IOException anywhere in the tree stops the whole copy, so at most one
			// error is recorded per call.
			copy(file, destDir, progress);
		} catch (IOException e) {
			resolution.getErrors().add(new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin",
					"Could not copy " + file + " to " + destDir, e));
		}
	}

	private void copy(File src, File dst, SubMonitor progress) throws IOException {
		if (src.isDirectory()) {
			dst.mkdirs();
			if (!dst.exists())
				throw new IOException("Could not create directories for " + dst.getAbsolutePath());
			File[] children = src.listFiles();
			// A directory that is empty or cannot be listed still gets its destination folder, and
			// nothing more.
			if (children == null || children.length == 0) return;
			// Each child gets one unit of this directory's progress.
			progress.beginTask("", children.length);
			try {
				for (File kid : children) {
					File newDest = new File(dst, kid.getName());
					copy(kid, newDest, progress.newChild(1));
				}
			} finally {
				progress.done();
			}
		} else {
			progress.beginTask("", 1);
			FileChannel in = new FileInputStream(src).getChannel();
			try {
				FileChannel out = new FileOutputStream(dst).getChannel();
				try {
					// The whole source is memory-mapped read-only and written in one call; the
					// output stream creates or truncates dst.
					out.write(in.map(FileChannel.MapMode.READ_ONLY, 0, src.length()));
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			progress.worked(1);
			progress.done();
		}
	}

}
