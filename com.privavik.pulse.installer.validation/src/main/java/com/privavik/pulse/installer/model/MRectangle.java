/*
 * A keyed value whose payload is a points string, kept unparsed.
 */
package com.privavik.pulse.installer.model;

public class MRectangle extends MKeyedValue {

	private String points;

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}
}
