/*
 * Carries the presentation settings of a blueprint and moves them to and from XML attributes.
 * Merging a wider scope with a narrower one keeps each narrower value that is not null and
 * otherwise the wider one. Excluded licenses are the one exception: merging unites both sets. read
 * and write use the same attribute names, and the image is stored as Base64 text.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.model.ExcludedLicense;

import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * How a blueprint presents itself: titles, names, folders, product and image. Merged over scopes,
 * each value a narrower scope sets wins.
 */
public class ClientBlueprintBranding extends ClientBlueprintRequirement {

	static final String TYPE = "branding"; //$NON-NLS-1$

	private String title;
	private String shortcutName;
	private String description;
	private String installDirectoryName;
	private String workspaceName;
	private String programGroupName;
	private String defaultWorkspaceDirectory;
	private String product;
	private String productBundle;
	/**
	 * Raw image bytes; they are kept decoded in memory and Base64-encoded only in the XML
	 * attribute.
	 */
	private byte[] image;
	private String catalogDefinedID;
	private String catalogDefinedRealmID;
	/**
	 * A LinkedHashSet keeps licenses in the order they were read or added, and write emits them in
	 * that order.
	 */
	private Set<ExcludedLicense> excludedLicenses = new LinkedHashSet<ExcludedLicense>();

	@Override
	protected String getType() {
		return TYPE;
	}

	@Override
	protected String getKey() {
		// The key is the type name itself, so every branding requirement has the same key
		// regardless of its values.
		return TYPE;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getShortcutName() {
		return shortcutName;
	}

	public void setShortcutName(String shortcutName) {
		this.shortcutName = shortcutName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInstallDirectoryName() {
		return installDirectoryName;
	}

	public void setInstallDirectoryName(String installDirectoryName) {
		this.installDirectoryName = installDirectoryName;
	}

	public String getWorkspaceName() {
		return workspaceName;
	}

	public void setWorkspaceName(String workspaceName) {
		this.workspaceName = workspaceName;
	}

	/**
	 * @return the group the shortcuts go in
	 */
	public String getProgramGroupName() {
		return programGroupName;
	}

	public void setProgramGroupName(String programGroupName) {
		this.programGroupName = programGroupName;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setProductBundle(String productBundle) {
		this.productBundle = productBundle;
	}

	public String getDefaultWorkspaceDirectory() {
		return defaultWorkspaceDirectory;
	}

	public String getProduct() {
		return product;
	}

	public String getProductBundle() {
		return productBundle;
	}

	public byte[] getImage() {
		return image;
	}

	public String getCatalogDefinedID() {
		return catalogDefinedID;
	}

	public String getCatalogDefinedRealmID() {
		return catalogDefinedRealmID;
	}

	public Set<ExcludedLicense> getExcludedLicenses() {
		return excludedLicenses;
	}

	private static <T> T pick(T wide, T narrow) {
		// A null narrow value means the narrower scope did not set it, so the wide value stays.
		// Any non-null narrow value wins, including an empty string.
		return narrow != null ? narrow : wide;
	}

	@Override
	protected ClientBlueprintRequirement mergeWith(ClientBlueprintRequirement narrower) {
		ClientBlueprintBranding n = (ClientBlueprintBranding) narrower;
		// The clone supplies any state of the base class, and every branding field is then
		// overwritten below. Example: wide title A with no shortcut, narrow title null with
		// shortcut S, gives title A and shortcut S.
		ClientBlueprintBranding merged = (ClientBlueprintBranding) clone();
		merged.title = pick(title, n.title);
		merged.shortcutName = pick(shortcutName, n.shortcutName);
		merged.description = pick(description, n.description);
		merged.installDirectoryName = pick(installDirectoryName, n.installDirectoryName);
		merged.workspaceName = pick(workspaceName, n.workspaceName);
		merged.programGroupName = pick(programGroupName, n.programGroupName);
		merged.defaultWorkspaceDirectory = pick(defaultWorkspaceDirectory, n.defaultWorkspaceDirectory);
		merged.product = pick(product, n.product);
		merged.productBundle = pick(productBundle, n.productBundle);
		merged.image = pick(image, n.image);
		merged.catalogDefinedID = pick(catalogDefinedID, n.catalogDefinedID);
		merged.catalogDefinedRealmID = pick(catalogDefinedRealmID, n.catalogDefinedRealmID);
		// A fresh set is built so the merge leaves this branding's licenses untouched. Wide
		// licenses come first, and narrow ones already present are not repeated.
		merged.excludedLicenses = new LinkedHashSet<ExcludedLicense>(excludedLicenses);
		merged.excludedLicenses.addAll(n.excludedLicenses);
		return merged;
	}

	@Override
	protected void read(Element element) {
		title = attr(element, "title"); //$NON-NLS-1$
		shortcutName = attr(element, "shortcut-name"); //$NON-NLS-1$
		description = attr(element, "description"); //$NON-NLS-1$
		installDirectoryName = attr(element, "install-directory"); //$NON-NLS-1$
		workspaceName = attr(element, "workspace-name"); //$NON-NLS-1$
		programGroupName = attr(element, "program-group"); //$NON-NLS-1$
		defaultWorkspaceDirectory = attr(element, "workspace-directory"); //$NON-NLS-1$
		product = attr(element, "product"); //$NON-NLS-1$
		productBundle = attr(element, "product-bundle"); //$NON-NLS-1$
		String img = attr(element, "image"); //$NON-NLS-1$
		// The attribute must be valid Base64, otherwise the decoder throws
		// IllegalArgumentException; an absent attribute leaves the image null.
		image = img == null ? null : Base64.getDecoder().decode(img);
		catalogDefinedID = attr(element, "catalog-id"); //$NON-NLS-1$
		catalogDefinedRealmID = attr(element, "catalog-realm-id"); //$NON-NLS-1$
		// getElementsByTagName matches descendants at any depth, and read adds to the existing set
		// rather than replacing it.
		NodeList list = element.getElementsByTagName("excluded-license"); //$NON-NLS-1$
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			excludedLicenses.add(new ExcludedLicense(e.getAttribute("id"), e.getAttribute("range"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	protected void write(Element element) {
		attr(element, "title", title); //$NON-NLS-1$
		attr(element, "shortcut-name", shortcutName); //$NON-NLS-1$
		attr(element, "description", description); //$NON-NLS-1$
		attr(element, "install-directory", installDirectoryName); //$NON-NLS-1$
		attr(element, "workspace-name", workspaceName); //$NON-NLS-1$
		attr(element, "program-group", programGroupName); //$NON-NLS-1$
		attr(element, "workspace-directory", defaultWorkspaceDirectory); //$NON-NLS-1$
		attr(element, "product", product); //$NON-NLS-1$
		attr(element, "product-bundle", productBundle); //$NON-NLS-1$
		// Encodes the image only when present, mirroring the decoding in read.
		attr(element, "image", image == null ? null : Base64.getEncoder().encodeToString(image)); //$NON-NLS-1$
		attr(element, "catalog-id", catalogDefinedID); //$NON-NLS-1$
		attr(element, "catalog-realm-id", catalogDefinedRealmID); //$NON-NLS-1$
		for (ExcludedLicense license : excludedLicenses) {
			Element e = element.getOwnerDocument().createElement("excluded-license"); //$NON-NLS-1$
			e.setAttribute("id", license.getId()); //$NON-NLS-1$
			// The range attribute is written only when set; the id is always written.
			if (license.getRange() != null)
				e.setAttribute("range", license.getRange()); //$NON-NLS-1$
			element.appendChild(e);
		}
	}
}
