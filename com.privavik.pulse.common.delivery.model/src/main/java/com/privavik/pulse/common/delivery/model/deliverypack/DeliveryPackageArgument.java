/*
 * Holds one launch argument as two XML attributes, the argument text and os.
 * DeliveryPackageLaunching treats a null os as applying to every system, and otherwise matches os
 * against an OSScope's os when it filters or replaces arguments.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A command-line or VM argument; os limits it to one system.
 */
@XmlType(name = "delivery-package-argument")
public class DeliveryPackageArgument extends ModelObject {

	private String argument;
	private String os;

	@XmlAttribute(name = "argument")
	public String getArgument() {
		return argument;
	}

	public void setArgument(String argument) {
		this.argument = argument;
	}

	@XmlAttribute(name = "os")
	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}
}
