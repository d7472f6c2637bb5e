package com.privavik.pulse.installer.context.delivery;

import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.InstallerDataSourceContextImpl;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The delivery package the installer carries: its metadata is site/metadata.xml in the settings
 * folder, beside the package's p2 repository (the site).
 */
public class DeliveryPackageMetaContextImpl extends TypedContext implements IDeliveryPackageMetaContext {

	/** The package's p2 repository, relative to the settings folder. */
	public static final String SITE = "site";

	private static final String PACKAGE = "package";

	/** The package's p2 repository in the settings folder, or null when the installer has none. */
	public static File getSite() {
		File settings = InstallerDataSourceContextImpl.folder("pulse.settings.directory");
		return settings == null ? null : new File(settings, SITE);
	}

	@Override
	public void init(IScopedContextProvider contexts, IInstallerContextData data) throws TypedContextInitException {
		super.init(contexts, data);
		File site = getSite();
		File metadata = site == null ? null : new File(site, "metadata.xml");
		if (metadata != null && metadata.isFile()) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				setPackage(BundledDeliveryPackage.fromXML(factory.newDocumentBuilder().parse(metadata).getDocumentElement()));
			} catch (Exception e) {
				throw new TypedContextInitException("Unable to read the package metadata " + metadata, e);
			}
		}
	}

	public BundledDeliveryPackage getPackage() {
		return (BundledDeliveryPackage) data.getData(PACKAGE);
	}

	public void setPackage(BundledDeliveryPackage deliveryPackage) {
		data.setData(PACKAGE, deliveryPackage);
	}
}
