/*
 * Records one promotion run as a JAXB bean. Its simple values are attributes of package-promotion,
 * and status, snapshot and each artifact are child elements. The status passes through
 * IStatusXmlAdapter, so its XML form is whatever that adapter produces. Instances sort by
 * promotionStartedAt alone, so sorting a list of promotions puts them in the order they began.
 */
package com.privavik.pulse.common.delivery.model.deliverypack.promotion;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.adapters.IStatusXmlAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.core.runtime.IStatus;

/**
 * A promotion of a package version to end users: which version, when, how it went (status), the
 * installers built for it and the snapshot taken. Ordered by start time.
 */
@XmlRootElement(name = "package-promotion")
public class PackagePromotion extends ImmutableModelObject implements Comparable<PackagePromotion> {

	private String packageID;
	private String packageVCVersion;
	private String notificationsSyncVersion;
	private IStatus status;
	/**
	 * Both times are primitive longs and read 0 until set. Nothing here ties the finish time to
	 * the start time.
	 */
	private long promotionStartedAt;
	private long promotionFinishedAt;
	/**
	 * The flag and installersBuiltOn are independent fields. Setting one does not change the
	 * other.
	 */
	private boolean installersBuilt;
	private long installersBuiltOn;
	private boolean showSms;
	private PackageSnapshot snapshot;
	/**
	 * Each entry is written as its own artifact element directly under package-promotion, with no
	 * wrapper element. A null list writes no artifact elements.
	 */
	private List<PackagePromotionArtifact> artifacts;

	@XmlAttribute(name = "package-id")
	public String getPackageID() {
		return packageID;
	}

	public void setPackageID(String packageID) {
		this.packageID = packageID;
	}

	@XmlAttribute(name = "package-version")
	public String getPackageVCVersion() {
		return packageVCVersion;
	}

	public void setPackageVCVersion(String packageVCVersion) {
		this.packageVCVersion = packageVCVersion;
	}

	@XmlAttribute(name = "notifications-version")
	public String getNotificationsSyncVersion() {
		return notificationsSyncVersion;
	}

	public void setNotificationsSyncVersion(String notificationsSyncVersion) {
		this.notificationsSyncVersion = notificationsSyncVersion;
	}

	/**
	 * JAXB cannot bind the IStatus interface by itself, so the adapter converts it to and from a
	 * type that JAXB can map.
	 */
	@XmlElement(name = "status")
	@XmlJavaTypeAdapter(IStatusXmlAdapter.class)
	public IStatus getStatus() {
		return status;
	}

	public void setStatus(IStatus status) {
		this.status = status;
	}

	@XmlAttribute(name = "started-at")
	public long getPromotionStartedAt() {
		return promotionStartedAt;
	}

	public void setPromotionStartedAt(long promotionStartedAt) {
		this.promotionStartedAt = promotionStartedAt;
	}

	@XmlAttribute(name = "finished-at")
	public long getPromotionFinishedAt() {
		return promotionFinishedAt;
	}

	public void setPromotionFinishedAt(long promotionFinishedAt) {
		this.promotionFinishedAt = promotionFinishedAt;
	}

	@XmlAttribute(name = "installers-built")
	public boolean isInstallersBuilt() {
		return installersBuilt;
	}

	public void setInstallersBuilt(boolean installersBuilt) {
		this.installersBuilt = installersBuilt;
	}

	@XmlAttribute(name = "installers-built-on")
	public long getInstallersBuiltOn() {
		return installersBuiltOn;
	}

	public void setInstallersBuiltOn(long installersBuiltOn) {
		this.installersBuiltOn = installersBuiltOn;
	}

	@XmlAttribute(name = "show-sms")
	public boolean isShowSms() {
		return showSms;
	}

	public void setShowSms(boolean showSms) {
		this.showSms = showSms;
	}

	@XmlElement(name = "snapshot")
	public PackageSnapshot getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(PackageSnapshot snapshot) {
		this.snapshot = snapshot;
	}

	@XmlElement(name = "artifact")
	public List<PackagePromotionArtifact> getArtifacts() {
		return artifacts;
	}

	public void setArtifacts(List<PackagePromotionArtifact> artifacts) {
		this.artifacts = artifacts;
	}

	/**
	 * Long.compare returns only the sign, so start times far apart cannot overflow the way an
	 * int-cast subtraction would. For example, a start of 1000 against one of 2500 gives a
	 * negative result. Two promotions with the same start compare as 0, whatever their other
	 * fields hold.
	 */
	@Override
	public int compareTo(PackagePromotion o) {
		return Long.compare(promotionStartedAt, o.promotionStartedAt);
	}
}
