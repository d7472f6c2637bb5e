package com.privavik.pulse.tools.installer.winres;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WindowsExecutableResources {

	static final boolean DUMP_RESOURCE_DIRECTORY = false;

	static final int IMAGE_DOS_SIGNATURE = 0x5A4D; // MZ

	static final int IMAGE_NT_SIGNATURE = 0x4550; // PE\0\0

	static final int IMAGE_DIRECTORY_ENTRY_RESOURCE = 2;

	static final int RT_ICON = 3;

	static final int RT_VERSION = 16;

	static final int RT_GROUP_ICON = 14;

	static final int IMAGE_NT_OPTIONAL_HDR64_MAGIC = 0x20B;

	static final int IMAGE_NT_OPTIONAL_HDR32_MAGIC = 0x10B;

	public static class IMAGE_NT_HEADERS {
		int Signature; // DWORD
		IMAGE_FILE_HEADER FileHeader = new IMAGE_FILE_HEADER();
		IMAGE_OPTIONAL_HEADER OptionalHeader = new IMAGE_OPTIONAL_HEADER();

		/**
		 * 4-byte Signature plus the 20-byte IMAGE_FILE_HEADER.
		 */
		static final int FIELD_OFFSET_OptionalHeader = 24;
	}

	public static class IMAGE_FILE_HEADER {
		int Machine; // WORD
		int NumberOfSections; // WORD
		int TimeDateStamp; // DWORD
		int PointerToSymbolTable; // DWORD
		int NumberOfSymbols; // DWORD
		int SizeOfOptionalHeader; // WORD
		int Characteristics; // WORD
	}

	public static class IMAGE_OPTIONAL_HEADER {
		int Magic; // WORD
		int MajorLinkerVersion; // BYTE
		int MinorLinkerVersion; // BYTE
		int SizeOfCode; // DWORD
		int SizeOfInitializedData; // DWORD
		int SizeOfUninitializedData; // DWORD
		int AddressOfEntryPoint; // DWORD
		int BaseOfCode; // DWORD
		// XXX in 64-bit version this field does not exist
		int BaseOfData; // DWORD
		long ImageBase; // DWORD in 32-bit version
		int SectionAlignment; // DWORD
		int FileAlignment; // DWORD
		int MajorOperatingSystemVersion; // WORD
		int MinorOperatingSystemVersion; // WORD
		int MajorImageVersion; // WORD
		int MinorImageVersion; // WORD
		int MajorSubsystemVersion; // WORD
		int MinorSubsystemVersion; // WORD
		int Win32VersionValue; // DWORD
		int SizeOfImage; // DWORD
		int SizeOfHeaders; // DWORD
		int CheckSum; // DWORD
		int Subsystem; // WORD
		int DllCharacteristics; // WORD
		long SizeOfStackReserve; // DWORD in 32-bit version
		long SizeOfStackCommit; // DWORD in 32-bit version
		long SizeOfHeapReserve; // DWORD in 32-bit version
		long SizeOfHeapCommit; // DWORD in 32-bit version
		int LoaderFlags; // DWORD
		int NumberOfRvaAndSizes; // DWORD
		IMAGE_DATA_DIRECTORY DataDirectory[] = new IMAGE_DATA_DIRECTORY[16];
	}

	public static class IMAGE_DATA_DIRECTORY {
		int VirtualAddress; // DWORD
		int Size; // DWORD
	}

	public static class IMAGE_RESOURCE_DIRECTORY {
		int Characteristics; // DWORD
		int TimeDateStamp; // DWORD
		int MajorVersion; // WORD
		int MinorVersion; // WORD
		int NumberOfNamedEntries; // WORD
		int NumberOfIdEntries; // WORD
		static final int SIZEOF = 16;
	}

	public static class IMAGE_RESOURCE_DIRECTORY_ENTRY {
		// Anonymous structs are not supported, but when reading make sure to
		// update all three fields of this union.

		int NameOffset;

		boolean NameIsString;

		int Name; // DWORD

		/**
		 * Only valid when NameIsString is false.
		 */
		int Id; // Low 16 bits of Name (unsigned 2-byte short)

		int OffsetToData; // DWORD

		int OffsetToDirectory; // OffsetToData without the directory flag bit

		boolean DataIsDirectory;
	}

	public static class IMAGE_RESOURCE_DATA_ENTRY {
		int OffsetToData; // DWORD
		int Size; // DWORD
		int CodePage; // DWORD
		int Reserved; // DWORD
	}

	public static class IMAGE_DOS_HEADER {
		int e_magic; // WORD - magic number
		int e_cblp; // WORD - bytes on last page of file
		int e_cp; // WORD - pages in file
		int e_crlc; // WORD - relocations
		int e_cparhdr; // WORD - size of header in paragraphs
		int e_minalloc; // WORD - minimum extra paragraphs needed
		int e_maxalloc; // WORD - maximum extra paragraphs needed
		int e_ss; // WORD - initial (relative) SS value
		int e_sp; // WORD - initial SP value
		int e_csum; // WORD - checksum
		int e_ip; // WORD - initial IP value
		int e_cs; // WORD - initial (relative) CS value
		int e_lfarlc; // WORD - file address of relocation table
		int e_ovno; // WORD - overlay number
		int e_res[] = new int[4]; // WORD - reserved words
		int e_oemid; // WORD - OEM identifier (for e_oeminfo)
		int e_oeminfo; // WORD - OEM information; e_oemid specific
		int e_res2[] = new int[10]; // WORD - reserved words
		int e_lfanew; // DWORD - offset to start of PE/COFF file header

	}

	public static class IMAGE_SECTION_HEADER {
		int Name[] = new int[8]; // BYTE
		int Misc_VirtualSize; // DWORD
		int VirtualAddress; // DWORD
		int SizeOfRawData; // DWORD
		int PointerToRawData; // DWORD
		int PointerToRelocations; // DWORD
		int PointerToLinenumbers; // DWORD
		int NumberOfRelocations; // WORD
		int NumberOfLinenumbers; // WORD
		int Characteristics; // DWORD
	}

	private final Source source;

	public WindowsExecutableResources(byte contents[]) {
		this(Source.from(contents));
	}

	public WindowsExecutableResources(RandomAccessFile file) {
		this(Source.from(file));
	}

	public WindowsExecutableResources(Source source) {
		this.source = source;
	}

	void dumpResourcesToFiles(int type, String pathPrefix, String pathPostfix)
			throws IOException {
		int counter = 1;
		for (ResourceInfo ri : findResources(type)) {
			source.seek(ri.offset);
			byte[] contents = new byte[ri.size];
			source.readFully(contents);
			// Files are numbered from 1 in resource order, between pathPrefix and pathPostfix.
			FileOutputStream out = new FileOutputStream(pathPrefix + (counter++)
					+ pathPostfix);
			try {
				out.write(contents);
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Read and update the version information in the given binary.
	 * 
	 * @param keysAndValues
	 *            the version string keys and their new values
	 * @param errorMessages
	 *            receives a message for each problem encountered
	 * @throws IOException
	 */
	public void updateVersionStrings(Map<String, String> keysAndValues,
			Collection<String> errorMessages) throws IOException {
		// Only the first RT_VERSION resource is loaded and updated.
		VersionInfo vi = loadVersionInfo(errorMessages);
		if (vi == null) {
			errorMessages.add("No version resources found in EXE file.");
		} else {
			for (Map.Entry<String, String> e : keysAndValues.entrySet()) {
				String key = e.getKey();
				String value = e.getValue();
				try {
					vi.setStringValue(key, value);
				} catch (VersionInfo.OutOfPlaceholderSpaceException ex) {
					errorMessages.add(ex.getMessage());
				} catch (VersionInfo.CannotSetMissingKeyException ex) {
					errorMessages.add(ex.getMessage());
				}
			}
			// The version data is saved even when some keys failed, so the valid updates still
			// reach the file.
			vi.save(source);
		}
	}

	public List<IconInfo.ImageData> loadIcons() throws IOException {
		List<IconInfo.ImageData> icons = new ArrayList<IconInfo.ImageData>();
		for (ResourceInfo ri : findResources(RT_ICON)) {
			// The offset is narrowed to int, which limits parsing to files under 2 GiB.
			IconInfo.ImageData img = IconInfo.parseIcon(source, (int) ri.offset,
					ri.size);
			icons.add(img);
		}
		return icons;
	}

	/**
	 * Replace all icon image data in an EXE file with the attached
	 * {@link IconInfo.ImageData} instances. If the icon image data in a icon
	 * resource does not have a matching replacement then the icon resource is
	 * not updated.
	 * 
	 * @param newIcons
	 *            the image data that should replace the existing icons
	 * @throws IOException
	 */
	public void replaceIcons(Collection<IconInfo.ImageData> newIcons,
			Collection<String> errorMessages) throws IOException {

		// Find all icon resources and their location
		List<ResourceInfo> iconResources = findResources(RT_ICON);
		// An empty icon list is reported, but processing continues and simply replaces nothing.
		if (iconResources.isEmpty())
			errorMessages.add("No icon resources found in the EXE.");

		List<IconInfo.ImageData> newIconQ = new ArrayList<IconInfo.ImageData>(newIcons);

		for (ResourceInfo res : iconResources) {
			IconInfo.ImageData currImg = IconInfo.parseIcon(source, (int) res.offset,
					res.size);

			// See if we can find a replacement
			boolean found = false;
			// The first candidate with the same width, height and depth wins. It is not removed
			// from the queue, so one image can replace several resources, and null entries are
			// skipped.
			for (int i = 0; i < newIconQ.size(); i++) {
				IconInfo.ImageData newIcon = newIconQ.get(i);
				if (newIcon == null)
					continue;

				if (currImg.width == newIcon.width
						&& currImg.height == newIcon.height
						&& currImg.depth == newIcon.depth) {
					found = true;
					// The new image is written over the old one in place, starting at the
					// resource's file offset.
					source.seek(res.offset);
					IconInfo.unloadIcon(source, newIcon);
					break;
				}
			}

			if (!found) {
				errorMessages.add("No replacement found for icon of size "
						+ currImg.width + "x" + currImg.height + " with "
						+ currImg.depth + "-bit color");
			}
		}

	}

	VersionInfo loadVersionInfo(Collection<String> errorMessages)
			throws IOException {
		List<ResourceInfo> versionInfo = findResources(RT_VERSION);
		if (versionInfo.isEmpty())
			return null;
		// Later version resources, such as other languages, are ignored.
		ResourceInfo rv = versionInfo.get(0);

		// Go to the start of the first version resource
		source.seek(rv.offset);

		// Read the info
		return VersionInfo.load(source, errorMessages);
	}

	/**
	 * Find all the resources with a given id in the given PE/COFF file. Offsets
	 * in the output are all relative to the base of the input stream.
	 * 
	 * @param typeId
	 *            the ID if the resource type. May be a value such as RT_ICON or
	 *            RT_VERSION
	 * @return the resources found, or an empty list if the file is not a
	 *         valid PE/COFF file or has no resources
	 * @throws IOException
	 */
	List<ResourceInfo> findResources(int typeId) throws IOException {
		// Each lookup rereads the headers from offset 0 and leaves the source positioned wherever
		// the walk ended.
		source.seek(0);
		IMAGE_DOS_HEADER dosHeader = new IMAGE_DOS_HEADER();
		read(source, dosHeader);
		if (dosHeader.e_magic != IMAGE_DOS_SIGNATURE) {
			return Collections.emptyList();
		}

		// Read the NT headers
		int pos = dosHeader.e_lfanew;
		source.seek(pos);
		// -- IMAGE_NT_HEADERS
		IMAGE_NT_HEADERS ntHeaders = new IMAGE_NT_HEADERS();
		read(source, ntHeaders);
		if (ntHeaders.Signature != IMAGE_NT_SIGNATURE) {
			return Collections.emptyList();
		}

		// Read data directories, find the virtual address of the resources
		int virtualAddr = ntHeaders.OptionalHeader.DataDirectory[IMAGE_DIRECTORY_ENTRY_RESOURCE].VirtualAddress;
		if (virtualAddr == 0) {
			return Collections.emptyList();
		}

		// Find the section where the resources seem to be located
		IMAGE_SECTION_HEADER sec = new IMAGE_SECTION_HEADER();
		// The section table follows the optional header. 24 covers the 4-byte signature and the
		// 20-byte file header. SizeOfOptionalHeader is used rather than the number of bytes read,
		// because the reader always reads 16 data directories.
		int startOfSections = pos
				+ IMAGE_NT_HEADERS.FIELD_OFFSET_OptionalHeader
				+ ntHeaders.FileHeader.SizeOfOptionalHeader;
		source.seek(startOfSections);
		boolean foundSection = false;
		// sec is reused, so after a break it holds the section containing the resource directory.
		// If no section matches, the lookup gives up with an empty list.
		for (int i = 0; i < ntHeaders.FileHeader.NumberOfSections; i++) {
			read(source, sec);
			if (virtualAddr >= sec.VirtualAddress
					&& virtualAddr < (sec.VirtualAddress + sec.Misc_VirtualSize)) {
				foundSection = true;
				break;
			}
		}
		if (!foundSection) {
			return Collections.emptyList();
		}

		// Go to the file offset in that section given by the virtual address,
		// deduct the virtual address of the section, then add the file pointer
		// to get the start of the directory tree.
		int filePtr = sec.VirtualAddress - sec.PointerToRawData;
		int resourcesPtr = virtualAddr - filePtr;

		List<ResourceInfo> resultList = new ArrayList<ResourceInfo>();
		// Resource tree traversal starts at depth 0 with rdirType -1, so no leaf is collected
		// until a type-level ID has been recorded in rdirType.
		collectResources(resultList, resourcesPtr, resourcesPtr, filePtr, 0, 0,
				-1, typeId);
		return resultList;
	}

	/**
	 * A recursive algorithm that finds all resources from their entireties in a
	 * PE/COFF file.
	 * 
	 * @param resultList
	 *            output goes here
	 * @param pos
	 *            the start of the resource entry under consideration
	 * @param dirStart
	 *            the start of the resource tree
	 * @param filePtr
	 *            difference between virtual addresses and file offsets in the
	 *            resource section
	 * @param index
	 *            the ID of the directory entry that led to this directory
	 * @param depth
	 *            the depth of the tree in levels
	 * @param rdirType
	 *            refined directory type used when collecting resources. Should
	 *            be set to -1 at the the top level.
	 * @param resourceType
	 *            always RT_VERSION or RT_ICON when specified
	 * @throws IOException
	 */
	void collectResources(List<ResourceInfo> resultList, final int pos,
			int dirStart, int filePtr, int index, int depth, int rdirType,
			int resourceType) throws IOException {

		// Read the directory header
		IMAGE_RESOURCE_DIRECTORY rd = new IMAGE_RESOURCE_DIRECTORY();
		source.seek(pos);
		read(source, rd);

		// Read the entries
		IMAGE_RESOURCE_DIRECTORY_ENTRY[] entries = new IMAGE_RESOURCE_DIRECTORY_ENTRY[rd.NumberOfNamedEntries
				+ rd.NumberOfIdEntries];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new IMAGE_RESOURCE_DIRECTORY_ENTRY();
			read(source, entries[i]);
		}

		// Process the subdirectories
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].DataIsDirectory) {
				collectResources(
						resultList,
						entries[i].OffsetToDirectory + dirStart,
						dirStart,
						filePtr,
						entries[i].NameIsString ? -1 : entries[i].Id,
						depth + 1,
						// The following forces only the RT_ICON or RT_VERSION
						// entries to be collected
						depth == 1 ? index : rdirType,
						resourceType);
			} else {
				IMAGE_RESOURCE_DIRECTORY_ENTRY rdirEntry = entries[i];

				// Read the language info
				source.seek(entries[i].OffsetToData + dirStart);
				IMAGE_RESOURCE_DATA_ENTRY dataEntry = new IMAGE_RESOURCE_DATA_ENTRY();
				read(source, dataEntry);

				// Collect the resource location, while taking
				// into account that the resource directory table is in
				// another section than the resource itself
				if (resourceType == rdirType) {
					resultList.add(new ResourceInfo(dataEntry.OffsetToData
							- filePtr, dataEntry.Size));
				}
			}
		}
	}

	/**
	 * offset is a file offset within the source, not a virtual address.
	 */
	static class ResourceInfo {
		public final long offset;

		public final int size;

		public ResourceInfo(long offset, int size) {
			this.offset = offset;
			this.size = size;
		}
	}

	/* Reader functions */

	static void read(Source source, IMAGE_DOS_HEADER dh) throws IOException {
		dh.e_magic = source.readU2();
		dh.e_cblp = source.readU2();
		dh.e_cp = source.readU2();
		dh.e_crlc = source.readU2();
		dh.e_cparhdr = source.readU2();
		dh.e_minalloc = source.readU2();
		dh.e_maxalloc = source.readU2();
		dh.e_ss = source.readU2();
		dh.e_sp = source.readU2();
		dh.e_csum = source.readU2();
		dh.e_ip = source.readU2();
		dh.e_cs = source.readU2();
		dh.e_lfarlc = source.readU2();
		dh.e_ovno = source.readU2();
		for (int i = 0; i < dh.e_res.length; i++) {
			dh.e_res[i] = source.readU2();
		}
		dh.e_oemid = source.readU2();
		dh.e_oeminfo = source.readU2();
		for (int i = 0; i < dh.e_res2.length; i++) {
			dh.e_res2[i] = source.readU2();
		}
		// e_lfanew is read as a signed 4-byte value and used directly as the file offset of the NT
		// headers.
		dh.e_lfanew = source.read4();
	}

	static void read(Source source, IMAGE_FILE_HEADER fh) throws IOException {
		fh.Machine = source.readU2();
		fh.NumberOfSections = source.readU2();
		fh.TimeDateStamp = source.read4();
		fh.PointerToSymbolTable = source.read4();
		fh.NumberOfSymbols = source.read4();
		fh.SizeOfOptionalHeader = source.readU2();
		fh.Characteristics = source.readU2();
	}

	static void read(Source source, IMAGE_DATA_DIRECTORY dd) throws IOException {
		dd.VirtualAddress = source.read4();
		dd.Size = source.read4();
	}

	static void read(Source source, IMAGE_OPTIONAL_HEADER oh)
			throws IOException {
		oh.Magic = source.readU2();
		// Any magic other than the 64-bit value is read with the 32-bit layout.
		boolean is32Bit = oh.Magic != IMAGE_NT_OPTIONAL_HDR64_MAGIC;

		oh.MajorLinkerVersion = source.readUnsignedByte();
		oh.MinorLinkerVersion = source.readUnsignedByte();
		oh.SizeOfCode = source.read4();
		oh.SizeOfInitializedData = source.read4();
		oh.SizeOfUninitializedData = source.read4();
		oh.AddressOfEntryPoint = source.read4();
		oh.BaseOfCode = source.read4();

		// This field does not exist in the 64-bit version
		if (is32Bit) {
			oh.BaseOfData = source.read4();
			oh.ImageBase = source.read4();
		} else {
			oh.ImageBase = source.read8();
		}

		oh.SectionAlignment = source.read4();
		oh.FileAlignment = source.read4();
		oh.MajorOperatingSystemVersion = source.readU2();
		oh.MinorOperatingSystemVersion = source.readU2();
		oh.MajorImageVersion = source.readU2();
		oh.MinorImageVersion = source.readU2();
		oh.MajorSubsystemVersion = source.readU2();
		oh.MinorSubsystemVersion = source.readU2();
		oh.Win32VersionValue = source.read4();
		oh.SizeOfImage = source.read4();
		oh.SizeOfHeaders = source.read4();
		oh.CheckSum = source.read4();
		oh.Subsystem = source.readU2();
		oh.DllCharacteristics = source.readU2();

		if (is32Bit) {
			oh.SizeOfStackReserve = source.read4();
			oh.SizeOfStackCommit = source.read4();
			oh.SizeOfHeapReserve = source.read4();
			oh.SizeOfHeapCommit = source.read4();
		} else {
			oh.SizeOfStackReserve = source.read8();
			oh.SizeOfStackCommit = source.read8();
			oh.SizeOfHeapReserve = source.read8();
			oh.SizeOfHeapCommit = source.read8();
		}

		oh.LoaderFlags = source.read4();
		oh.NumberOfRvaAndSizes = source.read4();
		// Always reads 16 directories whatever NumberOfRvaAndSizes says, which leaves the stream
		// after the largest standard optional header.
		for (int i = 0; i < oh.DataDirectory.length; i++) {
			oh.DataDirectory[i] = new IMAGE_DATA_DIRECTORY();
			read(source, oh.DataDirectory[i]);
		}
	}

	static void read(Source source, IMAGE_NT_HEADERS nh) throws IOException {
		nh.Signature = source.read4();
		read(source, nh.FileHeader);
		read(source, nh.OptionalHeader);
	}

	static void read(Source source, IMAGE_SECTION_HEADER sh) throws IOException {
		for (int i = 0; i < sh.Name.length; i++) {
			sh.Name[i] = source.readUnsignedByte();
		}
		sh.Misc_VirtualSize = source.read4();
		sh.VirtualAddress = source.read4();
		sh.SizeOfRawData = source.read4();
		sh.PointerToRawData = source.read4();
		sh.PointerToRelocations = source.read4();
		sh.PointerToLinenumbers = source.read4();
		sh.NumberOfRelocations = source.readU2();
		sh.NumberOfLinenumbers = source.readU2();
		sh.Characteristics = source.read4();
	}

	static void read(Source source, IMAGE_RESOURCE_DIRECTORY rd)
			throws IOException {
		rd.Characteristics = source.read4();
		rd.TimeDateStamp = source.read4();
		rd.MajorVersion = source.readU2();
		rd.MinorVersion = source.readU2();
		rd.NumberOfNamedEntries = source.readU2();
		rd.NumberOfIdEntries = source.readU2();
	}

	static void read(Source source, IMAGE_RESOURCE_DIRECTORY_ENTRY rde)
			throws IOException {
		rde.Name = source.read4();
		rde.OffsetToData = source.read4();

		// The high bit of Name flags a string name. Id is only meaningful when that bit is clear.
		rde.NameOffset = rde.Name & 0x7FFFFFFF;
		rde.NameIsString = (rde.Name & 0x80000000) != 0;
		rde.Id = rde.Name & 0xFFFF;

		// The high bit of OffsetToData separates a subdirectory from a data-entry record. The
		// remaining 31 bits are the offset from the tree start.
		rde.OffsetToDirectory = rde.OffsetToData & 0x7FFFFFFF;
		rde.DataIsDirectory = (rde.OffsetToData & 0x80000000) != 0;
	}

	static void read(Source source, IMAGE_RESOURCE_DATA_ENTRY rde)
			throws IOException {
		rde.OffsetToData = source.read4();
		rde.Size = source.read4();
		rde.CodePage = source.read4();
		rde.Reserved = source.read4();
	}
}
