package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Installable units left out of, or loosened in, imported libraries because the delivery runtime
 * brings its own (comma-separated ids, as the library mirror takes them).
 */
@XmlType(name = "delivery-runtime-plugins")
public class ServerRuntimeDeliveryRuntimePlugins {

	private String pluginsToExclude;
	private String pluginsToLoosen;

	@XmlAttribute(name = "exclude")
	public String getPluginsToExclude() {
		return pluginsToExclude;
	}

	public void setPluginsToExclude(String pluginsToExclude) {
		this.pluginsToExclude = pluginsToExclude;
	}

	@XmlAttribute(name = "loosen")
	public String getPluginsToLoosen() {
		return pluginsToLoosen;
	}

	public void setPluginsToLoosen(String pluginsToLoosen) {
		this.pluginsToLoosen = pluginsToLoosen;
	}
}
