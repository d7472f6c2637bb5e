package com.privavik.pulse.common.delivery.model;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import com.privavik.pulse2.common.util.BinarySignatureService;

/**
 * An image of a branding: its size, its path in the owner's content and the MD5 checksum of the
 * file, which tells clients when to fetch it again. Ordered by size, then path.
 */
@XmlType(name = "sized-image")
public class SizedImage extends ModelObject implements Comparable<SizedImage> {

	private ImageSize size;
	private String path;
	private String checksum;

	public SizedImage() {
	}

	public SizedImage(ImageSize size, String path, String checksum) {
		this.size = size;
		this.path = path;
		this.checksum = checksum;
	}

	@XmlAttribute(name = "size")
	public ImageSize getSize() {
		return size;
	}

	public void setSize(ImageSize size) {
		this.size = size;
	}

	@XmlAttribute(name = "path")
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@XmlAttribute(name = "checksum")
	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * Sets the checksum from the file's content when none is set yet.
	 */
	public void calculateChecksumIfNeeded(File file) throws IOException {
		if (checksum != null) {
			return;
		}
		checksum = BinarySignatureService.calculateHexedMD5(file);
	}

	@Override
	public int compareTo(SizedImage o) {
		int result = CompareUtil.nullSafeCompare(size, o.size);
		return result != 0 ? result : CompareUtil.nullSafeCompare(path, o.path);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SizedImage && compareTo((SizedImage) obj) == 0;
	}

	@Override
	public int hashCode() {
		return (size == null ? 0 : size.hashCode()) * 31 + (path == null ? 0 : path.hashCode());
	}
}
