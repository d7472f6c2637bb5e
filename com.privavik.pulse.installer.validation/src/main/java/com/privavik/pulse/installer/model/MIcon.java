package com.privavik.pulse.installer.model;

public class MIcon implements Comparable<MIcon> {

	private String os;
	private String src;

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	String sortKey() {
		return String.valueOf(os) + "\u0001" + String.valueOf(src);
	}

	public int compareTo(MIcon o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public String toString() {
		return sortKey();
	}
}
