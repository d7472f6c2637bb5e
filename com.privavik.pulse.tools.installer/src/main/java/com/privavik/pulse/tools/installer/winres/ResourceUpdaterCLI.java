/*
 * Updates the resources of a Windows executable in place from the command line. Images are loaded
 * first, from the third argument on. The executable is then opened read-write and handed to
 * WindowsExecutableResources, which applies the version strings from a properties file and then
 * the images. Problems are gathered in one list and printed after the file is closed instead of
 * stopping the run.
 */
package com.privavik.pulse.tools.installer.winres;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ResourceUpdaterCLI {

	public static void main(String[] args) throws IOException {
		// The executable and the properties path are both required; image files are optional.
		if (args.length < 2) {
			System.err.println("Usage: java "
					+ ResourceUpdaterCLI.class.getName()
					+ " some.exe versioninfo.properties file1.ico file2.bmp file3.bmp");
			return;
		}

		List<String> errors = new ArrayList<String>();

		String exePath = args[0];
		String verInfoPropsPath = args[1];

		List<IconInfo.ImageData> images = new ArrayList<IconInfo.ImageData>();
		IconInfo.ImageLoader il = new IconInfo.ImageLoader();
		for (int i = 2; i < args.length; i++) {
			try {
				IconInfo.ImageData[] iim = il.load(args[i]);
				for (int j = 0; j < iim.length; j++)
					images.add(iim[j]);
			} catch (RuntimeException e) {
				errors.add("Failed to load " + args[i]);
			}
		}

		RandomAccessFile raf = new RandomAccessFile(exePath, "rw");
		try {
			Source src = Source.from(raf);
			WindowsExecutableResources wer = new WindowsExecutableResources(src);
			// Passing nul as the properties path skips the version-info update and leaves only the
			// image step.
			if (!"nul".equals(verInfoPropsPath)) {
				System.out.println("\nUpdating version info...");
				Properties props = new Properties();
				FileInputStream in = new FileInputStream(verInfoPropsPath);
				try {
					props.load(in);
				} finally {
					in.close();
				}
				Map<String, String> m = new HashMap<String, String>();
				for (Map.Entry<Object, Object> e : props.entrySet())
					m.put((String) e.getKey(), (String) e.getValue());
				wer.updateVersionStrings(m, errors);
			}

			if (!images.isEmpty()) {
				System.out.println("\nUpdating images...");
				wer.replaceIcons(images, errors);
			}
		} finally {
			raf.close();
		}

		if (!errors.isEmpty()) {
			System.out.println();
			for (String e : errors)
				System.out.println("ERROR: " + e);
		}

		System.out.println("\nDone.");
	}
}
