package com.privavik.pulse.client.common.widgets.ui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * Loads images from streams at a given size.
 */
public class ImageServices {

	/**
	 * Image fitted into width x height with its aspect ratio kept; -1 for either keeps the natural size.
	 */
	public static Image createScaled(InputStream is, int width, int height) {
		return createScaled(new ImageLoader().load(is)[0], width, height, true);
	}

	public static Image createScaled(byte[] bytes, int width, int height) {
		return createScaled(bytes, width, height, true);
	}

	/**
	 * @param keepRatio false stretches the image to exactly width x height
	 */
	public static Image createScaled(byte[] bytes, int width, int height, boolean keepRatio) {
		return createScaled(new ImageLoader().load(new ByteArrayInputStream(bytes))[0], width, height, keepRatio);
	}

	private static Image createScaled(ImageData data, int width, int height, boolean keepRatio) {
		if (width > 0 && height > 0 && (data.width != width || data.height != height)) {
			int w = width, h = height;
			if (keepRatio) {
				double scale = Math.min((double) width / data.width, (double) height / data.height);
				w = Math.max(1, (int) (data.width * scale));
				h = Math.max(1, (int) (data.height * scale));
			}
			data = data.scaledTo(w, h);
		}
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		return new Image(display, data);
	}

	/**
	 * Width and height of the image in the stream, without creating an image.
	 */
	public static Point getImageBoundsNoCaching(InputStream is) {
		ImageData data = new ImageLoader().load(is)[0];
		return new Point(data.width, data.height);
	}

	/**
	 * The image of the file scaled to a square of size x size.
	 */
	public static BufferedImage resizeImage(File file, int size) throws IOException {
		BufferedImage source = ImageIO.read(file);
		if (source == null)
			throw new IOException("Not an image: " + file);
		BufferedImage target = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = target.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, size, size, null);
		g.dispose();
		return target;
	}
}
