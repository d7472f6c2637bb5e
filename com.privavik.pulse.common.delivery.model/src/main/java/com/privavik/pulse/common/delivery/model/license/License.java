package com.privavik.pulse.common.delivery.model.license;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.adapters.ParameterXmlAdapter;

import java.util.List;
import java.util.SortedMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A licence of the server, as read from its signed licence file: what it enables, until when, for
 * how many seats and packages, and named parameters such as "license.group". A negative count
 * means no limit. Ordered by id.
 */
@XmlRootElement(name = "license")
public class License extends ImmutableModelObject implements Comparable<License> {

	private String title;
	private String serverURL;
	private long expiresOn;
	private int seatCount;
	private int maxTotalPackages;
	private int maxHighUsePackages;
	private SortedMap<String, String> parameters;
	private List<LicenseEnablement> enablements;

	/**
	 * @return true when the count stands for no limit
	 */
	public static boolean isUnbounded(int count) {
		return count < 0;
	}

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlAttribute(name = "server-url")
	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	/**
	 * @return the end of the licence, in milliseconds since 1970
	 */
	@XmlAttribute(name = "expires-on")
	public long getExpiresOn() {
		return expiresOn;
	}

	public void setExpiresOn(long expiresOn) {
		this.expiresOn = expiresOn;
	}

	@XmlTransient
	public boolean isExpired() {
		return System.currentTimeMillis() > expiresOn;
	}

	@XmlAttribute(name = "seats")
	public int getSeatCount() {
		return seatCount;
	}

	public void setSeatCount(int seatCount) {
		this.seatCount = seatCount;
	}

	@XmlAttribute(name = "max-total-packages")
	public int getMaxTotalPackages() {
		return maxTotalPackages;
	}

	public void setMaxTotalPackages(int maxTotalPackages) {
		this.maxTotalPackages = maxTotalPackages;
	}

	@XmlAttribute(name = "max-high-use-packages")
	public int getMaxHighUsePackages() {
		return maxHighUsePackages;
	}

	public void setMaxHighUsePackages(int maxHighUsePackages) {
		this.maxHighUsePackages = maxHighUsePackages;
	}

	@XmlElement(name = "parameters")
	@XmlJavaTypeAdapter(ParameterXmlAdapter.class)
	public SortedMap<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(SortedMap<String, String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * @return the value of the named parameter, or null
	 */
	public String getParameter(String name) {
		return parameters == null ? null : parameters.get(name);
	}

	@XmlElementWrapper(name = "enablements")
	@XmlElements({ @XmlElement(name = "server", type = LicenseServerEnablement.class),
			@XmlElement(name = "pack", type = LicensePackEnablement.class) })
	public List<LicenseEnablement> getEnablements() {
		return enablements;
	}

	public void setEnablements(List<LicenseEnablement> enablements) {
		this.enablements = enablements;
	}

	@Override
	public int compareTo(License o) {
		return CompareUtil.nullSafeCompare(getId(), o.getId());
	}
}
