package com.privavik.secure.jetbrains.plugin.inspector;

import com.privavik.secure.jetbrains.plugin.inspector.model.PluginNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the descriptor of a JetBrains plug-in: META-INF/&lt;name&gt; in a plug-in jar, or in a
 * plug-in folder itself or in one of the jars of its lib folder.
 */
public class PluginManagerCore {

	private static final String META_INF = "META-INF/"; //$NON-NLS-1$

	/**
	 * @return the descriptor, or null when there is none or it cannot be read
	 */
	public static PluginNode loadDescriptor(File file, String fileName) {
		try {
			if (file.isFile())
				return loadFromJar(file, fileName);
			File descriptor = new File(file, META_INF + fileName);
			if (descriptor.isFile()) {
				try (InputStream in = new FileInputStream(descriptor)) {
					return parse(in);
				}
			}
			File[] libs = new File(file, "lib").listFiles(); //$NON-NLS-1$
			if (libs != null) {
				for (File lib : libs) {
					if (lib.isFile() && lib.getName().endsWith(".jar")) { //$NON-NLS-1$
						PluginNode node;
						try {
							node = loadFromJar(lib, fileName);
						} catch (Exception e) {
							// not a readable jar, try the next one
							continue;
						}
						if (node != null)
							return node;
					}
				}
			}
		} catch (Exception e) {
			// not a readable plug-in
		}
		return null;
	}

	private static PluginNode loadFromJar(File jar, String fileName) throws Exception {
		try (ZipFile zip = new ZipFile(jar)) {
			ZipEntry entry = zip.getEntry(META_INF + fileName);
			if (entry == null)
				return null;
			try (InputStream in = zip.getInputStream(entry)) {
				return parse(in);
			}
		}
	}

	/**
	 * The id defaults to the name, as the descriptor format has it.
	 */
	private static PluginNode parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		factory.setXIncludeAware(false);
		Document document = factory.newDocumentBuilder().parse(in);
		Element root = document.getDocumentElement();
		String id = null, name = null, version = null, vendor = null;
		List<String> depends = new ArrayList<String>();
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Element))
				continue;
			Element element = (Element) child;
			String text = element.getTextContent().trim();
			switch (element.getTagName()) {
			case "id": //$NON-NLS-1$
				id = text;
				break;
			case "name": //$NON-NLS-1$
				name = text;
				break;
			case "version": //$NON-NLS-1$
				version = text;
				break;
			case "vendor": //$NON-NLS-1$
				vendor = text;
				break;
			case "depends": //$NON-NLS-1$
				if (!"true".equals(element.getAttribute("optional"))) //$NON-NLS-1$ //$NON-NLS-2$
					depends.add(text);
				break;
			}
		}
		return new PluginNode(id != null ? id : name, name, version, vendor, depends);
	}
}
