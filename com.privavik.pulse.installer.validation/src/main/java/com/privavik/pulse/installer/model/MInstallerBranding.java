package com.privavik.pulse.installer.model;

public class MInstallerBranding {

	private String companyName;
	/**
	 * Returned exactly as last set; nothing here checks or formats the text.
	 */
	private String copyright;
	private String productName;

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}
}
