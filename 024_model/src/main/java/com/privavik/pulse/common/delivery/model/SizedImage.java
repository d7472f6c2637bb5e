package com.privavik.pulse.common.delivery.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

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
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) >= 0) {
				md5.update(buffer, 0, read);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest()) {
				hex.append(String.format("%02x", b));
			}
			checksum = hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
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
