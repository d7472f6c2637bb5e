/*
 * Describes a binary file along with the operating-system and bitness targets it serves. It
 * renders that target set as a display string, a short identifier suffix and an OSGi filter. Each
 * form calls addIfContains once per operating system in the fixed order win32, linux, macosx, so
 * the output order never depends on the set's order. The display string is built once in the
 * constructor. The suffix and the filter read the target set at each call.
 */
package com.privavik.pulse.tools.delivery.admin.contexts;

import java.io.File;
import java.text.MessageFormat;
import java.util.SortedSet;
import java.util.TreeSet;

public class BinaryContentsFile implements Comparable<BinaryContentsFile> {
	
	/**
	 * Pairs one os with a bitness. Any arch other than exactly "x86_64" counts as 32-bit, so "x86"
	 * and a null arch both give a 32-bit target.
	 */
	public static final class Target implements Comparable<Target> {
		private String os;
		private boolean arch32;
		
		public Target(String os, String arch) {
			this.os = os;
			this.arch32 = !"x86_64".equals(arch);
		}
		
		/**
		 * Orders by the os string first, then puts 32-bit before 64-bit. A TreeSet of all six
		 * targets therefore runs linux 32, linux 64, macosx 32, macosx 64, win32 32, win32 64.
		 */
		public int compareTo(Target t) {
			if (this == t)
				return 0;
			if (!os.equals(t.os))
				return os.compareTo(t.os);
			if (arch32 == t.arch32)
				return 0;
			return arch32 ? -1 : 1;
		}
		
		/**
		 * Only the three known os values get a name, and the bitness part follows with a leading
		 * space, giving for example "Linux 64-bit".
		 */
		public String getLabel() {
			StringBuffer sbuf = new StringBuffer();
			if ("win32".equals(os))
				sbuf.append("Windows");
			if ("linux".equals(os))
				sbuf.append("Linux");
			if ("macosx".equals(os))
				sbuf.append("Mac OSX");
			if (arch32)
				sbuf.append(" 32-bit");
			else
				sbuf.append(" 64-bit");
			return sbuf.toString();
		}
		
		public String getOS() {
			return os;
		}
		
		public boolean is32Bit() {
			return arch32;
		}
		
		public boolean is64Bit() {
			return !arch32;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Target))
				return false;
			return compareTo((Target) obj) == 0 ? true : false;
		}
		
		@Override
		public int hashCode() {
			// Uses the same two fields as compareTo, so targets that compare equal also hash
			// alike.
			return os.hashCode() * 13 + (arch32 ? 12341 : 0);
		}
	}

	private File file;
	private SortedSet<Target> targets;
	/**
	 * Fixed at construction, so later changes to the passed set do not show up here.
	 */
	private String targetsAsString;
	
	/**
	 * The set is kept as passed, not copied. Example: {win32 x86, win32 x86_64, linux x86_64}
	 * gives the display string "Windows, Lnx-64".
	 */
	public BinaryContentsFile(File file, SortedSet<Target> targets) {
		this.file = file;
		this.targets = targets;
		
		StringBuffer sbuf = new StringBuffer();
		addIfContains(sbuf, "win32", "Windows", "Win-32", "Win-64", true);
		addIfContains(sbuf, "linux", "Linux", "Lnx-32", "Lnx-64", true);
		addIfContains(sbuf, "macosx", "Mac OSX", "Mac-32", "Mac-64", true);
		this.targetsAsString = sbuf.toString();
	}
	
	public File getFile() {
		return file.getAbsoluteFile();
	}
	
	public String getFilename() {
		return file.getName();
	}
	
	public SortedSet<Target> getTargets() {
		return targets;
	}
	
	public String getTargetsAsString() {
		return targetsAsString;
	}
	
	/**
	 * @return a label for the file size
	 */
	public String getFileSizeAsString() {
		// The thresholds are strict and the division truncates: 1024 bytes prints "1024 bytes",
		// 1536 prints "1 KB" and 3500000 prints "3 MB". The # pattern prints no grouping
		// separators.
		long len = file.length();
		if (len > 1024 * 1024) {
			int mb = (int) (len / (1024 * 1024));
			return MessageFormat.format("{0,number,#} MB", mb); 
		}
		if (len > 1024) {
			int kb = (int) (len / 1024);
			return MessageFormat.format("{0,number,#} KB", kb); 
		}
		return MessageFormat.format("{0,number,#} bytes", len); 
	}
	
	/**
	 * Scans every target for the given os and appends one label. It appends osLabel when both
	 * bitnesses are present, the 32-bit or 64-bit label when only one is, and nothing when neither
	 * is. With addSeparators, ", " goes before the label only if the buffer already holds text.
	 */
	private void addIfContains(StringBuffer sbuf, String os,
		String osLabel, String arch32Label, String arch64Label,
		boolean addSeparators
	)
	{
		boolean has32 = false, has64 = false;
		for (Target t: targets) {
			if (!t.getOS().equals(os))
				continue;
			if (t.is32Bit())
				has32 = true;
			if (t.is64Bit())
				has64 = true;
		}
		if (has32 && has64) {
			if (addSeparators && sbuf.length() > 0)
				sbuf.append(", ");
			sbuf.append(osLabel);
		}
		else {
			if (has32) {
				if (addSeparators && sbuf.length() > 0)
					sbuf.append(", ");
				sbuf.append(arch32Label);
			}
			else if (has64) {
				if (addSeparators && sbuf.length() > 0)
					sbuf.append(", ");
				sbuf.append(arch64Label);
			}
		}
	}
	
	/**
	 * @return the sorted set of all targets
	 */
	public final static SortedSet<Target> getAllTargets() {
		// Builds a new set on each call, so one caller's changes never reach another caller.
		SortedSet<Target> targets = new TreeSet<Target>();
		targets.add(new Target("win32", "x86"));
		targets.add(new Target("win32", "x86_64"));
		targets.add(new Target("linux", "x86"));
		targets.add(new Target("linux", "x86_64"));
		targets.add(new Target("macosx", "x86"));
		targets.add(new Target("macosx", "x86_64"));
		return targets; 
	}

	public int compareTo(BinaryContentsFile other) {
		if (this == other)
			return 0;
		int cmp;
		// Files with the same name fall back to the display string, so a sorted set merges two
		// files only when their targets also give the same string.
		if ((cmp = getFilename().compareToIgnoreCase(other.getFilename())) != 0)
			return cmp;
		return getTargetsAsString().compareTo(other.getTargetsAsString());
	}

	/**
	 * @return string like "w32l64" for target identification per setup data
	 */
	public String getTargetsIUSuffix() {
		// Without separators the labels run together: for {win32 x86, win32 x86_64, linux x86_64}
		// this yields "winl64".
		StringBuffer sbuf = new StringBuffer();
		addIfContains(sbuf, "win32", "win", "w32", "w64", false);
		addIfContains(sbuf, "linux", "linux", "l32", "l64", false);
		addIfContains(sbuf, "macosx", "mac", "m32", "m64", false);
		return sbuf.toString();
	}
	
	/**
	 * @return string like "(|(osgi.os=..))" for target identification per setup data
	 */
	public String getTargetsOSGiFilter() {
		StringBuffer sbuf = new StringBuffer();
		// The "(|" wrapper depends on the number of targets, not on the number of os groups. Both
		// linux targets give "(|(osgi.os=linux))", while a single linux x86 target gives
		// "(&(osgi.os=linux)(osgi.arch=x86))".
		if (targets.size() > 1)
			sbuf.append("(|");
		addIfContains(sbuf, "win32", 
			"(osgi.os=win32)",
			"(&(osgi.os=win32)(osgi.arch=x86))",
			"(&(osgi.os=win32)(osgi.arch=x86_64))",
			false
		);
		addIfContains(sbuf, "linux", 
			"(osgi.os=linux)",
			"(&(osgi.os=linux)(osgi.arch=x86))",
			"(&(osgi.os=linux)(osgi.arch=x86_64))",
			false
		);
		// For macosx the 32-bit filter also accepts osgi.arch=ppc.
		addIfContains(sbuf, "macosx", 
			"(osgi.os=macosx)",
			"(&(osgi.os=macosx)(|(osgi.arch=x86)(osgi.arch=ppc)))",
			"(&(osgi.os=macosx)(osgi.arch=x86_64))",
			false
		);
		if (targets.size() > 1)
			sbuf.append(")");
		return sbuf.toString();
	}
}
