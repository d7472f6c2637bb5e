package com.privavik.pulse.tools.delivery.admin.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleContext;

import com.privavik.pulse.client.common.widgets.ui.ImageServices;
import com.privavik.pulse.common.delivery.model.IImagesSource;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.SizedImage;
import com.privavik.pulse.installer.context.NamedInputStream;

/**
 * The admin console's bundle: its images (<code>icons/SIZE/NAME</code>) and dialog settings.
 */
public class Activator extends Plugin {

	public static final String PLUGIN_ID = "com.privavik.pulse.tools.delivery.admin";
	private static final String DIALOG_SETTINGS = "dialog_settings.xml";

	private static Activator plugin;
	private static BundleContext context;
	private static final Map<String, Image> images = new HashMap<String, Image>();

	private IDialogSettings dialogSettings;

	public static Activator getDefault() {
		return plugin;
	}

	public static BundleContext getContext() {
		return context;
	}

	/**
	 * The image of the given size and name; a blank image of that size where the bundle has none.
	 */
	public static synchronized Image getImage(ImageSize size, String name) {
		String path = "icons/" + size.getX() + "x" + size.getY() + "/" + name;
		Image image = images.get(path);
		if (image == null || image.isDisposed()) {
			URL url = plugin != null && name.length() > 0 ? plugin.getBundle().getEntry(path) : null;
			image = url != null ? ImageDescriptor.createFromURL(url).createImage() : blank(size);
			images.put(path, image);
		}
		return image;
	}

	/** A transparent image of the given size. */
	private static Image blank(ImageSize size) {
		ImageData data = new ImageData(size.getX(), size.getY(), 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		data.alphaData = new byte[size.getX() * size.getY()];
		return new Image(Display.getDefault(), data);
	}

	/**
	 * The image of the given size of the first source that has one, read from the source's content.
	 */
	public static synchronized Image getImage(ImageSize size, IImagesSource... sources) {
		for (IImagesSource source : sources) {
			if (source == null || source.getImages() == null)
				continue;
			for (SizedImage sized : source.getImages()) {
				if (sized.getSize() != size)
					continue;
				String key = sized.getPath() + "#" + sized.getChecksum() + "#" + size;
				Image image = images.get(key);
				if (image == null || image.isDisposed()) {
					try (InputStream in = ((ModelObject) source).getContentProvider().getStream(sized.getPath())) {
						image = ImageServices.createScaled(in, size.getX(), size.getY());
					} catch (IOException | RuntimeException e) {
						continue;
					}
					images.put(key, image);
				}
				return image;
			}
		}
		return getImage(size, "");
	}

	/**
	 * A new image read from the stream, scaled to the given size. It is not cached: the caller
	 * owns it.
	 */
	public static Image getImage(ImageSize size, InputStream stream) {
		return ImageServices.createScaled(stream, size.getX(), size.getY());
	}

	/**
	 * The image of an installer resource, scaled to the given size; without a size, at its own.
	 */
	public static synchronized Image getImage(ImageSize size, NamedInputStream resource) {
		if (resource == null)
			return size == null ? null : getImage(size, "");
		String key = resource.getName() + "#" + size;
		Image image = images.get(key);
		if (image == null || image.isDisposed()) {
			image = size == null ? new Image(Display.getDefault(), resource)
					: ImageServices.createScaled(resource, size.getX(), size.getY());
			images.put(key, image);
		}
		return image;
	}

	public IDialogSettings getDialogSettings() {
		if (dialogSettings == null) {
			dialogSettings = new DialogSettings("Workbench");
			File file = getStateLocation().append(DIALOG_SETTINGS).toFile();
			if (file.exists()) {
				try {
					dialogSettings.load(file.getPath());
				} catch (IOException e) {
					// start with empty settings
				}
			}
		}
		return dialogSettings;
	}

	public void saveDialogSettings() {
		if (dialogSettings == null)
			return;
		try {
			dialogSettings.save(getStateLocation().append(DIALOG_SETTINGS).toOSString());
		} catch (IOException e) {
			getLog().error("Cannot save dialog settings", e);
		}
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		context = bundleContext;
		plugin = this;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		saveDialogSettings();
		plugin = null;
		context = null;
		super.stop(bundleContext);
	}
}
