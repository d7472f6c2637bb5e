package com.privavik.pulse.tools.installer.winres;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads and writes the image data of Windows icon resources (RT_ICON) and of .ico and .bmp files.
 */
public class IconInfo {

	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G' };

	/**
	 * One icon image: its size, its color depth and the bytes of its resource form (a DIB with
	 * its AND mask, or a PNG).
	 */
	public static class ImageData {
		public final int width;
		public final int height;
		public final int depth;
		public final byte[] data;

		public ImageData(byte[] data) {
			this.data = data;
			Source s = Source.from(data);
			try {
				if (startsWith(data, PNG_SIGNATURE)) {
					s.seek(16);
					width = readBE4(s);
					height = readBE4(s);
					depth = 32;
				} else {
					s.seek(4);
					width = s.read4();
					// The DIB height counts the XOR bitmap and the AND mask.
					height = s.read4() / 2;
					s.readU2();
					depth = s.readU2();
				}
			} catch (IOException e) {
				throw new IllegalArgumentException("Invalid icon image data", e);
			}
		}
	}

	/**
	 * Loads the images of an .ico file, or the single image of a .bmp file.
	 */
	public static class ImageLoader {
		public ImageData[] load(String path) {
			try {
				byte[] file = Files.readAllBytes(Paths.get(path));
				Source s = Source.from(file);
				if (file.length > 2 && file[0] == 'B' && file[1] == 'M')
					return new ImageData[] { fromBitmap(file) };
				s.seek(4);
				int count = s.readU2();
				ImageData[] images = new ImageData[count];
				for (int i = 0; i < count; i++) {
					s.seek(6 + 16 * i + 8);
					int size = s.read4();
					int offset = s.read4();
					byte[] data = new byte[size];
					System.arraycopy(file, offset, data, 0, size);
					images[i] = new ImageData(data);
				}
				return images;
			} catch (IOException | IndexOutOfBoundsException e) {
				throw new IllegalArgumentException("Cannot load image " + path, e);
			}
		}

		private static ImageData fromBitmap(byte[] file) throws IOException {
			// A bitmap has no AND mask: the icon form doubles the height and adds an empty mask.
			byte[] dib = new byte[file.length - 14];
			System.arraycopy(file, 14, dib, 0, dib.length);
			Source s = Source.from(dib);
			s.seek(4);
			int width = s.read4();
			int height = Math.abs(s.read4());
			int maskSize = ((width + 31) / 32) * 4 * height;
			byte[] data = new byte[dib.length + maskSize];
			System.arraycopy(dib, 0, data, 0, dib.length);
			Source d = Source.from(data);
			d.seek(8);
			d.write4(height * 2);
			return new ImageData(data);
		}
	}

	/**
	 * Reads the icon image that a resource holds at the given offset.
	 */
	public static ImageData parseIcon(Source source, int offset, int size) throws IOException {
		byte[] data = new byte[size];
		source.seek(offset);
		source.readFully(data);
		return new ImageData(data);
	}

	/**
	 * Writes the image data at the current position of the source.
	 */
	public static void unloadIcon(Source source, ImageData image) throws IOException {
		source.write(image.data);
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		if (data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
			if (data[i] != prefix[i])
				return false;
		return true;
	}

	private static int readBE4(Source s) throws IOException {
		return (s.readUnsignedByte() << 24) | (s.readUnsignedByte() << 16) | (s.readUnsignedByte() << 8)
				| s.readUnsignedByte();
	}
}
